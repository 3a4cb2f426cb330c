/*
 * Fetches the advertising id on whichever thread runs it and hands the outcome back through
 * one-element arrays owned by the caller. The latch is counted down in finally, so a waiter is
 * released on success and on failure alike; the arrays may be read only after await returns.
 */
package com.privador.android.sdk;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

/**
 * Reads the advertising id into results[0], or its error into errors[0], then counts the latch down.
 */
final class AdvertisingIdTask implements Runnable {
    private final AdvertisingIdProvider.AdvertisingInfo[] results;
    private final Context context;
    private final Exception[] errors;
    private final CountDownLatch latch;

    AdvertisingIdTask(AdvertisingIdProvider.AdvertisingInfo[] results, Context context, Exception[] errors,
                      CountDownLatch latch) {
        this.results = results;
        this.context = context;
        this.errors = errors;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            // Blocking call; on success errors[0] stays as the caller left it.
            results[0] = AdvertisingIdProvider.getAdvertisingInfo(context);
        } catch (Exception e) {
            // Only Exception is caught; an Error would propagate, but finally still counts down.
            errors[0] = e;
        } finally {
            latch.countDown();
        }
    }
}
