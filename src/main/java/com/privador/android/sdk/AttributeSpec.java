package com.privador.android.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a device data getter of {@link Attributes}; {@link ChallengeManager} reads every marked getter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@interface AttributeSpec {
    String key();

    /**
     * The EMV device data code, e.g. "C001".
     */
    String code();

    /**
     * Permission the getter needs; empty for none.
     */
    String permission() default "";

    int minSdk() default 0;

    int maxSdk() default Integer.MAX_VALUE;

    Attribute.ReturnType returnType() default Attribute.ReturnType.STRING;

    /**
     * Value used when the getter throws; empty for none.
     */
    String defaultValue() default "";
}
