package com.privador.android.sdk;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Gson type of a public key (JWK) as a map.
 */
final class PublicKeyMapTypeToken extends TypeToken<Map<String, String>> {
    PublicKeyMapTypeToken(ThreeDsTransaction transaction) {
    }
}
