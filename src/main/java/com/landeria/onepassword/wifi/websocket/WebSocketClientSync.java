package com.landeria.onepassword.wifi.websocket;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.wifi.sync.CommunicationException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Synchronous client for the desktop app's WiFi sync service over a websocket (AndroidAsync).
 * connect() blocks until the socket is open and then runs the session through
 * listener.onConnect() on the calling thread; inside it, send() is one request/reply exchange of
 * text frames. Not for the UI thread.
 */
public class WebSocketClientSync {
    private static final String WS_PATH = "/";
    private static final long CONNECT_TIMEOUT_MS = 30000L;
    private static final long REPLY_TIMEOUT_MS = 120000L;

    private final String mHostAddress;
    private final int mPort;
    private final WebSocketListener mListener;
    private final String mProtocol;

    private volatile WebSocket mWebSocket;
    private volatile Exception mCloseReason;
    private final AtomicBoolean mDisconnectReported = new AtomicBoolean(false);
    // replies in arrival order; a CommunicationException marks the closed socket
    private final LinkedBlockingQueue<Object> mReplies = new LinkedBlockingQueue<>();

    /**
     * @param protocol websocket sub-protocol to ask for, or null for none
     */
    public WebSocketClientSync(String hostAddress, int port, WebSocketListener listener, String protocol) {
        mHostAddress = hostAddress;
        mPort = port;
        mListener = listener;
        mProtocol = protocol;
    }

    private String getUri() {
        // an IPv6 literal needs brackets in a URI
        String host = mHostAddress.contains(":") && !mHostAddress.startsWith("[") ? "[" + mHostAddress + "]" : mHostAddress;
        return "ws://" + host + ":" + mPort + WS_PATH;
    }

    /**
     * Opens the websocket and, once it is open, calls listener.onConnect() on this thread; returns
     * when onConnect returns. A socket that cannot be opened is reported through listener.onError.
     */
    public void connect() {
        final String uri = getUri();
        LogUtils.logMsg("WebSocketClientSync: connecting to " + uri);

        Future<WebSocket> future = AsyncHttpClient.getDefaultInstance().websocket(uri, mProtocol, null);
        WebSocket webSocket;
        try {
            webSocket = future.get(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            reportError(new ProtocolException("Cannot connect to " + uri + ": " + cause.getMessage(), cause));
            return;
        } catch (TimeoutException e) {
            future.cancel();
            reportError(new ProtocolException("Connection to " + uri + " timed out", e));
            return;
        } catch (InterruptedException e) {
            future.cancel();
            Thread.currentThread().interrupt();
            reportError(new ProtocolException("Connecting to " + uri + " was interrupted", e));
            return;
        }
        if (webSocket == null) {
            reportError(new ProtocolException("Cannot connect to " + uri));
            return;
        }

        mReplies.clear();
        mCloseReason = null;
        mDisconnectReported.set(false);
        webSocket.setStringCallback(new WebSocket.StringCallback() {
            @Override
            public void onStringAvailable(String s) {
                mReplies.offer(s);
            }
        });
        CompletedCallback closedCallback = new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                onSocketClosed(ex);
            }
        };
        webSocket.setClosedCallback(closedCallback);
        webSocket.setEndCallback(closedCallback);
        mWebSocket = webSocket;

        LogUtils.logMsg("WebSocketClientSync: connected to " + uri);
        mListener.onConnect();
    }

    /**
     * Sends one text frame and waits for the reply frame.
     *
     * @throws CommunicationException when the socket is not open, closes, or no reply comes in time
     */
    public String send(String message) throws CommunicationException {
        final WebSocket webSocket = mWebSocket;
        if (webSocket == null || mCloseReason != null || !webSocket.isOpen()) {
            throw new CommunicationException("WebSocket is not connected" + closeReasonText());
        }

        // writes go through the socket's own server thread
        webSocket.getServer().post(new Runnable() {
            @Override
            public void run() {
                webSocket.send(message);
            }
        });

        Object reply;
        try {
            reply = mReplies.poll(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CommunicationException("Interrupted while waiting for the reply");
        }
        if (reply == null) {
            throw new CommunicationException("No reply from the WiFi sync service within " + (REPLY_TIMEOUT_MS / 1000) + " s");
        }
        if (reply instanceof CommunicationException) {
            // keep the marker for the next caller
            mReplies.offer(reply);
            throw (CommunicationException) reply;
        }
        return (String) reply;
    }

    /**
     * Closes the websocket (no-op when it is not open) and reports the disconnect once.
     */
    public void disconnect() {
        final WebSocket webSocket = mWebSocket;
        mWebSocket = null;
        if (webSocket != null) {
            webSocket.getServer().post(new Runnable() {
                @Override
                public void run() {
                    webSocket.close();
                }
            });
            onSocketClosed(null);
        }
    }

    private void onSocketClosed(Exception ex) {
        if (mCloseReason == null) {
            mCloseReason = ex != null ? ex : new Exception("closed");
            mReplies.offer(new CommunicationException("WebSocket closed" + closeReasonText()));
        }
        if (mDisconnectReported.compareAndSet(false, true)) {
            LogUtils.logMsg("WebSocketClientSync: disconnected" + closeReasonText());
            mListener.onDisconnect();
        }
    }

    private String closeReasonText() {
        Exception reason = mCloseReason;
        return reason != null && reason.getMessage() != null ? ": " + reason.getMessage() : "";
    }

    private void reportError(ProtocolException e) {
        LogUtils.logMsg("WebSocketClientSync: " + e.getMessage());
        mListener.onError(e);
    }
}
