/*
 * Raised by validate when MFA is required but none is enabled.
 */
package com.landeria.onepassword.b5.mfa;

public class MustEnableMfaException extends Exception {
}
