// Stands in for the requests the app sends to the account server (see AccountServer).
package accountserver;

import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONObject;

/** One request as a route sees it. */
public class Request {
    public String method;
    /** The path without the query. */
    public String path;
    /** The path's match against the route's regex: group(1)... */
    public Matcher groups;
    public Map<String, String> query;
    /** The raw body as sent. */
    public byte[] raw;
    /** The body as JSON (JSONObject or JSONArray), decrypted when it came in the session's wrapper; null if none. */
    public Object body;
    /** The session of X-LandeRia-Session-ID, its MAC checked (session routes only). */
    public Session session;
    public Map<String, String> headers;

    public String group(int i) {
        return groups.group(i);
    }

    public JSONObject json() {
        return (JSONObject) body;
    }

    /** The session's account in the Store (session routes only). */
    public JSONObject account() {
        return session == null ? null : session.account;
    }
}
