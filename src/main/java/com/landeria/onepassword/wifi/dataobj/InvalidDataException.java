/*
 * Checked exception whose message explains why profile data is missing or cannot be decrypted.
 */
package com.landeria.onepassword.wifi.dataobj;

public class InvalidDataException extends Exception {
	private static final long serialVersionUID = -7019017675568275588L;

	public InvalidDataException(String errMsg) {
		super(errMsg);
	}
}
