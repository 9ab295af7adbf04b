/*
 * Holds the state of one sync session for an account: its ids, session id and key, optional user
 * auth data, and a request counter. Sessions built from an Account start their counter at zero,
 * while the no-argument constructor seeds it randomly and leaves the other fields to the setters.
 */
package com.landeria.onepassword.b5.sync;

import android.text.TextUtils;

import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.sync.obj.UserAuthData;

import java.security.SecureRandom;

public class SyncSession {
    private long mRequestId;
    private String mUserUuid;
    private String mAccountUuid;
    private long mAccountId;
    private String mSessionId;
    private byte[] mSessionKey;
    private UserAuthData mUserAuthData;

    public SyncSession() {
        // Masking keeps only the low 32 bits, so the first id falls between 0 and 0xFFFFFFFF.
        mRequestId = new SecureRandom().nextLong() & 0xFFFFFFFFL;
    }

    public SyncSession(Account account, String sessionId, byte[] sessionKey) {
        mAccountId = account.mId;
        mAccountUuid = account.mUuid;
        mUserUuid = account.mUserUuid;
        mSessionId = sessionId;
        mSessionKey = sessionKey;
    }

    public long getAccountId() {
        return mAccountId;
    }

    public String getAccountUuid() {
        return mAccountUuid;
    }

    public long getNextRequestId() {
        // Only the returned value wraps; the field itself keeps growing. For example, a field at
        // 0xFFFFFFFF becomes 0x100000000 and the call returns 0.
        return ++mRequestId % 0x100000000L;
    }

    public long getRequestId() {
        return mRequestId;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public byte[] getSessionKey() {
        return mSessionKey;
    }

    public UserAuthData getUserAuthData() {
        return mUserAuthData;
    }

    public String getUserUuid() {
        return mUserUuid;
    }

    public boolean isSessionValid() {
        // A session is valid only when both uuids, the session id and the key are non-empty and
        // the account id is positive. The request id and user auth data are not checked.
        return !TextUtils.isEmpty(mAccountUuid) && !TextUtils.isEmpty(mUserUuid) && !TextUtils.isEmpty(mSessionId) && mAccountId > 0 && mSessionKey != null && mSessionKey.length > 0;
    }

    public void setAccountId(long id) {
        mAccountId = id;
    }

    public void setAccountUuid(String accountUuid) {
        mAccountUuid = accountUuid;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    public void setSessionKey(byte[] sessionKey) {
        mSessionKey = sessionKey;
    }

    public void setUserAuthData(UserAuthData userAuthData) {
        mUserAuthData = userAuthData;
    }

    public void setUserUuid(String userUuid) {
        mUserUuid = userUuid;
    }
}
