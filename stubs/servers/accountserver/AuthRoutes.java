// Stands in for the account server's sign-in calls (b5/sync/command: PostAuthStart, PostDevice, PostAuth, PostVerify,
// PostMfaVerify, GetMfaConfig, DeleteMfa).
package accountserver;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONArray;
import org.json.JSONObject;

/** Sign-in: auth/start, device registration, the SRP exchange, verify with the mutual proof, MFA. */
class AuthRoutes {
    static void install(AccountServer server) {
        Store store = server.store;

        // {email, skformat, skid, deviceUuid, userUuid?} -> a new session and the account's SRP parameters, or the
        // device's state. An unknown email or Secret Key gets parameters no password matches, so verify fails.
        server.plainRoute("POST", "/api/v3/auth/start", r -> {
            JSONObject body = r.json();
            synchronized (store) {
                JSONObject account = store.account(body.optString("email"));
                String skid = body.optString("skid");
                if (account != null && !account.getString("secretKey").replace("-", "").substring(2, 8).equals(skid)) {
                    account = null;
                }
                String deviceUuid = body.optString("deviceUuid");
                Session s = new Session(newSessionId(), account, deviceUuid);
                s.skid = skid;
                server.sessions.put(s.id, s);
                JSONObject reply = new JSONObject().put("sessionID", s.id);
                JSONObject device = account == null ? null : account.getJSONObject("devices").optJSONObject(deviceUuid);
                if (account != null && device == null) {
                    return Reply.plainJson(reply.put("status", "device-not-registered"));
                }
                if (device != null && device.optBoolean("deleted")) {
                    return Reply.plainJson(reply.put("status", "device-deleted"));
                }
                JSONObject userAuth = account != null ? account.getJSONObject("userAuth") : new JSONObject()
                        .put("method", Crypto.SRP_METHOD).put("alg", "PBES2g-HS256").put("iterations", 100000)
                        .put("salt", Crypto.b64(Crypto.sha256(Crypto.utf8(body.optString("email")))));
                s.verifier = account != null ? new BigInteger(account.getString("verifier"), 16)
                        : new BigInteger(1, Crypto.random(256)).mod(Crypto.N);
                return Reply.plainJson(reply.put("status", "ok").put("userAuth", userAuth).put("accountKeyUuid", skid));
            }
        });

        // Device registration (POST) and re-authorisation (PUT .../reauthorize) in the session of auth/start.
        AccountServer.Handler device = r -> {
            if (r.session == null || r.session.account == null) {
                return Reply.error(401, 102, "unknown session");
            }
            synchronized (store) {
                JSONObject d = r.json() != null ? r.json() : new JSONObject();
                d.remove("deleted");
                r.session.account.getJSONObject("devices").put(r.session.deviceUuid, d);
            }
            return Reply.plainJson(new JSONObject().put("success", "1"));
        };
        server.plainRoute("POST", "/api/v1/device", device);
        server.plainRoute("PUT", "/api/v1/device/([^/]+)/reauthorize", device);

        // {sessionID, userA} -> {userB}; the session key follows from A, B, b and the verifier.
        server.plainRoute("POST", "/api/v1/auth", r -> {
            Session s = r.session != null ? r.session : server.sessions.get(r.json().optString("sessionID"));
            if (s == null || s.verifier == null) {
                return Reply.error(401, 102, "unknown session");
            }
            BigInteger A = new BigInteger(r.json().getString("userA"), 16);
            if (A.mod(Crypto.N).signum() == 0) {
                return Reply.error(401, 102, "bad A");
            }
            BigInteger b = new BigInteger(1, Crypto.random(32));
            BigInteger B = Crypto.srpB(s.id, s.verifier, b);
            s.key = Crypto.sessionKey(A, B, b, s.verifier);
            return Reply.plainJson(new JSONObject().put("userB", B.toString(16)));
        });

        // The mutual proof; MFA asked when the account has it.
        server.add("POST", "/api/v2/auth/verify", r -> {
            Session s = r.session;
            if (s.account == null || r.json() == null
                    || !Crypto.verifyHash(s.skid, s.id).equals(r.json().optString("clientVerifyHash"))) {
                return Reply.error(401, 0, "invalid credentials");
            }
            JSONObject a = s.account;
            JSONObject reply = new JSONObject().put("notifier", server.notifier.url(a.getString("accountUuid")))
                    .put("accountUuid", a.getString("accountUuid")).put("userUuid", a.getString("userUuid"))
                    .put("serverVerifyHash", Crypto.verifyHash(s.id, r.json().getString("clientVerifyHash")));
            if (a.optBoolean("mfaEnabled")) {
                s.mfaPending = true;
                reply.put("mfa", new JSONObject().put("totp", new JSONObject().put("enabled", true).put("digits", 6))
                        .put("dsecret", new JSONObject().put("enabled", true))
                        .put("duo", new JSONObject().put("enabled", false))
                        .put("webAuthn", new JSONObject().put("enabled", false)));
            } else {
                s.signedIn = true;
            }
            return Reply.json(reply);
        }, AccountServer.KEYED);

        // The verify body plus totp{code} or dsecret{dshmac} -> {dsecret} (a new one after a TOTP code).
        server.add("POST", "/api/v1/auth/mfa", r -> {
            Session s = r.session;
            JSONObject body = r.json();
            if (!s.mfaPending || body == null) {
                return Reply.error(401, 102, "no MFA asked");
            }
            synchronized (store) {
                JSONObject a = s.account;
                JSONArray dsecrets = a.getJSONArray("dsecrets");
                JSONObject reply = new JSONObject();
                boolean ok = false;
                if (body.has("totp")) {
                    String code = body.getJSONObject("totp").optString("code").trim();
                    long step = System.currentTimeMillis() / 30000;
                    for (long i = step - 1; i <= step + 1 && !ok; i++) {
                        ok = Crypto.totp(a.getString("totpSecret"), i).equals(code);
                    }
                    if (ok) {
                        String dsecret = Crypto.b64(Crypto.random(32));
                        dsecrets.put(dsecret);
                        reply.put("dsecret", dsecret);
                    }
                } else if (body.has("dsecret")) {
                    byte[] sid = new Base32().decode(s.id);
                    for (int i = 0; i < dsecrets.length() && !ok; i++) {
                        byte[] mac = Arrays.copyOf(Crypto.hmac(Crypto.unb64(dsecrets.getString(i)), sid), 6);
                        ok = MessageDigest.isEqual(Crypto.utf8(Crypto.b64(mac)),
                                Crypto.utf8(body.getJSONObject("dsecret").optString("dshmac")));
                    }
                }
                if (!ok) {
                    return Reply.error(401, 0, "invalid MFA code");
                }
                s.mfaPending = false;
                s.signedIn = true;
                return Reply.json(reply);
            }
        }, AccountServer.KEYED);

        server.route("GET", "/api/v1/user/mfa/config", r -> Reply.json(new JSONObject()
                .put("hasMFA", r.account().optBoolean("mfaEnabled")).put("canDisableAll", true).put("enforced", false)));

        server.route("DELETE", "/api/v1/user/mfa/all", r -> {
            synchronized (store) {
                r.account().put("mfaEnabled", false).put("dsecrets", new JSONArray()).remove("totpSecret");
            }
            return Reply.json(new JSONObject());
        });
    }

    /** A session id in Base32 (the app Base32-decodes it for the dsecret's HMAC). */
    static String newSessionId() {
        return new Base32().encodeToString(Crypto.random(15));
    }
}
