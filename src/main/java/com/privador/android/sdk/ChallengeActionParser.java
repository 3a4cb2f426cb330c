package com.privador.android.sdk;

import android.net.Uri;

import java.util.Set;

/**
 * Reads what the ACS HTML form sends with the URL it is submitted to (form method GET).
 */
final class ChallengeActionParser {
    static final String CHALLENGE_URL = "https://emv3ds/challenge";

    private ChallengeActionParser() {
    }

    static boolean isChallengeUrl(String url) {
        return url != null && url.regionMatches(true, 0, CHALLENGE_URL, 0, CHALLENGE_URL.length());
    }

    /**
     * Returns the form data of the URL (its name=value pairs, URL-encoded, joined by '&'), without the fields of
     * the named buttons; "" when there is none.
     */
    static String parseGivenUri(Uri uri, Set<String> buttonsNames) {
        StringBuilder data = new StringBuilder();
        String query = uri.getEncodedQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (!pair.isEmpty() && !buttonsNames.contains(Uri.decode(pair.split("=", 2)[0]))) {
                    data.append(data.length() > 0 ? "&" : "").append(pair);
                }
            }
        }
        return data.toString();
    }
}
