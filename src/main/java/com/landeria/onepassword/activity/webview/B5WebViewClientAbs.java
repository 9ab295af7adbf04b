package com.landeria.onepassword.activity.webview;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

/**
 * Client of the account web pages (sign-up, admin console): every navigation is handed to
 * shouldOverrideUrlLoading(WebView, Uri) and every main-frame load error to
 * onReceivedError(WebView, String); SSL errors are reported as in CommonWebViewClient.
 */
public abstract class B5WebViewClientAbs extends CommonWebViewClient {

    /**
     * True keeps the web view from loading the url.
     */
    protected abstract boolean shouldOverrideUrlLoading(WebView view, Uri url);

    /**
     * A page of the main frame failed to load; description names the error and the page.
     */
    @Override
    protected abstract void onReceivedError(WebView view, String description);

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return shouldOverrideUrlLoading(view, Uri.parse(url));
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl());
    }
}
