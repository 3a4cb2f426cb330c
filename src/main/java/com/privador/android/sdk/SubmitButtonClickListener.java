/*
 * Sends each click to the fragment's submitAnswer, so every screen type decides for itself how its
 * answer is read and sent.
 */
package com.privador.android.sdk;

import android.view.View;

/**
 * Submit button listener: sends the screen's answer.
 */
class SubmitButtonClickListener implements View.OnClickListener {
    final ChallengeUiFragment fragment;

    SubmitButtonClickListener(ChallengeUiFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.submitAnswer();
    }
}
