package com.privador.android.sdk;

/**
 * Outcomes of a challenge: the EMV 3DS transStatus values a CRes may carry, and the SDK's own outcomes (no value).
 */
enum TransactionStatus implements EnumUtils.ValueHolder {
    AUTHENTICATED("Y"),
    NOT_AUTHENTICATED("N"),
    CANCELLED(null),
    PROTOCOL_ERROR(null),
    RUNTIME_ERROR(null),
    TIMEOUT(null);

    private final String value;

    TransactionStatus(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
