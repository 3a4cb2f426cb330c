/*
 * Serialises the device data collected at initialisation. toString splits the SessionState
 * attributes by whether they have a value and adds a tamper warning when the state is flagged. The
 * Builder ignores its context and only carries the SessionState.
 */
package com.privador.android.sdk;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The device information that goes, encrypted, into the AReq: the data collected at initialisation.
 */
final class DeviceIdProvider {
    private static final String DATA_VERSION = "1.0";
    /**
     * Added to the "SW" array only when sessionState.tampered is set.
     */
    private static final String TAMPERED_WARNING = "SW01";

    private final SessionState sessionState;

    private DeviceIdProvider(SessionState sessionState) {
        this.sessionState = sessionState;
    }

    /**
     * Returns the device information JSON: {"DV":"1.0","DD":{code:value},"DPNA":{code:reason},"SW":[...]}.
     */
    @Override
    public String toString() {
        JsonObject data = new JsonObject();
        JsonObject unavailable = new JsonObject();
        // Each attribute lands in exactly one object: with a value in "DD", otherwise its reason
        // in "DPNA". Example: C001 with "Android" gives "DD":{"C001":"Android"}, a code with
        // reason RE03 gives "DPNA":{code:"RE03"}. A repeated code keeps only the last value.
        for (Attribute attribute : sessionState.attributes) {
            if (attribute.getValue() != null) {
                data.addProperty(attribute.getCode(), attribute.getValue());
            } else {
                unavailable.addProperty(attribute.getCode(), attribute.getReason());
            }
        }
        // When not tampered, "SW" is still present as an empty array.
        JsonArray warnings = new JsonArray();
        if (sessionState.tampered) {
            warnings.add(TAMPERED_WARNING);
        }
        JsonObject json = new JsonObject();
        json.addProperty("DV", DATA_VERSION);
        json.add("DD", data);
        json.add("DPNA", unavailable);
        json.add("SW", warnings);
        return json.toString();
    }

    static final class Builder {
        private final SessionState sessionState;

        /**
         * The context is not read: the data was collected at initialisation.
         */
        Builder(Context context, SessionState sessionState) {
            // The context parameter is dropped; only the session state is kept.
            this.sessionState = sessionState;
        }

        DeviceIdProvider build() {
            return new DeviceIdProvider(sessionState);
        }
    }
}
