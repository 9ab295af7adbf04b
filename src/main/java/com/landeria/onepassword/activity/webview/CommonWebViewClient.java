/*
 * A WebViewClient that sends both the pre-Marshmallow and the Marshmallow-and-later load-error
 * callbacks into one protected onReceivedError(view, description) hook, which shows a toast by
 * default and which subclasses can override. On an SSL error it lets the default handling cancel
 * the load, then shows an alert dialog naming the host and listing each certificate problem found.
 */
package com.landeria.onepassword.activity.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.support.Utils;

import java.net.URI;
import java.util.ArrayList;

public class CommonWebViewClient extends WebViewClient {

    /**
     * Pairs a platform SslError code with the string resource that describes it to the user.
     */
    private enum SslErrorEnum {
        SSL_DATE_INVALID(SslError.SSL_DATE_INVALID, R.string.ssl_date_invalid),
        SSL_EXPIRED(SslError.SSL_EXPIRED, R.string.ssl_expired),
        SSL_ID_MISMATCH(SslError.SSL_IDMISMATCH, R.string.ssl_id_mismatch),
        SSL_NOT_YET_VALID(SslError.SSL_NOTYETVALID, R.string.ssl_not_yet_valid),
        SSL_UNTRUSTED(SslError.SSL_UNTRUSTED, R.string.ssl_untrusted),

        SSL_INVALID(SslError.SSL_INVALID, R.string.ssl_invalid);

        int errorCode;
        int errorMsgResId;

        SslErrorEnum(int code, int msgResId) {
            errorCode = code;
            errorMsgResId = msgResId;
        }
    }

    /**
     * The codes that are checked, in the order their messages appear. SSL_INVALID is left out on
     * purpose: its text is used only as the fallback when none of these match.
     */
    private static final SslErrorEnum[] SSL_ERRORS = new SslErrorEnum[]{SslErrorEnum.SSL_DATE_INVALID, SslErrorEnum.SSL_EXPIRED, SslErrorEnum.SSL_ID_MISMATCH, SslErrorEnum.SSL_NOT_YET_VALID, SslErrorEnum.SSL_UNTRUSTED};

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        // From Marshmallow on, the default resource-based callback calls this deprecated one for
        // main-frame errors, so without this guard the toast would appear twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onReceivedError(view, description);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        // Failures of subresources such as images or scripts are ignored; only a failed main page
        // shows a toast.
        if (request.isForMainFrame()) {
            onReceivedError(view, error.getDescription().toString());
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // default handling cancels loading when ssl error happened
        super.onReceivedSslError(view, handler, error);

        Context context = view.getContext();
        ArrayList<SslErrorEnum> sslErrors = new ArrayList<>();

        // An SslError can carry several problems at once, so every listed code is checked instead
        // of stopping at the first match.
        for (int i = 0; i < SSL_ERRORS.length; i++) {
            if (error.hasError(SSL_ERRORS[i].errorCode)) {
                sslErrors.add(SSL_ERRORS[i]);
            }
        }

        String url = error.getUrl();
        URI uri = Utils.parseURIFromUrl(url);
        // A URL with a path and query is reduced to its host name; if it can't be parsed, the full
        // URL string is shown instead.
        url = uri != null ? uri.getHost() : url;    // At least display base host name

        StringBuilder errorMsg = new StringBuilder(context.getString(R.string.ssl_error_msg, url) + "\n\n");
        // The list is empty when the error has only codes outside SSL_ERRORS.
        if (sslErrors.size() == 0) {
            //add custom message
            errorMsg.append(context.getString(R.string.ssl_invalid));
        } else {
            for (int i = 0; i < sslErrors.size(); i++) {
                errorMsg.append(context.getString(sslErrors.get(i).errorMsgResId));
                // The messages are separated by newlines with none after the last, e.g. an
                // expired, untrusted certificate gives two lines.
                if (i < sslErrors.size() - 1) {
                    errorMsg.append("\n");
                }
            }
        }

        ActivityHelper.getAlertDialog(context, context.getString(R.string.ssl_error_title), errorMsg.toString()).show();
    }

    protected void onReceivedError(WebView view, String description) {
        Context context = view.getContext();
        ActivityHelper.showToast(context, context.getString(R.string.webview_error_loading_page, description));
    }
}
