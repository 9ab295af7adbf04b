/*
 * Checked exception that carries only a message string.
 */
package com.landeria.onepassword.support;

public class TotpException extends Exception {

	public TotpException(final String msg) {
		super(msg);
	}
}
