package com.privador.android.sdk;

import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

/**
 * Extension of the {@link WebViewClient} that adds support for url interception.
 * Urls are handled on the UI thread of the host's activity.
 */
abstract class UrlInterceptingWebViewClient extends WebViewClient {
    private static final String TAG = "m";
    protected final Logger logger;
    HtmlFragment host;

    UrlInterceptingWebViewClient(HtmlFragment host,
                                 Logger logger) {
        this.host = host;
        this.logger = logger;
    }

    void openUrl(String url) {
        final Uri uri = Uri.parse(url);
        host.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                host.callback.submit(ChallengeActionParser.parseGivenUri(uri,
                        ((UiCustomizationImpl) host.transaction.getUiCustomization()).getButtonsNames()));
            }
        });
    }

    /**
     * Logs the intercepted url and returns an empty html response for it.
     */
    WebResourceResponse skipInterceptedUrl(String url) {
        logger.debug("*************SKIPPED INTERCEPTED URL****************");
        logger.debug(url);
        return new WebResourceResponse("text/html", "utf-8", null);
    }
}
