package com.landeria.onepassword.sync;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Class encapsulates result for {@link PathFounderTask} 
 */
public class PathFounderResult {
    /**
     * Lookup result
     */
    public PathFoundResultEnum mPathFoundResult;
    /**
     * Error message (if any)
     */
    public String mErrorMsg;
    /**
     * Path for 1PW data file
     */
    public String mKeychainPath;
    
    /**
     * Constructor which initializes class properties with data provided
     * @param keychainPath Path for 1PW data file
     */
    PathFounderResult(String keychainPath) {
        mKeychainPath = keychainPath;
        // A null or empty path means NOT_FOUND. mErrorMsg stays null in either case.
        mPathFoundResult = !TextUtils.isEmpty(mKeychainPath)
                ? PathFoundResultEnum.FOUND 
                : PathFoundResultEnum.NOT_FOUND;
    }

    /**
     * Constructor which initializes class properties with data provided
     * @param strParam Error message
     * @param isError True in case of any error
     */
    PathFounderResult(String strParam, boolean isError) {
        // With isError false the message is dropped and the result is NOT_FOUND. mKeychainPath is
        // always null here.
        mPathFoundResult = isError 
                ? PathFoundResultEnum.ERROR_OCCURRED 
                : PathFoundResultEnum.NOT_FOUND;
        mErrorMsg = !isError ? null : strParam;
    }

    /**
     * Lookup result enum
     */
    public enum PathFoundResultEnum implements Serializable {
        /** Keychain file was found */
        FOUND,
        /** Keychain file was not found */
        NOT_FOUND,
        /** Error occurred while trying to find keychain file */
        ERROR_OCCURRED
    }
}
