/*
 * Runs ChallengeWidget end to end under Robolectric against the shared acs and server objects from
 * StandIns, which every test uses and reset() sets back. The constructor wires every callback into
 * lists, so a test calls authenticate or challenge, waits with StandIns.await, and then inspects
 * the outcome, the first error, the recorded HTTP traffic or the typed steps. challenge() also
 * starts the ChallengeFlowActivity the SDK launched and waits for its first screen, so tests can
 * type an answer, press back or send the screen's finishing broadcast.
 */
package com.solvolia.threeds.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.privador.android.sdk.ChallengeFlowActivity;
import com.privador.android.sdk.R;
import com.solvolia.nudetect.AuthenticationResponse;
import com.solvolia.nudetect.Error;
import com.solvolia.nudetect.SupportedVersionsResponse;
import com.solvolia.nudetect.TransactionStatus;
import com.solvolia.nudetect.WidgetOutcomeMessage;
import com.solvolia.nudetect.internal.StatusMsg;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.emvco.threeds.core.AuthenticationRequestParameters;
import org.emvco.threeds.core.ConfigParameters;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.AcsStandIn;
import standin.StandIns;
import standin.ThreeDsServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ChallengeWidgetTest {
    /**
     * JUnit builds a new test object for each test, so the lists and builder start fresh; these
     * two are shared across tests, so any field a test changes must be listed in reset().
     */
    private final ThreeDsServerStandIn server = StandIns.server();
    private final AcsStandIn acs = StandIns.acs();
    private final ThreeDSCallbacks callbacks = new ThreeDSCallbacks();
    private final List<Error> errors = new ArrayList<>();
    private final List<ThreeDSRequest> requests = new ArrayList<>();
    private final List<ThreeDSResponse> responses = new ArrayList<>();
    /**
     * Holds callback arguments in call order; step() finds them by type.
     */
    private final List<Object> steps = new ArrayList<>();
    private WidgetOutcomeMessage outcome;
    /**
     * The activity the widget is given; placeholderAndSdkFailures swaps it for DeniedActivity.
     */
    private Activity app = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Tests keep changing this one builder, so a setting such as setDsIdentifier("F999") lasts
     * until it is set again in the same test.
     */
    private Configuration.Builder builder = new Configuration.Builder().setCallbacks(callbacks).setConfig(dsConfig());

    public ChallengeWidgetTest() throws Exception {
        callbacks.getTransaction().setError(errors::add);
        callbacks.getChallenge().setCompleted(message -> outcome = message);
        callbacks.getHttpConnection().setBefore(requests::add);
        callbacks.getHttpConnection().setAfter(responses::add);
        // The before argument is ignored, so a marker string records that the supported-versions
        // call started.
        callbacks.getSupportedVersions().setBefore(nothing -> steps.add("sv.before"));
        callbacks.getSupportedVersions().setAfter(steps::add);
        callbacks.getAuthenticate().setBefore(steps::add);
        callbacks.getAuthenticate().setAfter(steps::add);
    }

    @After
    public void reset() {
        server.frictionless = false;
        server.transStatus = null;
        server.acsUrlWithStatus = false;
        server.delayMillis = 0;
        server.dsId = "F000000001";
        acs.reply = AcsStandIn.Reply.CRES;
    }

    /**
     * The DS keys are registered only under the dsId the server has when the test object is built
     * ("F000000001" after reset), so any other identifier is unknown to the SDK.
     */
    private ConfigParameters dsConfig() throws Exception {
        ConfigParameters config = new ConfigParameters();
        config.addParam(server.dsId, "publicKeyJwk", server.dsPublicKeyJwk());
        config.addParam(server.dsId, "publicKeyId", server.dsKeyId());
        config.addParam(server.dsId, "caCertificatePem", server.dsCaCertificatePem());
        return config;
    }

    private void authenticate(String api) throws Exception {
        new ChallengeWidget(builder.build(server.endpoint(), app)).authenticate(api);
        // Returns on whichever happens first: an outcome, an error, or a started challenge
        // activity; callers check which one they expect.
        StandIns.await(() -> outcome != null || !errors.isEmpty() || shadowOf(app).peekNextStartedActivity() != null, 20_000);
    }

    private <T> T step(Class<T> type) {
        // Returns the first recorded step of that type, or null when none was recorded.
        for (Object step : steps) if (type.isInstance(step)) return type.cast(step);
        return null;
    }

    /** The challenge screen that the SDK started, once it shows the ACS's first CRes. */
    private ChallengeFlowActivity challenge() throws Exception {
        authenticate("api");
        // getNextStartedActivity takes the launch intent off the app, so each call of challenge()
        // needs a new launch.
        ChallengeFlowActivity flow = Robolectric.buildActivity(ChallengeFlowActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The submit button exists only after the first CRes is shown; an error also ends the
        // wait, so Erro cases return too.
        StandIns.await(() -> flow.findViewById(R.id.submit_btn) != null || !errors.isEmpty(), 10_000);
        return flow;
    }

    private WidgetOutcomeMessage outcome() throws Exception {
        StandIns.await(() -> outcome != null, 10_000);
        return outcome;
    }

    private String error() throws Exception {
        StandIns.await(() -> !errors.isEmpty(), 20_000);
        Error error = errors.get(0);
        // Joins code, description and detail with spaces; a null part shows as "null".
        return error.getErrorCode() + " " + error.getErrorDescription() + " " + error.getErrorDetail();
    }

    @Test
    public void frictionlessWithDsIdentifier() throws Exception {
        server.frictionless = true;
        builder.setDsIdentifier(server.dsId);
        authenticate("api");
        assertEquals(TransactionStatus.SUCCESS, outcome().getTransStatus());
        assertEquals("F000000001", step(SupportedVersionsResponse.class).getDsIdentifier());
        // No setTimeout call is made here, and the AReq still carries "30".
        assertEquals("30", step(AuthenticationRequestParameters.class).getSdkMaxTimeout());
        assertEquals(TransactionStatus.SUCCESS, step(AuthenticationResponse.class).getTransStatus());
        assertTrue(server.lastDeviceInfo().contains("\"DV\":\"1.0\""));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void supportedVersionsFromInit() throws Exception {
        server.frictionless = true;
        authenticate("api");
        assertEquals(TransactionStatus.SUCCESS, outcome().getTransStatus());
        assertEquals("sv.before", steps.get(0));
        SupportedVersionsResponse versions = step(SupportedVersionsResponse.class);
        assertEquals("F000000001", versions.getDsIdentifier());
        assertEquals(versions.getThreeDSServerTransID().getValue(), step(AuthenticationRequestParameters.class).getThreeDSServerTransID());
    }

    @Test
    public void challengeWithOtp() throws Exception {
        builder.setDsIdentifier(server.dsId);
        ChallengeFlowActivity flow = challenge();
        ((EditText) flow.findViewById(R.id.editText)).setText(acs.answer(acs.lastAcsTransID()));
        flow.findViewById(R.id.submit_btn).performClick();
        assertEquals(TransactionStatus.SUCCESS, outcome().getTransStatus());
        // The last recorded request is the final message after the challenge; it must report
        // success and name the same ACS transaction.
        ThreeDSRequest finalCRes = requests.get(requests.size() - 1);
        assertEquals("Y", finalCRes.getBodyMap().get("transStatus"));
        assertEquals("Y", finalCRes.getBodyMap().get("challengeCompletionInd"));
        assertEquals(acs.lastAcsTransID(), finalCRes.getBodyMap().get("acsTransID"));
    }

    @Test
    public void cancelledChallenge() throws Exception {
        builder.setDsIdentifier(server.dsId);
        // Pressing back cancels; the outcome becomes N and the ACS records cancel code "01".
        challenge().onBackPressed();
        assertEquals(TransactionStatus.NOT_AUTHENTICATED, outcome().getTransStatus());
        assertEquals("N", requests.get(requests.size() - 1).getBodyMap().get("transStatus"));
        assertEquals("01", acs.cancelCode(acs.lastAcsTransID()));
    }

    @Test
    public void httpCallbacksChangeTheRequest() throws Exception {
        // Replaces the recorder, so it must add the request itself; changes made here reach the
        // server.
        callbacks.getHttpConnection().setBefore(request -> {
            request.getHeaders().put("X-Merchant", "m-1");
            request.getBodyMap().remove("sdkMaxTimeout");
            requests.add(request);
        });
        builder.setDsIdentifier(server.dsId);
        authenticate("api");
        assertEquals("201 Required data element missing sdkMaxTimeout", error());
        assertEquals("m-1", server.lastHeaders.getFirst("X-Merchant"));
        // Only one response is seen, so the flow stops after the server's Erro reply.
        assertEquals(1, responses.size());
        assertTrue(responses.get(0).getHeaders().get("Content-type").startsWith("application/json"));
        assertEquals("Erro", responses.get(0).getDecodedBody().get("messageType"));
    }

    @Test
    public void errorsReachTheApp() throws Exception {
        // Widget-side errors share this prefix; the detail after it is a status text, sometimes
        // two joined with no space.
        String widgetError = "403 " + StatusMsg.WIDGET_ERROR + " ";
        authenticate("nope");
        assertEquals(widgetError + StatusMsg.JSON_DECODE_FAILURE, error());
        errors.clear();
        // Nothing listens on port 1, so the failure happens while sending.
        new ChallengeWidget(builder.build("http://127.0.0.1:1", app)).authenticate("api");
        assertEquals(widgetError + StatusMsg.UNEXPECTED_EVENT + StatusMsg.SENDING_ACTION, error());
        errors.clear();
        // The server waits 2000 ms against a timeout setting of 1, so the failure happens while
        // receiving; the next step sets the timeout back to 30.
        server.delayMillis = 2_000;
        builder.setTimeout(1);
        authenticate("api");
        assertEquals(widgetError + StatusMsg.CLIENT_TIMEOUT + StatusMsg.RECEIVING_ACTION, error());
        errors.clear();
        server.delayMillis = 0;
        builder.setTimeout(30);
        // The server leaves out its DS identifier, so the widget has no DS to use.
        server.dsId = null;
        authenticate("api");
        assertEquals(widgetError + StatusMsg.MISSING_DS_ID, error());
        errors.clear();
        // "F999" has no keys in dsConfig, so the widget cannot find that directory server.
        builder.setDsIdentifier("F999");
        authenticate("api");
        assertEquals(widgetError + "Unknown directory server: F999", error());
        errors.clear();
        server.dsId = "F000000001";
        builder.setDsIdentifier(server.dsId);
        // A status of N with no ACS URL is reported as a 3DS failure, not a widget error.
        server.transStatus = "N";
        authenticate("api");
        assertEquals("403 " + StatusMsg.THREE_DS_FAILURE + " " + StatusMsg.MISSING_ACS_URL, error());
        errors.clear();
        // Also sending an ACS URL with that status gives the general flow error instead.
        server.acsUrlWithStatus = true;
        authenticate("api");
        assertEquals("403 " + StatusMsg.THREE_DS_FAILURE + " " + StatusMsg.GENERAL_THREE_DS_FLOW_ERROR_MESSAGE, error());
    }

    @Test
    public void challengeErrorsReachTheApp() throws Exception {
        builder.setDsIdentifier(server.dsId);
        // The ACS answers the first CReq with Erro; its code, description and detail reach the app
        // unchanged.
        acs.reply = AcsStandIn.Reply.ERRO;
        challenge();
        assertEquals(AcsStandIn.ERRO_CODE + " " + AcsStandIn.ERRO_DESCRIPTION + " " + AcsStandIn.ERRO_DETAIL, error());
        acs.reply = AcsStandIn.Reply.CRES;
        // Each pair is a result the challenge screen can broadcast and the error text expected:
        // RUNTIME_ERROR passes the broadcast's code and msg through, while TIMEOUT uses 403 and a
        // fixed text.
        for (String[] result : new String[][] {{"RUNTIME_ERROR", "405 " + StatusMsg.WIDGET_ERROR + " Timeout occurred!"},
                {"TIMEOUT", "403 " + StatusMsg.WIDGET_ERROR + " " + StatusMsg.CHALLENGE_TIMEOUT}}) {
            errors.clear();
            challenge();
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("challengesFinished").putExtra("result", result[0])
                    .putExtra("error_code", "405").putExtra("msg", "Timeout occurred!"));
            assertEquals(result[1], error());
        }
        errors.clear();
        // The final message after a cancel can't be sent; the outcome must still arrive, with no
        // further HTTP response.
        builder.setHttpFactory(url -> {
            if (url.getPath().endsWith("app-final-cres")) throw new IllegalStateException("offline");
            return new HttpURLConnectionFactory().create(url);
        });
        challenge().onBackPressed();
        int answered = responses.size();
        assertEquals(TransactionStatus.NOT_AUTHENTICATED, outcome().getTransStatus());
        assertEquals(answered, responses.size());
    }

    @Test
    public void placeholderAndSdkFailures() throws Exception {
        Configuration configuration = builder.build(server.endpoint(), app);
        // Dropping the weak reference to the placeholder activity makes the widget report
        // ACTIVITY_NOT_FOUND; the error is read without waiting.
        ReflectionHelpers.<WeakReference<?>>getField(configuration, "weakPlaceHolder").clear();
        new ChallengeWidget(configuration).authenticate("api");
        assertEquals(StatusMsg.ACTIVITY_NOT_FOUND.toString(), errors.get(0).getErrorDetail());
        errors.clear();
        // This activity's checkPermission throws, which the SDK reports as an initialization
        // failure, with no outcome.
        app = Robolectric.buildActivity(DeniedActivity.class).setup().get();
        authenticate("api");
        assertEquals(StatusMsg.THREE_DSSDK_INITIALIZATION_FAILURE.toString(), errors.get(0).getErrorDetail());
        assertNull(outcome);
    }

    public static class DeniedActivity extends Activity {
        @Override
        public int checkPermission(String permission, int pid, int uid) {
            throw new SecurityException("denied");
        }
    }
}
