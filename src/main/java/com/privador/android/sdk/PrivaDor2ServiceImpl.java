package com.privador.android.sdk;

// Placeholder holding only the SDK reference number; the SDK service itself comes with its own issue.
public class PrivaDor2ServiceImpl {
    static String sdkVersionTag = "3DS_LOA_SDK_000001";
}
