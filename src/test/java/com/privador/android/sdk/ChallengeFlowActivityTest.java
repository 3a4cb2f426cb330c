/*
 * Drives ChallengeFlowActivity under Robolectric through whole challenges against the ACS held in
 * acs. context registers a transaction there and fills an SdkTransactionContext. start launches
 * the activity with that context, next waits for each new fragment, and result waits for the
 * "challengesFinished" broadcast recorded by the app receiver. Tests cover each UI type by code
 * (01 text, 02 single select, 03 multi select, 04 out-of-band, 05 HTML), plus cancelling, error
 * outcomes, UI customization and filling the code from an SMS.
 */
package com.privador.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.privador.android.sdk.customization.DrawableLabelCustomization;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.emvco.threeds.core.ChallengeParameters;
import org.emvco.threeds.core.ui.ButtonCustomization;
import org.emvco.threeds.core.ui.ButtonType;
import org.emvco.threeds.core.ui.TextBoxCustomization;
import org.emvco.threeds.core.ui.ToolbarCustomization;
import org.emvco.threeds.core.ui.UiCustomization;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import standin.AcsStandIn;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ChallengeFlowActivityTest {
    /**
     * One ACS serves all tests. Its uiType, reply, omit and wrongCresKey settings steer its
     * answers, and reset restores them after each test.
     */
    private final AcsStandIn acs = StandIns.acs();
    /**
     * Finish intents are kept in arrival order. result reads only the first one, and start clears
     * the list before each run.
     */
    private final List<Intent> finished = new ArrayList<>();
    private final BroadcastReceiver app = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only finish intents are recorded. checkState broadcasts also reach this receiver but
            // are dropped.
            if ("challengesFinished".equals(intent.getAction())) finished.add(intent);
        }
    };
    private LocalBroadcastManager broadcasts;
    private ActivityController<ChallengeFlowActivity> controller;
    private ChallengeFlowActivity activity;
    private String acsTransId;

    public ChallengeFlowActivityTest() throws Exception {
    }

    @Before
    public void registerApp() {
        // LocalBroadcastManager keeps one instance per process, so this is the same bus the
        // activity broadcasts on.
        broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.registerReceiver(app, new IntentFilter("challengesFinished"));
        // The same receiver is registered under two filters, and the single unregisterReceiver in
        // reset removes both.
        broadcasts.registerReceiver(app, new IntentFilter("checkState"));
    }

    @After
    public void reset() {
        broadcasts.unregisterReceiver(app);
        // Restores the ACS defaults that tests change, so one test's settings cannot leak into the
        // next even when it fails.
        acs.uiType = "01";
        acs.reply = AcsStandIn.Reply.CRES;
        acs.omit = null;
        acs.wrongCresKey = false;
    }

    /** Registers at the ACS and fills the context as ThreeDsTransaction.doChallenge does. */
    private SdkTransactionContext context(String uiType, UiCustomization ui) throws Exception {
        // uiType chooses which challenge screen the ACS answers with.
        acs.uiType = uiType;
        // Each transaction gets a fresh ephemeral key pair. Its public half goes to the ACS, and
        // the pair stays in the context for the activity's encryption.
        JwkKeyPair keys = new JweCryptoHelper().generateEphemeralJwkPair();
        String sdkId = UUID.randomUUID().toString(), serverId = UUID.randomUUID().toString();
        // The ACS returns its own transaction id, its ephemeral public key and its URL. All three
        // are copied into the context below.
        AcsStandIn.Registration acsData = acs.register(new String(keys.getPublicKey()), PrivaDor2ServiceImpl.sdkReferenceNumber, sdkId, serverId);
        acsTransId = acsData.acsTransID();
        ChallengeParameters parameters = new ChallengeParameters();
        parameters.set3DSServerTransactionID(serverId);
        parameters.setAcsTransactionID(acsTransId);
        SdkTransactionContext context = new SdkTransactionContext();
        context.setChallengeParameters(parameters);
        context.setTransactionId(sdkId);
        context.setUiCustomization(new UiCustomizationImpl(ui));
        // Expiry is set 300000 ms (five minutes) ahead, so only a test that overrides it with a
        // past time ends by timeout.
        context.setExpiry(System.currentTimeMillis() + 300_000);
        context.setSdkKeys(keys);
        context.setAcsEphemPubKey(acsData.acsEphemPubKey());
        context.setAcsUrl(acsData.acsURL());
        return context;
    }

    private ChallengeUiFragment start(SdkTransactionContext context) throws Exception {
        finished.clear();
        // The context travels as the "transactionContext" extra, and setup runs create, start and
        // resume.
        controller = Robolectric.buildActivity(ChallengeFlowActivity.class, new Intent().putExtra("transactionContext", context));
        activity = controller.setup().get();
        // With null, any resumed fragment counts as new, so the first screen is returned.
        return next(null);
    }

    /** Waits for a new screen or the end. */
    private ChallengeUiFragment next(ChallengeUiFragment shown) throws Exception {
        // The wait ends when a finish intent arrives or when a resumed fragment other than shown
        // is in place, failing after 10000 ms.
        StandIns.await(() -> !finished.isEmpty() || activity.fragment != shown && activity.fragment.isResumed(), 10_000);
        return activity.fragment;
    }

    private String result() throws Exception {
        StandIns.await(() -> !finished.isEmpty(), 10_000);
        // The outcome is the "result" extra, with the "error_code" extra added after a space when
        // present, such as "PROTOCOL_ERROR 201", or just "AUTHENTICATED".
        String code = finished.get(0).getStringExtra("error_code");
        return finished.get(0).getStringExtra("result") + (code == null ? "" : " " + code);
    }

    private String run(SdkTransactionContext context) throws Exception {
        start(context);
        return result();
    }

    private static String texts(View root, int... ids) {
        StringBuilder s = new StringBuilder();
        // Each view's text is followed by "|", so several fields compare as one string, for
        // example "Code|Submit|".
        for (int id : ids) s.append(((TextView) root.findViewById(id)).getText()).append('|');
        return s.toString();
    }

    private static String dialogMessage() {
        // Reads the latest alert's message and closes the alert so the flow can go on.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void textChallenge() throws Exception {
        ChallengeUiFragment f = start(context("01", null));
        View v = f.getView();
        // The first CRes fills the text screen's header, info text, label and both button
        // captions.
        assertEquals("Confirm your payment|We sent a code to your phone by SMS.|Code|Submit|Send a new code|",
                texts(v, R.id.info_header, R.id.info_text, R.id.info_label, R.id.submit_btn, R.id.resend_btn));
        assertEquals(View.VISIBLE, v.findViewById(R.id.warning_icon).getVisibility());
        assertNotNull(((ImageView) v.findViewById(R.id.issuer_img)).getDrawable());
        assertNotNull(((ImageView) v.findViewById(R.id.payment_system_img)).getDrawable());
        // Each row is an expandable area, its hidden text and its indicator. A click expands the
        // area and a second click collapses it.
        for (int[] ids : new int[][] {{R.id.why_info_label1_area, R.id.why_info_text, R.id.why_info_label1_expandability_indicator},
                {R.id.expand_info_label1_area, R.id.expand_info_text, R.id.expand_info_label1_expandability_indicator}}) {
            v.findViewById(ids[0]).performClick();
            // Visibility and indicator text compare as one string. View.VISIBLE is 0, so an
            // expanded area reads "0-", and GONE is 8, so a collapsed one reads "8+".
            assertEquals(View.VISIBLE + "-", v.findViewById(ids[1]).getVisibility() + texts(v, ids[2]).replace("|", ""));
            v.findViewById(ids[0]).performClick();
            assertEquals(View.GONE + "+", v.findViewById(ids[1]).getVisibility() + texts(v, ids[2]).replace("|", ""));
        }
        assertEquals("Why this step?|Your bank checks that it is you who makes this payment.|Need help?|Call the number on the back of your card.|",
                texts(v, R.id.why_info_label, R.id.why_info_text, R.id.expand_info_label, R.id.expand_info_text));

        f.submitButton.performClick();
        // An empty answer is rejected with an alert and the same screen stays.
        assertEquals("Please enter your answer.", dialogMessage());

        // The expected code is read before resending, so the test can see that a resend replaces
        // it.
        String code = acs.answer(acsTransId);
        f.resendButton.performClick();
        f = next(f);
        assertNotEquals(code, acs.answer(acsTransId));
        assertTrue(texts(f.getView(), R.id.info_text).startsWith("A new code was sent."));

        f.dataEntryField.setText("1");
        // IME_ACTION_DONE on the entry field submits the same way the button does.
        f.dataEntryField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        f = next(f);
        // A wrong answer brings a new screen whose info text counts the tries left.
        assertTrue(texts(f.getView(), R.id.info_text).startsWith("Wrong answer, 2 tries left."));

        f.dataEntryField.setText(acs.answer(acsTransId));
        f.submitButton.performClick();
        // The current correct answer ends the flow as AUTHENTICATED, and the ACS records
        // transaction status Y.
        assertEquals("AUTHENTICATED", result());
        assertEquals("Y", acs.transStatus(acsTransId));
    }

    @Test
    public void selectChallenges() throws Exception {
        ThreeDsSingleSelectFragment single = (ThreeDsSingleSelectFragment) start(context("02", null));
        // Type 02 shows one radio button per option, five here, and only the first and last
        // captions are checked.
        assertEquals(5, single.radioGroup.getChildCount());
        assertEquals("Red|Black|", texts(single.radioGroup, single.radioGroup.getChildAt(0).getId(), single.radioGroup.getChildAt(4).getId()));
        single.submitButton.performClick();
        assertEquals("Please select an option.", dialogMessage());
        // The ACS answer is an option tag, and the button carrying that tag is clicked.
        single.radioGroup.findViewWithTag(acs.answer(acsTransId)).performClick();
        single.submitButton.performClick();
        assertEquals("AUTHENTICATED", result());

        ThreeDsMultiSelectFragment multi = (ThreeDsMultiSelectFragment) start(context("03", null));
        assertEquals("Green", multi.checkBoxes.get(1).getText().toString());
        multi.submitButton.performClick();
        assertEquals("Please select an option.", dialogMessage());
        // For multi select the answer is a comma-separated list of tags, and each box is checked
        // only if its tag is in the list.
        List<String> keys = Arrays.asList(acs.answer(acsTransId).split(","));
        for (CheckBox box : multi.checkBoxes) box.setChecked(keys.contains(box.getTag()));
        multi.submitButton.performClick();
        assertEquals("AUTHENTICATED", result());
    }

    @Test
    public void oobChallenge() throws Exception {
        ChallengeUiFragment f = start(context("04", null));
        // The out-of-band screen has no input field. The ACS is told to approve first, then the
        // Continue button submits.
        assertEquals("Continue", f.submitButton.getText().toString());
        acs.approveOob(acsTransId);
        f.submitButton.performClick();
        assertEquals("AUTHENTICATED", result());
    }

    @Test
    public void htmlChallenge() throws Exception {
        HtmlFragment f = (HtmlFragment) start(context("05", null));
        ShadowWebView web = shadowOf(f.webView);
        // The HTML from the ACS is loaded into the web view, and its form submits by GET to the
        // challenge URL.
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<form method=\"get\" action=\"https://emv3ds/challenge\">"));
        // Stopping the activity replaces the challenge page with a waiting page. The activity is
        // then brought back before the answer is sent.
        controller.pause().stop();
        assertEquals("<html><body><p>Checking the code...</p></body></html>", web.getLastLoadDataWithBaseURL().data);
        controller.start().resume();

        String url = "https://emv3ds/challenge?otp=" + acs.answer(acsTransId);
        // The proxy answers every WebResourceRequest method with the form's URL, which carries the
        // answer as its otp parameter.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        // A non-null response shows the client took over the form request, and the flow then ends
        // AUTHENTICATED.
        assertNotNull(web.getWebViewClient().shouldInterceptRequest(f.webView, request));
        assertEquals("AUTHENTICATED", result());
    }

    @Test
    public void cancelByToolbarButtonAndBack() throws Exception {
        start(context("01", null));
        // The toolbar cancel button and the back key each end the flow as CANCELLED, and the ACS
        // receives cancel code 01.
        activity.cancelButton.performClick();
        assertEquals("CANCELLED", result());
        assertEquals("01", acs.cancelCode(acsTransId));

        start(context("01", null));
        activity.onBackPressed();
        assertEquals("CANCELLED", result());
        assertEquals("01", acs.cancelCode(acsTransId));
    }

    @Test
    public void failures() throws Exception {
        // A CRes missing challengeInfoText ends as PROTOCOL_ERROR 201. The wait below checks that
        // an error naming that field also reached the ACS for this transaction.
        acs.omit = "challengeInfoText";
        assertEquals("PROTOCOL_ERROR 201", run(context("01", null)));
        StandIns.await(() -> acs.errors().stream().anyMatch(e -> e.contains(acsTransId) && e.contains("challengeInfoText")), 10_000);
        acs.omit = null;

        // With an ERRO reply, the outcome carries the ACS's own error code.
        acs.reply = AcsStandIn.Reply.ERRO;
        assertEquals("PROTOCOL_ERROR " + AcsStandIn.ERRO_CODE, run(context("01", null)));
        acs.reply = AcsStandIn.Reply.CRES;

        // With wrongCresKey set, the flow ends as PROTOCOL_ERROR 302.
        acs.wrongCresKey = true;
        assertEquals("PROTOCOL_ERROR 302", run(context("01", null)));
        acs.wrongCresKey = false;

        SdkTransactionContext context = context("01", null);
        // A preset ACS counter of 5 also ends with code 302.
        context.setAcsCounter(5);
        assertEquals("PROTOCOL_ERROR 302", run(context));

        context = context("01", null);
        // An ACS URL that cannot be reached ends as RUNTIME_ERROR 405.
        context.setAcsUrl("https://127.0.0.1:1/challenge");
        assertEquals("RUNTIME_ERROR 405", run(context));

        context = context("01", null);
        // An expiry already in the past ends as TIMEOUT, with no error code.
        context.setExpiry(System.currentTimeMillis() - 1);
        assertEquals("TIMEOUT", run(context));

        // From here on, finish intents are no longer recorded.
        broadcasts.unregisterReceiver(app);
        context = context("01", null);
        Bundle saved = new Bundle();
        saved.putSerializable("transactionContext", context);
        // Restoring from a saved state that has no intent extra shows an alert naming the SDK
        // transaction id. An error with 403 reaches the ACS, and the alert's positive button
        // finishes the activity.
        activity = Robolectric.buildActivity(ChallengeFlowActivity.class).create(saved).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains(context.getSdkTransactionId()));
        StandIns.await(() -> acs.errors().stream().anyMatch(e -> e.contains(acsTransId) && e.contains("\"403\"")), 10_000);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.await(activity::isFinishing, 10_000);
    }

    @Test
    public void uiCustomizationIsApplied() throws Exception {
        // Every value set here is read back from the views below: toolbar text, color and size,
        // submit button shape and colors, text box border, label colors, theme background and the
        // secure flag.
        UiCustomization ui = new UiCustomization();
        ToolbarCustomization toolbar = new ToolbarCustomization();
        toolbar.setBackgroundColor("#112233");
        toolbar.setHeaderText("Pay");
        toolbar.setButtonText("Stop");
        toolbar.setTextColor("#445566");
        toolbar.setTextFontSize(21);
        ui.setToolbarCustomization(toolbar);
        ButtonCustomization submit = new ButtonCustomization();
        submit.setBackgroundColor("#00FF00");
        submit.setCornerRadius(8);
        submit.setTextColor("#FF0000");
        ui.setButtonCustomization(submit, ButtonType.SUBMIT);
        TextBoxCustomization box = new TextBoxCustomization();
        box.setBorderWidth(3);
        box.setBorderColor("#0000FF");
        ui.setTextBoxCustomization(box);
        DrawableLabelCustomization label = new DrawableLabelCustomization();
        label.setHeadingTextColor("#123456");
        label.setHeadingTextFontSize(30);
        label.setTextColor("#654321");
        label.setBackgroundResource(R.drawable.warning_icon);
        ui.setLabelCustomization(label);
        ui.setTheme(android.R.style.ThemeOverlay_Material_Dark);
        SdkTransactionContext context = context("01", ui);
        context.setScreenProtectionEnabled(true);
        ChallengeUiFragment f = start(context);

        TextView title = activity.getTitleView();
        // Colors read back as ARGB ints with full alpha, so "#445566" becomes 0xFF445566, and font
        // size 21 reads as 21.0.
        assertEquals("Pay|Stop|" + 0xFF445566 + "|21.0", title.getText() + "|" + activity.cancelButton.getText() + "|"
                + title.getCurrentTextColor() + "|" + title.getTextSize());
        // The toolbar background sits two parents above the title and is read from the View's
        // private mBackground field.
        assertEquals(0xFF112233, ((ColorDrawable) ReflectionHelpers.getField(title.getParent().getParent(), "mBackground")).getColor());
        GradientDrawable button = (GradientDrawable) f.submitButton.getBackground();
        assertEquals("8.0|" + 0xFF00FF00 + "|" + 0xFFFF0000, button.getCornerRadius() + "|" + button.getColor().getDefaultColor()
                + "|" + f.submitButton.getCurrentTextColor());
        Object stroke = f.dataEntryField.getBackground().getConstantState();
        // The border width of 3 is read from the entry field drawable's constant state.
        assertEquals(3, (int) ReflectionHelpers.getField(stroke, "mStrokeWidth"));
        TextView header = f.getView().findViewById(R.id.info_header), info = f.getView().findViewById(R.id.info_text);
        assertEquals(0xFF123456 + "|30.0|" + 0xFF654321, header.getCurrentTextColor() + "|" + header.getTextSize() + "|" + info.getCurrentTextColor());
        // The label background resource gives the info text an oval GradientDrawable.
        assertEquals(GradientDrawable.OVAL, ((GradientDrawable) info.getBackground()).getShape());
        TypedValue background = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        // The dark Material overlay theme resolves colorBackground to 0xFF303030.
        assertEquals(0xFF303030, background.data);
        // Enabling screen protection sets FLAG_SECURE on the window.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void smsCodeFillsTheAnswer() throws Exception {
        ThreeDsTextFragment f = (ThreeDsTextFragment) start(context("01", null));
        // Here the SMS retriever fails and logs an ApiException with status 17, after which the
        // fragment holds no smsReceiver.
        StandIns.await(() -> !ShadowLog.getLogsForTag("SmsRetrieverFailureListener").isEmpty(), 10_000);
        assertEquals(17, ((ApiException) ShadowLog.getLogsForTag("SmsRetrieverFailureListener").get(0).throwable).getStatusCode());
        assertNull(f.smsReceiver);
        // A successful SMS_RETRIEVED intent is given straight to SmsBroadcastReceiver, which puts
        // only the six-digit code, 482913, into the entry field.
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, Status.RESULT_SUCCESS)
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your code is 482913\nFA+9qCX9VSu");
        new SmsBroadcastReceiver(f).onReceive(activity, sms);
        assertEquals("482913", f.dataEntryField.getText().toString());
    }
}
