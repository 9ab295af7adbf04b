// Stands in for the replies of the account server the app signs in to (see AccountServer).
package accountserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** What a route hands back: JSON (encrypted under the session key on a session route unless plain), bytes or text. */
public class Reply {
    public int status = 200;
    /** JSONObject or JSONArray; null when the reply is bytes. */
    public Object json;
    /** True: the JSON goes out as is even on a session route. */
    public boolean plain;
    public byte[] bytes;
    public String contentType = "application/json";
    public final Map<String, String> headers = new LinkedHashMap<>();

    /** JSON, encrypted under the session key when the route has a session. */
    public static Reply json(Object json) {
        Reply r = new Reply();
        r.json = json;
        return r;
    }

    /** JSON sent as is. */
    public static Reply plainJson(Object json) {
        Reply r = json(json);
        r.plain = true;
        return r;
    }

    public static Reply bytes(byte[] bytes, String contentType) {
        Reply r = new Reply();
        r.bytes = bytes;
        r.contentType = contentType;
        return r;
    }

    public static Reply text(String text, String contentType) {
        return bytes(text.getBytes(StandardCharsets.UTF_8), contentType);
    }

    /** An error reply as the app reads it: status, {errorCode, errorMessage, requestId}, never encrypted. */
    public static Reply error(int status, int errorCode, String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("errorCode", errorCode).put("errorMessage", message).put("requestId", 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Reply r = plainJson(o);
        r.status = status;
        return r;
    }

    public Reply status(int status) {
        this.status = status;
        return this;
    }

    public Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
