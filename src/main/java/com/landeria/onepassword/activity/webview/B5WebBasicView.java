/*
 * A WebView whose three constructors all run the same settings setup, so it is configured
 * identically whether built in code or inflated from a layout with attributes or a style.
 */
package com.landeria.onepassword.activity.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.landeria.onepassword.support.Utils;

public class B5WebBasicView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public B5WebBasicView(Context context) {
        super(context);

        configureSettings();
    }

    public B5WebBasicView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        configureSettings();
    }

    public B5WebBasicView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        configureSettings();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureSettings() {
        final WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Keeps the WebView's default user agent and appends a marker with the client version name
        // and version code, so pages loaded here can tell they run inside this app and which build
        // it is.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " 1PasswordWebView/Android/" + Utils.getClientVersion() + "/" + Utils.getClientVersionCode());

        Utils.disableFileAccessInWebSettings(webSettings);
    }

}
