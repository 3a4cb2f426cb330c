/*
 * Static entry points that start network AsyncTasks: a bitmap download, a challenge request, and a
 * challenge post whose outcome arrives through ChallengeCallback.
 */
package com.privador.android.sdk;

import android.graphics.Bitmap;

import java.util.concurrent.ExecutionException;

final class NetworkTaskRunner {
  private NetworkTaskRunner() {
    //This is utility class
  }

  interface ChallengeCallback {
    void onError(Exception e);

    void onSuccess(String body, String contentType);

    void onTimeout(Exception e);
  }

  private static final String TAG = "com.privador.android.sdk.az";

  static Bitmap loadBitmap(String sourceUrl) throws InterruptedException, ExecutionException {
    // get() blocks the calling thread until the download finishes, so a call from the main thread
    // holds it for the whole request.
    return new BitmapDownloadTask(sourceUrl).execute().get();
  }

  static void executeInBackground(ChallengeRequest request) {
    new ChallengeRequestTask(request).execute();
  }

  static void postChallenge(ChallengeRequestMessage request, ChallengeCallback callback) {
    new ChallengePostTask(request, callback).execute();
  }
}
