package com.privador.android.sdk;

import android.view.View;

/**
 * "Cancel" button listener.
 * Passes the cardholder's cancel to the host {@link ChallengeFlowActivity}.
 */
class CancelButtonListener implements View.OnClickListener {
    final ChallengeFlowActivity activity;

    CancelButtonListener(ChallengeFlowActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.cancelChallenge(ChallengeCancelEnumeration.CANCEL_BY_CARDHOLDER);
    }
}
