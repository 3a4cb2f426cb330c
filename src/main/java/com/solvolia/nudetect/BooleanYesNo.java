package com.solvolia.nudetect;

import com.solvolia.nudetect.internal.AbstractEnumerable;
import com.solvolia.nudetect.internal.TextUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A Y/N flag (such as 3DS "challengeCompletionInd").
 */
public final class BooleanYesNo extends AbstractEnumerable<BooleanYesNo> {

    /** A map of {@link BooleanYesNo} values keyed by their corresponding constants. */
    private static final Map<String, BooleanYesNo> SVALUES = new HashMap<String, BooleanYesNo>();

    /** Yes */
    public static final BooleanYesNo YES = new BooleanYesNo("Y", true);

    /** No */
    public static final BooleanYesNo NO = new BooleanYesNo("N", true);

    private BooleanYesNo(String value, boolean append) {
        super(value, SVALUES, append);
        if (append) {
            SVALUES.put(value, this);
        }
    }

    /**
     * Converts the given string to a <code>BooleanYesNo</code> instance.
     *
     * @param value String representing a valid <code>BooleanYesNo</code> value.
     * @return BooleanYesNo value
     */
    public static BooleanYesNo fromString(String value) {
        if (SVALUES.containsKey(value)) {
            return SVALUES.get(value);
        } else {
            throw new IllegalArgumentException("value is not a valid BooleanYesNo value.");
        }
    }

    /**
     * Returns the constant for <code>value</code>, null for null, or else a new instance that is
     * equal to, but not registered with, the known values.
     *
     * @param value Object representing a {@link BooleanYesNo} constant.
     * @return The BooleanYesNo constant or a new BooleanYesNo if unknown.
     */
    public static BooleanYesNo fromObject(Object value) {
        return (value == null || SVALUES.containsKey(value))
            ? SVALUES.get(value)
            : new BooleanYesNo(TextUtils.stringify(value), false);
    }

    /**
     * @return Collection view of all known BooleanYesNo values
     */
    public static Collection<BooleanYesNo> values() {
        return SVALUES.values();
    }
}
