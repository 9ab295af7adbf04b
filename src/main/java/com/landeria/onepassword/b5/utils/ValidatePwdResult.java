/*
 * Bundles the outcome of a password check: a JWK symmetric key, the raw derived key bytes and a
 * text trace. All three are set once in the constructor and read back through getters.
 */
package com.landeria.onepassword.b5.utils;

import org.jose4j.jwk.JsonWebKey;

public class ValidatePwdResult {
    JsonWebKey mSymmKey;
    byte[] mDerivedKeyBa;
    String mUnlockingTrace;

    public ValidatePwdResult(JsonWebKey symmKey, byte[] derivedKeyBa, String unlockingTrace) {
        mDerivedKeyBa = derivedKeyBa;
        mSymmKey = symmKey;
        mUnlockingTrace = unlockingTrace;
    }

    public byte[] getDerivedKeyBa() {
        return mDerivedKeyBa;
    }

    public JsonWebKey getSymmKey() {
        return mSymmKey;
    }

    public String getUnlockingTrace() {
        return mUnlockingTrace;
    }

}
