/*
 * Parses a user-entered account key into a version, a key id and the key itself. The input is
 * first upper-cased and stripped of every character outside the allowed alphabet, and the
 * constructor then decides validity once. The parts stay null, or only the version is set, when
 * the key is invalid, and equality and hashing compare parts only between valid keys.
 */
package com.landeria.onepassword.b5.dataobj;

import android.text.TextUtils;

import com.landeria.onepassword.support.CommonConstants;

import java.util.Locale;

public class AccountKey {
    private boolean mIsValid = false;
    private String mKeyVersion = null;
    private String mKeyId = null;
    private String mKey = null;

    public AccountKey(String accountKey){
        if (!TextUtils.isEmpty(accountKey)){
            String accKeyUCaseNoSeparators = getAccKeyUCaseNoSeparators(accountKey);
            int accountKeyLength = accKeyUCaseNoSeparators.length();

            // Input shorter than the version prefix leaves every part null and the key invalid,
            // and a null or empty input does the same.
            if (accountKeyLength >= CommonConstants.B5_ACCOUNT_KEY_FORMAT_VERSION_LENGTH){
                mKeyVersion = accKeyUCaseNoSeparators.substring(0, CommonConstants.B5_ACCOUNT_KEY_FORMAT_VERSION_LENGTH);

                // A2 and A3 keys each need their own exact normalized length, and any other prefix
                // needs the default length; a mismatch leaves mKeyVersion set but the key invalid.
                if ( ("A2".equals(mKeyVersion) && accountKeyLength == CommonConstants.B5_ACCOUNT_KEY_A2_LENGTH) ||
                     ("A3".equals(mKeyVersion) && accountKeyLength == CommonConstants.B5_ACCOUNT_KEY_A3_LENGTH) ||
                     (!"A2".equals(mKeyVersion) && !"A3".equals(mKeyVersion) && accountKeyLength == CommonConstants.B5_ACCOUNT_KEY_DEFAULT_LENGTH) ) {
                    mIsValid = true;
                    // Characters at indexes 2 to 7 form the six-character key id, and everything
                    // from index 8 on is the key.
                    mKeyId = accKeyUCaseNoSeparators.substring(2, 8);
                    mKey = accKeyUCaseNoSeparators.substring(8, accKeyUCaseNoSeparators.length());
                }
            }
        }
    }

    public boolean isValid(){
        return mIsValid;
    }

    public String getKeyId(){
        return mKeyId;
    }

    public String getKeyVersion(){
        return mKeyVersion;
    }

    public String getKey() { return mKey; }

    public String getKeyFull() {
        if (isValid()) {
            return mKeyVersion + "-" + mKeyId + "-" + mKey.substring(0, 6) + "-" + mKey.substring(6, 11) + "-" + mKey.substring(11, 16) + "-" + mKey.substring(16, 21) + "-" + mKey.substring(21);
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o instanceof AccountKey) {
            AccountKey thatAccountKey = (AccountKey) o;

            // If they're both valid AccountKeys, they are equal if key, version, and id are equal. Otherwise they are not equal
            if (isValid() && thatAccountKey.isValid()) {
                return mKey.equals(thatAccountKey.getKey()) &&
                       mKeyVersion.equals(thatAccountKey.getKeyVersion()) &&
                       mKeyId.equals(thatAccountKey.getKeyId());
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Invalid keys fall back to identity hashing, which matches equals treating two distinct
        // invalid keys as unequal.
        if (isValid()) {
            return (mKey.hashCode() * 31 + mKeyVersion.hashCode()) * 31 + mKeyId.hashCode();
        }
        return super.hashCode();
    }

    private String getAccKeyUCaseNoSeparators(String accKey){
        // For example "a3-b1o" becomes "A3B": the dash is removed, and so are 1 and O, which are
        // outside the alphabet.
        return accKey.toUpperCase(Locale.US).replaceAll("[^23456789ABCDEFGHJKLMNPQRSTVWXYZ]", "");
    }
}
