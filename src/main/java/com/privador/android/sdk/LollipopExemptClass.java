package com.privador.android.sdk;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * WebView client before Lollipop (URLs as strings): the URL that the ACS HTML form is submitted to goes to the
 * challenge, and its request gets an empty page.
 */
class LollipopExemptClass extends UrlInterceptingWebViewClient {
    LollipopExemptClass(HtmlFragment host) {
        super(host, new Logger(LollipopExemptClass.class));
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (!ChallengeActionParser.isChallengeUrl(url)) {
            return super.shouldInterceptRequest(view, url);
        }
        openUrl(url);
        return skipInterceptedUrl(url);
    }
}
