/*
 * Runs once the SMS Retriever has started: it creates a receiver for the found SMS, keeps it in
 * the fragment, and registers it on the fragment's context.
 */
package com.privador.android.sdk;

import android.content.Context;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * The SMS Retriever has started: registers the receiver of the SMS it finds.
 */
class SmsRetrieverSuccessListener implements OnSuccessListener<Void> {
    final ThreeDsTextFragment fragment;

    SmsRetrieverSuccessListener(ThreeDsTextFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(Void unused) {
        Context context = fragment.getContext();
        // A fragment that is not attached returns a null context, and then no receiver is
        // registered.
        if (context != null) {
            fragment.smsReceiver = new SmsBroadcastReceiver(fragment);
            // The permission lets only senders that hold it deliver; the receiver is exported
            // because the broadcast comes from another process, and the null handler runs it on
            // the main thread.
            ContextCompat.registerReceiver(context, fragment.smsReceiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                    SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED);
        }
    }
}
