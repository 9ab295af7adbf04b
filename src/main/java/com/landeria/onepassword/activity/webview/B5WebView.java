/*
 * A B5WebBasicView that forwards progress, alerts, console output, page completion and load errors
 * to a single listener given at construction, and refuses every navigation the page tries to start
 * itself. The listener also supplies the Context, so it has to be ready before the view exists.
 */
package com.landeria.onepassword.activity.webview;

import android.content.Context;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class B5WebView extends B5WebBasicView {

    public interface B5AdminWebViewListener {
        Context getContext();

        void onPageFinished(WebView view, String url);

        void onReceivedError(String description);

        void onProgressChanged(String url, String originalUrl, int newProgress);

        boolean onJsAlert(String url, String message);

        boolean onConsoleMessage(ConsoleMessage message);
    }

    B5AdminWebViewListener mB5AdminViewListener;

    /**
     * The listener must be non-null: its getContext() is called by the super constructor call,
     * before the field is assigned.
     */
    public B5WebView(B5AdminWebViewListener webViewListener) {
        super(webViewListener.getContext());

        mB5AdminViewListener = webViewListener;

        setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mB5AdminViewListener.onProgressChanged(view.getUrl(), view.getOriginalUrl(), newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                // dismiss the alert as confirmed and let the listener handle it
                result.confirm();

                // The alert is already confirmed, so the page's script carries on either way; the
                // listener's return value only tells the WebView whether the alert counts as
                // handled.
                return mB5AdminViewListener.onJsAlert(url, message);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                return mB5AdminViewListener.onConsoleMessage(message);
            }
        });

        setWebViewClient(new B5WebViewClientAbs() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mB5AdminViewListener.onPageFinished(view, url);
            }

            @Override
            protected void onReceivedError(WebView view, String description) {
                // Loading is stopped before the listener is told, so the failed page does not keep
                // loading while the listener reacts to the error.
                view.stopLoading();

                mB5AdminViewListener.onReceivedError(description);
            }

            @Override
            protected boolean shouldOverrideUrlLoading(WebView view, Uri url) {
                // block navigation to other pages
                return true;
            }
        });
    }
}
