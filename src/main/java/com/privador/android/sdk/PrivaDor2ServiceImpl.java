package com.privador.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.UUID;

import org.emvco.threeds.core.ConfigParameters;
import org.emvco.threeds.core.DirectoryServer;
import org.emvco.threeds.core.ThreeDS2Service;
import org.emvco.threeds.core.Transaction;
import org.emvco.threeds.core.exceptions.InvalidInputException;
import org.emvco.threeds.core.exceptions.SDKNotInitializedException;
import org.emvco.threeds.core.ui.UiCustomization;

/**
 * The SDK's {@link ThreeDS2Service}. An app makes one instance and calls {@link #initialize} once: it runs the
 * tampering check and collects the device data on a worker thread, then sends a local broadcast
 * ({@link LocalBroadcastManager}): {@link #ACTION_INIT_SUCCESS} without extras, or {@link #ACTION_INIT_ERROR}
 * with the error text in {@link #EXTRA_INIT_ERROR}. Register for them before calling initialize.
 * <p>
 * Transactions can be created after success. Each directory server is a {@link ConfigParameters} group named by
 * its DS id, with the params "publicKeyJwk", "publicKeyId" (may be left out) and "caCertificatePem".
 */
public class PrivaDor2ServiceImpl implements ThreeDS2Service {
    public static final String ACTION_INIT_SUCCESS = "com.privador.android.sdk.INIT_SUCCESS";
    public static final String ACTION_INIT_ERROR = "com.privador.android.sdk.INIT_ERROR";
    public static final String EXTRA_INIT_ERROR = "error";

    /**
     * The SDK reference number.
     */
    static String sdkReferenceNumber = "3DS_LOA_SDK_000001";

    private static final String SDK_APP_ID_KEY = "sdkAppId";

    private final Logger logger = new Logger(PrivaDor2ServiceImpl.class);
    private final SessionState sessionState = new SessionState();
    private Context context;
    private ConfigParameters configParameters;
    private String locale;
    private UiCustomization uiCustomization;

    @Override
    public void initialize(Context applicationContext, ConfigParameters configParameters, String locale,
                           UiCustomization uiCustomization) {
        this.context = applicationContext;
        this.configParameters = configParameters;
        this.locale = locale;
        this.uiCustomization = new UiCustomizationImpl(uiCustomization);
        sessionState.tampered = new TamperingDetector().isTampered(applicationContext);
        new ChallengeManager(applicationContext, new ChallengeListenerAdapter(this)).start();
    }

    @Override
    public Transaction createTransaction(String directoryServerID, String messageVersion) {
        if (!sessionState.initialized) {
            throw new SDKNotInitializedException("The SDK is not initialized", sessionState.initError);
        }
        String publicKeyJwk = configParameters.getParamValue(directoryServerID, "publicKeyJwk");
        if (publicKeyJwk == null) {
            throw new InvalidInputException("Unknown directory server: " + directoryServerID);
        }
        String caCertificatePem = configParameters.getParamValue(directoryServerID, "caCertificatePem");
        JweCryptoHelper crypto = new JweCryptoHelper();
        crypto.validateJwkPublicKey(publicKeyJwk);
        crypto.validateX509Certificate(caCertificatePem);
        return new ThreeDsTransaction(new DirectoryServer(directoryServerID, publicKeyJwk,
                configParameters.getParamValue(directoryServerID, "publicKeyId"), caCertificatePem), this);
    }

    void broadcastInitSuccess(List<Attribute> attributes) {
        sessionState.attributes = attributes;
        sessionState.initialized = true;
        logger.info("SDK initialized, " + attributes.size() + " device data items");
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_INIT_SUCCESS));
    }

    void broadcastInitError(Exception e) {
        sessionState.initError = e;
        logger.warn("SDK initialization failed", e);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(ACTION_INIT_ERROR).putExtra(EXTRA_INIT_ERROR, String.valueOf(e)));
    }

    Context getContext() {
        return context;
    }

    SessionState getSessionState() {
        return sessionState;
    }

    UiCustomization getUiCustomization() {
        return uiCustomization;
    }

    ConfigParameters getConfigParameters() {
        return configParameters;
    }

    /**
     * Returns the SDK app id: a UUID made on the first call and kept in the SharedPreferences.
     */
    String getSdkAppId() {
        SharedPreferences preferences = context.getSharedPreferences(PrivaDor2ServiceImpl.class.getName(),
                Context.MODE_PRIVATE);
        String sdkAppId = preferences.getString(SDK_APP_ID_KEY, null);
        if (sdkAppId == null) {
            sdkAppId = UUID.randomUUID().toString();
            preferences.edit().putString(SDK_APP_ID_KEY, sdkAppId).apply();
        }
        return sdkAppId;
    }
}
