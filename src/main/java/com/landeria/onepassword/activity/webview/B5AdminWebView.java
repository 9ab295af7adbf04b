/*
 * Hosts a web page and reports its events to one listener given at construction, whose context
 * also builds the base view. Script alerts are confirmed and then passed on, and progress is
 * reported with both the current and the original URL. Page completion and load errors are
 * forwarded. On an error, loading is stopped first. Every link navigation is answered with true by
 * the view's client.
 */
package com.landeria.onepassword.activity.webview;

import android.content.Context;
import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class B5AdminWebView extends B5WebBasicView {

    public interface B5AdminWebViewListener {
        Context getContext();
        void onProgressChanged(String currentUrl, String originalUrl, int progress);
        void onPageFinished(WebView view, String url);
        void onReceivedError(String description);
        boolean onJsAlert(String url, String message);
    }

    B5AdminWebViewListener mB5AdminViewListener;

    public B5AdminWebView(B5AdminWebViewListener b5AdminViewListener) {
        super(b5AdminViewListener.getContext());

        mB5AdminViewListener = b5AdminViewListener;

        setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Confirming first releases the page's alert call whatever the listener decides.
                // The listener's return value becomes the return of this callback, which tells the
                // platform whether the alert was handled.
                result.confirm();
                return mB5AdminViewListener.onJsAlert(url, message);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                mB5AdminViewListener.onProgressChanged(view.getUrl(), view.getOriginalUrl(), progress);
            }
        });

        setWebViewClient(new B5WebViewClientAbs() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mB5AdminViewListener.onPageFinished(view, url);
            }

            @Override
            protected void onReceivedError(WebView view, String description) {
                // Loading is halted before the listener hears of the error, so it never sees a
                // view that is still loading.
                view.stopLoading();
                mB5AdminViewListener.onReceivedError(description);
            }

            @Override
            protected boolean shouldOverrideUrlLoading(WebView view, Uri url) {
                return true;
            }
        });

    }
}
