package com.privador.android.sdk;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress view an app shows while the transaction talks to the 3DS Server.
 */
final class ThreeDsProgressDialog extends ProgressDialog {
    ThreeDsProgressDialog(Context context) {
        super(context);
    }
}
