package com.solvolia.nudetect;

import com.solvolia.nudetect.internal.ICustomConvertible;
import com.solvolia.nudetect.internal.TextUtils;

/**
 * A transaction id, written to JSON as its text.
 */
public final class UUID implements ICustomConvertible {

    private final String value;

    /**
     * @param value The text of the id.
     */
    public UUID(String value) {
        this.value = value;
    }

    /**
     * @return The text of the id.
     */
    public String getValue() {
        return value;
    }

    /** @see ICustomConvertible#getValueForSerialization() */
    @Override
    public Object getValueForSerialization() {
        return value;
    }

    /**
     * Converts a raw JSON value: text becomes a {@link UUID}, anything else is kept.
     *
     * @param value The raw value.
     * @return The converted value.
     */
    static Object fromObject(Object value) {
        return (value instanceof String) ? new UUID((String) value) : value;
    }

    /** @see Object#equals(Object) */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof UUID && TextUtils.isEqual(value, ((UUID) obj).value);
    }

    /** @see Object#hashCode() */
    @Override
    public int hashCode() {
        return (value == null) ? 0 : value.hashCode();
    }
}
