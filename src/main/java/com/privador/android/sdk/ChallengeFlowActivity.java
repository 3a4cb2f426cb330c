/*
 * Activity that runs the challenge loop of a 3-D Secure transaction around one shared
 * SdkTransactionContext. onCreate restores that context and asks the host app, through a
 * "checkState" broadcast, whether it is still listening. It then either posts a first challenge
 * request or replays a stored response. Each reply goes through ResponseCallback: it is parsed and
 * validated, then expiry and the ACS counter are checked, and a fragment for the response's UI
 * type is shown. That fragment's ChallengeListener posts the next request. Completion, timeout and
 * each error end the same way: a "challengesFinished" local broadcast with result and optional
 * error_code, msg and detail extras, then finish(). Most error paths also send an error report in
 * the background.
 */
package com.privador.android.sdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.emvco.threeds.core.ui.ButtonType;

public class ChallengeFlowActivity extends AppCompatActivity
{

    /**
     * Bound to the UI type of the response that built the current fragment. That type decides
     * which request field carries the cardholder's answer.
     */
    class ChallengeListener implements ChallengeUiFragment.ChallengeUiCallback
    {
        final UIType type;


        ChallengeListener(UIType type)
        {
            this.type = type;
        }


        @Override
        public void onResend()
        {
            // The spinner shown here is dismissed by ResponseCallback when the reply arrives or
            // the request fails.
            showProgressDialog();
            ChallengeRequestMessage request = ChallengeRequestMessage.fromTransaction(transactionContext);
            // A resend starts from the same transaction data as a normal request, with only the
            // resend flag set to "Y".
            request.setResendChallenge("Y");
            NetworkTaskRunner.postChallenge(request, callback);
        }


        @Override
        public void submit(String answer)
        {
            // Expiry is compared with wall-clock milliseconds. An expired transaction takes the
            // timeout path and posts no challenge request.
            if (transactionContext.getExpiry() < System.currentTimeMillis())
                timeoutHandler.onTimeout();
            else
            {
                showProgressDialog();
                ChallengeRequestMessage request = ChallengeRequestMessage.fromTransaction(transactionContext);
                // For OOB the answer is ignored and only the continue flag is sent. HTML answers
                // go into the HTML data entry field. Every other type (text, single and multi
                // select) uses the plain data entry field.
                if (type == UIType.OOB)
                {
                    request.setOobContinue(true);
                }
                else if (type == UIType.HTML)
                {
                    request.setHtmlDataEntry(answer);
                }
                else
                {
                    request.setDataEntry(answer);
                }
                NetworkTaskRunner.postChallenge(request, callback);
            }
        }
    }


    /**
     * A network timeout is reported through onRuntimeError, so the host sees RUNTIME_ERROR rather
     * than TIMEOUT for it.
     */
    abstract class BaseCallback implements NetworkTaskRunner.ChallengeCallback
    {
        @Override
        public void onTimeout(Exception e)
        {
            timeoutHandler.onRuntimeError();
        }

    }


    class ResponseCallback extends BaseCallback
    {
        @Override
        public void onSuccess(String body, String contentType)
        {
            try
            {
                // The parsed message is either a challenge response or an error message. Parsing
                // can throw the decryption and content exceptions handled below.
                ResponseMessage response = ChallengeResponseMessage.parseResponse(body, contentType, transactionContext);
                MessageType messageType = response.getMessageType();

                // Validation runs before the message type is acted on, so invalid messages of
                // either type end in the else branch.
                ValidationResult validationResult = response.validate(ChallengeFlowActivity.this, transactionContext);
                if (validationResult.isValid())
                {
                    if (messageType == MessageType.C_RES)
                    {
                        // The raw body is stored before processing, so a recreated activity can
                        // replay it in onCreate without a new request.
                        transactionContext.setStoredResponse(body);
                        processResponse((ChallengeResponseMessage) response);
                    }
                    else
                    {
                        // A valid message that is not a challenge response is handled as an error
                        // message and ends the flow with a protocol error.
                        handleError((ErrorMessage2) response);
                    }
                }
                else
                {
                    Error error = validationResult.getError();
                    // Gives a comma-separated list; for example, errors "a" and "b" give "a, b".
                    String detail = join(validationResult.getErrors());
                    // The activity finishes first. An error report then goes back unless the
                    // received message was itself an error message, and it carries the received
                    // message type when that type is known.
                    finishWithProtocolError(error.getCode(), error.getDescription(), detail);
                    if (messageType != MessageType.ERROR)
                    {
                        ChallengeRequest challengeRequest = ChallengeRequest.create(transactionContext, error, detail);
                        if (messageType != null)
                            challengeRequest.setErrorMessageType(messageType.getValue());
                        NetworkTaskRunner.executeInBackground(challengeRequest);
                    }
                }

            }
            catch (DecryptionException e)
            {
                // A decryption failure ends as a protocol error, and its report carries the
                // exception message as detail.
                final Error error = Error.DATA_DECRYPTION_FAILURE;
                finishWithProtocolError(error.getCode(), error.getDescription(), e.getMessage());
                NetworkTaskRunner.executeInBackground(ChallengeRequest.create(transactionContext, error, e.getMessage()));
            }
            catch (UnexpectedContentException e)
            {
                // Content that is not recognised ends as a runtime error rather than a protocol
                // error. Its report carries a fixed localized message.
                final Error error = Error.MESSAGE_NOT_RECOGNISED;
                finishWithRuntimeError(error.getCode(), error.getDescription());
                NetworkTaskRunner.executeInBackground(ChallengeRequest.create(transactionContext, error, getString(R.string.msg_invalid_formatted)));
            }
            catch (InvalidCounterException e)
            {
                // An ACS counter mismatch thrown by verifyCounter is reported under the same
                // decryption-failure code.
                final Error error = Error.DATA_DECRYPTION_FAILURE;
                finishWithProtocolError(error.getCode(), error.getDescription(), e.getMessage());
                NetworkTaskRunner.executeInBackground(ChallengeRequest.create(transactionContext, error, e.getMessage()));
            }
            catch (Exception e)
            {
                // Any other exception, including a failed cast of the parsed message, ends as a
                // generic runtime error.
                final Error error = Error.GENERIC_SDK_ERROR;
                reportRuntimeError(error.getCode(), error.getDescription());
                NetworkTaskRunner.executeInBackground(ChallengeRequest.create(transactionContext, error, e.getMessage()));
            }

            // Reached after the try block and after every catch, so the spinner is dismissed
            // whether the response was accepted or rejected.
            dismissProgressDialog();

        }

        @Override
        public void onError(Exception e)
        {
            dismissProgressDialog();

            Error error;
            // I/O failures map to a connection failure. Every other exception maps to the generic
            // SDK error.
            if (e instanceof IOException)
            {
                error = Error.SYSTEM_CONNECTION_FAILURE;
            }
            else
            {
                error = Error.GENERIC_SDK_ERROR;
            }
            reportRuntimeError(error.getCode(), error.getDescription());
            NetworkTaskRunner.executeInBackground(ChallengeRequest.create(transactionContext, error, e.getMessage()));
        }

    }

    /**
     * Assigned in onCreateOptionsMenu, so it is null until the menu has been created.
     */
    Button cancelButton;

    /**
     * The challenge fragment currently shown. onSaveInstanceState saves its state.
     */
    protected ChallengeUiFragment fragment;
    private ProgressDialog progressDialog;        //Progress Spinner shown up during processing
    /**
     * Only the app-lost-state dialog is stored here. dismissDialogs closes it.
     */
    AlertDialog alertDialog;

    /**
     * One ResponseCallback is shared by the first request, resends and submits. Cancel requests
     * use their own callback.
     */
    private NetworkTaskRunner.ChallengeCallback callback;
    private SdkTransactionContext transactionContext;
    private TimeoutHandler timeoutHandler;

    /**
     * Fragment state from a restored bundle. It is applied once to the next fragment created, then
     * cleared.
     */
    private Fragment.SavedState savedState;






    /**
     * An empty collection gives an empty string. A single value gets no separator.
     */
    private String join(Collection<String> values)
    {
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = values.iterator();
        while (it.hasNext())
        {
            sb.append(it.next());
            if (it.hasNext())
                sb.append(", ");
        }
        return sb.toString();
    }

    private void showFragment(Fragment fragment)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Replacing the container removes the previous challenge screen, so only one challenge
        // fragment is attached at a time.
        ft.replace(R.id.container, fragment);
        ft.commit();
    }

    void cancelChallenge(ChallengeCancelEnumeration challengeCancelEnumeration)
    {
        showProgressDialog();
        ChallengeRequestMessage request = ChallengeRequestMessage.fromTransaction(transactionContext);
        request.setChallengeCancel(challengeCancelEnumeration.getValue());
        // A CancelCallback handles the reply, so a cancel response does not go through
        // ResponseCallback.
        NetworkTaskRunner.postChallenge(request, new CancelCallback(this));
    }

    private void handleError(ErrorMessage2 errorMessage)
    {
        finishWithProtocolError(errorMessage.getErrorCode(), errorMessage.getErrorDescription(), errorMessage.getErrorDetail());
    }

    private void handleResponse(ChallengeResponseMessage responseMessage)
    {
        // Any indicator other than NOT_COMPLETED ends the flow and reports the transaction status.
        if (responseMessage.getCompletionIndicator() == ChallengeCompletionIndicator.NOT_COMPLETED)
        {
            // Images are copied only while a holder is still empty, so the first images received
            // are kept for later screens.
            if (transactionContext.getIssuerImageHolder() == null || transactionContext.getPsImageHolder() == null)
                applyResponseImages(responseMessage);


            fragment = createFragment(transactionContext, responseMessage);


            fragment.setCallback(new ChallengeListener(responseMessage.getUiType()));

            // Only the first fragment after recreation gets the restored state. Clearing it keeps
            // later screens from reusing it.
            if (savedState != null)
            {
                fragment.setInitialSavedState(savedState);
                savedState = null;
            }

            showFragment(fragment);
        }
        else
        {
            Intent intent = new Intent("challengesFinished");
            intent.putExtra("result", responseMessage.getTransactionStatus().toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            finish();
        }
    }

    class TimeoutHandler
    {
        /**
         * Only the RUNTIME_ERROR status adds a timeout message and the connection-failure code.
         * TIMEOUT sends just the result.
         */
        private void finishWithStatus(TransactionStatus status)
        {
            Intent intent = new Intent("challengesFinished");
            intent.putExtra("result", status.toString());
            if (status == TransactionStatus.RUNTIME_ERROR)
            {
                intent.putExtra("msg", "Timeout occurred!");
                intent.putExtra("error_code", Error.SYSTEM_CONNECTION_FAILURE.getCode());
            }
            LocalBroadcastManager.getInstance(ChallengeFlowActivity.this).sendBroadcast(intent);
            finish();
        }

        /**
         * Both timeout paths report TRANSACTION_TIMED_OUT to the server. The message differs
         * between them.
         */
        private void sendTimeoutError(String message)
        {
            ChallengeRequest request = ChallengeRequest.create(transactionContext, Error.TRANSACTION_TIMED_OUT, message);
            NetworkTaskRunner.executeInBackground(request);
        }

        public void onRuntimeError()
        {
            // Dialogs are closed before finish(), and the background error report is sent last.
            dismissDialogs();
            finishWithStatus(TransactionStatus.RUNTIME_ERROR);
            sendTimeoutError("Timeout occurred!");
        }

        public void onTimeout()
        {
            dismissDialogs();
            finishWithStatus(TransactionStatus.TIMEOUT);
            sendTimeoutError(Error.TRANSACTION_TIMED_OUT.getDescription());
        }
    }

    private void finishWithRuntimeError(String errorCode, String description)
    {
        Intent intent = new Intent("challengesFinished");
        intent.putExtra("result", TransactionStatus.RUNTIME_ERROR.toString());
        intent.putExtra("error_code", errorCode);
        intent.putExtra("msg", description);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    /**
     * Unlike the runtime-error broadcast, this one also carries a detail extra.
     */
    private void finishWithProtocolError(String errorCode, String description, String message)
    {
        Intent intent = new Intent("challengesFinished");
        intent.putExtra("result", TransactionStatus.PROTOCOL_ERROR.toString());
        intent.putExtra("error_code", errorCode);
        intent.putExtra("msg", description);
        intent.putExtra("detail", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    /**
     * Currently just forwards to finishWithRuntimeError.
     */
    private void reportRuntimeError(String errorCode, String description)
    {
        finishWithRuntimeError(errorCode, description);
    }

    private void showAppLostStateDialog()
    {
        // The message includes the SDK transaction id. The dialog cannot be cancelled, so its
        // single button, handled by BackToAppListener, is the only way out.
        AlertDialog.Builder builder = new AlertDialog.Builder(ChallengeFlowActivity.this)
                .setMessage(getString(R.string.dialog_msg_app_lost_state, transactionContext.getSdkTransactionId()));
        builder.setPositiveButton(getString(R.string.btn_back_to_app), new BackToAppListener(ChallengeFlowActivity.this));
        alertDialog = builder.create();

        alertDialog.setTitle(getString(R.string.dialog_title_app_lost_state));
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private void processResponse(ChallengeResponseMessage response) throws InvalidCounterException
    {
        // Expiry is checked again when the response arrives. The counter is checked and the screen
        // updated only if the transaction has not expired.
        if (transactionContext.getExpiry() < System.currentTimeMillis())
        {
            timeoutHandler.onTimeout();
        }
        else
        {
            verifyCounter(response);
            handleResponse(response);
        }
    }

    /**
     * Maps the response's UI type to a fragment class. HTML and any unlisted or null type get
     * HtmlFragment. The fields set afterwards give each fragment the transaction, the response and
     * the UI customizer before it is shown.
     */
    protected ChallengeUiFragment createFragment(SdkTransactionContext transactionContext, ChallengeResponseMessage responseMessage)
    {
        UIType uiType = responseMessage.getUiType();

        ChallengeUiFragment fragment;
        if (UIType.TEXT == uiType)
        {
            fragment = new ThreeDsTextFragment();
        }
        else if (UIType.SINGLE_SELECT == uiType)
        {
            fragment = new ThreeDsSingleSelectFragment();
        }
        else if (UIType.MULTI_SELECT == uiType)
        {
            fragment = new ThreeDsMultiSelectFragment();
        }
        else if (UIType.OOB == uiType)
        {
            fragment = new ThreeDsOobFragment();
        }
        else
        {
            fragment = new HtmlFragment();
        }

        fragment.uiType = uiType;
        fragment.transaction = transactionContext;
        fragment.response = responseMessage;
        fragment.uiCustomizer = transactionContext.getUiCustomizationApplier();

        return fragment;
    }

    /**
     * Each holder is taken from the response only if the context lacks it and the response
     * provides it.
     */
    private void applyResponseImages(ChallengeResponseMessage responseMessage)
    {
        if (transactionContext.getIssuerImageHolder() == null && responseMessage.getIssuerImageHolder() != null)
            transactionContext.setIssuerImageHolder(responseMessage.getIssuerImageHolder());

        if (transactionContext.getPsImageHolder() == null && responseMessage.getPsImageHolder() != null)
            transactionContext.setPsImageHolder(responseMessage.getPsImageHolder());
    }

    /**
     * The dialog is created once and reused. It cannot be cancelled, so the user cannot dismiss it
     * while a request is running.
     */
    private void showProgressDialog()
    {
        if (progressDialog == null)
        {
            progressDialog = new ChallengeProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    final void dismissProgressDialog()
    {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    private void dismissDialogs()
    {
        dismissProgressDialog();
        dismissAlertDialog();
    }

    private void dismissAlertDialog()
    {
        if (alertDialog != null)
            alertDialog.dismiss();
    }


    // The response counter has to match the expected one; it is advanced after every accepted response
    private void verifyCounter(ChallengeResponseMessage response) throws InvalidCounterException
    {
        // Example: with a context counter of 0, a response carrying 0 passes and the context moves
        // to 1. A repeated response carrying 0 would then throw.
        if (transactionContext.getAcsCounter() != response.getAcsCounter())
            throw new InvalidCounterException();
        transactionContext.setAcsCounter(transactionContext.getAcsCounter() + 1);
    }


    TextView getTitleView()
    {
        // Assumes the toolbar's first child is its title TextView. onCreateOptionsMenu copies that
        // view's text colour to the cancel button.
        final Toolbar toolBar = findViewById(R.id.action_bar);
        return (TextView) toolBar.getChildAt(0);
    }




    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Passing null keeps the framework from restoring fragments from the bundle. Fragment
        // state is restored through savedState instead.
        super.onCreate(null);

        // Both are created before any request or stored response is handled, because those paths
        // call them.
        callback = new ResponseCallback();
        timeoutHandler = new TimeoutHandler();

        if (savedInstanceState == null)
        {
            // First start: the transaction context comes with the starting intent
            transactionContext = (SdkTransactionContext) getIntent().getExtras().get("transactionContext");
        }
        else
        {
            // On recreation, the context and any fragment state come from onSaveInstanceState.
            transactionContext = (SdkTransactionContext) savedInstanceState.get("transactionContext");
            savedState = (Fragment.SavedState) savedInstanceState.get("fragmentSavedState");
        }

        // A new applier is built on each onCreate. The theme is applied before setContentView so
        // the layout inflates with it.
        transactionContext.setUiCustomizationApplier(new UiCustomizationApplier(this, transactionContext.getUiCustomization()));
        transactionContext.getUiCustomizationApplier().applyTheme(this);

        setContentView(R.layout.activity_three_ds_challenge);
        getSupportActionBar().setTitle(R.string.app_name);

        // FLAG_SECURE blocks screenshots and screen recording of the challenge window.
        if (transactionContext.isSecureScreen())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // LocalBroadcastManager returns false when no receiver is registered for "checkState".
        // That means the host side is gone, so a transient-failure report is sent and the
        // lost-state dialog is shown.
        if (!LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("checkState")))
        {
            final Error error = Error.TRANSIENT_SYSTEM_FAILURE;
            NetworkTaskRunner.executeInBackground(ChallengeRequest.create(transactionContext, error, getString(R.string.msg_app_lost_state)));
            showAppLostStateDialog();
        }
        // No stored response yet: show the spinner and send a new challenge request
        else if (transactionContext.getStoredResponse() == null)
        {
            showProgressDialog();
            // Without a stored response this is the first request of the transaction.
            NetworkTaskRunner.postChallenge(ChallengeRequestMessage.fromTransaction(transactionContext), callback);
        }
        // Processes the stored response synchronously instead of requesting a new one
        else
        {
            try
            {
                // The stored body is parsed with a fixed JOSE content type and passed straight to
                // handleResponse. Validation, expiry and the counter check are not repeated.
                ResponseMessage response = ChallengeResponseMessage.parseResponse(transactionContext.getStoredResponse(), "application/jose; charset=UTF-8", transactionContext);
                handleResponse((ChallengeResponseMessage) response);
            }
            catch (Exception e)
            {
                final Error error = Error.GENERIC_SDK_ERROR;
                // A stored response that cannot be replayed ends the flow as a generic runtime
                // error.
                finishWithRuntimeError(error.getCode(), error.getDescription());
                NetworkTaskRunner.executeInBackground(ChallengeRequest.create(transactionContext, error, e.getMessage()));
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.three_ds_cancel_menu, menu);

        // The cancel control is the action view of the menu item, so it can be styled like a
        // button.
        cancelButton = (Button) menu.findItem(R.id.cancel_menu_btn).getActionView();
        cancelButton.setText(R.string.cancel_btn);
        cancelButton.setBackgroundColor(Color.TRANSPARENT);
        // The title colour is copied first, and the cancel-button customization applied next may
        // override it.
        cancelButton.setTextColor(getTitleView().getCurrentTextColor());

        transactionContext.getUiCustomizationApplier().applyButtonCustomization(cancelButton, ButtonType.CANCEL);
        transactionContext.getUiCustomizationApplier().applyToolbarCustomization(this);

        cancelButton.setOnClickListener(new CancelButtonListener(this));
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // Back does not simply close the screen. It sends a cardholder cancel to the server.
        cancelChallenge(ChallengeCancelEnumeration.CANCEL_BY_CARDHOLDER);
    }



    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The fragment's state is saved only if a challenge screen has been shown.
        outState.putSerializable("transactionContext", transactionContext);
        if (fragment != null)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment.SavedState fragmentState = fragmentManager.saveFragmentInstanceState(fragment);
            outState.putParcelable("fragmentSavedState", fragmentState);
        }
    }

    @Override
    protected void onStop()
    {
        // Dialogs are closed when the activity stops, so they do not stay attached to a window
        // that is no longer visible.
        dismissDialogs();
        super.onStop();
    }

}
