package com.privador.android.sdk;

import com.google.gson.annotations.SerializedName;

/**
 * Elements common to the messages the SDK sends to the ACS.
 */
abstract class BaseProtocolMessage {
    @SerializedName("messageType")
    String messageType;

    @SerializedName("messageVersion")
    String messageVersion = "2.1.0";

    @SerializedName("threeDSServerTransID")
    String threeDsServerTransId;

    @SerializedName("acsTransID")
    String acsTransId;

    @SerializedName("sdkTransID")
    String sdkTransId;
}
