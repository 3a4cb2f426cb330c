/*
 * Maps challengeInfoTextIndicator "Y" and "N"; EnumUtils.fromValue resolves received strings,
 * giving null for unknown ones.
 */
package com.privador.android.sdk;

/**
 * EMV 3DS challengeInfoTextIndicator values.
 */
enum ChallengeInfoTextIndicator implements EnumUtils.ValueHolder {
    DISPLAY("Y"),
    NOT_DISPLAY("N");

    private final String value;

    ChallengeInfoTextIndicator(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
