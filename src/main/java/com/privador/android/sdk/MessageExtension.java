/*
 * Holds one message extension of a CRes, which its own Deserializer builds from JSON. isInvalid
 * reports a missing required element, and the FormatValidation annotations on the fields give the
 * rules that a format check reads. Where an element has the wrong JSON type, the Deserializer
 * leaves that field null, so the element then counts as missing. The input itself must be a JSON
 * object, because getAsJsonObject is called on it.
 */
package com.privador.android.sdk;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

/**
 * EMV 3DS message extension of a CRes. The SDK recognises none.
 */
final class MessageExtension {
    @SerializedName("name")
    @FormatValidation(minLength = 1, maxLength = 64, inclusionType = FormatValidation.InclusionType.REQUIRED)
    String name;

    @SerializedName("id")
    @FormatValidation(minLength = 1, maxLength = 64, inclusionType = FormatValidation.InclusionType.REQUIRED)
    String id;

    @SerializedName("criticalityIndicator")
    @FormatValidation(inclusionType = FormatValidation.InclusionType.REQUIRED)
    Boolean criticalityIndicator;

    @SerializedName("data")
    @FormatValidation(maxLength = 8059, inclusionType = FormatValidation.InclusionType.REQUIRED,
            fieldType = ResponseFieldType.COMPLEX)
    String data;

    /**
     * Tells whether a required element is missing.
     */
    boolean isInvalid() {
        return name == null || id == null || criticalityIndicator == null || data == null;
    }

    boolean isCritical() {
        // A null indicator counts as not critical; only an explicit true makes the extension
        // critical.
        return Boolean.TRUE.equals(criticalityIndicator);
    }

    String getName() {
        return name;
    }

    static class Deserializer implements JsonDeserializer<MessageExtension> {
        @Override
        public MessageExtension deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            MessageExtension extension = new MessageExtension();
            JsonObject object = json.getAsJsonObject();
            extension.name = primitive(object, "name");
            extension.id = primitive(object, "id");
            JsonElement critical = object.get("criticalityIndicator");
            // Only a JSON boolean is taken: a string such as "true" leaves the indicator null, and
            // isInvalid then reports the extension.
            if (critical != null && critical.isJsonPrimitive() && critical.getAsJsonPrimitive().isBoolean()) {
                extension.criticalityIndicator = critical.getAsBoolean();
            }
            JsonElement data = object.get("data");
            // data keeps the element's JSON text, not its value: an object stays serialised JSON
            // and a string keeps its quotes, while a JSON null counts as missing.
            extension.data = data == null || data.isJsonNull() ? null : data.toString();
            return extension;
        }

        private static String primitive(JsonObject object, String name) {
            JsonElement element = object.get(name);
            // An object or array yields null here, while a number or boolean yields its text, so 5
            // becomes "5".
            return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
        }
    }
}
