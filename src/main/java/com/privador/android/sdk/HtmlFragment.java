/*
 * Challenge screen that renders the ACS HTML from the response in a WebView. The WebView client is
 * chosen by API level. When the fragment stops and the response holds refresh HTML, the same
 * WebView loads that HTML instead.
 */
package com.privador.android.sdk;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class HtmlFragment extends ChallengeUiFragment
{
    private static final String TAG = "com.privador.android.sdk.ai";
    protected WebView webView;

    private final Logger logger = new Logger(HtmlFragment.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.fragment_three_ds_html, container, false);
        // Shared views are bound and customized on the inflated layout before the WebView is set
        // up.
        bindViews(view);
        customizeViews();

        String acsHtml = response.getAcsHtmlDecoded();
        webView = view.findViewById(R.id.webview);

        // KITKAT_WATCH is API level 20, so LollipopExemptClass serves API 20 and below and
        // LegacyExemptClass serves API 21 and above.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
        {
            logger.info("Is used KitKatWebViewClient");
            webView.setWebViewClient(new LollipopExemptClass(this));
        }
        else
        {
            logger.info("Is used DefaultWebViewClient");
            webView.setWebViewClient(new LegacyExemptClass(this));
        }
        // The HTML is loaded from a string with no base URL and no history URL, as UTF-8
        // text/html.
        webView.loadDataWithBaseURL(null, acsHtml, "text/html", "utf-8", null);
        // The superclass's view is not returned. Only its setup side effects are used.
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }


    @Override
    public void onStop()
    {
        super.onStop();
        //Should be called when the fragment is no longer resumed
        String acsHtml = response.getAcsHtmlRefreshDecoded();
        if (acsHtml != null)
        {
            webView.loadDataWithBaseURL(null, acsHtml, "text/html", "utf-8", null);
        }
    }
}
