package com.landeria.onepassword.wifi.websocket;

/**
 * The websocket to the WiFi sync service could not be opened (refused, timed out, failed
 * handshake). The cause carries the transport error.
 */
public class ProtocolException extends Exception {
    private static final long serialVersionUID = 3120854017519462511L;

    public ProtocolException(String msg) {
        super(msg);
    }

    public ProtocolException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
