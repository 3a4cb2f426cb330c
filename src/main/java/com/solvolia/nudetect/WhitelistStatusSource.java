package com.solvolia.nudetect;

import com.solvolia.nudetect.internal.AbstractEnumerable;
import com.solvolia.nudetect.internal.TextUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Whitelist Status Source field.
 *
 */
public final class WhitelistStatusSource extends AbstractEnumerable<WhitelistStatusSource> {

    /** A map of {@link WhitelistStatusSource} values keyed by their corresponding constants. */
    private static final Map<String, WhitelistStatusSource> SVALUES =
        new HashMap<String, WhitelistStatusSource>();

    /** 3DS Server */
    public static final WhitelistStatusSource THREE_DS_SERVER = new WhitelistStatusSource("01", true);

    /** Directory Server */
    public static final WhitelistStatusSource DS = new WhitelistStatusSource("02", true);

    /** ACS */
    public static final WhitelistStatusSource ACS = new WhitelistStatusSource("03", true);

    /** Reserved Value */
    public static final WhitelistStatusSource RESERVED80 = new WhitelistStatusSource("80", true);

    /** Reserved Value */
    public static final WhitelistStatusSource RESERVED81 = new WhitelistStatusSource("81", true);

    /** Reserved Value */
    public static final WhitelistStatusSource RESERVED82 = new WhitelistStatusSource("82", true);

    /** Reserved Value */
    public static final WhitelistStatusSource RESERVED83 = new WhitelistStatusSource("83", true);

    /** Reserved Value */
    public static final WhitelistStatusSource RESERVED84 = new WhitelistStatusSource("84", true);

    /** Reserved Value */
    public static final WhitelistStatusSource RESERVED85 = new WhitelistStatusSource("85", true);

    /** Reserved Value */
    public static final WhitelistStatusSource RESERVED86 = new WhitelistStatusSource("86", true);

    /** Reserved Value */
    public static final WhitelistStatusSource RESERVED87 = new WhitelistStatusSource("87", true);

    /** Reserved Value */
    public static final WhitelistStatusSource RESERVED88 = new WhitelistStatusSource("88", true);

    /** Reserved Value */
    public static final WhitelistStatusSource RESERVED89 = new WhitelistStatusSource("89", true);

    /** Reserved Value */
    public static final WhitelistStatusSource RESERVED90 = new WhitelistStatusSource("90", true);

    /** Reserved Value */
    public static final WhitelistStatusSource RESERVED91 = new WhitelistStatusSource("91", true);

    /** Reserved Value */
    public static final WhitelistStatusSource RESERVED92 = new WhitelistStatusSource("92", true);

    /** Reserved Value */
    public static final WhitelistStatusSource RESERVED93 = new WhitelistStatusSource("93", true);

    /** Reserved Value */
    public static final WhitelistStatusSource RESERVED94 = new WhitelistStatusSource("94", true);

    /** Reserved Value */
    public static final WhitelistStatusSource RESERVED95 = new WhitelistStatusSource("95", true);

    /** Reserved Value */
    public static final WhitelistStatusSource RESERVED96 = new WhitelistStatusSource("96", true);

    /** Reserved Value */
    public static final WhitelistStatusSource RESERVED97 = new WhitelistStatusSource("97", true);

    /** Reserved Value */
    public static final WhitelistStatusSource RESERVED98 = new WhitelistStatusSource("98", true);

    /** Reserved Value */
    public static final WhitelistStatusSource RESERVED99 = new WhitelistStatusSource("99", true);

    private WhitelistStatusSource(String value, boolean append) {
        super(value, SVALUES, append);
        if (append) {
            SVALUES.put(value, this);
        }
    }

    /**
     * Converts the given string to a <code>WhitelistStatusSource</code> instance.
     *
     * @param value String representing a valid <code>WhitelistStatusSource</code> value.
     * @return WhitelistStatusSource value
     */
    public static WhitelistStatusSource fromString(String value) {
        if (SVALUES.containsKey(value)) {
            return SVALUES.get(value);
        } else {
            throw new IllegalArgumentException("value is not a valid WhitelistStatusSource value.");
        }
    }

    /**
     * Returns the enum constant that corresponds to the specified <code>Object</code>, if one
     * exists. If <code>value</code> doesn't correspond to an enum constant, a new instance, not
     * yet in the list of known instances, is created and returned.
     *
     * <p>Thus:
     *
     * <ul>
     *   <li><code>value == null</code> gives <code>null</code>
     *   <li><code>value</code> corresponds to an enum constant gives that constant
     *   <li><code>value</code> doesn't correspond to an enum constant gives a new instance, not
     *       registered as an enum constant.
     * </ul>
     *
     * <p>Note that an enum constant is singular, but an extensible constant may be instantiated to
     * represent equal values, resulting in Java equality (e.g., <code>name1.equals(name2)</code>)
     * but not reference identity equality (<code>name1 == name2</code>).
     *
     * @param value Object representing a {@link WhitelistStatusSource} constant.
     * @return The WhitelistStatusSource constant or a new WhitelistStatusSource if invalid input.
     */
    public static WhitelistStatusSource fromObject(Object value) {
        return (value == null || SVALUES.containsKey(value))
            ? SVALUES.get(value)
            : new WhitelistStatusSource(TextUtils.stringify(value), false);
    }

    /**
     * Returns a {@link java.util.Collection} view of the enum constants that correspond to all of
     * the known WhitelistStatusSource values.
     *
     * @return Collection view of all WhitelistStatusSource values
     */
    public static Collection<WhitelistStatusSource> values() {
        return SVALUES.values();
    }
}
