/*
 * Part of the stand-in for the native core library "xplatform" (see XplatformCore): account URLs.
 * - Item links: ItemLinkSharingRequest {accountUuid, vaultUuid, itemUuid, host (the account server)} gives
 *   "<host>/open/i?a=<account>&v=<vault>&i=<item>&h=<host>"; the fallback (ItemLinkSharingFallbackRequest
 *   {url}) of such a link, or of its app form "onepassword://open/i?...", is the server link with
 *   redirectToNative=false.
 * - Classification (UrlClassificationRequest {url} to UrlClassificationResponse {classification}):
 *   "onepassword[8]://team-account/add?email=&key=&server=" is B5SignIn, an item link (either form) is
 *   B5ItemLink; anything else is the error NotB5Url.
 * - Sign-in address (NormalizedB5UrlStringRequest {inputString, domain} to {urlString}): scheme (https if
 *   none) and host[:port] of the text, path dropped; a bare name gets ".<domain>" appended.
 */
package xplatform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class B5Urls {

    private static final String ITEM_LINK_PATH = "/open/i";

    private B5Urls() {
    }

    static JsonNode itemLink(JsonNode request) throws Exception {
        String host = serverBase(XplatformCore.text(request, "host"));
        ObjectNode response = XplatformCore.MAPPER.createObjectNode();
        response.put("url", host + ITEM_LINK_PATH
                + "?a=" + encode(XplatformCore.text(request, "accountUuid"))
                + "&v=" + encode(XplatformCore.text(request, "vaultUuid"))
                + "&i=" + encode(XplatformCore.text(request, "itemUuid"))
                + "&h=" + encode(host));
        return response;
    }

    static JsonNode fallbackItemLink(JsonNode request) throws Exception {
        ObjectNode link = itemLinkComponents(XplatformCore.text(request, "url"));
        if (link == null) {
            throw new XplatformCore.CoreException("NotB5Url");
        }
        String host = link.get("host").asText();
        ObjectNode response = XplatformCore.MAPPER.createObjectNode();
        response.put("url", host + ITEM_LINK_PATH
                + "?a=" + encode(link.get("accountUuid").asText())
                + "&v=" + encode(link.get("vaultUuid").asText())
                + "&i=" + encode(link.get("itemUuid").asText())
                + "&h=" + encode(host)
                + "&redirectToNative=false");
        return response;
    }

    static JsonNode classify(JsonNode request) throws Exception {
        String url = XplatformCore.text(request, "url").trim();
        ObjectNode classification = XplatformCore.MAPPER.createObjectNode();
        String lower = url.toLowerCase(Locale.US);
        if (lower.startsWith("onepassword://team-account/add") || lower.startsWith("onepassword8://team-account/add")) {
            int q = url.indexOf('?');
            Map<String, String> params = queryParams(q >= 0 ? url.substring(q + 1) : "");
            ObjectNode content = XplatformCore.MAPPER.createObjectNode();
            putIfPresent(content, "emailAddress", params.get("email"));
            putIfPresent(content, "secretKey", params.get("key"));
            putIfPresent(content, "server", params.get("server"));
            content.put("flow", "Default");
            classification.put("type", "B5SignIn");
            classification.set("content", content);
        } else {
            ObjectNode link = itemLinkComponents(url);
            if (link == null) {
                throw new XplatformCore.CoreException("NotB5Url");
            }
            classification.put("type", "B5ItemLink");
            classification.set("content", link);
        }
        ObjectNode response = XplatformCore.MAPPER.createObjectNode();
        response.set("classification", classification);
        return response;
    }

    static JsonNode signInAddress(JsonNode request) throws Exception {
        String input = XplatformCore.text(request, "inputString").trim();
        JsonNode domainNode = request.get("domain");
        String domain = domainNode != null && domainNode.isTextual() ? domainNode.asText().trim() : "";

        String scheme = "https";
        String rest = input;
        int schemeEnd = input.indexOf("://");
        if (schemeEnd >= 0) {
            scheme = input.substring(0, schemeEnd).toLowerCase(Locale.US);
            rest = input.substring(schemeEnd + 3);
            if (!scheme.equals("https") && !scheme.equals("http")) {
                throw new XplatformCore.CoreException("InvalidSignInUrl");
            }
        }
        int end = rest.length();
        for (char c : new char[]{'/', '?', '#'}) {
            int i = rest.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        String authority = rest.substring(0, end).toLowerCase(Locale.US);
        String host = authority;
        String port = "";
        int colon = authority.indexOf(':');
        if (colon >= 0) {
            host = authority.substring(0, colon);
            port = authority.substring(colon + 1);
            if (!port.matches("[0-9]{1,5}")) {
                throw new XplatformCore.CoreException("InvalidSignInUrl");
            }
        }
        if (!host.matches("[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*")) {
            throw new XplatformCore.CoreException("InvalidSignInUrl");
        }
        if (host.indexOf('.') < 0 && !host.equals("localhost") && !domain.isEmpty()) {
            host = host + "." + domain.toLowerCase(Locale.US);
        }
        ObjectNode response = XplatformCore.MAPPER.createObjectNode();
        response.put("urlString", scheme + "://" + host + (port.isEmpty() ? "" : ":" + port));
        return response;
    }

    /**
     * B5ItemLinkComponents {accountUuid, vaultUuid, itemUuid, host, redirectToNative?} of an item link, or
     * null when the URL is none.
     */
    private static ObjectNode itemLinkComponents(String url) {
        String lower = url.toLowerCase(Locale.US);
        int q = url.indexOf('?');
        String beforeQuery = q >= 0 ? lower.substring(0, q) : lower;
        if (!beforeQuery.endsWith(ITEM_LINK_PATH)) {
            return null;
        }
        String host;
        if (lower.startsWith("onepassword://") || lower.startsWith("onepassword8://")) {
            host = null;
        } else if (lower.startsWith("https://") || lower.startsWith("http://")) {
            host = url.substring(0, beforeQuery.length() - ITEM_LINK_PATH.length());
        } else {
            return null;
        }
        Map<String, String> params = queryParams(q >= 0 ? url.substring(q + 1) : "");
        if (params.get("h") != null) {
            host = serverBase(params.get("h"));
        }
        String account = params.get("a");
        String vault = params.get("v");
        String item = params.get("i");
        if (host == null || account == null || vault == null || item == null) {
            return null;
        }
        ObjectNode content = XplatformCore.MAPPER.createObjectNode();
        content.put("accountUuid", account);
        content.put("vaultUuid", vault);
        content.put("itemUuid", item);
        content.put("host", host);
        String redirect = params.get("redirectToNative");
        if (redirect != null) {
            content.put("redirectToNative", Boolean.parseBoolean(redirect));
        }
        return content;
    }

    /** The server with its scheme (https when it has none) and without a trailing "/". */
    private static String serverBase(String host) {
        String base = host.trim();
        if (!base.contains("://")) {
            base = "https://" + base;
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    private static void putIfPresent(ObjectNode node, String name, String value) {
        if (value != null) {
            node.put(name, value);
        }
    }

    /** Query parameters split at '&' and the first '='; values are percent-decoded ('+' kept). */
    static Map<String, String> queryParams(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    private static String encode(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8");
    }
}
