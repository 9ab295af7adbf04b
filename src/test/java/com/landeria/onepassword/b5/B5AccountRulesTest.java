/*
 * Tests, under Robolectric, the local rules that account sign-in and sync rely on. They cover
 * traffic encryption and its refusal of altered envelopes, master-password unwrapping of a keyset,
 * the SRP exchange against a verifier computed here, and signed commands and an item upload
 * against an in-process HttpServer that replays fixed replies. They also cover URL rewriting. Keys
 * come fresh from B5TestKeys in each test, and any server is started on a free port and stopped in
 * a finally block. The private helpers act as the server side: serverSecret plays the SRP server,
 * expectedMac rebuilds the request MAC, and MONITOR is a progress monitor that does nothing and is
 * handed to each command.
 */
package com.landeria.onepassword.b5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.dataobj.AccountKey;
import com.landeria.onepassword.b5.dataobj.Keyset;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.srp.SRP6Client;
import com.landeria.onepassword.b5.srp.SRP6Util;
import com.landeria.onepassword.b5.srp.SRPConstants;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.b5.sync.TaskProgressMonitorIface;
import com.landeria.onepassword.b5.sync.command.B5CommandException;
import com.landeria.onepassword.b5.sync.command.GetMfaConfig;
import com.landeria.onepassword.b5.sync.command.PatchItems;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.b5.utils.ValidatePwdResult;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.crypto.CryptoException;
import org.jose4j.base64url.Base64Url;
import org.jose4j.jwk.JsonWebKey;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The local rules the account sign-in and sync jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class B5AccountRulesTest {

    /**
     * An envelope from encryptTraffic names its session id as kid, carries a 12-byte IV and
     * decrypts back to the body. It must be refused when its ciphertext, the expected session id
     * or the key differs.
     */
    @Test
    public void trafficEncryptionRoundTripAndTamperRejection() throws Exception {
        byte[] key = B5TestKeys.randomBytes(32);
        String body = "{\"uuid\":\"ITEM1\",\"title\":\"Bank\"}";
        String envelope = B5CryptoUtils.encryptTraffic(body, "SESSION1", key);
        JSONObject json = new JSONObject(envelope);
        assertEquals("SESSION1", json.getString("kid"));
        assertEquals(12, Base64Url.decode(json.getString("iv")).length);
        assertEquals(body, B5CryptoUtils.decryptTraffic(envelope, "SESSION1", key));

        byte[] data = Base64Url.decode(json.getString("data"));
        // XOR with 1 flips exactly one bit of the first ciphertext byte; even that single change
        // must make decryption fail.
        data[0] ^= 1;
        // json.put changes only the parsed object, not the envelope string, so the next two checks
        // still use the unaltered envelope.
        assertRejected(json.put("data", Base64Url.encode(data)).toString(), "SESSION1", key);
        assertRejected(envelope, "OTHER_SESSION", key);
        assertRejected(envelope, "SESSION1", B5TestKeys.randomBytes(32));
    }

    /** The master password unwraps the top-level keyset made with the same derivation (both algorithms). */
    @Test
    public void masterPasswordUnlocksKeyset() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Both derivation names are run through the same steps; alg is used as the assertion
        // message, so a failure shows which one broke.
        for (String alg : new String[]{"PBES2g-HS256", "PBES2-HS256"}) {
            // Reset at the start of each round so both algorithms run from the same preference
            // state.
            MyPreferencesMgr.clearSymmKeyB5OnlyMode(ctx);
            JsonWebKey symmKey = B5CryptoUtils.generateA256GCMKey();
            Keyset keyset = B5TestKeys.mpKeyset(alg, symmKey);

            // the email's case and the Secret Key's separators do not matter
            ValidatePwdResult result = B5CryptoUtils.validatePwd(ctx, keyset, B5TestKeys.PASSWORD, "bob@example.com",
                    new AccountKey(B5TestKeys.ACCOUNT_KEY.getKeyFull().toLowerCase(Locale.US).replace("-", "")), true);
            // The raw key bytes unwrapped with a lowercased Secret Key without dashes must equal
            // those of the key that was wrapped.
            assertArrayEquals(alg, symmKey.getKey().getEncoded(), result.getSymmKey().getKey().getEncoded());

            try {
                // A password with one extra character must throw B5EncryptionException.
                B5CryptoUtils.validatePwd(ctx, keyset, B5TestKeys.PASSWORD + "x", B5TestKeys.EMAIL, B5TestKeys.ACCOUNT_KEY, true);
                fail(alg + ": a wrong password must not unlock");
            } catch (B5EncryptionException expected) {
            }
            try {
                // A different Secret Key is expected to end in AppInternalError rather than a
                // decryption failure.
                B5CryptoUtils.validatePwd(ctx, keyset, B5TestKeys.PASSWORD, B5TestKeys.EMAIL,
                        new AccountKey("A3-ABCDEF-GHJKLM-NPQRS-TVWXY-Z2345-6789B"), true);
                fail(alg + ": the stored unlock record of another Secret Key must not be used");
            } catch (AppInternalError expected) {
            }
        }
    }

    /**
     * The client's x (from the password, salt, email and Secret Key) is the one the server's verifier
     * v = g^x was made from: the SRP exchange then gives both sides the same secret, also when the stored
     * x is reused (processAuth).
     */
    @Test
    public void srpExchangeAgreesWithVerifier() throws Exception {
        // sessionId is used twice: the client gets it, and serverSecret reads its bytes as the
        // multiplier k.
        byte[] salt = B5TestKeys.randomBytes(16);
        int iterations = 1000;
        byte[] sessionId = "SESSION-4B2C".getBytes(StandardCharsets.UTF_8);
        String emailLow = B5TestKeys.EMAIL.toLowerCase(Locale.US);
        // SRPg: raw password; SRP- (legacy): B5SyncAccountTask prehashes it first
        String prehashed = SRP6Util.prehashPassword(B5TestKeys.PASSWORD);
        // Each row holds the method name, the password the client is given, N, g, and an x
        // computed here independently of SRP6Client. The x is computed with the lowercased email,
        // while the client at 495 gets the email in its original case.
        Object[][] cases = {
                {"SRPg-4096", B5TestKeys.PASSWORD, SRPConstants.N_4096, SRPConstants.g_4096,
                        SRP6Util.computeXForPBES2g_HS256WithMethod("SRPg-4096", salt, B5TestKeys.PASSWORD, iterations, B5TestKeys.ACCOUNT_KEY, emailLow)},
                {"SRP-1024", prehashed, SRPConstants.N_1024, SRPConstants.g_1024,
                        SRP6Util.computeXForPBES2_HS256WithIterations(salt, prehashed, iterations, B5TestKeys.ACCOUNT_KEY, emailLow)},
        };
        for (Object[] c : cases) {
            String method = (String) c[0];
            BigInteger n = (BigInteger) c[2];
            BigInteger g = (BigInteger) c[3];
            // v = g^x mod N, the verifier a server keeps for this account.
            BigInteger v = g.modPow((BigInteger) c[4], n);

            SRP6Client client = new SRP6Client(method);
            BigInteger a = client.generateClientCredentials(salt, (String) c[1], iterations, B5TestKeys.ACCOUNT_KEY, B5TestKeys.EMAIL, sessionId);
            BigInteger serverS = serverSecret(n, g, v, a, sessionId, client);
            // The client's session key must be SHA-256 of the lowercase hex text of the shared
            // secret S, read as an unsigned number.
            assertEquals(method, new BigInteger(1, sha256(serverS.toString(16))), client.calculateSessionKey());

            // A second client given only the stored x in hex, with null password, Secret Key and
            // email, must reach the same secret. serverSecret asserts that match.
            SRP6Client again = new SRP6Client(method);
            again.setX(client.getHexX().toString(16));
            BigInteger a2 = again.generateClientCredentials(salt, null, iterations, null, null, sessionId);
            serverSecret(n, g, v, a2, sessionId, again);

            try {
                // B = N is 0 mod N, so the client must refuse it with CryptoException.
                again.calculateSecret(n);
                fail("B = N must be refused");
            } catch (CryptoException expected) {
            }
        }
    }

    /**
     * A command of the sync job against a server in the test: the URL carries the __t timestamp, the MAC
     * is the one the server computes for this session, the encrypted reply is read, and error replies are
     * mapped to the statuses the sync job checks.
     */
    @Test
    public void signedRequestsAndServerErrors() throws Exception {
        final byte[] sessionKey = B5TestKeys.randomBytes(32);
        final List<String[]> seen = new ArrayList<>();
        // Replies are given out in arrival order: the handler picks the reply at index
        // seen.size(), so the first request gets the 200 reply, the second the 434 and the third
        // the 403.
        final String[][] replies = {
                {"200", B5CryptoUtils.encryptTraffic("{\"hasMFA\":true,\"enforced\":true}", "SESSION1", sessionKey)},
                {"434", "{\"errorCode\":102,\"errorMessage\":\"unauthorized\"}"},
                {"403", "{\"reason\":\"user_suspended\"}"}};
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The port is read after binding to port 0, so it is the one the system chose.
        final String base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", (HttpExchange exchange) -> {
            String[] reply = replies[seen.size()];
            // For each request the handler records the full URL, the method, the session id header
            // and the MAC header.
            seen.add(new String[]{base + exchange.getRequestURI(), exchange.getRequestMethod(),
                    exchange.getRequestHeaders().getFirst("X-LandeRia-Session-ID"),
                    exchange.getRequestHeaders().getFirst("X-LandeRia-MAC")});
            byte[] out = reply[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        try {
            B5Session session = new B5Session();
            session.setSessionId("SESSION1");
            session.setSessionKey(sessionKey);
            Context ctx = RuntimeEnvironment.getApplication();

            GetMfaConfig ok = new GetMfaConfig(ctx, base, session);
            ok.execute(MONITOR);
            assertFalse(ok.hasError());
            assertTrue(ok.hasMfa() && ok.isEnforced());
            String[] request = seen.get(0);
            // __t is appended as seconds with exactly three decimals, for example
            // __t=1700000000.123.
            assertTrue(request[0], request[0].matches(".*/api/v1/user/mfa/config\\?__t=[0-9]+\\.[0-9]{3}"));
            assertEquals("GET", request[1]);
            assertEquals("SESSION1", request[2]);
            // The first signed request of this session carries request id 1.
            assertEquals(expectedMac(sessionKey, "SESSION1", "GET", request[0], 1), request[3]);

            GetMfaConfig unauthorized = new GetMfaConfig(ctx, base, session);
            unauthorized.execute(MONITOR);
            // A 434 reply with error code 102 counts as an authorization error.
            assertTrue(B5Utils.hasAuthorizationError(unauthorized.getServerStatus(), unauthorized.getServerErrorCode()));
            // each request signs its own, next request id
            assertEquals(expectedMac(sessionKey, "SESSION1", "GET", seen.get(1)[0], 2), seen.get(1)[3]);

            GetMfaConfig suspended = new GetMfaConfig(ctx, base, session);
            suspended.execute(MONITOR);
            // The 403 reply with reason user_suspended is reported as status 435, and throwError
            // then raises B5CommandException.
            assertEquals(435, suspended.getServerStatus());
            try {
                suspended.throwError();
                fail("B5CommandException expected");
            } catch (B5CommandException expected) {
            }
        } finally {
            server.stop(0);
        }
    }

    /** An upload reply in which no item failed (its failed-items map empty) is read, the updated items taken. */
    @Test
    public void itemUploadReplyWithNoFailedItems() throws Exception {
        final byte[] sessionKey = B5TestKeys.randomBytes(32);
        final String reply = B5CryptoUtils.encryptTraffic(
                "{\"contentVersion\":7,\"updatedItems\":{\"ITEM1\":2},\"failedItems\":{}}", "SESSION1", sessionKey);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        final String base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", (HttpExchange exchange) -> {
            // The request body is read to its end before the reply is sent.
            exchange.getRequestBody().readAllBytes();
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        try {
            // Installed before the command runs, so the JVM's HttpURLConnection accepts PATCH.
            AccountServerHost.install();
            B5Session session = new B5Session();
            session.setSessionId("SESSION1");
            session.setSessionKey(sessionKey);
            VaultB5 vault = new VaultB5();
            vault.mUuid = "VAULT1";
            vault.mContentVersion = 6;

            PatchItems patch = new PatchItems(RuntimeEnvironment.getApplication(), base, vault, session,
                    new JSONArray().put(new JSONObject().put("uuid", "ITEM1")));
            patch.execute(MONITOR);
            assertFalse(patch.hasError());
            assertEquals(7, patch.getItemUploadResult().mVaultContentVersion);
            assertEquals(Integer.valueOf(2), patch.getItemUploadResult().mUpdatedItemsMap.get("ITEM1"));
            // An empty failedItems object in the reply yields an empty map and no error.
            assertTrue(patch.getItemUploadResult().mFailedItemsMap.isEmpty());
        } finally {
            server.stop(0);
        }
    }

    /**
     * A request URL that has a query gets the __t timestamp appended to it; auth/start may move the account:
     * newHost replaces the host, newDomain the first label, and a host given with a scheme or a path is
     * refused (the address stays, lowercased).
     */
    @Test
    public void requestUrlWithQueryAndServerMoves() {
        // Because the URL already has a query, __t is joined with & instead of ?.
        assertTrue(B5Utils.addUnixTimestampToUrl("https://t.example.com/api/v2/auth?x=1")
                .matches("https://t\\.example\\.com/api/v2/auth\\?x=1&__t=[0-9]+\\.[0-9]{3}"));

        // newHost replaces the whole host, and the result is lowercase.
        assertEquals("https://moved.example.org", B5Utils.replaceDomain("https://Team.Example.com", "moved.example.org", null));
        // newDomain replaces only the first label: team becomes newteam, and example.com is kept.
        assertEquals("https://newteam.example.com", B5Utils.replaceDomain("https://Team.Example.com", null, "NewTeam"));
        // Both refused hosts leave the original address in place, lowercased.
        assertEquals("https://team.example.com", B5Utils.replaceDomain("https://Team.Example.com", "https://evil.example.org", null));
        assertEquals("https://team.example.com", B5Utils.replaceDomain("https://Team.Example.com", "evil.example.org/x", null));
    }

    /**
     * Plays the SRP server: k is the session id read as unsigned, b is random, B = k·v + g^b mod
     * N, u = SHA-256 of hex A followed by hex B, and S = (A·v^u)^b mod N. The client must derive
     * the same S from B alone.
     */
    private static BigInteger serverSecret(BigInteger n, BigInteger g, BigInteger v, BigInteger a, byte[] sessionId,
                                           SRP6Client client) throws Exception {
        BigInteger k = new BigInteger(1, sessionId);
        BigInteger b = new BigInteger(1, B5TestKeys.randomBytes(32));
        BigInteger bigB = k.multiply(v).add(g.modPow(b, n)).mod(n);
        BigInteger u = new BigInteger(1, sha256(a.toString(16) + bigB.toString(16)));
        BigInteger serverS = a.multiply(v.modPow(u, n)).modPow(b, n);
        assertEquals(serverS, client.calculateSecret(bigB));
        return serverS;
    }

    /** The MAC as the server checks it: HMAC under HMAC-SHA256(session key, the shared constant). */
    private static String expectedMac(byte[] sessionKey, String sessionId, String method, String url, long requestId) throws Exception {
        // The constant's bytes come from the hex text through BigInteger.toByteArray. They serve
        // only as the data that HMAC-SHA256 under the session key turns into the request key.
        byte[] constant = new BigInteger("4865206E657665722077656172732061204D61632C20696E2074686520706F7572696E67207261696E2E205665727920737472616E67652E", 16).toByteArray();
        String signedUrl = url.toLowerCase(Locale.US).replaceFirst("^https://", "");
        String blob = sessionId + "|" + method + "|" + (signedUrl.contains("?") ? signedUrl : signedUrl + "?") + "|v1|" + requestId;
        byte[] requestKey = hmac(sessionKey, constant);
        // Only the first 12 of the 32 HMAC-SHA256 bytes are kept.
        byte[] mac = Arrays.copyOf(hmac(requestKey, blob.getBytes(StandardCharsets.UTF_8)), 12);
        // The header value is v1, the request id and the base64url MAC, joined by |.
        return "v1|" + requestId + "|" + Base64Url.encode(mac);
    }

    private static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    private static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Passes only when decryptTraffic throws B5EncryptionException; if it returns, the test fails.
     */
    private static void assertRejected(String envelope, String sessionId, byte[] key) {
        try {
            B5CryptoUtils.decryptTraffic(envelope, sessionId, key);
            fail("decryptTraffic accepted a changed message");
        } catch (B5EncryptionException expected) {
        }
    }

    /**
     * Never paused or cancelled, and every update is ignored, so each command runs through without
     * stopping.
     */
    private static final TaskProgressMonitorIface MONITOR = new TaskProgressMonitorIface() {
        public void updateProgress(String group) { }
        public void updateProgress(String group, String msg) { }
        public void updateProgress(String group, String msg, String errorMsg) { }
        public void cancelTask(String group) { }
        public void setPaused(boolean isPaused) { }
        public boolean isPaused() { return false; }
        public void putTaskToSleep() { }
        public boolean isTaskCancelled() { return false; }
    };
}
