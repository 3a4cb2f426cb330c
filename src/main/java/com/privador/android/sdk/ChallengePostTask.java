/*
 * Posts an encrypted challenge request to the transaction's ACS URL on a background thread, then
 * reports the outcome to a callback on the UI thread. doInBackground stores either the decoded
 * body and content type or the caught exception in fields. onPostExecute reads those fields, so
 * the result passes between the two steps only through this object's state.
 */
package com.privador.android.sdk;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

final class ChallengePostTask extends AsyncTask<Void, Void, Void> {
  private final Logger logger = new Logger(NetworkTaskRunner.class);

  final ChallengeRequestMessage request;
  final NetworkTaskRunner.ChallengeCallback callback;
  /**
   * Stays null on success; deliverResult chooses which callback to call from this field alone.
   */
  Exception e;
  String responseBody;
  String responseContentType;

  ChallengePostTask(ChallengeRequestMessage request, NetworkTaskRunner.ChallengeCallback callback) {
    this.request = request;
    this.callback = callback;
  }

  protected Void requestChallenge(Void... params) {
    try {
      String encrypted = request.encrypt();
      HttpsClient httpsClient = new HttpsClient();
      HttpsClient.HttpResponse response = httpsClient.post(encrypted, request.transaction.getAcsUrl(), "application/jose; charset=UTF-8");
      // A response without a body counts as a failure, so responseBody stays null and onError is
      // called.
      if (response.body == null) {
        e = new Exception("Error posting challenge request");
        logger.error("", e);
        return null;
      }
      responseBody = new String(response.body, StandardCharsets.UTF_8);
      responseContentType = response.contentType;
      logger.debug("Success challenge request: " + responseBody);
      logger.debug("Header 'Content-Type': " + responseContentType);
    } catch (IOException e) {
      logger.warn("Challenge request failed: ", e);
      this.e = e;
    } catch (Exception e) {
      logger.warn("Can not make challenge request: ", e);
      this.e = e;
    }
    return null;
  }

  protected void deliverResult(Void result) {
    if (e == null) {
      callback.onSuccess(responseBody, responseContentType);
    } else {
      // A socket timeout goes to onTimeout. Every other exception, including the missing-body one,
      // goes to onError.
      if (e instanceof SocketTimeoutException) {
        callback.onTimeout(e);
      } else {
        callback.onError(e);
      }
    }
    super.onPostExecute(result);
  }

  @Override
  protected Void doInBackground(Void... voids) {
    return requestChallenge(voids);
  }

  @Override
  protected void onPostExecute(Void aVoid) {
    deliverResult(aVoid);
  }
}
