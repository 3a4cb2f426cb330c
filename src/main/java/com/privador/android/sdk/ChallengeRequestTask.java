/*
 * Posts the request's JSON to its ACS URL as "application/json; charset=UTF-8" in the background.
 * Failures are only logged and the result is always null, so the caller gets no signal of
 * delivery.
 */
package com.privador.android.sdk;

import android.os.AsyncTask;

/**
 * Posts an Error message to the ACS; the answer is not read.
 */
final class ChallengeRequestTask extends AsyncTask<Void, Void, Void> {
    private final Logger logger = new Logger(ChallengeRequestTask.class);
    private final ChallengeRequest request;

    ChallengeRequestTask(ChallengeRequest request) {
        this.request = request;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            new HttpsClient().post(request.toJson(), request.acsUrl, "application/json; charset=UTF-8");
        } catch (Exception e) {
            logger.warn("Can not send the error message: ", e);
        }
        return null;
    }
}
