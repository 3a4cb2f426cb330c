/*
 * Maps each messageType constant to its EMV 3DS wire text through getValue, so ERROR gives "Erro".
 */
package com.privador.android.sdk;

/**
 * EMV 3DS messageType values.
 */
enum MessageType implements EnumUtils.ValueHolder {
    C_REQ("CReq"),
    C_RES("CRes"),
    ERROR("Erro");

    private final String value;

    MessageType(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
