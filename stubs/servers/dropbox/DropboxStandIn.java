// Stands in for Dropbox's servers as the app's Dropbox SDK (com.dropbox.core v2, Android AuthActivity) calls them:
// the API host (files, users, the OAuth token endpoint), the content host (upload, download) and the web host (the
// sign-in page of the PKCE flow), all over HTTPS on one port with a certificate made at start. A local folder is the
// Dropbox root (DropboxFiles). The app reaches it under Dropbox's own host names through the host's part
// (src/test/java/.../sync/DropboxHost).
package dropbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The server: HTTPS on one port for Dropbox's API, content and web hosts (their paths do not overlap), the OAuth
 * PKCE pair (the sign-in page, which approves and sends the browser to the app's db-&lt;app key&gt; scheme with the
 * code and state, and the token endpoint, which checks the code verifier and gives access and refresh tokens),
 * and the bearer check of every API call. Start: {@code main(<folder> [port])} or {@link #start(File, int)}.
 */
public class DropboxStandIn {

    /** The host names the SDK calls; the certificate is made for these and localhost. */
    public static final String[] HOSTS = {"api.dropboxapi.com", "content.dropboxapi.com", "www.dropbox.com"};
    /** Where main writes the port and the certificate for the start to find (see DropboxHost). */
    public static final String INFO_FILE = "target/dropbox-stand-in.txt";
    static final long TOKEN_SECONDS = 14400;
    static final String UID = "12345678";

    private final HttpsServer mServer;
    private final X509Certificate mCertificate;
    private final DropboxFiles mFiles;
    private final SecureRandom mRandom = new SecureRandom();
    /** Code given by the sign-in page: [app key, code challenge, scope]; used once. */
    private final Map<String, String[]> mCodes = new ConcurrentHashMap<>();
    /** Refresh token: [app key, scope]. */
    private final Map<String, String[]> mRefreshTokens = new ConcurrentHashMap<>();
    /** Access token: when it expires (ms). */
    private final Map<String, Long> mAccessTokens = new ConcurrentHashMap<>();

    private DropboxStandIn(File root, int port) throws Exception {
        mFiles = new DropboxFiles(root);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        mCertificate = selfSigned(keys);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("stand-in", keys.getPrivate(), new char[0], new X509Certificate[]{mCertificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::handle);
    }

    /** Starts a stand-in serving root as the Dropbox root on port (0: any free port). */
    public static DropboxStandIn start(File root, int port) throws Exception {
        DropboxStandIn standIn = new DropboxStandIn(root, port);
        standIn.mServer.start();
        return standIn;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public X509Certificate getCertificate() {
        return mCertificate;
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: DropboxStandIn <folder served as the Dropbox root> [port, default 8443]");
            System.exit(2);
        }
        File root = new File(args[0]);
        root.mkdirs();
        DropboxStandIn standIn = start(root, args.length > 1 ? Integer.parseInt(args[1]) : 8443);
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(standIn.mCertificate.getEncoded()) + "\n-----END CERTIFICATE-----\n";
        new File(INFO_FILE).getParentFile().mkdirs();
        Files.write(new File(INFO_FILE).toPath(), (standIn.getPort() + "\n" + pem).getBytes(StandardCharsets.US_ASCII));
        System.out.println("Dropbox stand-in serving " + root.getAbsolutePath() + " on https://localhost:" + standIn.getPort()
                + " (port and certificate in " + INFO_FILE + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/1/connect") || path.equals("/oauth2/authorize")) {
                signInPage(exchange);
            } else if (path.equals("/oauth2/token")) {
                token(exchange);
            } else if (!path.startsWith("/2/")) {
                reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8), null);
            } else if (authorised(exchange)) {
                mFiles.handle(exchange, path.substring(3));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        } finally {
            exchange.close();
        }
    }

    /** The bearer token of an API call: unknown gives invalid_access_token, past its time expired_access_token. */
    private boolean authorised(HttpExchange exchange) throws Exception {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Long expiresAt = header == null || !header.startsWith("Bearer ") ? null : mAccessTokens.get(header.substring(7));
        String tag = expiresAt == null ? "invalid_access_token" : expiresAt < System.currentTimeMillis() ? "expired_access_token" : null;
        if (tag != null) {
            JSONObject error = new JSONObject().put("error_summary", tag + "/").put("error", new JSONObject().put(".tag", tag));
            reply(exchange, 401, "application/json", error.toString().getBytes(StandardCharsets.UTF_8), null);
        }
        return tag == null;
    }

    /**
     * The sign-in page the SDK's AuthActivity opens in the browser (k = app key, state, and the PKCE parameters in
     * extra_query_params). GET shows it with an Allow button; its POST (the same address) approves and redirects to
     * db-&lt;app key&gt;://1/connect with the code (as the SDK reads it: oauth_token_secret), uid and state.
     */
    private void signInPage(HttpExchange exchange) throws Exception {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        Map<String, String> pkce = parse(query.get("extra_query_params"));
        String appKey = query.get("k");
        if (appKey == null || query.get("state") == null || !"S256".equals(pkce.get("code_challenge_method"))
                || pkce.get("code_challenge") == null || !"code".equals(pkce.get("response_type"))) {
            reply(exchange, 400, "text/plain", "Only the PKCE code flow is served".getBytes(StandardCharsets.UTF_8), null);
        } else if (exchange.getRequestMethod().equals("POST")) {
            String code = newToken();
            mCodes.put(code, new String[]{appKey, pkce.get("code_challenge"), pkce.get("scope")});
            String redirect = "db-" + appKey + "://1/connect?oauth_token=" + encode("oauth2code:")
                    + "&oauth_token_secret=" + encode(code) + "&uid=" + UID + "&state=" + encode(query.get("state"));
            reply(exchange, 302, "text/plain", new byte[0], redirect);
        } else {
            String html = "<html><body><h1>Dropbox</h1><p>The app " + appKey + " asks for access to your Dropbox ("
                    + pkce.getOrDefault("scope", "all of it") + ").</p><form method=\"post\" action=\""
                    + exchange.getRequestURI().toString().replace("&", "&amp;") + "\"><button>Allow</button></form></body></html>";
            reply(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), null);
        }
    }

    /** POST /oauth2/token: authorization_code (checks the code verifier against the page's challenge) or refresh_token. */
    private void token(HttpExchange exchange) throws Exception {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String[] grant = null;
        String refreshToken = null;
        if ("authorization_code".equals(form.get("grant_type"))) {
            String[] code = mCodes.remove(String.valueOf(form.get("code")));
            String verifier = form.get("code_verifier");
            if (code != null && code[0].equals(form.get("client_id")) && verifier != null && code[1].equals(Base64.getUrlEncoder()
                    .withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII))))) {
                grant = new String[]{code[0], code[2]};
                refreshToken = newToken();
                mRefreshTokens.put(refreshToken, grant);
            }
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            grant = mRefreshTokens.get(String.valueOf(form.get("refresh_token")));
            if (grant != null && !grant[0].equals(form.get("client_id"))) {
                grant = null;
            }
        }
        if (grant == null) {
            JSONObject error = new JSONObject().put("error", "invalid_grant").put("error_description", "code, verifier or token not valid");
            reply(exchange, 400, "application/json", error.toString().getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        String accessToken = newToken();
        mAccessTokens.put(accessToken, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        JSONObject answer = new JSONObject().put("access_token", accessToken).put("token_type", "bearer")
                .put("expires_in", TOKEN_SECONDS).put("scope", grant[1] == null ? "" : grant[1]);
        if (refreshToken != null) {
            answer.put("refresh_token", refreshToken).put("uid", UID).put("account_id", "dbid:AAstand-in-" + UID);
        }
        reply(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    private String newToken() {
        byte[] bytes = new byte[32];
        mRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body, String location) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (location != null) {
            exchange.getResponseHeaders().set("Location", location);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** A self-signed certificate for Dropbox's host names and localhost. */
    private static X509Certificate selfSigned(KeyPair keys) throws Exception {
        long now = System.currentTimeMillis();
        X500Name name = new X500Name("CN=Dropbox stand-in");
        AlgorithmIdentifier sha256WithRsa = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        GeneralName[] names = new GeneralName[HOSTS.length + 1];
        for (int i = 0; i < HOSTS.length; i++) {
            names[i] = new GeneralName(GeneralName.dNSName, HOSTS[i]);
        }
        names[HOSTS.length] = new GeneralName(GeneralName.dNSName, "localhost");
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(now));
        tbs.setIssuer(name);
        tbs.setSubject(name);
        tbs.setStartDate(new Time(new Date(now - 86400000L)));
        tbs.setEndDate(new Time(new Date(now + 365 * 86400000L)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
        tbs.setSignature(sha256WithRsa);
        tbs.setExtensions(new Extensions(new Extension(Extension.subjectAlternativeName, false,
                new DEROctetString(new GeneralNames(names)))));
        TBSCertificate certificate = tbs.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(certificate.getEncoded());
        byte[] der = new DERSequence(new ASN1Encodable[]{certificate, sha256WithRsa, new DERBitString(signature.sign())}).getEncoded();
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }
}
