package com.privador.android.sdk;

import android.app.Activity;

/**
 * The activity that runs the challenge.
 */
final class ChallengeActivityConfig {
    static Class<? extends Activity> activityClass = ChallengeFlowActivity.class;

    private ChallengeActivityConfig() {
    }
}
