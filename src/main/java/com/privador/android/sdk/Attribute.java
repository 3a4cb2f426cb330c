package com.privador.android.sdk;

/**
 * One collected device data item: its code with either its value or the reason it is unavailable (RE02, RE03,
 * RE04).
 */
final class Attribute {
    enum ReturnType {
        STRING,
        BOOLEAN
    }

    private final String code;
    private final String value;
    private final String reason;

    Attribute(String code, String value, String reason) {
        this.code = code;
        this.value = value;
        this.reason = reason;
    }

    String getCode() {
        return code;
    }

    /**
     * Returns the value, or null when the item is unavailable.
     */
    String getValue() {
        return value;
    }

    String getReason() {
        return reason;
    }
}
