package com.privador.android.sdk;

/**
 * JSON shape of a message element: a string, a UUID string, an array or an object.
 */
enum ResponseFieldType {
    STRING,
    UUID,
    ARRAY,
    COMPLEX
}
