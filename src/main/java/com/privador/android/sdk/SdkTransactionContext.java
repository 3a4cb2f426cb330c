/*
 * Carries one challenge's state through Java serialisation: its keys, the ACS key and URL, the two
 * message counters and the last stored response. Transient fields hold UI helpers that come back
 * null after the object is restored, so they have to be set again before use. Every non-transient
 * field's value must itself be serialisable, or writing the object fails.
 */
package com.privador.android.sdk;

import java.io.Serializable;

import org.emvco.threeds.core.ChallengeParameters;
import org.emvco.threeds.core.ui.UiCustomization;

/**
 * State of one challenge, handed to ChallengeFlowActivity and kept across its restarts.
 * The images are reloaded, not kept.
 */
final class SdkTransactionContext implements Serializable {
    /**
     * Serialised with the rest, so the object set here must be serialisable.
     */
    private ChallengeParameters challengeParameters;
    private String transactionId;
    private UiCustomization uiCustomization;
    private long expiry;
    private JwkKeyPair sdkKeys;
    private String acsEphemPubKey;
    private String acsUrl;
    private boolean secureScreen;
    /**
     * Both counters start at 0 and are changed only through their setters.
     */
    private int sdkCounter;
    private int acsCounter;
    /**
     * Kept so that a restarted screen can show the last response again without a new request.
     */
    private String storedResponse;
    /**
     * Transient: these three fields are null after deserialisation.
     */
    private transient ImageSelector issuerImage;
    private transient ImageSelector psImage;
    private transient UiCustomizationApplier uiCustomizationApplier;

    ChallengeParameters getChallengeParameters() {
        return challengeParameters;
    }

    void setChallengeParameters(ChallengeParameters challengeParameters) {
        this.challengeParameters = challengeParameters;
    }

    String getSdkTransactionId() {
        return transactionId;
    }

    void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    UiCustomization getUiCustomization() {
        return uiCustomization;
    }

    void setUiCustomization(UiCustomization uiCustomization) {
        this.uiCustomization = uiCustomization;
    }

    /**
     * Returns the time (epoch milliseconds) the challenge expires at.
     */
    long getExpiry() {
        return expiry;
    }

    void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    JwkKeyPair getSdkKeyPair() {
        return sdkKeys;
    }

    void setSdkKeys(JwkKeyPair sdkKeys) {
        this.sdkKeys = sdkKeys;
    }

    /**
     * Returns the ACS ephemeral public key (JWK JSON).
     */
    String getAcsPublicKeyJwk() {
        return acsEphemPubKey;
    }

    void setAcsEphemPubKey(String acsEphemPubKey) {
        this.acsEphemPubKey = acsEphemPubKey;
    }

    String getAcsUrl() {
        return acsUrl;
    }

    void setAcsUrl(String acsUrl) {
        this.acsUrl = acsUrl;
    }

    boolean isSecureScreen() {
        return secureScreen;
    }

    void setScreenProtectionEnabled(boolean secureScreen) {
        this.secureScreen = secureScreen;
    }

    /**
     * Read from the static field on each call and not stored, so it is not part of the serialised
     * state.
     */
    String getSdkReferenceNumber() {
        return PrivaDor2ServiceImpl.sdkReferenceNumber;
    }

    int getSdkCounter() {
        return sdkCounter;
    }

    void setSdkCounter(int sdkCounter) {
        this.sdkCounter = sdkCounter;
    }

    int getAcsCounter() {
        return acsCounter;
    }

    void setAcsCounter(int acsCounter) {
        this.acsCounter = acsCounter;
    }

    String getStoredResponse() {
        return storedResponse;
    }

    void setStoredResponse(String storedResponse) {
        this.storedResponse = storedResponse;
    }

    ImageSelector getIssuerImageHolder() {
        return issuerImage;
    }

    void setIssuerImageHolder(ImageSelector issuerImage) {
        this.issuerImage = issuerImage;
    }

    ImageSelector getPsImageHolder() {
        return psImage;
    }

    void setPsImageHolder(ImageSelector psImage) {
        this.psImage = psImage;
    }

    UiCustomizationApplier getUiCustomizationApplier() {
        return uiCustomizationApplier;
    }

    void setUiCustomizationApplier(UiCustomizationApplier uiCustomizationApplier) {
        this.uiCustomizationApplier = uiCustomizationApplier;
    }
}
