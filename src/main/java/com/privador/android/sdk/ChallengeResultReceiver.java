/*
 * Turns the result broadcast that ends a challenge into a call on the app's
 * ChallengeStatusReceiver, then unregisters itself. ThreeDsTransaction.doChallenge registers one
 * instance with LocalBroadcastManager for the "challengesFinished" and "checkState" actions before
 * it starts the challenge activity. A finished broadcast is reported once, with completion and
 * protocol errors tagged with the transaction's transactionId.
 */
package com.privador.android.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.emvco.threeds.core.ChallengeStatusReceiver;
import org.emvco.threeds.core.CompletionEvent;
import org.emvco.threeds.core.ErrorMessage;
import org.emvco.threeds.core.ProtocolErrorEvent;
import org.emvco.threeds.core.RuntimeErrorEvent;

/**
 * Holds the transaction for its id, the callback to notify, and the activity whose
 * LocalBroadcastManager it was registered with.
 */
class ChallengeResultReceiver extends BroadcastReceiver {
    final ThreeDsTransaction transaction;
    final ChallengeStatusReceiver receiver;
    final Activity activity;

    ChallengeResultReceiver(ThreeDsTransaction transaction, ChallengeStatusReceiver receiver, Activity activity) {
        this.transaction = transaction;
        this.receiver = receiver;
        this.activity = activity;
    }

    /**
     * The "result" extra must name a TransactionStatus constant. valueOf throws
     * NullPointerException when the extra is missing and IllegalArgumentException for an unknown
     * name, so such a broadcast escapes before the receiver unregisters. A status that matches
     * none of the branches notifies nobody but still unregisters, and unregistering removes both
     * action registrations at once.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Returning here leaves the receiver registered, so the later finished broadcast still
        // reaches it.
        if ("checkState".equals(intent.getAction())) return; // state checks need no handling here
        // get the challenge status and respond accordingly
        TransactionStatus resultStatus = TransactionStatus.valueOf(intent.getStringExtra("result"));
        if (resultStatus == TransactionStatus.AUTHENTICATED || resultStatus == TransactionStatus.NOT_AUTHENTICATED) {
            // report completion with the final transaction status
            receiver.completed(new CompletionEvent(transaction.transactionId, resultStatus.getValue()));
        } else if (resultStatus == TransactionStatus.CANCELLED) {
            receiver.cancelled();
        } else if (resultStatus == TransactionStatus.PROTOCOL_ERROR) {
            // Protocol errors carry code, message and detail extras, and any that is absent
            // reaches ErrorMessage as null.
            String errorCode = intent.getStringExtra("error_code");
            String errorMessage = intent.getStringExtra("msg");
            String errorDetail = intent.getStringExtra("detail");
            ErrorMessage rError = new ErrorMessage(transaction.transactionId, errorCode, errorMessage, errorDetail);
            receiver.protocolError(new ProtocolErrorEvent(transaction.transactionId, rError));
        } else if (resultStatus == TransactionStatus.RUNTIME_ERROR) {
            String errorCode = intent.getStringExtra("error_code");
            String errorMsg = intent.getStringExtra("msg");
            receiver.runtimeError(new RuntimeErrorEvent(errorCode, errorMsg));
        } else if (resultStatus == TransactionStatus.TIMEOUT) {
            receiver.timedout();
        }

        // unregister this receiver
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
    }
}
