package com.privador.android.sdk;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the advertising id from Google Play services. It blocks, so it must not run on the main thread.
 */
final class AdvertisingIdProvider {
    private AdvertisingIdProvider() {
    }

    static AdvertisingInfo getAdvertisingInfo(Context context) throws Exception {
        return new AdvertisingInfo(AdvertisingIdClient.getAdvertisingIdInfo(context).getId());
    }

    static final class AdvertisingInfo {
        private final String id;

        AdvertisingInfo(String id) {
            this.id = id;
        }

        String getId() {
            return id;
        }
    }
}
