package com.solvolia.nudetect;

import com.solvolia.nudetect.internal.AbstractEnumerable;
import com.solvolia.nudetect.internal.TextUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Message Version field (3DS "messageVersion").
 */
public final class MessageVersionType extends AbstractEnumerable<MessageVersionType> {

    /** A map of {@link MessageVersionType} values keyed by their corresponding constants. */
    private static final Map<String, MessageVersionType> SVALUES = new HashMap<String, MessageVersionType>();

    /** EMV 3DS 2.1.0 */
    public static final MessageVersionType V2_1_0 = new MessageVersionType("2.1.0", true);

    private MessageVersionType(String value, boolean append) {
        super(value, SVALUES, append);
        if (append) {
            SVALUES.put(value, this);
        }
    }

    /**
     * Converts the given string to a <code>MessageVersionType</code> instance.
     *
     * @param value String representing a valid <code>MessageVersionType</code> value.
     * @return MessageVersionType value
     */
    public static MessageVersionType fromString(String value) {
        if (SVALUES.containsKey(value)) {
            return SVALUES.get(value);
        } else {
            throw new IllegalArgumentException("value is not a valid MessageVersionType value.");
        }
    }

    /**
     * Returns the constant for <code>value</code>, null for null, or else a new instance that is
     * equal to, but not registered with, the known values.
     *
     * @param value Object representing a {@link MessageVersionType} constant.
     * @return The MessageVersionType constant or a new MessageVersionType if unknown.
     */
    public static MessageVersionType fromObject(Object value) {
        return (value == null || SVALUES.containsKey(value))
            ? SVALUES.get(value)
            : new MessageVersionType(TextUtils.stringify(value), false);
    }

    /**
     * @return Collection view of all known MessageVersionType values
     */
    public static Collection<MessageVersionType> values() {
        return SVALUES.values();
    }
}
