/*
 * Maps each acsUiType constant to its two-digit wire code through getValue, so OOB gives "04" and
 * HTML gives "05".
 */
package com.privador.android.sdk;

/**
 * EMV 3DS acsUiType values.
 */
enum UIType implements EnumUtils.ValueHolder {
    TEXT("01"),
    SINGLE_SELECT("02"),
    MULTI_SELECT("03"),
    OOB("04"),
    HTML("05");

    private final String value;

    UIType(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
