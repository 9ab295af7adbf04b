// Stands in for the account server's web pages that the app opens (see AccountServer): the sign-up page
// (R.string.b5_prod_sign_up_url, B5SignUpActivity), the admin page behind the web session (B5WebAdminActivity),
// the page of an item link (ItemFrag's share), the item's share sheet page (ItemShareFrag), and the help, legal
// and changelog pages that the resource URLs on http://localhost:8765 name.
package accountserver;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Plain HTML pages. */
class WebPages {

    static void install(AccountServer server) {
        server.plainRoute("GET", "/(help/[\\w/-]+|legal(/\\w+)?|changelog|contact|app|watchtower/compromised)",
                r -> page(title(r.path), "<p>The local server's page for " + esc(r.path)
                        + (r.query.containsKey("site") ? ", site " + esc(r.query.get("site")) : "") + ".</p>"));
        server.plainRoute("GET", "/signup", r -> signUpPage(r.query.getOrDefault("email", ""), ""));
        server.plainRoute("POST", "/signup", r -> signUp(server, form(r.raw)));
        server.plainRoute("GET", "/profile", r -> profile(server, r));
        // the item's share sheet (ItemShareFrag): the app loads it once it made a web session, then hands the page's
        // script that session (js/b5-item-share.js calls window.nativeItemShare)
        server.plainRoute("GET", "/native/share-item/([\\w-]+)/([\\w-]+)", r -> page("Share item", "<p>Vault "
                + esc(r.group(1)) + ", item " + esc(r.group(2)) + ".</p><p>The share link is made by this page's "
                + "script with the web session the app hands it.</p>"));
        // an item link (the app's "share" of an item) opened in a browser: sent on to the app, or (redirectToNative=false,
        // the app's fallback when it cannot show the item) a page that says so
        server.plainRoute("GET", "/open/i", r -> {
            if ("false".equals(r.query.get("redirectToNative"))) {
                return page("Item not available", "<p>This item is not available in the app on this device. Sign in "
                        + "to the account it belongs to, then open the link again.</p>");
            }
            String app = "onepassword://open/i?a=" + enc(r.query.get("a")) + "&v=" + enc(r.query.get("v")) + "&i="
                    + enc(r.query.get("i")) + "&h=" + enc(r.query.get("h"));
            return page("Open item", "<p><a href=\"" + esc(app) + "\">Open in the app</a></p>").status(302).header("Location", app);
        });
    }

    /** The form a person fills to make an account. */
    private static Reply signUpPage(String email, String error) {
        return page("Sign up", (error.isEmpty() ? "" : "<p class=\"error\">" + esc(error) + "</p>")
                + "<form method=\"post\" action=\"/signup\">"
                + "<p><label>Email <input type=\"email\" name=\"email\" value=\"" + esc(email) + "\"></label></p>"
                + "<p><label>Password <input type=\"password\" name=\"password\"></label></p>"
                + "<p><button type=\"submit\">Create account</button></p></form>");
    }

    /** Makes the account as the add-account command does and sends the browser to the app's add-account link. */
    private static Reply signUp(AccountServer server, Map<String, String> form) throws Exception {
        String email = form.getOrDefault("email", "").trim();
        String password = form.getOrDefault("password", "");
        if (!email.contains("@") || password.length() < 8) {
            return signUpPage(email, "Enter an email address and a password of at least 8 characters.");
        }
        if (server.store.account(email) != null) {
            return signUpPage(email, "There is already an account for " + email + ".");
        }
        Store.NewAccount a = server.store.addAccount(email, password, false);
        String link = "onepassword://team-account/add?email=" + URLEncoder.encode(a.email, "UTF-8")
                + "&key=" + a.secretKey + "&server=" + server.getUrl();
        return page("Account created", "<p>Your Secret Key: " + esc(a.secretKey) + "</p><p><a href=\"" + esc(link)
                + "\">Sign in with the app</a></p>").status(302).header("Location", link);
    }

    /**
     * The account's page, for a browser that holds a signed-in session in its "session" cookie. Without one, a
     * page whose script (run by the app's js/b5-launch-admin.js) takes the web session the app hands it.
     */
    private static Reply profile(AccountServer server, Request r) {
        String id = cookie(r, "session");
        Session session = id == null ? null : server.sessions.get(id);
        if (session == null || !session.signedIn) {
            return page("Signing in", "<p>Signing in...</p><script>window.nativeAdminLaunch = function (session, "
                    + "processingPackages, done) { document.cookie = 'session=' + session.sessionKey.kid + '; path=/'; "
                    + "if (processingPackages) { done(); } else { location.reload(); } };</script>");
        }
        JSONObject account = session.account;
        return page("Your account", "<p>Email: " + esc(account.optString("email")) + "</p><p>Account: "
                + esc(account.optString("accountUuid")) + "</p>");
    }

    private static String cookie(Request r, String name) {
        String header = r.headers.get("cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> form(byte[] raw) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(raw, StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static Reply page(String title, String body) {
        return Reply.text("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>", "text/html; charset=utf-8");
    }

    /** "/help/sync-errors/network" gives "Help: sync errors, network". */
    private static String title(String path) {
        String t = path.substring(1).replace('-', ' ').replaceFirst("/", ": ").replace("/", ", ");
        return Character.toUpperCase(t.charAt(0)) + t.substring(1);
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
