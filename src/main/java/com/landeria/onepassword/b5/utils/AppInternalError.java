/*
 * Checked exception for application errors; every message gets an INTERNAL ERROR prefix.
 */
package com.landeria.onepassword.b5.utils;

public class AppInternalError extends Exception {
	private static final long serialVersionUID = 670464015726606339L;

	public AppInternalError(String errorMsg) {
        super("INTERNAL ERROR==>" + errorMsg);
    }
}
