/*
 * Builds the challenge screen with a free-text answer field on top of ChallengeUiFragment.
 * onCreateView inflates the text layout, runs the base class binding and customization steps, and
 * attaches AnswerEditorActionListener and SubmitButtonClickListener. submitAnswer shows an error
 * for an empty answer, or else hides the keyboard and passes the text to callback. Once the view
 * exists it starts the Play services SMS Retriever, and on detach it unregisters smsReceiver if
 * one was stored.
 */
package com.privador.android.sdk;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;

public class ThreeDsTextFragment extends ChallengeUiFragment {
    private final static String TAG = "bm";
    final Logger logger = new Logger(ThreeDsTextFragment.class);

    SmsBroadcastReceiver smsReceiver;

    /**
     * Starts an SMS Retriever session, and both the success listener and the failure listener
     * receive this fragment. The call returns at once, and the outcome arrives later through the
     * Task.
     */
    private void startSmsRetriever(Context context) {
        Task<Void> task = SmsRetriever.getClient(context).startSmsRetriever();
        task.addOnSuccessListener(new SmsRetrieverSuccessListener(this));
        task.addOnFailureListener(new SmsRetrieverFailureListener(this));
    }

    @Override
    final void submitAnswer() {
        // Only an empty string is rejected, so an answer made of spaces counts as given and is
        // submitted unchanged.
        String answer = dataEntryField.getText().toString();

        if (answer.isEmpty()) {
            showErrorDialog(getString(R.string.threeds_no_answer_msg), null);
        } else {
            hideKeyboard();
            callback.submit(answer);
        }
    }

    /**
     * Hides the soft keyboard using the window token of dataEntryField.
     */
    protected void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(dataEntryField.getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_three_ds_text, container, false);
        // The view returned by super.onCreateView is discarded, and only the inflated root is used
        // and returned.
        super.onCreateView(inflater, container, savedInstanceState);
        bindViews(root);
        populateHeaderAndText();
        populateResendButton();
        bindSubmitButton();
        populateExpandInfo();
        customizeViews();
        setResendListener();
        bindCardImages(root);

        dataEntryField.setOnEditorActionListener(new AnswerEditorActionListener(this));
        submitButton.setOnClickListener(new SubmitButtonClickListener(this));
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // unregister SMS Retriever listener
        Context context = getContext();
        // Both checks are needed, because smsReceiver is null unless something assigned it and
        // getContext may return null.
        if (smsReceiver != null && context != null) {
            context.unregisterReceiver(smsReceiver);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The retriever is started here rather than in onCreateView, so it runs only once the view
        // hierarchy exists.
        startSmsRetriever(getContext());
    }
}
