package com.solvolia.nudetect;

import com.solvolia.nudetect.internal.AbstractEnumerable;
import com.solvolia.nudetect.internal.TextUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Error Code field (3DS "errorCode").
 */
public final class ErrorCode extends AbstractEnumerable<ErrorCode> {

    /** A map of {@link ErrorCode} values keyed by their corresponding constants. */
    private static final Map<String, ErrorCode> SVALUES = new HashMap<String, ErrorCode>();

    /** Message received invalid */
    public static final ErrorCode MESSAGE_RECEIVED_INVALID = new ErrorCode("101", true);

    /** Message version number not supported */
    public static final ErrorCode MESSAGE_VERSION_NOT_SUPPORTED = new ErrorCode("102", true);

    /** Sent messages limit exceeded */
    public static final ErrorCode SENT_MESSAGES_LIMIT_EXCEEDED = new ErrorCode("103", true);

    /** Required data element missing */
    public static final ErrorCode REQUIRED_DATA_ELEMENT_MISSING = new ErrorCode("201", true);

    /** Critical message extension not recognised */
    public static final ErrorCode CRITICAL_MESSAGE_EXTENSION_NOT_RECOGNISED = new ErrorCode("202", true);

    /** Format of one or more data elements is invalid */
    public static final ErrorCode INVALID_FORMAT = new ErrorCode("203", true);

    /** Duplicate data element */
    public static final ErrorCode DUPLICATE_DATA_ELEMENT = new ErrorCode("204", true);

    /** Transaction ID not recognised */
    public static final ErrorCode TRANSACTION_ID_NOT_RECOGNISED = new ErrorCode("301", true);

    /** Data decryption failure */
    public static final ErrorCode DATA_DECRYPTION_FAILURE = new ErrorCode("302", true);

    /** Access denied, invalid endpoint */
    public static final ErrorCode ACCESS_DENIED = new ErrorCode("303", true);

    /** ISO code invalid */
    public static final ErrorCode ISO_CODE_INVALID = new ErrorCode("304", true);

    /** Transaction data not valid */
    public static final ErrorCode TRANSACTION_DATA_NOT_VALID = new ErrorCode("305", true);

    /** MCC not valid for this payment system */
    public static final ErrorCode MCC_NOT_VALID = new ErrorCode("306", true);

    /** Serial number not valid */
    public static final ErrorCode SERIAL_NUMBER_NOT_VALID = new ErrorCode("307", true);

    /** Transaction timed out */
    public static final ErrorCode TRANSACTION_TIMED_OUT = new ErrorCode("402", true);

    /** Transient system failure */
    public static final ErrorCode TRANSIENT_SYSTEM_FAILURE = new ErrorCode("403", true);

    /** Permanent system failure */
    public static final ErrorCode PERMANENT_SYSTEM_FAILURE = new ErrorCode("404", true);

    /** System connection failure */
    public static final ErrorCode SYSTEM_CONNECTION_FAILURE = new ErrorCode("405", true);

    private ErrorCode(String value, boolean append) {
        super(value, SVALUES, append);
        if (append) {
            SVALUES.put(value, this);
        }
    }

    /**
     * Converts the given string to a <code>ErrorCode</code> instance.
     *
     * @param value String representing a valid <code>ErrorCode</code> value.
     * @return ErrorCode value
     */
    public static ErrorCode fromString(String value) {
        if (SVALUES.containsKey(value)) {
            return SVALUES.get(value);
        } else {
            throw new IllegalArgumentException("value is not a valid ErrorCode value.");
        }
    }

    /**
     * Returns the constant for <code>value</code>, null for null, or else a new instance that is
     * equal to, but not registered with, the known values.
     *
     * @param value Object representing a {@link ErrorCode} constant.
     * @return The ErrorCode constant or a new ErrorCode if unknown.
     */
    public static ErrorCode fromObject(Object value) {
        return (value == null || SVALUES.containsKey(value))
            ? SVALUES.get(value)
            : new ErrorCode(TextUtils.stringify(value), false);
    }

    /**
     * @return Collection view of all known ErrorCode values
     */
    public static Collection<ErrorCode> values() {
        return SVALUES.values();
    }
}
