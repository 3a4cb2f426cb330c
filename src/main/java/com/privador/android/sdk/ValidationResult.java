package com.privador.android.sdk;

import java.util.Collections;
import java.util.Set;

/**
 * Result of a message validation: valid, or an error with the names or reasons behind it.
 */
final class ValidationResult {
    private final Error error;
    private final Set<String> errors;

    ValidationResult() {
        this(null, Collections.<String>emptySet());
    }

    ValidationResult(Error error, Set<String> errors) {
        this.error = error;
        this.errors = errors;
    }

    boolean isValid() {
        return error == null;
    }

    Error getError() {
        return error;
    }

    Set<String> getErrors() {
        return errors;
    }
}
