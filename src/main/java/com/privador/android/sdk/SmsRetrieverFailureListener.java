package com.privador.android.sdk;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * The SMS Retriever could not start (e.g. no Google Play services): the code is typed by hand.
 */
class SmsRetrieverFailureListener implements OnFailureListener {
    private final Logger logger = new Logger(SmsRetrieverFailureListener.class);

    SmsRetrieverFailureListener(ThreeDsTextFragment fragment) {
    }

    @Override
    public void onFailure(Exception e) {
        logger.warn("SMS Retriever not started, the code is entered by hand", e);
    }
}
