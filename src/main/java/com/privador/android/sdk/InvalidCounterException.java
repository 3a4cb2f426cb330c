package com.privador.android.sdk;

/**
 * The ACS counter of a CRes is not the expected one.
 */
final class InvalidCounterException extends Exception {
    InvalidCounterException() {
    }
}
