// Stands in for the EMVCo 3DS SDK API (org.emvco.threeds.core), which no package registry serves.
package org.emvco.threeds.core;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class AuthenticationRequestParameters {
    /**
     * In the EMVCo SDK API these six values can be read through getters such as
     * getSDKTransactionID and getDeviceData; this stub keeps them private and has no getters for
     * them.
     */
    private final String sdkTransactionID;
    private final String deviceData;
    private final String sdkEphemeralPublicKey;
    private final String sdkAppID;
    private final String sdkReferenceNumber;
    private final String messageVersion;
    private String sdkMaxTimeout;
    private String threeDSServerTransID;

    public AuthenticationRequestParameters(String sdkTransactionID, String deviceData, String sdkEphemeralPublicKey,
                                           String sdkAppID, String sdkReferenceNumber, String messageVersion) {
        this.sdkTransactionID = sdkTransactionID;
        this.deviceData = deviceData;
        this.sdkEphemeralPublicKey = sdkEphemeralPublicKey;
        this.sdkAppID = sdkAppID;
        this.sdkReferenceNumber = sdkReferenceNumber;
        this.messageVersion = messageVersion;
    }

    public String getSdkMaxTimeout() {
        return sdkMaxTimeout;
    }

    public void setSdkMaxTimeout(String sdkMaxTimeout) {
        this.sdkMaxTimeout = sdkMaxTimeout;
    }

    public String getThreeDSServerTransID() {
        return threeDSServerTransID;
    }

    public void setThreeDSServerTransID(String threeDSServerTransID) {
        this.threeDSServerTransID = threeDSServerTransID;
    }

    /**
     * Returns the parameters as a JSON object with the AReq element names; elements not set are left out.
     */
    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("sdkTransID", sdkTransactionID);
        json.addProperty("sdkEncData", deviceData);
        json.add("sdkEphemPubKey", JsonParser.parseString(sdkEphemeralPublicKey));
        json.addProperty("sdkAppID", sdkAppID);
        json.addProperty("sdkReferenceNumber", sdkReferenceNumber);
        json.addProperty("messageVersion", messageVersion);
        json.addProperty("sdkMaxTimeout", sdkMaxTimeout);
        json.addProperty("threeDSServerTransID", threeDSServerTransID);
        return new Gson().toJson(json);
    }
}
