/*
 * Submits the text challenge answer from the keyboard: only the IME "done" action calls the
 * fragment's submitAnswer.
 */
package com.privador.android.sdk;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Sends the typed answer when the keyboard's "done" action is pressed.
 */
class AnswerEditorActionListener implements TextView.OnEditorActionListener {
    final ThreeDsTextFragment fragment;

    AnswerEditorActionListener(ThreeDsTextFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false for other actions leaves them to default handling; true below consumes
        // the event.
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return false;
        }
        fragment.submitAnswer();
        return true;
    }
}
