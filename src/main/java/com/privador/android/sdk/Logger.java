package com.privador.android.sdk;

import android.util.Log;

/**
 * Writes the SDK's log lines to {@link Log}, tagged with the owner's simple class name.
 * It holds no state that Gson would serialise.
 */
final class Logger {
    private final transient String tag;

    Logger(Class<?> owner) {
        this.tag = owner.getSimpleName();
    }

    void debug(String message) {
        Log.d(tag, message);
    }

    void info(String message) {
        Log.i(tag, message);
    }

    void warn(String message) {
        Log.w(tag, message);
    }

    void warn(String message, Throwable error) {
        Log.w(tag, message, error);
    }

    void error(String message, Throwable error) {
        Log.e(tag, message, error);
    }

    void log(String message) {
        Log.i(tag, message);
    }

    void log(String message, Throwable error) {
        Log.i(tag, message, error);
    }
}
