package com.privador.android.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.nimbusds.jose.JOSEException;

import java.text.ParseException;

import org.emvco.threeds.core.ChallengeParameters;

final class ChallengeRequestMessage extends BaseProtocolMessage {
    /**
     * Returns serialised value of current object to String.
     */
    String toJson()
    {
        return new Gson().toJson(this);
    }
    private static final String TAG = "v";

    /**
     * 3DS SDK Reference Number.
     */
    transient String sdkReferenceNumber;

    /**
     * Out-of-band continue flag.
     */
    @Nullable
    @SerializedName("oobContinue")
    Boolean oobContinue;

    /**
     * Indicates Challenge Cancel reason code.
     */
    @Nullable
    @SerializedName("challengeCancel")
    String challengeCancel;

    /**
     * Indicates resend to cardholder request.
     */
    @Nullable
    @SerializedName("resendChallenge")
    String resendChallenge;

    /**
     * Indicates the number of message exchanges during the challenge.
     * Corresponds to {@link SdkTransactionContext#getSdkCounter()}.
     * String value with length of 3 is required.
     * As number should be represented as left-padded zeros to 3 chars.
     */
    @Nullable
    @SerializedName("sdkCounterStoA")
    String sdkCounterStoA;

    /**
     * For challenge initiated tasks that support input field processing.
     */
    @Nullable
    @SerializedName("challengeHTMLDataEntry")
    String htmlDataEntry;

    /**
     * For challenge initiated tasks that support input field processing.
     */
    @Nullable
    @SerializedName("challengeDataEntry")
    String dataEntry;

    @Nullable
    transient SdkTransactionContext transaction;

    private final transient Logger logger = new Logger(ChallengeRequestMessage.class);

    private ChallengeRequestMessage() {
        this.messageType = MessageType.C_REQ.getValue();
    }

    /**
     * Generates {@link ChallengeRequestMessage} object for given transaction.
     */
    static ChallengeRequestMessage fromTransaction(SdkTransactionContext transaction) {
        ChallengeParameters challengeParameters = transaction.getChallengeParameters();
        ChallengeRequestMessage message = new ChallengeRequestMessage();
        message.transaction = transaction;
        message.threeDsServerTransId = challengeParameters.get3DSServerTransactionID();
        message.sdkReferenceNumber = transaction.getSdkReferenceNumber();
        message.sdkTransId = transaction.getSdkTransactionId();
        message.sdkCounterStoA = String.format("%03d", transaction.getSdkCounter());
        message.acsTransId = challengeParameters.getAcsTransactionID();
        return message;
    }

    /**
     * Encrypt challenge request.
     * Count of counter is incremented for every encryption call.
     */
    @NonNull
    String encrypt() throws JOSEException, ParseException {
        logger.debug("Encryption challenge request was started");
        String result = new JweCryptoHelper().encryptJweWithCounter(toJson().getBytes(),
                this.transaction.getAcsPublicKeyJwk().getBytes(),
                this.transaction.getSdkKeyPair().getPrivateKey(),
                this.acsTransId,
                PrivaDor2ServiceImpl.sdkReferenceNumber,
                String.valueOf(this.transaction.getSdkCounter()));
        logger.debug("Challenge request was successfully encrypted. Result: " + result);
        // increasing counter just after encryption
        transaction.setSdkCounter(transaction.getSdkCounter() + 1);
        return result;
    }

    void setOobContinue(@Nullable Boolean oobContinue) {
        this.oobContinue = oobContinue;
    }

    void setDataEntry(final String dataEntry) {
        this.dataEntry = dataEntry;
    }

    void setHtmlDataEntry(final String htmlDataEntry) {
        this.htmlDataEntry = htmlDataEntry;
    }

    void setChallengeCancel(@Nullable String challengeCancel) {
        this.challengeCancel = challengeCancel;
    }

    void setResendChallenge(@Nullable String resendChallenge) {
        this.resendChallenge = resendChallenge;
    }
}
