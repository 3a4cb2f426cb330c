/*
 * Fetches the url with HttpsClient on the background thread and decodes the body into a Bitmap.
 * The result is null when the response is not a success, when BitmapFactory can not decode the
 * bytes, or when an exception occurs, which is logged with the url.
 */
package com.privador.android.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

/**
 * Downloads an image; the result is null when it can not be loaded.
 */
final class BitmapDownloadTask extends AsyncTask<Void, Void, Bitmap> {
    private final Logger logger = new Logger(BitmapDownloadTask.class);
    private final String url;

    BitmapDownloadTask(String url) {
        this.url = url;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        try {
            HttpsClient.HttpResponse response = new HttpsClient().fetch(url);
            if (response.success) {
                // BitmapFactory returns null for bytes it can not decode, so that case also yields
                // null.
                return BitmapFactory.decodeByteArray(response.body, 0, response.body.length);
            }
        } catch (Exception e) {
            logger.warn("Can not load the image " + url, e);
        }
        return null;
    }
}
