/*
 * Reduces a host or URL to its naked domain through MobileBrain_2.nakedDomainForURL and compares
 * two URLs by that result. Input is lowercased first, and on any failure the lowercased input
 * itself is returned.
 */
package com.landeria.onepassword.support;

import MobileBrain.MobileBrain_2;

import android.text.TextUtils;

import java.net.URI;
import java.util.Locale;
import java.util.Objects;

public class DomainUtils {

    public static String getNakedDomainForHost(String host) {
        // Null or empty hosts are returned unchanged, without lowercasing.
        if (TextUtils.isEmpty(host)) {
            return host;
        }
        host = host.toLowerCase(Locale.US);
        try {
            return MobileBrain_2.nakedDomainForURL(host);
        } catch (Exception ex) {
            LogUtils.logMsg("Cannot get naked domain for host: " + Utils.getStacktraceString(ex));
        }
        return host;
    }

    public static String getNakedDomainForUrl(String url) {
        URI uri = null;
        if (!TextUtils.isEmpty(url)) {
            url = url.toLowerCase(Locale.US);
            uri = Utils.parseURIFromUrl(url);
        }

        // A null or empty url, or one that fails to parse, is returned as is; a non-empty one
        // comes back already lowercased.
        if (uri == null) {
            return url;
        }
        try {
            return MobileBrain_2.nakedDomainForURL(uri.toString());
        } catch (Exception ex) {
            LogUtils.logMsg("Cannot get naked domain for url: " + Utils.getStacktraceString(ex));
        }
        return url;
    }

    public static boolean nakedDomainEquals(String url1, String url2) {
        // Two null urls compare equal, because getNakedDomainForUrl returns null for both.
        return Objects.equals(getNakedDomainForUrl(url1), getNakedDomainForUrl(url2));
    }
}
