/*
 * Static helpers over the Nimbus Base64 classes: encoding uses the standard alphabet, decoding
 * parses the text as Base64URL.
 */
package com.privador.android.sdk;

import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;

final class Base64Util {
    private Base64Util() {
    }

    static boolean isNotEmpty(String value) {
        return StringHelper.isNotEmpty(value);
    }

    static String encode(byte[] data) {
        return Base64.encode(data).toString();
    }

    /**
     * Decodes Base64 or Base64url text to a UTF-8 string.
     */
    static String decode(String encoded) {
        // The decoded bytes are read as UTF-8 text.
        return new Base64URL(encoded).decodeToString();
    }
}
