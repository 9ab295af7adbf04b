package com.landeria.onepassword.sync;

/**
 * Exception signalling that a path was not found
 */
public class PathNotFoundException extends Exception {

    /**
     * Fixed so serialized instances stay compatible. Changing it breaks reading previously
     * serialized ones.
     */
    private static final long serialVersionUID = -5958804764313440162L;

    /**
     * Initialize class instance with the specified detail message.
     * 
     * @param detailMessage
     *            the detail message for this {@code Throwable}.
     */
    public PathNotFoundException(String detailMessage) {
        super(detailMessage);
    }

}
