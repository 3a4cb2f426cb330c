package com.privador.android.sdk;

/**
 * Maps the protocol values of the SDK's enums.
 */
final class EnumUtils {
    /**
     * An enum constant carrying its protocol value.
     */
    interface ValueHolder {
        String getValue();
    }

    private EnumUtils() {
    }

    /**
     * Returns the constant whose value is the given one, or null for a null or unknown value.
     */
    static <E extends Enum<E> & ValueHolder> E fromValue(Class<E> type, String value) {
        if (value != null) {
            for (E constant : type.getEnumConstants()) {
                if (value.equals(constant.getValue())) {
                    return constant;
                }
            }
        }
        return null;
    }

    /**
     * Tells whether the status may come in a CRes.
     */
    static boolean isValid(TransactionStatus status) {
        return status == TransactionStatus.AUTHENTICATED || status == TransactionStatus.NOT_AUTHENTICATED;
    }

    /**
     * Tells whether the SDK may receive the message type.
     */
    static boolean isReceivableMessageType(MessageType type) {
        return type == MessageType.C_RES || type == MessageType.ERROR;
    }
}
