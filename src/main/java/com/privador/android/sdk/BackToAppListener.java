package com.privador.android.sdk;

import android.content.DialogInterface;

/**
 * "Back to app" button of the app-lost-state dialog: closes the challenge screen.
 */
class BackToAppListener implements DialogInterface.OnClickListener
{
    private final ChallengeFlowActivity activity;

    BackToAppListener(ChallengeFlowActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        activity.finish();
    }
}
