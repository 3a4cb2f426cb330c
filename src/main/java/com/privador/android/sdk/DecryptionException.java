package com.privador.android.sdk;

/**
 * The ACS response could not be decrypted.
 */
final class DecryptionException extends Exception {
    DecryptionException(Throwable cause) {
        super(cause);
    }
}
