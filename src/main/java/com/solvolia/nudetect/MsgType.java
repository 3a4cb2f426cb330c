package com.solvolia.nudetect;

import com.solvolia.nudetect.internal.AbstractEnumerable;
import com.solvolia.nudetect.internal.TextUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Message Type field (3DS "messageType").
 */
public final class MsgType extends AbstractEnumerable<MsgType> {

    /** A map of {@link MsgType} values keyed by their corresponding constants. */
    private static final Map<String, MsgType> SVALUES = new HashMap<String, MsgType>();

    /** Authentication request */
    public static final MsgType A_REQ = new MsgType("AReq", true);

    /** Authentication response */
    public static final MsgType A_RES = new MsgType("ARes", true);

    /** Challenge request */
    public static final MsgType C_REQ = new MsgType("CReq", true);

    /** Challenge response */
    public static final MsgType C_RES = new MsgType("CRes", true);

    /** Preparation request */
    public static final MsgType P_REQ = new MsgType("PReq", true);

    /** Preparation response */
    public static final MsgType P_RES = new MsgType("PRes", true);

    /** Results request */
    public static final MsgType R_REQ = new MsgType("RReq", true);

    /** Results response */
    public static final MsgType R_RES = new MsgType("RRes", true);

    /** Error message */
    public static final MsgType ERRO = new MsgType("Erro", true);

    private MsgType(String value, boolean append) {
        super(value, SVALUES, append);
        if (append) {
            SVALUES.put(value, this);
        }
    }

    /**
     * Converts the given string to a <code>MsgType</code> instance.
     *
     * @param value String representing a valid <code>MsgType</code> value.
     * @return MsgType value
     */
    public static MsgType fromString(String value) {
        if (SVALUES.containsKey(value)) {
            return SVALUES.get(value);
        } else {
            throw new IllegalArgumentException("value is not a valid MsgType value.");
        }
    }

    /**
     * Returns the constant for <code>value</code>, null for null, or else a new instance that is
     * equal to, but not registered with, the known values.
     *
     * @param value Object representing a {@link MsgType} constant.
     * @return The MsgType constant or a new MsgType if unknown.
     */
    public static MsgType fromObject(Object value) {
        return (value == null || SVALUES.containsKey(value))
            ? SVALUES.get(value)
            : new MsgType(TextUtils.stringify(value), false);
    }

    /**
     * @return Collection view of all known MsgType values
     */
    public static Collection<MsgType> values() {
        return SVALUES.values();
    }
}
