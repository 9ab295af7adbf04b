package com.landeria.onepassword.wifi.command;

/**
 * Exception thrown when a received request does not have all required fields defined / data consistency rules not followed
 *
 */
public class MalformedRequestException extends Exception {

    /**
     * A fixed id keeps the serialized form compatible. Changing it breaks deserializing instances
     * written with the old id.
     */
    private static final long serialVersionUID = 4261972990102371702L;

    public MalformedRequestException(String message ) {
        super(message);
    }

}
