/*
 * Pairs each error with its errorCode and description. Several constants share code "101", so a
 * code alone does not identify a constant; compare constants, not codes. Codes "1001" and "1002"
 * are the SDK's own.
 */
package com.privador.android.sdk;

/**
 * Errors the SDK reports: the EMV 3DS errorCode values, and the SDK's own codes for failures that only reach
 * runtime errors.
 */
enum Error {
    /**
     * The first three constants share "101" and differ only in description.
     */
    MESSAGE_RECEIVED_INVALID("101", "Message Received Invalid"),
    MESSAGE_NOT_RECOGNISED("101", "Message not recognised"),
    VALID_MESSAGE_SENT_FROM_INAPPROPRIATE_COMPONENT("101", "Valid message sent from an inappropriate component"),
    MESSAGE_VERSION_NOT_SUPPORTED("102", "Message Version Number Not Supported"),
    REQUIRED_ELEMENT_MISSING("201", "Required Data Element Missing"),
    CRITICAL_MESSAGE_EXTENSION_NOT_RECOGNISED("202", "Critical Message Extension Not Recognised"),
    INVALID_FORMAT_OF_ELEMENTS("203", "Format of one or more Data Elements is Invalid according to the Specification"),
    DUPLICATE_DATA_ELEMENT("204", "Duplicate Data Element"),
    TRANSACTION_ID_NOT_RECOGNIZED("301", "Transaction ID Not Recognised"),
    DATA_DECRYPTION_FAILURE("302", "Data Decryption Failure"),
    TRANSACTION_TIMED_OUT("402", "Transaction Timed Out"),
    TRANSIENT_SYSTEM_FAILURE("403", "Transient System Failure"),
    SYSTEM_CONNECTION_FAILURE("405", "System Connection Failure"),
    /**
     * SDK-specific codes outside the EMV 3DS errorCode values above.
     */
    GENERIC_SDK_ERROR("1001", "Generic SDK error"),
    DEVICE_INFORMATION_ENCRYPTION_FAILURE("1002", "Device information could not be encrypted");

    private final String code;
    private final String description;

    Error(String code, String description) {
        this.code = code;
        this.description = description;
    }

    String getCode() {
        return code;
    }

    String getDescription() {
        return description;
    }
}
