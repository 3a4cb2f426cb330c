package com.privador.android.sdk;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Spinner shown while a challenge request is on its way.
 */
class ChallengeProgressDialog extends ProgressDialog
{
    ChallengeProgressDialog(Context context)
    {
        super(context);
    }
}
