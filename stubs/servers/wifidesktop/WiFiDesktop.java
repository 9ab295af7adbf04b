/*
 * Stand-in for the desktop app's WiFi sync service: a websocket server that answers the app's
 * wifi/ requests (auth, handshake, beginsync, sync with req_items/req_folders or items/folders,
 * endsync) from a DesktopVault. Every reply, and every request but the plain "auth", is Base64 of
 * opdata01 under PBKDF2-HMAC-SHA512 of the WiFi secret (spaces removed, 8 zero bytes of salt, 1000
 * iterations). A request it cannot read gets a plain "ERROR ..." reply.
 *
 * Start: mvn -B -q -Pserver exec:java -Dexec.mainClass=wifidesktop.WiFiDesktop
 *        -Dexec.args="<secret> <master password> <vault folder> [port]"
 * It writes its port to target/wifidesktop.port, where the start's host (DesktopHost) reads it.
 */
package wifidesktop;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class WiFiDesktop extends WebSocketServer {
    /** The name the desktop announces its service under (user@computer). */
    public static final String SERVICE_NAME = "alice@Office Desktop";
    /** Where the README's start writes the port for the app's host. */
    public static final File PORT_FILE = new File("target/wifidesktop.port");

    private final DesktopVault mVault;
    private final byte[] mKey;
    private final CountDownLatch mStarted = new CountDownLatch(1);

    public WiFiDesktop(String secret, DesktopVault vault, int port) throws Exception {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
        mVault = vault;
        mKey = DesktopVault.deriveKey(secret.replace(" ", ""), new byte[8], 1000);
    }

    /** Starts listening; returns the port. */
    public int startAndWait() throws InterruptedException {
        start();
        if (!mStarted.await(30, TimeUnit.SECONDS)) {
            throw new IllegalStateException("WiFi desktop did not start");
        }
        return getPort();
    }

    public DesktopVault getVault() {
        return mVault;
    }

    @Override
    public void onStart() {
        mStarted.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(UUID.randomUUID().toString());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        conn.send(answer(conn.<String>getAttachment(), message));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("wifidesktop: " + ex);
    }

    private String answer(String session, String message) {
        String name = message;
        try {
            JSONObject reply = new JSONObject().put("session", session).put("timestamp", DesktopVault.now());
            if ("auth".equals(message)) {
                reply.put("request", "auth").put("version", 1).put("capabilities", new org.json.JSONArray());
            } else {
                JSONObject request = new JSONObject(new String(DesktopVault.decrypt(DesktopVault.unb64(message), mKey), StandardCharsets.UTF_8));
                name = request.getString("request");
                reply.put("request", name);
                if (name.equals("handshake")) {
                    reply.put("profile", mVault.profile());
                } else if (name.equals("beginsync")) {
                    reply.put("profile_uuid", mVault.profile().getString("uuid"))
                            .put("item_timestamps", mVault.timestamps(false))
                            .put("folder_timestamps", mVault.timestamps(true));
                } else if (request.has("req_items") || request.has("req_folders")) {
                    boolean folders = request.has("req_folders");
                    name += folders ? " req_folders" : " req_items";
                    reply.put(folders ? "folders" : "items", mVault.records(request.getJSONArray(folders ? "req_folders" : "req_items"), folders));
                } else if (request.has("items") || request.has("folders")) {
                    boolean folders = request.has("folders");
                    name += folders ? " folders" : " items";
                    reply.put(folders ? "updated_folders" : "updated_items",
                            mVault.store(request.getJSONArray(folders ? "folders" : "items"), folders));
                } else if (!name.equals("endsync")) {
                    return "ERROR unknown request " + name;
                }
            }
            System.out.println("wifidesktop: " + name);
            return DesktopVault.b64(DesktopVault.encrypt(reply.toString().getBytes(StandardCharsets.UTF_8), mKey));
        } catch (Exception e) {
            System.out.println("wifidesktop: cannot answer (" + e + ")");
            return "ERROR cannot read the request";
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("args: <secret> <master password> <vault folder> [port]");
            System.exit(2);
        }
        DesktopVault vault = new DesktopVault(new File(args[2]), args[1]);
        WiFiDesktop desktop = new WiFiDesktop(args[0], vault, args.length > 3 ? Integer.parseInt(args[3]) : 0);
        int port = desktop.startAndWait();
        PORT_FILE.getParentFile().mkdirs();
        Files.write(PORT_FILE.toPath(), String.valueOf(port).getBytes(StandardCharsets.UTF_8));
        Runtime.getRuntime().addShutdownHook(new Thread(PORT_FILE::delete));
        System.out.println("wifidesktop: \"" + SERVICE_NAME + "\" on port " + port + " (vault " + new File(args[2]).getAbsolutePath()
                + ", profile " + vault.profile().getString("uuid") + ")");
        Thread.currentThread().join();
    }
}
