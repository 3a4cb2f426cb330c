package com.solvolia.nudetect;

import com.solvolia.nudetect.internal.AbstractEnumerable;
import com.solvolia.nudetect.internal.TextUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Error Component field (3DS "errorComponent").
 */
public final class ErrorComponent extends AbstractEnumerable<ErrorComponent> {

    /** A map of {@link ErrorComponent} values keyed by their corresponding constants. */
    private static final Map<String, ErrorComponent> SVALUES = new HashMap<String, ErrorComponent>();

    /** 3DS SDK */
    public static final ErrorComponent THREEDS_SDK = new ErrorComponent("C", true);

    /** 3DS Server */
    public static final ErrorComponent THREEDS_SERVER = new ErrorComponent("S", true);

    /** Directory Server */
    public static final ErrorComponent DS = new ErrorComponent("D", true);

    /** ACS */
    public static final ErrorComponent ACS = new ErrorComponent("A", true);

    private ErrorComponent(String value, boolean append) {
        super(value, SVALUES, append);
        if (append) {
            SVALUES.put(value, this);
        }
    }

    /**
     * Converts the given string to a <code>ErrorComponent</code> instance.
     *
     * @param value String representing a valid <code>ErrorComponent</code> value.
     * @return ErrorComponent value
     */
    public static ErrorComponent fromString(String value) {
        if (SVALUES.containsKey(value)) {
            return SVALUES.get(value);
        } else {
            throw new IllegalArgumentException("value is not a valid ErrorComponent value.");
        }
    }

    /**
     * Returns the constant for <code>value</code>, null for null, or else a new instance that is
     * equal to, but not registered with, the known values.
     *
     * @param value Object representing a {@link ErrorComponent} constant.
     * @return The ErrorComponent constant or a new ErrorComponent if unknown.
     */
    public static ErrorComponent fromObject(Object value) {
        return (value == null || SVALUES.containsKey(value))
            ? SVALUES.get(value)
            : new ErrorComponent(TextUtils.stringify(value), false);
    }

    /**
     * @return Collection view of all known ErrorComponent values
     */
    public static Collection<ErrorComponent> values() {
        return SVALUES.values();
    }
}
