/*
 * Turns web view load failures into a toast and SSL failures into an alert dialog. Both load error
 * callbacks lead to one protected method taking a description, which subclasses can override. For
 * SSL errors, the flags are matched against a fixed list and the failing URL is cut to its host
 * when it parses. The dialog then lists one message per matched flag.
 */
package com.landeria.onepassword.support;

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

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CommonWebViewClient extends WebViewClient {

    /**
     * Pairs each platform SSL error code with its message resource.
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

        SslErrorEnum(int errorCode, int errorMsgResId) {
            this.errorCode = errorCode;
            this.errorMsgResId = errorMsgResId;
        }
    }

    /**
     * SSL_INVALID is left out of the lookup. Its message is used only as the fallback when no
     * listed flag matches.
     */
    private static final SslErrorEnum[] SSL_ERRORS = {
            SslErrorEnum.SSL_DATE_INVALID,
            SslErrorEnum.SSL_EXPIRED,
            SslErrorEnum.SSL_ID_MISMATCH,
            SslErrorEnum.SSL_NOT_YET_VALID,
            SslErrorEnum.SSL_UNTRUSTED
    };

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        onReceivedError(view, description);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        // main frame errors reach the legacy callback through super, so only sub-resources are handled here
        if (!request.isForMainFrame()) {
            onReceivedError(view, error.getDescription().toString());
        }
    }

    /**
     * Shared end point for both error callbacks. It formats the description into the error string
     * and shows it as a short toast.
     */
    protected void onReceivedError(WebView view, String description) {
        Context context = view.getContext();
        ActivityHelper.showToast(context, context.getString(R.string.webview_error_loading_page, description));
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The default WebViewClient handling cancels the load, so the dialog afterwards only
        // informs the user.
        super.onReceivedSslError(view, handler, error);

        Context context = view.getContext();

        List<SslErrorEnum> errors = new ArrayList<>();
        for (int i=0; i<SSL_ERRORS.length; i++) {
            if (error.hasError(SSL_ERRORS[i].errorCode)) {
                errors.add(SSL_ERRORS[i]);
            }
        }

        String errSite = error.getUrl();

        URI u = Utils.parseURIFromUrl(errSite);
        if (u != null) {
            errSite = u.getHost();
        }

        // The heading with the site name is followed by a blank line before the reasons.
        StringBuilder sb = new StringBuilder(context.getString(R.string.ssl_error_msg, errSite)).append("\n\n");

        // When none of the five listed flags is set, the generic invalid message is shown alone.
        if (errors.size() == 0) {
            sb.append(context.getString(R.string.ssl_invalid));
        } else {
            for (int i=0; i<errors.size(); i++) {
                sb.append(context.getString(errors.get(i).errorMsgResId));
                // The messages are separated by newlines with none after the last. For example,
                // expired plus untrusted gives "expired\nuntrusted".
                if (i < errors.size()-1) {
                    sb.append("\n");
                }
            }
        }

        ActivityHelper.getAlertDialog(
                context,
                context.getString(R.string.ssl_error_title),
                sb.toString()).show();
    }
}
