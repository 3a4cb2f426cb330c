/*
 * Adds the error elements to the common ResponseMessage fields. The nested Deserializer builds the
 * object with a plain Gson.
 */
package com.privador.android.sdk;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

/**
 * EMV 3DS Error message (Erro) received from the ACS.
 */
final class ErrorMessage2 extends ResponseMessage {
    @SerializedName("errorCode")
    String errorCode;

    @SerializedName("errorDescription")
    String errorDescription;

    @SerializedName("errorDetail")
    String errorDetail;

    String getErrorCode() {
        return errorCode;
    }

    String getErrorDescription() {
        return errorDescription;
    }

    String getErrorDetail() {
        return errorDetail;
    }

    static class Deserializer implements JsonDeserializer<ErrorMessage2> {
        @Override
        public ErrorMessage2 deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // A fresh Gson without this deserializer registered avoids recursion, but adapters
            // registered on the calling Gson are not applied here.
            return new Gson().fromJson(json, ErrorMessage2.class);
        }
    }
}
