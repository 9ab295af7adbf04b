// Stands in for the account server's push notifier (b5/notifier/WebSocketWrapper): a websocket that tells an
// account's sessions that items changed.
package accountserver;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/** The notifier websocket; a socket names its account in the path: /notifier/ACCOUNT_UUID. */
public class Notifier extends WebSocketServer {
    private final AccountServer mServer;

    private Notifier(AccountServer server) {
        // the app asks for the subprotocol "wss"
        super(new InetSocketAddress("localhost", 0), List.of(new Draft_6455(Collections.emptyList(),
                List.of(new Protocol("wss"), new Protocol("")))));
        mServer = server;
        setReuseAddr(true);
    }

    static Notifier start(AccountServer server) throws InterruptedException {
        Notifier n = new Notifier(server);
        n.start();
        return n;
    }

    /** The URL the overview hands out for an account. */
    public String url(String accountUuid) {
        return "ws://localhost:" + getPort() + "/notifier/" + accountUuid;
    }

    /** Tells the account's sockets that items changed, by the session that changed them. */
    public void itemsChanged(String accountUuid, String sessionId) {
        for (WebSocket ws : getConnections()) {
            if (String.valueOf(ws.getResourceDescriptor()).endsWith("/" + accountUuid)) {
                ws.send("{\"session\":\"" + sessionId + "\"}");
            }
        }
    }

    void close() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
    }
}
