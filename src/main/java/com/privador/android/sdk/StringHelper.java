package com.privador.android.sdk;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

final class StringHelper {
    private StringHelper() {
    }

    /**
     * Returns the SHA-256 digest of the text as lower-case hex, or null for null.
     */
    static String hash(String text) {
        if (text == null) {
            return null;
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    /**
     * Formats the number with a dot and at most six decimals, whatever the default locale.
     */
    static String formatDecimal(double value) {
        return new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }
}
