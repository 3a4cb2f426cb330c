package com.privador.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes the SMS that the SMS Retriever found and puts the code it holds (its first run of 4 or more digits) into
 * the answer field.
 */
class SmsBroadcastReceiver extends BroadcastReceiver {
    private static final Pattern CODE = Pattern.compile("\\d{4,}");
    final ThreeDsTextFragment fragment;

    SmsBroadcastReceiver(ThreeDsTextFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        Status status = extras == null ? null : (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS && fragment.dataEntryField != null) {
            Matcher code = CODE.matcher(String.valueOf(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE)));
            if (code.find()) {
                fragment.dataEntryField.setText(code.group());
            }
        }
    }
}
