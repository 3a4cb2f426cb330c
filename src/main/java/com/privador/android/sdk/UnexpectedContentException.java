package com.privador.android.sdk;

/**
 * The ACS response has a content type or content the SDK does not expect.
 */
final class UnexpectedContentException extends Exception {
    UnexpectedContentException() {
    }

    UnexpectedContentException(Throwable cause) {
        super(cause);
    }
}
