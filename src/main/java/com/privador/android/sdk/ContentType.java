package com.privador.android.sdk;

import java.util.Locale;

/**
 * Type and subtype of a Content-Type header value such as "application/jose; charset=UTF-8".
 */
final class ContentType {
    private final String type;
    private final String subtype;

    private ContentType(String type, String subtype) {
        this.type = type;
        this.subtype = subtype;
    }

    /**
     * Returns the parsed value, or null when the value is null or has no type/subtype.
     */
    static ContentType parse(String value) {
        if (value == null) {
            return null;
        }
        String mediaType = value.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        int slash = mediaType.indexOf('/');
        if (slash <= 0 || slash == mediaType.length() - 1) {
            return null;
        }
        return new ContentType(mediaType.substring(0, slash), mediaType.substring(slash + 1));
    }

    String getType() {
        return type;
    }

    String getSubtype() {
        return subtype;
    }
}
