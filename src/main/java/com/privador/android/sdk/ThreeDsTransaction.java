/*
 * Carries one EMV 3-D Secure SDK transaction from the authentication request through the
 * challenge. The constructor fixes a random transaction id, a fresh ephemeral key pair and a
 * device-data provider. getAuthenticationRequestParameters encrypts the device data for the
 * directory server with that key pair. doChallenge later checks the ACS signed content against the
 * directory server's CA certificate and the same public key, then registers a
 * ChallengeResultReceiver and starts the challenge activity with a SdkTransactionContext. close
 * clears the fields, so it belongs after that work is done.
 */
package com.privador.android.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.emvco.threeds.core.AuthenticationRequestParameters;
import org.emvco.threeds.core.ChallengeParameters;
import org.emvco.threeds.core.ChallengeStatusReceiver;
import org.emvco.threeds.core.DirectoryServer;
import org.emvco.threeds.core.RuntimeErrorEvent;
import org.emvco.threeds.core.Transaction;
import org.emvco.threeds.core.exceptions.InvalidInputException;
import org.emvco.threeds.core.exceptions.SDKRuntimeException;

final class ThreeDsTransaction implements Transaction {
    private final static String TAG = "bz";
    private final Logger logger = new Logger(ThreeDsTransaction.class);
    private Context context;
    String transactionId;
    private DirectoryServer directoryServer;
    private PrivaDor2ServiceImpl service;
    private JwkKeyPair sdkEphemeralKeys;
    private DeviceIdProvider deviceData;
    private AcsSignedContent verifiedContent;

    /**
     * A key generation failure surfaces from the constructor as the SDKRuntimeException thrown by
     * createSdkKeys.
     */
    ThreeDsTransaction(DirectoryServer directoryServer, PrivaDor2ServiceImpl service) {
        this.context = service.getContext();
        this.transactionId = UUID.randomUUID().toString();
        this.directoryServer = directoryServer;
        this.service = service;
        this.sdkEphemeralKeys = createSdkKeys();
        this.deviceData = new DeviceIdProvider.Builder(context, service.getSessionState()).build();
    }

    /**
     * The timeout is in minutes, so 4 throws InvalidInputException while 5 or more passes.
     */
    private void validateTimeout(int timeOutValue) {
        if (timeOutValue < 5)
            throw new InvalidInputException("Timeout interval of less than 5 minutes", null);
    }

    /**
     * A build counts as release when the FLAG_DEBUGGABLE bit is clear in the app's flags.
     */
    private boolean isReleaseBuild() {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    /**
     * Compares the two JSON objects as string maps, so member order and spacing don't matter but
     * every key and value must be equal. If the first string is null or empty, Gson yields null
     * and equals throws, and doChallenge's catch then reports a runtime error.
     */
    private boolean keysMatch(String sdkEphemPubKey, String sdkPublicKeyJwk) {
        Map<String, String> sdkData = new Gson().fromJson(sdkEphemPubKey, new SdkKeyMapTypeToken(this).getType());
        Map<String, String> keyData = new Gson().fromJson(sdkPublicKeyJwk, new PublicKeyMapTypeToken(this).getType());
        return sdkData.equals(keyData);
    }

    /**
     * Any failure while generating the pair becomes an SDKRuntimeException with the
     * DEVICE_INFORMATION_ENCRYPTION_FAILURE description and code, with the cause attached.
     */
    private JwkKeyPair createSdkKeys() {
        try {
            JweCryptoHelper crypto = new JweCryptoHelper();
            return crypto.generateEphemeralJwkPair();
        } catch (Exception e) {
            throw new SDKRuntimeException(Error.DEVICE_INFORMATION_ENCRYPTION_FAILURE.getDescription(),
                    Error.DEVICE_INFORMATION_ENCRYPTION_FAILURE.getCode(), e);
        }
    }

    /**
     * After this, doChallenge and getAuthenticationRequestParameters would dereference nulled
     * fields, so the transaction must not be reused.
     */
    @Override
    public void close() {
        transactionId = null;
        directoryServer = null;
        service = null;
        sdkEphemeralKeys = null;
        verifiedContent = null;
    }

    @Override
    public void doChallenge(Activity activity, ChallengeParameters challengeParams, ChallengeStatusReceiver challengeStatusReceiver, int timeOutValue) {
        validateTimeout(timeOutValue);

        // This is an absolute deadline in epoch milliseconds: with timeOutValue 5 the expiry is
        // now plus 300000 ms.
        long timeout = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(timeOutValue);
        // Verification, parsing and the key comparison share one try. A bad signature, a malformed
        // payload and a key mismatch all end in the same runtimeError call with
        // DATA_DECRYPTION_FAILURE, and no activity is started.
        try {
            JweCryptoHelper crypto = new JweCryptoHelper();
            String signedContentPayload = crypto.verifySignature(challengeParams.getAcsSignedContent(), directoryServer.getCaCertificatePem().getBytes());
            verifiedContent = AcsSignedContent.create(activity, signedContentPayload);

            if (!keysMatch(verifiedContent.getSdkEphemPubKey(), new String(sdkEphemeralKeys.getPublicKey()))) {
                logger.log("Incorrect SdkEphemPubKey received: " + verifiedContent.getSdkEphemPubKey());
                logger.log("Incorrect Public Key received: " + new String(sdkEphemeralKeys.getPublicKey()));
                throw new InvalidInputException(activity.getString(R.string.invalid_sdk_ephemeral_public_key));
            }
        } catch (Exception e) {
            logger.log("AcsSignedContent#verifyAndBuild failed", e);
            challengeStatusReceiver.runtimeError(new RuntimeErrorEvent(Error.DATA_DECRYPTION_FAILURE.getCode(),
                    activity.getString(R.string.invalid_signed_content_passed_error_msg)));
            return;
        }

        // One receiver listens for both actions, and it is registered before startActivity so that
        // it is in place before the challenge screen can broadcast a result.
        ChallengeResultReceiver receiver = new ChallengeResultReceiver(this, challengeStatusReceiver, activity);
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("challengesFinished"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("checkState"));

        Intent intent = new Intent(activity, ChallengeActivityConfig.activityClass);
        SdkTransactionContext contextData = new SdkTransactionContext();
        contextData.setChallengeParameters(challengeParams);
        contextData.setTransactionId(transactionId);
        contextData.setUiCustomization(service.getUiCustomization());
        contextData.setExpiry(timeout);
        contextData.setSdkKeys(sdkEphemeralKeys);
        contextData.setAcsEphemPubKey(verifiedContent.getAcsEphemPubKey());
        contextData.setAcsUrl(verifiedContent.getAcsUrl());
        // In a debuggable build, the parameter "false" turns screen protection off, while a
        // missing parameter leaves it on.
        String screenProtectionKey = service.getConfigParameters().getParamValue("com.privador.demo.demo_group", "screen_protection_key");
        // screen protection is always on for non-debuggable builds, otherwise it follows the config parameter
        contextData.setScreenProtectionEnabled(isReleaseBuild() || screenProtectionKey == null || Boolean.parseBoolean(screenProtectionKey));
        intent.putExtra("transactionContext", contextData);

        activity.startActivity(intent);
    }

    @Override
    public AuthenticationRequestParameters getAuthenticationRequestParameters() {
        // Device data is serialized by DeviceIdProvider.toString, and a failure there throws
        // SDKRuntimeException with GENERIC_SDK_ERROR and no cause.
        String rawDeviceInfo;
        try {
            rawDeviceInfo = deviceData.toString();
        } catch (Exception e) {
            throw new SDKRuntimeException(service.getContext().getString(R.string.formatting_device_data_error_msg),
                    Error.GENERIC_SDK_ERROR.getCode(), null);
        }

        try {
            JweCryptoHelper crypto = new JweCryptoHelper();
            // Encrypts the device data as a JWE for the directory server, using its id, key id and
            // public JWK together with the SDK's ephemeral private key. The matching public key
            // goes into the returned parameters beside the transaction id, app id, reference
            // number and a fixed version string.
            String encodedDeviceInfo = crypto.encryptJwe(rawDeviceInfo, directoryServer.getId(), directoryServer.getPublicKeyId(),
                    directoryServer.getPublicKeyJwk().getBytes(), sdkEphemeralKeys.getPrivateKey());

            return new AuthenticationRequestParameters(
                    transactionId,
                    encodedDeviceInfo,
                    new String(sdkEphemeralKeys.getPublicKey()),
                    service.getSdkAppId(),
                    PrivaDor2ServiceImpl.sdkReferenceNumber,
                    "2.1.0"
            );
        } catch (Exception e) {
            logger.log("Failed to encrypt device info!", e);
            throw new SDKRuntimeException(service.getContext().getString(R.string.encrypting_device_data_error_msg),
                    Error.DEVICE_INFORMATION_ENCRYPTION_FAILURE.getCode(), null);
        }
    }

    @Override
    public ProgressDialog getProgressView(Activity activity) {
        // The dialog is indeterminate and can't be dismissed with back, and the caller shows and
        // dismisses it.
        ProgressDialog progressDialog = new ThreeDsProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.threeds_progress_dialog_msg));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        return progressDialog;
    }
}
