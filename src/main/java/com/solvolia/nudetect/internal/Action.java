/*
 * A string-keyed pseudo-enum of actions: each constant built with append true is stored in SVALUES
 * by its constructor. fromString accepts only registered strings, fromObject also builds
 * unregistered instances for unknown input, and values exposes the registered set.
 */
package com.solvolia.nudetect.internal;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class Action extends AbstractEnumerable<Action> {

    /**
     * Declared before the constants so the map exists when their constructors put themselves into
     * it.
     */
    private static final Map<String, Action> SVALUES = new HashMap<String, Action>();

    public static final Action INIT = new Action("init", true);

    public static final Action CHALLENGE_REQUEST = new Action("challenge-request", true);

    public static final Action APP_FINAL_CHALLENGE_RESPONSE = new Action("app-final-cres", true);
    
    public static final Action THREE_DS1_CHECK_ENROLLMENT = new Action("3ds1-check-enrollment", true);
    
    

    /**
     * Constructor for the class.
     *
     * @param value The string value.
     * @param append true if this should be stored in the associated pseudo-enum.
     */
    private Action(String value, boolean append) {
        super(value, SVALUES, append);

        // Instances made by fromObject pass false, so unknown values never show up in values() or
        // fromString.
        if (append) {
            SVALUES.put(value, this);
        }
    }

    public static Action fromString(String value) {
        if (SVALUES.containsKey(value)) {
            return SVALUES.get(value);
        } else {
            throw new IllegalArgumentException("value is not a valid Action value.");
        }
    }  

    public static Action fromObject(Object value) {
        // A null value looks up null in the HashMap and returns null rather than creating an
        // instance.
        return (value == null || SVALUES.containsKey(value))
                ? SVALUES.get(value)
                : new Action(TextUtils.stringify(value), false);
    }    

    public static Collection<Action> values() {
        return SVALUES.values();
    }
}
