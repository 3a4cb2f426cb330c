/*
 * Parses a JSON payload into a map and keeps three values: the ACS and SDK ephemeral public keys,
 * each turned back into a JSON string, and the ACS URL. The only way to build an instance is
 * create, which parses, logs the three values and then validates them. Validation throws a
 * RuntimeException with a localized message if any value is null or empty, so a returned instance
 * has all three set.
 */
package com.privador.android.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.Map;

final class AcsSignedContent
{
    private static final String TAG = "a";

    private static final Gson gson = new Gson();

    private final String acsEphemPubKey, sdkEphemPubKey, acsUrl;

    private AcsSignedContent(Map map)
    {
        // Gson turns nested JSON objects into Map values, so each key object is serialized back to
        // a compact JSON string here. A missing key gives null, which validate then rejects.
        acsEphemPubKey = toJson((Map) map.get("acsEphemPubKey"));
        sdkEphemPubKey = toJson((Map) map.get("sdkEphemPubKey"));
        // The URL is cast directly, so an acsURL that is not a JSON string throws
        // ClassCastException here, before validate runs.
        acsUrl = (String) map.get("acsURL");
    }

    static AcsSignedContent create(Context context, String json)
    {
        final Logger log = new Logger(AcsSignedContent.class);
        Map map = new Gson().fromJson(json, Map.class);
        AcsSignedContent instance = new AcsSignedContent(map);
        log.info("AcsSignedContent#acsEphemPubKey: " + instance.getAcsEphemPubKey());
        log.info("AcsSignedContent#sdkEphemPubKey: " + instance.getSdkEphemPubKey());
        log.info("AcsSignedContent#acsUrl: " + instance.getAcsUrl());
        // Validation runs after logging, so invalid values are still logged before the exception
        // is thrown.
        instance.validate(context);
        return instance;
    }

    private String toJson(Map map)
    {
        // Null passes through unchanged, so an absent key object stays null and fails validation
        // instead of becoming the text "null".
        return map == null ? null : gson.toJson(map);
    }

    private void validate(Context context)
    {
        // isEmpty covers both null and "". The checks run in field order, so only the first
        // missing field is named in the exception message.
        if (TextUtils.isEmpty(acsEphemPubKey))
            throw new RuntimeException(context.getString(R.string.invlid_payload_parameter, "acsEphemPubKey"));
        if (TextUtils.isEmpty(sdkEphemPubKey))
            throw new RuntimeException(context.getString(R.string.invlid_payload_parameter, "sdkEphemPubKey"));
        if (TextUtils.isEmpty(acsUrl))
            throw new RuntimeException(context.getString(R.string.invlid_payload_parameter, "acsURL"));
    }

    String getAcsEphemPubKey()
    {
        return acsEphemPubKey;
    }

    String getSdkEphemPubKey()
    {
        return sdkEphemPubKey;
    }

    String getAcsUrl()
    {
        return acsUrl;
    }
}
