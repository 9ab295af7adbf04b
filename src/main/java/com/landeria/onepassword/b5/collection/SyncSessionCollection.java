/*
 * Keeps one process-wide map from account id to sync session, created on the first add and dropped
 * by clear. Lookups return a session only while it passes isSessionValid, so an unknown account
 * and an incomplete session both give null.
 */
package com.landeria.onepassword.b5.collection;

import com.landeria.onepassword.b5.sync.SyncSession;

import java.util.HashMap;
import java.util.Map;

public class SyncSessionCollection {
    private static Map<Long, SyncSession> mSyncSessions = null;

    public static void addSyncSession(SyncSession syncSession) {
        if(mSyncSessions == null) mSyncSessions = new HashMap<Long, SyncSession>();
        // A second session with the same account id replaces the earlier one.
        mSyncSessions.put(syncSession.getAccountId(), syncSession);
    }

    public static void clearSyncSessions() {
        if(mSyncSessions != null) mSyncSessions.clear();
        mSyncSessions = null;
    }

    public static SyncSession getSyncSession(long accountId) {
        SyncSession syncSession = null;
        if(mSyncSessions != null && !mSyncSessions.isEmpty())
            syncSession = mSyncSessions.get(accountId);
        if(syncSession != null && syncSession.isSessionValid())
            return syncSession;
        return null;
    }
}
