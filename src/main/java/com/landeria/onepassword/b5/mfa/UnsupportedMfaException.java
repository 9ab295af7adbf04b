/*
 * Raised by validate; it carries the unsupported key name or the text of the code methods array.
 */
package com.landeria.onepassword.b5.mfa;

public class UnsupportedMfaException extends Exception {
    String mUnsupportedMfaMethod;

    public UnsupportedMfaException(String unsupportedMfaType) {
        mUnsupportedMfaMethod = unsupportedMfaType;
    }

    public String getUnsupportedMfaMethod() {
        return mUnsupportedMfaMethod;
    }
}
