/*
 * Reports the outcome of a keychain path search as a found, not-found or error state, with either
 * the path or an error message.
 */
package com.landeria.onepassword.sync.result;

import android.text.TextUtils;

import java.io.Serializable;

public class PathFounderResult {
    public enum PathFoundResultEnum implements Serializable {
        FOUND,
        NOT_FOUND,
        ERROR_OCCURRED
    }

    public String mKeychainPath;
    public PathFoundResultEnum mPathFoundResult;
    public String mErrorMsg;

    public PathFounderResult(String keychainPath) {
        mKeychainPath = keychainPath;
        // A null or empty path counts as NOT_FOUND rather than an error.
        mPathFoundResult = TextUtils.isEmpty(mKeychainPath) ? PathFoundResultEnum.NOT_FOUND : PathFoundResultEnum.FOUND;
    }

    public PathFounderResult(String errorMsg, boolean isError) {
        mPathFoundResult = isError ? PathFoundResultEnum.ERROR_OCCURRED : PathFoundResultEnum.NOT_FOUND;
        // When isError is false the message is dropped, and mKeychainPath stays null in both
        // cases.
        mErrorMsg = isError ? errorMsg : null;
    }
}
