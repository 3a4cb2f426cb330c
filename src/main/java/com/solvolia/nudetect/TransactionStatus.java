package com.solvolia.nudetect;

import com.solvolia.nudetect.internal.AbstractEnumerable;
import com.solvolia.nudetect.internal.TextUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Transaction Status field (3DS "transStatus").
 */
public final class TransactionStatus extends AbstractEnumerable<TransactionStatus> {

    /** A map of {@link TransactionStatus} values keyed by their corresponding constants. */
    private static final Map<String, TransactionStatus> SVALUES = new HashMap<String, TransactionStatus>();

    /** Authentication / account verification successful */
    public static final TransactionStatus SUCCESS = new TransactionStatus("Y", true);

    /** Not authenticated / account not verified */
    public static final TransactionStatus NOT_AUTHENTICATED = new TransactionStatus("N", true);

    /** Authentication / account verification could not be performed */
    public static final TransactionStatus NOT_PERFORMED = new TransactionStatus("U", true);

    /** Attempts processing performed */
    public static final TransactionStatus ATTEMPTS_PROCESSED = new TransactionStatus("A", true);

    /** Challenge required */
    public static final TransactionStatus CHALLENGE_REQUIRED = new TransactionStatus("C", true);

    /** Authentication / account verification rejected */
    public static final TransactionStatus REJECTED = new TransactionStatus("R", true);

    private TransactionStatus(String value, boolean append) {
        super(value, SVALUES, append);
        if (append) {
            SVALUES.put(value, this);
        }
    }

    /**
     * Converts the given string to a <code>TransactionStatus</code> instance.
     *
     * @param value String representing a valid <code>TransactionStatus</code> value.
     * @return TransactionStatus value
     */
    public static TransactionStatus fromString(String value) {
        if (SVALUES.containsKey(value)) {
            return SVALUES.get(value);
        } else {
            throw new IllegalArgumentException("value is not a valid TransactionStatus value.");
        }
    }

    /**
     * Returns the constant for <code>value</code>, null for null, or else a new instance that is
     * equal to, but not registered with, the known values.
     *
     * @param value Object representing a {@link TransactionStatus} constant.
     * @return The TransactionStatus constant or a new TransactionStatus if unknown.
     */
    public static TransactionStatus fromObject(Object value) {
        return (value == null || SVALUES.containsKey(value))
            ? SVALUES.get(value)
            : new TransactionStatus(TextUtils.stringify(value), false);
    }

    /**
     * @return Collection view of all known TransactionStatus values
     */
    public static Collection<TransactionStatus> values() {
        return SVALUES.values();
    }
}
