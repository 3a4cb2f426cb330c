/*
 * Drives the service class under Robolectric, against two configured directory servers, one RSA
 * ("ds-rsa") and one EC ("ds-ec"). It covers initialization and its broadcasts, the attributes
 * collected, createTransaction input checks, and device data the test decrypts with its own server
 * keys. It also covers the progress dialog, doChallenge starting ChallengeFlowActivity and turning
 * a "challengesFinished" broadcast into receiver callbacks, and close. The broadcasts and outcome
 * lists build up across calls within a test, so the tests clear them between phases.
 */
package com.privador.android.sdk;

import static android.os.Looper.getMainLooper;
import static com.privador.android.sdk.PrivaDor2ServiceImpl.ACTION_INIT_ERROR;
import static com.privador.android.sdk.PrivaDor2ServiceImpl.ACTION_INIT_SUCCESS;
import static com.privador.android.sdk.PrivaDor2ServiceImpl.EXTRA_INIT_ERROR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.emvco.threeds.core.AuthenticationRequestParameters;
import org.emvco.threeds.core.ChallengeParameters;
import org.emvco.threeds.core.ChallengeStatusReceiver;
import org.emvco.threeds.core.CompletionEvent;
import org.emvco.threeds.core.ConfigParameters;
import org.emvco.threeds.core.ProtocolErrorEvent;
import org.emvco.threeds.core.RuntimeErrorEvent;
import org.emvco.threeds.core.Transaction;
import org.emvco.threeds.core.exceptions.InvalidInputException;
import org.emvco.threeds.core.exceptions.SDKNotInitializedException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AcsStandIn;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class PrivaDor2ServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in the constructor. A test may add more servers before calling init, since initialize
     * reads this object.
     */
    private final ConfigParameters config = new ConfigParameters();
    /**
     * Each entry is "action extra". On success the extra is null, so the entry ends in " null".
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final StringBuilder outcome = new StringBuilder();
    private final RSAKey rsa;
    private final ECKey ec;

    /**
     * New keys for each test instance. The private halves are kept so deviceData can decrypt what
     * the SDK encrypted.
     */
    public PrivaDor2ServiceTest() throws Exception {
        rsa = new RSAKeyGenerator(2048).generate();
        ec = SdkTestKeys.ecKey();
        addDs("ds-rsa", rsa.toPublicJWK().toJSONString(), AcsStandIn.certificatePem());
        addDs("ds-ec", ec.toPublicJWK().toJSONString(), AcsStandIn.certificatePem());
    }

    /**
     * Each server needs three parameters: its public JWK, a key ID of "kid-" plus the ID, and a CA
     * certificate in PEM form.
     */
    private void addDs(String id, String jwk, String pem) {
        config.addParam(id, "publicKeyJwk", jwk);
        config.addParam(id, "publicKeyId", "kid-" + id);
        config.addParam(id, "caCertificatePem", pem);
    }

    /**
     * The receiver is registered before initialize so a quick broadcast is not missed. The test
     * then waits up to 15000 ms for the first broadcast. Unregistering afterwards stops later init
     * calls from adding duplicate entries. The instance is returned whether initialization
     * succeeded or failed.
     */
    private PrivaDor2ServiceImpl init(Context context) throws Exception {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction() + " " + intent.getStringExtra(EXTRA_INIT_ERROR));
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_INIT_SUCCESS);
        filter.addAction(ACTION_INIT_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        PrivaDor2ServiceImpl sdk = new PrivaDor2ServiceImpl();
        sdk.initialize(context, config, "en-US", null);
        StandIns.await(() -> !broadcasts.isEmpty(), 15_000);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return sdk;
    }

    /**
     * For the EC server the key is derived from the test's EC key, the SDK ephemeral key from the
     * parameters and the server ID, and its first 16 bytes decrypt the data. For the RSA server
     * the JWE is decrypted with the RSA private key.
     */
    private JsonObject deviceData(AuthenticationRequestParameters params, String dsId) throws Exception {
        JsonObject json = JsonParser.parseString(params.toJson()).getAsJsonObject();
        String enc = json.get("sdkEncData").getAsString();
        if (dsId.equals("ds-ec")) {
            ECKey sdkKey = ECKey.parse(json.get("sdkEphemPubKey").toString());
            return JsonParser.parseString(SdkTestKeys.decrypt(enc,
                    Arrays.copyOf(SdkTestKeys.derive(ec, sdkKey, dsId), 16))).getAsJsonObject();
        }
        JWEObject jwe = JWEObject.parse(enc);
        jwe.decrypt(new RSADecrypter(rsa));
        return JsonParser.parseString(jwe.getPayload().toString()).getAsJsonObject();
    }

    @Test
    public void initializeCollectsEveryAttributeAndBroadcasts() throws Exception {
        PrivaDor2ServiceImpl sdk = init(app);
        // Exactly one success broadcast, with no error extra.
        assertEquals(Arrays.asList(ACTION_INIT_SUCCESS + " null"), broadcasts);
        Set<String> specs = new HashSet<>(), collected = new HashSet<>();
        // Gathers the code of every AttributeSpec-annotated method on Attributes. The collected
        // codes must equal this set, so every declared attribute is collected and none is extra.
        // Sets hide duplicates.
        for (Method method : Attributes.class.getDeclaredMethods()) {
            if (method.getAnnotation(AttributeSpec.class) != null) specs.add(method.getAnnotation(AttributeSpec.class).code());
        }
        for (Attribute attribute : sdk.getSessionState().attributes) collected.add(attribute.getCode());
        // Pins the number of declared attribute codes at 148.
        assertEquals(148, specs.size());
        assertEquals(specs, collected);
        // Initialization saves tamperingDetectionResult in shared preferences named after the
        // service class.
        assertTrue(app.getSharedPreferences(PrivaDor2ServiceImpl.class.getName(), 0).contains("tamperingDetectionResult"));

        broadcasts.clear();
        // A context whose checkPermission always throws makes initialization fail. The error is
        // broadcast as the exception's toString text.
        PrivaDor2ServiceImpl failed = init(new ContextWrapper(app) {
            @Override
            public int checkPermission(String permission, int pid, int uid) {
                throw new SecurityException("denied");
            }
        });
        assertEquals(Arrays.asList(ACTION_INIT_ERROR + " java.lang.SecurityException: denied"), broadcasts);
        // An instance whose initialization failed still refuses to create transactions.
        assertThrows(SDKNotInitializedException.class, () -> failed.createTransaction("ds-ec", "2.1.0"));
    }

    @Test
    public void createTransactionForAConfiguredDirectoryServer() throws Exception {
        PrivaDor2ServiceImpl fresh = new PrivaDor2ServiceImpl();
        // An instance that was never initialized refuses too.
        assertThrows(SDKNotInitializedException.class, () -> fresh.createTransaction("ds-ec", "2.1.0"));
        // Added before init so initialize sees them. "bad-key" is an EC JWK with no coordinates,
        // and "bad-cert" has a PEM body too short to be a certificate.
        addDs("bad-key", "{\"kty\":\"EC\"}", AcsStandIn.certificatePem());
        addDs("bad-cert", ec.toPublicJWK().toJSONString(), "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----");
        PrivaDor2ServiceImpl sdk = init(app);
        assertTrue(sdk.createTransaction("ds-ec", "2.1.0") instanceof ThreeDsTransaction);
        for (String id : new String[] {"unknown", "bad-key", "bad-cert"}) {
            // The ID is the assert message, so a failure names the server it failed on.
            assertThrows(id, InvalidInputException.class, () -> sdk.createTransaction(id, "2.1.0"));
        }
    }

    @Test
    public void authenticationRequestParametersCarryEncryptedDeviceData() throws Exception {
        PrivaDor2ServiceImpl sdk = init(app);
        AuthenticationRequestParameters params = sdk.createTransaction("ds-rsa", "2.1.0").getAuthenticationRequestParameters();
        JsonObject data = deviceData(params, "ds-rsa");
        // The decrypted data has a version "DV", the maps "DD" and "DPNA", and the list "SW".
        assertEquals("1.0", data.get("DV").getAsString());
        JsonObject dd = data.getAsJsonObject("DD"), dpna = data.getAsJsonObject("DPNA");
        assertEquals("Android", dd.get("C001").getAsString());
        assertEquals(Locale.getDefault().toLanguageTag(), dd.get("C005").getAsString());
        // Pins the values the service puts under these two codes.
        assertEquals("RE03", dpna.get("A028").getAsString());
        assertEquals("RE02", dpna.get("A079").getAsString());
        // On a first run the SW list is empty.
        assertEquals(0, data.getAsJsonArray("SW").size());

        // Changes the stored tamperingDetectionResult before initializing again, so the next run
        // reports "SW01". commit writes synchronously, so the change is in place before init.
        app.getSharedPreferences(PrivaDor2ServiceImpl.class.getName(), 0).edit().putString("tamperingDetectionResult", "old").commit();
        broadcasts.clear();
        // Uses the EC server so the second half covers the EC decryption path.
        AuthenticationRequestParameters second = init(app).createTransaction("ds-ec", "2.1.0").getAuthenticationRequestParameters();
        assertEquals("[\"SW01\"]", deviceData(second, "ds-ec").get("SW").toString());
        JsonObject first = JsonParser.parseString(params.toJson()).getAsJsonObject();
        JsonObject other = JsonParser.parseString(second.toJson()).getAsJsonObject();
        // sdkAppID stays the same across service instances, while each transaction gets its own
        // sdkTransID.
        assertEquals(first.get("sdkAppID"), other.get("sdkAppID"));
        assertNotEquals(first.get("sdkTransID"), other.get("sdkTransID"));
        assertEquals(PrivaDor2ServiceImpl.sdkReferenceNumber + "2.1.0", first.get("sdkReferenceNumber").getAsString() + first.get("messageVersion").getAsString());
        // Values set on the returned parameters appear in its later toJson output.
        second.setSdkMaxTimeout("05");
        second.setThreeDSServerTransID("server-id");
        other = JsonParser.parseString(second.toJson()).getAsJsonObject();
        assertEquals("05server-id", other.get("sdkMaxTimeout").getAsString() + other.get("threeDSServerTransID").getAsString());
    }

    @Test
    public void progressViewShowsTheProgressMessage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressDialog dialog = init(app).createTransaction("ds-ec", "2.1.0").getProgressView(activity);
        dialog.show();
        assertEquals(activity.getString(R.string.threeds_progress_dialog_msg), shadowOf(dialog).getMessage());
    }

    /**
     * The signed content names the test's EC key as the ACS key and sdkKey as the SDK key.
     * doChallenge only starts a challenge when sdkKey matches the transaction's own ephemeral key.
     */
    private ChallengeParameters challenge(String sdkKey) throws Exception {
        JsonObject payload = JsonParser.parseString("{\"acsURL\":\"https://acs.test/creq\"}").getAsJsonObject();
        payload.add("acsEphemPubKey", JsonParser.parseString(ec.toPublicJWK().toJSONString()));
        payload.add("sdkEphemPubKey", JsonParser.parseString(sdkKey));
        ChallengeParameters parameters = new ChallengeParameters();
        parameters.setAcsTransactionID("acs-id");
        parameters.setAcsSignedContent(AcsStandIn.sign(payload.toString()));
        return parameters;
    }

    /**
     * Records each callback as text ending in ";" in outcome, so a test can compare the whole
     * sequence in one assert.
     */
    private final ChallengeStatusReceiver receiver = new ChallengeStatusReceiver() {
        public void completed(CompletionEvent e) { outcome.append("completed ").append(e.getTransactionStatus()).append(';'); }
        public void cancelled() { outcome.append("cancelled;"); }
        public void timedout() { outcome.append("timedout;"); }
        public void protocolError(ProtocolErrorEvent e) {
            outcome.append("protocol ").append(e.getErrorMessage().getErrorCode()).append(e.getErrorMessage().getErrorDescription())
                    .append(e.getErrorMessage().getErrorDetails()).append(';');
        }
        public void runtimeError(RuntimeErrorEvent e) { outcome.append("runtime ").append(e.getErrorCode()).append(e.getErrorMessage()).append(';'); }
    };

    @Test
    public void doChallengeStartsTheChallengeAndReportsItsOutcome() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Transaction tx = init(app).createTransaction("ds-ec", "2.1.0");
        String sdkKey = JsonParser.parseString(tx.getAuthenticationRequestParameters().toJson()).getAsJsonObject().get("sdkEphemPubKey").toString();
        // A timeout of 4 is rejected with an exception, while 5 is accepted in the calls below.
        assertThrows(InvalidInputException.class, () -> tx.doChallenge(activity, challenge(sdkKey), receiver, 4));
        ChallengeParameters bad = new ChallengeParameters();
        bad.setAcsSignedContent("not-a-jws");
        // Signed content that is not a JWS, and content naming another SDK key, do not throw. Each
        // is reported once as runtime error 302, and no activity is started.
        tx.doChallenge(activity, bad, receiver, 5);
        tx.doChallenge(activity, challenge(SdkTestKeys.ecKey().toPublicJWK().toJSONString()), receiver, 5);
        String invalid = "runtime 302" + activity.getString(R.string.invalid_signed_content_passed_error_msg) + ";";
        assertEquals(invalid + invalid, outcome.toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        outcome.setLength(0);

        // For each TransactionStatus the loop starts a challenge, checks the context passed to
        // ChallengeFlowActivity, then sends "challengesFinished" with that status. Idling the main
        // looper delivers the broadcast before the next loop.
        for (TransactionStatus status : TransactionStatus.values()) {
            long start = System.currentTimeMillis();
            tx.doChallenge(activity, challenge(sdkKey), receiver, 5);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(ChallengeFlowActivity.class.getName(), started.getComponent().getClassName());
            SdkTransactionContext context = (SdkTransactionContext) started.getSerializableExtra("transactionContext");
            assertEquals("https://acs.test/creq", context.getAcsUrl());
            assertEquals(((ThreeDsTransaction) tx).transactionId, context.getSdkTransactionId());
            assertEquals("acs-id", context.getChallengeParameters().getAcsTransactionID());
            assertEquals(ECKey.parse(sdkKey), ECKey.parse(new String(context.getSdkKeyPair().getPublicKey())));
            assertEquals(ec.toPublicJWK(), ECKey.parse(context.getAcsPublicKeyJwk()));
            // The expiry is about 300000 ms after start (5 minutes, from timeout 5), with 5 s of
            // leeway.
            assertTrue(Math.abs(context.getExpiry() - start - 300000) < 5000);
            assertTrue(context.isSecureScreen());
            // The same extras are sent each time. Which of them reach the receiver depends on the
            // status: a protocol error takes code, message and detail, and a runtime error takes
            // code and message.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("challengesFinished").putExtra("result", status.name())
                    .putExtra("error_code", "203").putExtra("msg", "M").putExtra("detail", "D"));
            shadowOf(getMainLooper()).idle();
        }
        // The order follows TransactionStatus.values(), one callback per status.
        assertEquals("completed Y;completed N;cancelled;protocol 203MD;runtime 203M;timedout;", outcome.toString());
    }

    @Test
    public void closeForgetsTheTransaction() throws Exception {
        Transaction tx = init(app).createTransaction("ds-ec", "2.1.0");
        // After close the transaction ID is null, and asking for parameters throws.
        tx.close();
        assertNull(((ThreeDsTransaction) tx).transactionId);
        assertThrows(RuntimeException.class, tx::getAuthenticationRequestParameters);
    }
}
