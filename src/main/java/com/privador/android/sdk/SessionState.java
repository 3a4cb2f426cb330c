package com.privador.android.sdk;

import java.util.List;

/**
 * What initialisation found: the collected device data, the tampering result, or the error that stopped it.
 * Written by the collecting thread, read by transactions.
 */
final class SessionState {
    volatile boolean initialized;
    volatile Exception initError;
    volatile List<Attribute> attributes;
    volatile boolean tampered;
}
