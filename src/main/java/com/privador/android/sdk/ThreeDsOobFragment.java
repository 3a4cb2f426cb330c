/*
 * Builds the out-of-band screen from its layout. The views are bound first, the response's texts
 * and images are filled in and the UI customisation is applied, and then the submit button sends
 * the answer on click.
 */
package com.privador.android.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Out-of-band screen: the cardholder confirms outside the app, then continues here.
 */
public class ThreeDsOobFragment extends ChallengeUiFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_three_ds_oob, container, false);
        bindViews(root);
        populateHeaderAndText();
        populateResendButton();
        // The submit button shows the response's OOB continue label in place of a submit label.
        setTextValue(submitButton, response.getOobContinueLabel());
        populateExpandInfo();
        customizeViews();
        setResendListener();
        bindCardImages(root);

        submitButton.setOnClickListener(new SubmitButtonClickListener(this));
        return root;
    }
}
