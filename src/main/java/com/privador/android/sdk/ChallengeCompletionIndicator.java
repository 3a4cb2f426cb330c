/*
 * Maps the challengeCompletionInd values "Y" and "N". Through ValueHolder, EnumUtils.fromValue
 * turns a received string back into a constant; an unknown or null string gives null.
 */
package com.privador.android.sdk;

/**
 * EMV 3DS challengeCompletionInd values.
 */
enum ChallengeCompletionIndicator implements EnumUtils.ValueHolder {
    COMPLETED("Y"),
    NOT_COMPLETED("N");

    private final String value;

    ChallengeCompletionIndicator(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
