/*
 * Holds B5Session objects in three static maps keyed by account id, one each for sync, admin and
 * web sessions. The maps are created on the first add, so every reader checks for null. The sync
 * and admin adds keep a stored session while it is still valid, but web updates always overwrite.
 * The getters hand out a session only if isSessionValid is true, and return null otherwise.
 * clearAllSessions and printSessions work on the sync and admin maps only.
 */
package com.landeria.onepassword.b5.collection;

import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.support.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class B5SessionCollection {
    /**
     * Stays null until updateWebSession first runs, and clearAllSessions never resets it.
     */
    private static Map<Long, B5Session> mWebSessions;
    private static Map<Long, B5Session> mSyncSessions;
    private static Map<Long, B5Session> mAdminSessions;

    public static void addSyncSession(B5Session session) {
        B5Session sessionInMemory;
        if (mSyncSessions == null) {
            mSyncSessions = new HashMap<>();
        }
        // Sessions with an account id of zero or less are ignored. If a valid session is already
        // stored for the id, the new one is dropped; an invalid stored one is replaced.
        if (session.getAccountId() > 0) {
            sessionInMemory = mSyncSessions.get(session.getAccountId());
            if (sessionInMemory == null || !sessionInMemory.isSessionValid()) {
                LogUtils.logB5DocMsg("adding sync session: " + session.printSession());
                mSyncSessions.put(session.getAccountId(), session);
            }
        }
    }

    /**
     * An expired session stays in the map but is reported as null, so callers cannot tell a
     * missing session from an expired one.
     */
    public static B5Session getSyncSession(long accountId) {
        B5Session session = null;
        if ((mSyncSessions != null) && (!mSyncSessions.isEmpty())) {
            session = mSyncSessions.get(accountId);
        }

        return ((session != null) && (session.isSessionValid())) ? session : null;
    }

    /**
     * Nulling the maps means the next add recreates them. Web sessions survive this call, so
     * getWebSession can still return one afterwards.
     */
    public static void clearAllSessions() {
        if (mSyncSessions != null && (mSyncSessions.size() > 0)) {
            mSyncSessions.clear();
        }
        mSyncSessions = null;

        if (mAdminSessions != null && (mAdminSessions.size() > 0)) {
            mAdminSessions.clear();
        }
        mAdminSessions = null;
        LogUtils.logB5DocMsg("clearAllSessions()..." + " Done.");
    }

    /**
     * Any account id, including zero or a negative one, is stored as a key here.
     */
    public static void addAdminSession(B5Session session) {
        if (mAdminSessions == null) {
            mAdminSessions = new HashMap<>();
        }
        // Unlike sync sessions, there is no account id check. The first session stored for an id
        // is kept while it is valid.
        B5Session sessionInMemory = mAdminSessions.get(session.getAccountId());
        if (sessionInMemory == null || !sessionInMemory.isSessionValid()) {
            LogUtils.logB5DocMsg("adding admin session: " + session.printSession());
            mAdminSessions.put(session.getAccountId(), session);
        }
    }

    /**
     * Same lookup as getSyncSession, applied to the admin map: a stored session that has gone
     * invalid is returned as null.
     */
    public static B5Session getAdminSession(long accountId) {
        B5Session session = null;
        if ((mAdminSessions != null) && (!mAdminSessions.isEmpty())) {
            session = mAdminSessions.get(accountId);
        }

        return ((session != null) && (session.isSessionValid())) ? session : null;
    }

    /**
     * The put replaces any stored session, valid or not, so the latest update always wins for that
     * account id.
     */
    public static void updateWebSession(B5Session updatedSession) {
        if (mWebSessions == null) {
            mWebSessions = new HashMap<>();
        }
        mWebSessions.put(updatedSession.getAccountId(), updatedSession);
    }

    /**
     * Returns a session only if it still passes isSessionValid, so a stored but expired web
     * session comes back as null.
     */
    public static B5Session getWebSession(long accountId) {
        B5Session session = null;
        if ((mWebSessions != null) && (!mWebSessions.isEmpty())) {
            session = mWebSessions.get(accountId);
        }

        return ((session != null) && (session.isSessionValid())) ? session : null;
    }

    /**
     * Lists every stored sync and admin session, including ones no longer valid, because it skips
     * the validity check the getters apply. Web sessions are not included.
     */
    public static String printSessions() {
        String msg = "====Printing Sessions====";

        if (mSyncSessions != null && (mSyncSessions.size() > 0)) {
            msg += "\n\n----Sync Sessions:" + mSyncSessions.size() + "----";
            Iterator<Long> it = mSyncSessions.keySet().iterator();
            while (it.hasNext()) {
                long accountId = it.next();
                B5Session session = mSyncSessions.get(accountId);
                msg += "\n" + session.printSession();
            }
        } else msg += "\nNo sync sessions.";

        if (mAdminSessions != null && (mAdminSessions.size() > 0)) {
            msg += "\n\n----Admin Sessions:" + mAdminSessions.size() + "----";
            Iterator<Long> it = mAdminSessions.keySet().iterator();
            while (it.hasNext()) {
                long accountId = it.next();
                B5Session session = mAdminSessions.get(accountId);
                msg += "\n" + session.printSession();
            }
        } else msg += "\nNo admin sessions.";

        return msg;
    }
}
