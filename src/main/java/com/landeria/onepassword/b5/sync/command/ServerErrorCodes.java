/*
 * Holds the server's numeric error codes and their matching HTTP status values; interface fields
 * are implicitly public static final, so entries with and without those modifiers behave the same.
 */
package com.landeria.onepassword.b5.sync.command;

public interface ServerErrorCodes {
	int UNAUTHORIZED = 102;
	int INCORRECT_VERSION_INCREMENT = 104;
	public static final int ACCT_SUSPENDED = 107;
	public static final int ACCT_DELETED = 109;
	public static final int RECOVERY_ACCEPTED = 113;
	public static final int DEPRECATED_API = 125;
	
	
	/**
	 * These status values pair with the codes above by name, such as ACCT_SUSPENDED with 435.
	 */
	public static final int SERVER_STATUS_APP_ERROR = 434;
	public static final int SERVER_STATUS_UNAUTHORIZED = 401;
	public static final int SERVER_STATUS_ACCT_SUSPENDED_USER_ERROR = 435;
	public static final int SERVER_STATUS_ACCT_DELETED_USER_ERROR = 436;
	public static final int SERVER_STATUS_RECOVERY_ACCEPTED_ERROR = 439;
	public static final int SERVER_STATUS_DEPRECATED_API_ERROR = 445;
	public static final int SERVER_STATUS_INCORRECT_VERSION_INCREMENT_ERROR = 409;
}
