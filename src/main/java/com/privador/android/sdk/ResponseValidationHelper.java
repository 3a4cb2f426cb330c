/*
 * Validation here works from reflection: each field's SerializedName gives the JSON element to
 * look up, and its FormatValidation gives the rules that element must meet. The format checks read
 * a parsed JsonObject, while the duplicate check rereads the raw text, because parsing into an
 * object keeps only one value per name. Missing required elements are gathered in a set that
 * checkPresenceRequiredElement fills and that stays on the instance across calls.
 */
package com.privador.android.sdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Checks message elements against their {@link FormatValidation} rules and collects the names of missing
 * required elements.
 */
final class ResponseValidationHelper {
    /**
     * Matches the whole value as 8-4-4-4-12 hex digits in either case, with no braces.
     */
    private static final Pattern UUID_PATTERN =
            Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private final Set<String> invalidElementsNames = new HashSet<>();

    /**
     * Checks the element of the named field; a missing element is valid unless it is required.
     */
    boolean isValidFormattedField(Class<?> type, String fieldName, JsonObject json) {
        // The fields of the class itself come before those of its superclasses, so on a shared
        // name the subclass field decides; an unknown name passes.
        for (Field field : getAllFields(type)) {
            if (field.getName().equals(fieldName)) {
                return isValidFormattedField(field, json);
            }
        }
        return true;
    }

    /**
     * Returns the names of the present elements that break their format rules.
     */
    Set<String> validationReasonsByFormatAnnotation(Class<?> type, JsonObject json) {
        Set<String> names = new HashSet<>();
        for (Field field : getAllFields(type)) {
            SerializedName name = field.getAnnotation(SerializedName.class);
            // Only present elements are judged here, so a missing required element does not appear
            // in this set; the set holds JSON names, not Java field names.
            if (name != null && isPresent(json.get(name.value())) && !isValidFormattedField(field, json)) {
                names.add(name.value());
            }
        }
        return names;
    }

    private boolean isValidFormattedField(Field field, JsonObject json) {
        FormatValidation rules = field.getAnnotation(FormatValidation.class);
        SerializedName name = field.getAnnotation(SerializedName.class);
        // A field without both annotations has no rules to check and passes.
        if (rules == null || name == null) {
            return true;
        }
        JsonElement element = json.get(name.value());
        if (!isPresent(element)) {
            return rules.inclusionType() != FormatValidation.InclusionType.REQUIRED;
        }
        ResponseFieldType type = rules.fieldType();
        // ARRAY needs a JSON array and COMPLEX an object; every other type needs a primitive, so a
        // number or boolean passes where a string is expected.
        if (type == ResponseFieldType.ARRAY ? !element.isJsonArray()
                : type == ResponseFieldType.COMPLEX ? !element.isJsonObject() : !element.isJsonPrimitive()) {
            return false;
        }
        // Non-primitives are measured by their JSON text.
        String value = element.isJsonPrimitive() ? element.getAsString() : element.toString();
        // In bytes, "é" counts 2 but as characters it counts 1.
        int length = rules.units() == FormatValidation.Units.bytes
                ? value.getBytes(StandardCharsets.UTF_8).length : value.length();
        // An empty pattern means no pattern rule, and String.matches needs the whole value to
        // match.
        return isValidFieldLength(length, rules.minLength(), rules.maxLength())
                && (type != ResponseFieldType.UUID || UUID_PATTERN.matcher(value).matches())
                && (rules.pattern().isEmpty() || value.matches(rules.pattern()));
    }

    private static boolean isPresent(JsonElement element) {
        return element != null && !element.isJsonNull();
    }

    boolean isValidFieldLength(int length, int min, int max) {
        // Both bounds are inclusive: with min 1 and max 64, lengths 1 and 64 pass and 0 fails.
        return length >= min && length <= max;
    }

    /**
     * Returns the names that occur more than once in one JSON object of the message.
     */
    Set<String> checkForDuplicates(String rawJson) {
        Set<String> duplicates = new HashSet<>();
        try {
            collectDuplicates(new JsonReader(new StringReader(rawJson)), duplicates);
        } catch (IOException | IllegalStateException e) {
            // the message was parsed before: nothing to report
        }
        return duplicates;
    }

    private void collectDuplicates(JsonReader reader, Set<String> duplicates) throws IOException {
        JsonToken token = reader.peek();
        if (token == JsonToken.BEGIN_OBJECT) {
            // Each object has its own name set, so the same name in two sibling objects is not a
            // duplicate, and a name seen three times is reported once.
            Set<String> names = new HashSet<>();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (!names.add(name)) {
                    duplicates.add(name);
                }
                // The value after each name is walked as well, so duplicates in nested objects and
                // arrays are found.
                collectDuplicates(reader, duplicates);
            }
            reader.endObject();
        } else if (token == JsonToken.BEGIN_ARRAY) {
            reader.beginArray();
            while (reader.hasNext()) {
                collectDuplicates(reader, duplicates);
            }
            reader.endArray();
        } else {
            // Primitives and nulls hold no names and are skipped.
            reader.skipValue();
        }
    }

    /**
     * Notes the element as missing when its value is empty.
     */
    void checkPresenceRequiredElement(String name, String value) {
        if (value == null || value.isEmpty()) {
            // The set is never cleared here, so names from earlier calls stay.
            invalidElementsNames.add(name);
        }
    }

    Set<String> getInvalidElementsNames() {
        return invalidElementsNames;
    }

    /**
     * Returns the fields declared by the class and its superclasses.
     */
    List<Field> getAllFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        // Stops at Object, so none of Object's fields are included, though static fields of the
        // classes themselves are.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            Collections.addAll(fields, c.getDeclaredFields());
        }
        return fields;
    }
}
