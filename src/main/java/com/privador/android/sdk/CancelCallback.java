/*
 * Ends the challenge as cancelled on every outcome of the cancel request: success, error and
 * timeout all dismiss the progress dialog, send a local "challengesFinished" broadcast with result
 * CANCELLED, and finish the activity. Only receivers registered with LocalBroadcastManager in the
 * same process get that broadcast.
 */
package com.privador.android.sdk;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Callback of the cancel challenge request: whatever the ACS answers, the challenge ends as cancelled.
 */
class CancelCallback implements NetworkTaskRunner.ChallengeCallback
{
    private final ChallengeFlowActivity activity;

    CancelCallback(ChallengeFlowActivity activity)
    {
        this.activity = activity;
    }

    private void finishCancelled()
    {
        // The dialog is dismissed before the activity finishes.
        activity.dismissProgressDialog();
        Intent intent = new Intent("challengesFinished");
        intent.putExtra("result", TransactionStatus.CANCELLED.toString());
        // Sent before finish so listeners learn the result while the activity still exists.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        activity.finish();
    }

    @Override
    public void onSuccess(String body, String contentType)
    {
        finishCancelled();
    }

    @Override
    public void onError(Exception e)
    {
        finishCancelled();
    }

    @Override
    public void onTimeout(Exception e)
    {
        finishCancelled();
    }
}
