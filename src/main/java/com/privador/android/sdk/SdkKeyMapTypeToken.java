package com.privador.android.sdk;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Gson type of the SDK ephemeral public key (JWK) as a map.
 */
final class SdkKeyMapTypeToken extends TypeToken<Map<String, String>> {
    SdkKeyMapTypeToken(ThreeDsTransaction transaction) {
    }
}
