package com.landeria.onepassword.support;

import android.text.TextUtils;

import com.google.common.net.InternetDomainName;

import java.net.URI;
import java.util.Locale;

/**
 * Registrable domain (public suffix plus one label) of a URL, from the public suffix list that
 * guava's InternetDomainName carries.
 */
public class PublicSuffix {

    /**
     * "https://mail.google.co.uk/x" gives "google.co.uk". A URL without a scheme is read as a
     * host. A host that is itself a public suffix, an IP address or a name outside the list (such
     * as "localhost") is returned as it is. Null when no host can be read from the text.
     */
    public static String registrableDomainForUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        URI uri = Utils.parseURIFromUrl(url.trim());
        String host = uri != null ? uri.getHost() : null;
        if (TextUtils.isEmpty(host)) {
            LogUtils.logPublicSuffixMsg("no host in " + url);
            return null;
        }
        host = host.toLowerCase(Locale.US);
        String result = host;
        try {
            InternetDomainName domainName = InternetDomainName.from(host);
            if (domainName.isUnderPublicSuffix()) {
                result = domainName.topPrivateDomain().toString();
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            // not a domain name (e.g. an IP address): the host is used as it is
            LogUtils.logPublicSuffixMsg("not a domain name: " + host);
        }
        LogUtils.logPublicSuffixMsg(url + " => " + result);
        return result;
    }
}
