package com.privador.android.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Format rules of a message element, checked by {@link ResponseValidationHelper}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@interface FormatValidation {
    enum InclusionType {
        REQUIRED,
        CONDITIONAL,
        OPTIONAL
    }

    enum Units {
        chars,
        bytes
    }

    /**
     * Regular expression the value must match; empty for none.
     */
    String pattern() default "";

    int minLength() default 0;

    int maxLength() default Integer.MAX_VALUE;

    InclusionType inclusionType() default InclusionType.OPTIONAL;

    ResponseFieldType fieldType() default ResponseFieldType.STRING;

    /**
     * What the lengths count.
     */
    Units units() default Units.chars;
}
