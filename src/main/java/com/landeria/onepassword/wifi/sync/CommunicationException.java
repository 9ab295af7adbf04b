/*
 * Checked exception that carries only a message string and has a fixed serialization id.
 */
package com.landeria.onepassword.wifi.sync;

public class CommunicationException extends Exception {
    private static final long serialVersionUID = -8366856115939011852L;

    public CommunicationException(String msg) {
        super(msg);
    }
}
