/*
 * Part of the stand-in for the native core library "xplatform" (see XplatformCore): the naked
 * (registrable) domain of a host or URL, by the public suffix list in guava's InternetDomainName.
 * Also used by the MobileBrain stand-in.
 */
package xplatform;

import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import java.util.List;
import java.util.Locale;

public final class NakedDomain {

    private NakedDomain() {
    }

    /**
     * The registrable domain of a host ("www.example.co.uk" gives "example.co.uk"). A URL is taken
     * to its host first. IP addresses, single labels ("localhost") and public suffixes come back as
     * they are; a host under no known suffix keeps its last two labels.
     */
    public static String forHost(String input) {
        if (input == null) {
            return null;
        }
        String host = input.contains("://") ? hostOfUrl(input) : stripPort(input.trim());
        if (host == null) {
            return input;
        }
        host = host.toLowerCase(Locale.US);
        if (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        if (host.isEmpty() || host.indexOf('.') < 0 || InetAddresses.isUriInetAddress(host)
                || !InternetDomainName.isValid(host)) {
            return host;
        }
        InternetDomainName name = InternetDomainName.from(host);
        if (name.isUnderPublicSuffix()) {
            return name.topPrivateDomain().toString();
        }
        if (name.hasPublicSuffix()) {
            return host;
        }
        List<String> parts = name.parts();
        return parts.get(parts.size() - 2) + "." + parts.get(parts.size() - 1);
    }

    /** The registrable domain of a URL's host; a URL without scheme is read as http. */
    public static String forUrl(String input) {
        if (input == null) {
            return null;
        }
        String host = hostOfUrl(input);
        return host != null ? forHost(host) : input;
    }

    /**
     * The host of a URL ("https://user@www.example.com:8443/a?b" gives "www.example.com"), or null
     * when it has none or names no web host (such as an "android://" app id).
     */
    public static String hostOfUrl(String url) {
        String s = url.trim();
        int schemeEnd = s.indexOf("://");
        if (schemeEnd > 0 && s.substring(0, schemeEnd).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
            String scheme = s.substring(0, schemeEnd).toLowerCase(Locale.US);
            if (scheme.equals("android")) {
                return null;
            }
            s = s.substring(schemeEnd + 3);
        } else if (s.startsWith("//")) {
            s = s.substring(2);
        }
        int end = s.length();
        for (char c : new char[]{'/', '?', '#', '\\'}) {
            int i = s.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        String authority = s.substring(0, end);
        authority = authority.substring(authority.lastIndexOf('@') + 1);
        String host = stripPort(authority);
        return host.isEmpty() ? null : host;
    }

    private static String stripPort(String authority) {
        if (authority.startsWith("[")) {
            int close = authority.indexOf(']');
            return close > 0 ? authority.substring(1, close) : authority;
        }
        int colon = authority.indexOf(':');
        if (colon >= 0 && authority.indexOf(':', colon + 1) < 0) {
            return authority.substring(0, colon);
        }
        return authority;
    }
}
