/*
 * Checked exception carrying a message, declared by key preparation in profiles.
 */
package com.landeria.onepassword.wifi.encryption;

public class EncryptionException extends Exception {
	
	private static final long serialVersionUID = -1779566614418628568L;

	public EncryptionException(String msg){
		super(msg);
	}
	
}
