package com.landeria.onepassword.wifi.websocket;

/**
 * Callbacks of WebSocketClientSync. onConnect runs the whole session on the thread that called
 * connect(); onError reports a connection that could not be opened.
 */
public interface WebSocketListener {
    void onConnect();

    void onDisconnect();

    void onError(ProtocolException e);
}
