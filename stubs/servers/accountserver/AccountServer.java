// Stands in for the account server the app signs in to and syncs with (the "B5" code: b5/sync/command/*, B5Utils,
// B5CryptoUtils, b5/srp), at the account URL the user types, and for the web resources of the app's URLs. It does
// the work from the app's side: accounts with SRP sign-in, encrypted traffic, vaults, items, the push notifier.
package accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server: a route table over com.sun.net.httpserver. Routes are added by AuthRoutes, SyncRoutes and JobRoutes
 * (each a static install(AccountServer)). Run: main [--port N] [--data DIR] [add-account EMAIL PASSWORD [--totp]];
 * while it runs, stdin takes "add-account EMAIL PASSWORD [--totp]".
 */
public class AccountServer {

    /** A route's work. */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    /** No session. */
    static final int PLAIN = 0;
    /** A session whose key is set (SRP done), MAC checked, sign-in not yet complete (verify, MFA). */
    static final int KEYED = 1;
    /** A signed-in session, MAC checked. */
    static final int SIGNED_IN = 2;

    private static class Route {
        String method;
        Pattern pattern;
        Handler handler;
        int level;
    }

    public final Store store;
    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    public Notifier notifier;
    /** Print each request and its status (the command line's server does). */
    public boolean log;
    private final List<Route> mRoutes = new CopyOnWriteArrayList<>();
    private HttpServer mHttp;
    private ExecutorService mExecutor;

    public AccountServer(Store store) {
        this.store = store;
        AuthRoutes.install(this);
        SyncRoutes.install(this);
        JobRoutes.install(this);
    }

    /** A route of a signed-in session: MAC checked, body decrypted, Reply.json encrypted under the session key. */
    public void route(String method, String pathRegex, Handler handler) {
        add(method, pathRegex, handler, SIGNED_IN);
    }

    /** A route with no session (static files, web pages, the first sign-in calls). */
    public void plainRoute(String method, String pathRegex, Handler handler) {
        add(method, pathRegex, handler, PLAIN);
    }

    void add(String method, String pathRegex, Handler handler, int level) {
        Route r = new Route();
        r.method = method;
        r.pattern = Pattern.compile(pathRegex);
        r.handler = handler;
        r.level = level;
        mRoutes.add(r);
    }

    /** Starts a server on the port (0: a free one), keeping its data in dataDir when not null. */
    public static AccountServer start(int port, File dataDir) throws Exception {
        AccountServer server = new AccountServer(new Store(dataDir));
        server.mHttp = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.mExecutor = Executors.newCachedThreadPool();
        server.mHttp.setExecutor(server.mExecutor);
        server.mHttp.createContext("/", server::serve);
        server.mHttp.start();
        server.notifier = Notifier.start(server);
        return server;
    }

    public int getPort() {
        return mHttp.getAddress().getPort();
    }

    /** The account URL a user types: http://localhost:PORT */
    public String getUrl() {
        return "http://localhost:" + getPort();
    }

    public void stop() {
        mHttp.stop(0);
        mExecutor.shutdown();
        if (notifier != null) {
            notifier.close();
        }
    }

    private void serve(HttpExchange ex) {
        Reply reply;
        Request req = new Request();
        try {
            req.method = ex.getRequestMethod().toUpperCase(Locale.US);
            req.path = ex.getRequestURI().getRawPath();
            req.query = parseQuery(ex.getRequestURI().getRawQuery());
            req.raw = ex.getRequestBody().readAllBytes();
            req.headers = new HashMap<>();
            for (String name : ex.getRequestHeaders().keySet()) {
                req.headers.put(name.toLowerCase(Locale.US), ex.getRequestHeaders().getFirst(name));
            }
            reply = dispatch(req, ex);
            if (log) {
                System.out.println(req.method + " " + req.path + " -> " + reply.status + (reply.status != 200 ? " " + reply.json : ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, 0, String.valueOf(e));
        }
        try {
            byte[] out;
            if (reply.bytes != null) {
                out = reply.bytes;
            } else {
                Object json = reply.json;
                if (!reply.plain && req.session != null && req.session.key != null && reply.status == 200) {
                    json = new JSONObject(Crypto.encryptTraffic(String.valueOf(json), req.session.id, req.session.key));
                }
                out = String.valueOf(json).getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private Reply dispatch(Request req, HttpExchange ex) throws Exception {
        for (Route r : mRoutes) {
            Matcher m = r.pattern.matcher(req.path);
            if (!r.method.equals(req.method) || !m.matches()) {
                continue;
            }
            req.groups = m;
            req.session = sessions.get(String.valueOf(req.headers.get("x-landeria-session-id")));
            if (r.level > PLAIN) {
                if (req.session == null || req.session.key == null || (r.level == SIGNED_IN && !req.session.signedIn)) {
                    return Reply.error(401, 102, "unauthorized");
                }
                String url = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().toString();
                if (!Crypto.checkMac(req.headers.get("x-landeria-mac"), req.method, req.session, url)) {
                    return Reply.error(434, 102, "invalid MAC");
                }
            }
            req.body = parseBody(req);
            Reply reply = r.handler.handle(req);
            if (!req.method.equals("GET") && reply.status == 200) {
                store.save();
            }
            return reply;
        }
        return Reply.error(404, 0, "not found: " + req.method + " " + req.path);
    }

    private static Object parseBody(Request req) {
        String text = new String(req.raw, StandardCharsets.UTF_8).trim();
        try {
            if (text.startsWith("[")) {
                return new JSONArray(text);
            }
            if (!text.startsWith("{")) {
                return null;
            }
            JSONObject o = new JSONObject(text);
            if (req.session != null && req.session.key != null && o.has("kid") && o.has("data") && o.has("iv")) {
                text = Crypto.decryptTraffic(o, req.session.key).trim();
                return text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
            }
            return o;
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** Runs the add-account command: prints the Secret Key, the TOTP secret if asked and the add-account deep link. */
    public String addAccountCommand(String[] args) throws Exception {
        boolean totp = args.length > 3 && args[3].equals("--totp");
        Store.NewAccount a;
        try {
            a = store.addAccount(args[1], args[2], totp);
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage());
            return e.getMessage();
        }
        store.save();
        String out = "Account " + a.email + "\nSecret Key: " + a.secretKey + "\n"
                + (a.totpSecret != null ? "TOTP secret: " + a.totpSecret + "\n" : "")
                + "Add-account link: onepassword://team-account/add?email=" + a.email + "&key=" + a.secretKey
                + "&server=" + getUrl() + "\n";
        System.out.print(out);
        return out;
    }

    public static void main(String[] args) throws Exception {
        int port = 8765;
        File data = null;
        int i = 0;
        for (; i < args.length && args[i].startsWith("--"); i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--data")) {
                data = new File(args[i + 1]);
            }
        }
        AccountServer server = start(port, data);
        server.log = true;
        System.out.println("Account server at " + server.getUrl() + (data != null ? " data in " + data : ""));
        if (i < args.length && args[i].equals("add-account")) {
            server.addAccountCommand(java.util.Arrays.copyOfRange(args, i, args.length));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] cmd = line.trim().split("\\s+");
            if (cmd[0].equals("add-account") && cmd.length >= 3) {
                server.addAccountCommand(cmd);
            } else if (!cmd[0].isEmpty()) {
                System.out.println("Commands: add-account EMAIL PASSWORD [--totp]");
            }
        }
        Thread.currentThread().join();
    }
}
