package com.landeria.onepassword.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.landeria.onepassword.R;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.LockMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Locking from the main screen's menu (ActivityHelper.lockApplication) and unlocking again on the lock
 * screen it starts (the PIN screen: mgr/LockMgrTest).
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreensTest {

    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        DataFixture.reset();
        DataFixture.unlockedPrimaryVault(ScreenFixture.context());
        mMain = Robolectric.buildActivity(MainActivity.class, new Intent(ScreenFixture.context(), MainActivity.class))
                .setup().get();
        DataFixture.settle(300);
    }

    /** Lock from the menu: the lock screen covers the main screen and goes away with the master password. */
    @Test
    public void lockScreenUnlocksWithMasterPassword() throws Exception {
        shadowOf(mMain).clickMenuItem(R.id.menu_lock);
        assertTrue(LockMgr.isAppLockRequested());
        Intent next = shadowOf(mMain).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), next.getComponent().getClassName());

        LockActivity lock = Robolectric.buildActivity(LockActivity.class, next).setup().get();
        assertTrue(LockMgr.isAnyLockScreenDisplayed());
        shadowOf(lock).setIsTaskRoot(false); // the main screen is below it
        ((EditText) lock.findViewById(R.id.pwdFld)).setText(DataFixture.MASTER_PWD);
        lock.findViewById(R.id.lock_icon).performClick();

        DataFixture.waitFor(lock::isFinishing);
        DataFixture.settle(500);
        assertFalse(LockMgr.isAppLockRequested());
        assertFalse(LockMgr.isAnyLockScreenDisplayed());
        assertFalse(ScreenFixture.started(lock).contains(MainActivity.class.getName()));
    }
}
