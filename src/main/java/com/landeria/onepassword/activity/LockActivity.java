/*
 * Marks the lock screen as shown when created; on finish it clears that mark and sets the
 * request-lock flag before closing.
 */
package com.landeria.onepassword.activity;

import android.os.Bundle;

import com.landeria.onepassword.mgr.LockMgr;

public class LockActivity extends MasterPwdActivityAbs {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LockMgr.setLockScreenDisplayed(LockMgr.LOCK_ACTIVITY);
    }

    @Override
    public void finish() {
        LockMgr.clearLockScreenDisplayed(LockMgr.LOCK_ACTIVITY);
        setRequestLockFlag();
        super.finish();
    }
}
