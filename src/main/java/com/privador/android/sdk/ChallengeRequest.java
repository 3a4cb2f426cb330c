/*
 * Builds and serialises an Error message for the ACS. create copies the transaction ids from the
 * challenge parameters and SDK transaction, takes errorCode and errorDescription from the Error
 * constant, and keeps the ACS URL. The constructor fixes messageType to the Error type;
 * errorComponent defaults to "C", and messageVersion comes from the base class.
 */
package com.privador.android.sdk;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.emvco.threeds.core.ChallengeParameters;

/**
 * EMV 3DS Error message (Erro) the SDK sends to the ACS URL of a transaction, as plain JSON.
 */
final class ChallengeRequest extends BaseProtocolMessage {
    @SerializedName("errorCode")
    String errorCode;

    @SerializedName("errorComponent")
    String errorComponent = "C";

    @SerializedName("errorDescription")
    String errorDescription;

    @SerializedName("errorDetail")
    String errorDetail;

    @SerializedName("errorMessageType")
    String errorMessageType;

    /**
     * transient keeps the URL out of the Gson output while the sending task can still post to it.
     */
    transient String acsUrl;

    private ChallengeRequest() {
        this.messageType = MessageType.ERROR.getValue();
    }

    /**
     * Example: Error.DATA_DECRYPTION_FAILURE yields errorCode "302" and errorDescription "Data
     * Decryption Failure"; errorMessageType stays null unless set afterwards.
     */
    static ChallengeRequest create(SdkTransactionContext transaction, Error error, String errorDetail) {
        ChallengeParameters challengeParameters = transaction.getChallengeParameters();
        ChallengeRequest request = new ChallengeRequest();
        request.threeDsServerTransId = challengeParameters.get3DSServerTransactionID();
        request.acsTransId = challengeParameters.getAcsTransactionID();
        request.sdkTransId = transaction.getSdkTransactionId();
        request.errorCode = error.getCode();
        request.errorDescription = error.getDescription();
        request.errorDetail = errorDetail;
        request.acsUrl = transaction.getAcsUrl();
        return request;
    }

    /**
     * Sets the type of the message in error.
     */
    void setErrorMessageType(String errorMessageType) {
        this.errorMessageType = errorMessageType;
    }

    String toJson() {
        // A default Gson omits null fields, so an unset errorMessageType or errorDetail does not
        // appear in the JSON.
        return new Gson().toJson(this);
    }
}
