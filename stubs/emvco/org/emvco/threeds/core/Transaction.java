// Stands in for the EMVCo 3DS SDK API (org.emvco.threeds.core), which no package registry serves.
package org.emvco.threeds.core;

import android.app.Activity;
import android.app.ProgressDialog;

public interface Transaction {
    AuthenticationRequestParameters getAuthenticationRequestParameters();

    void doChallenge(Activity currentActivity, ChallengeParameters challengeParameters,
                     ChallengeStatusReceiver challengeStatusReceiver, int timeOut);

    ProgressDialog getProgressView(Activity currentActivity);

    void close();
}
