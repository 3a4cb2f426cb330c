package com.privador.android.sdk;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * WebView client from Lollipop on (URLs in requests): the URL that the ACS HTML form is submitted to goes to the
 * challenge, and its request gets an empty page.
 */
class LegacyExemptClass extends UrlInterceptingWebViewClient {
    LegacyExemptClass(HtmlFragment host) {
        super(host, new Logger(LegacyExemptClass.class));
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (!ChallengeActionParser.isChallengeUrl(url)) {
            return super.shouldInterceptRequest(view, request);
        }
        openUrl(url);
        return skipInterceptedUrl(url);
    }
}
