/*
 * Maps the challengeCancel reasons to their protocol strings.
 */
package com.privador.android.sdk;

/**
 * EMV 3DS challengeCancel values.
 */
enum ChallengeCancelEnumeration {
    /**
     * The cardholder-cancel reason, "01".
     */
    CANCEL_BY_CARDHOLDER("01");

    private final String value;

    ChallengeCancelEnumeration(String value) {
        this.value = value;
    }

    String getValue() {
        return value;
    }
}
