/*
 * Stand-in for MobileBrain.MobileBrain_2 of the bound native library "MobileBrain" (served by no registry),
 * used by support/DomainUtils: the naked (registrable) domain of a host or URL, by the same public suffix
 * work as the xplatform stand-in (xplatform.NakedDomain, guava's InternetDomainName).
 */
package MobileBrain;

import xplatform.NakedDomain;

public final class MobileBrain_2 {

    private MobileBrain_2() {
    }

    /** The naked domain of a URL or a bare host ("https://www.example.co.uk/a" gives "example.co.uk"). */
    public static String nakedDomainForURL(String url) throws Exception {
        if (url == null || url.trim().isEmpty()) {
            throw new Exception("No URL given");
        }
        String host = NakedDomain.hostOfUrl(url);
        if (host == null) {
            throw new Exception("No host in URL: " + url);
        }
        return NakedDomain.forHost(host);
    }
}
