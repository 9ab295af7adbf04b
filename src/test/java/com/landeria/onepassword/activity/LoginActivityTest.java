package com.landeria.onepassword.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.landeria.onepassword.AppStart;
import com.landeria.onepassword.R;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.RecordMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The launcher over a local vault (made through the app's own code, then the app started again): the
 * master password unlocks it, a wrong one does not.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Activity mLogin;

    @Before
    public void setUp() throws Exception {
        DataFixture.reset();
        DataFixture.unlockedPrimaryVault(ScreenFixture.context());
        // the app starts again: the key record is read back from the database
        RecordMgr.setEncrKeyRec(null);
        mLogin = AppStart.start();
        assertTrue(String.valueOf(mLogin), mLogin instanceof LoginActivity);
    }

    private void enterPassword(String pwd) {
        EditText pwdFld = mLogin.findViewById(R.id.pwdFld);
        pwdFld.setText(pwd);
        mLogin.findViewById(R.id.lock_icon).performClick();
    }

    /** The master password unlocks the vault and brings up the main screen. */
    @Test
    public void masterPasswordOpensMainScreen() throws Exception {
        enterPassword(DataFixture.MASTER_PWD);

        DataFixture.waitFor(() -> mLogin.isFinishing());
        assertTrue(ScreenFixture.started(mLogin).contains(MainActivity.class.getName()));
        assertTrue(RecordMgr.hasValidEncrKeyRec());
        assertEquals(0, LockMgr.getFailedUnlockCount());
    }

    /**
     * A wrong password shows the failure, counts it and leaves the screen locked; on the last attempt before
     * the app exits, it also shows the password hint.
     */
    @Test
    public void wrongPasswordShowsFailureAndOnTheLastAttemptTheHint() throws Exception {
        List<String> shown = ScreenFixture.textsShown(mLogin.findViewById(R.id.pwdFld));
        enterPassword("not the password");

        DataFixture.waitFor(() -> LockMgr.getFailedUnlockCount() == 1);
        DataFixture.settle(2000);
        assertTrue(shown.toString(), shown.contains(mLogin.getString(R.string.InvalidPwdSimpleMsg)));
        assertFalse(mLogin.isFinishing());
        assertFalse(ScreenFixture.started(mLogin).contains(MainActivity.class.getName()));
        assertTrue(mLogin.findViewById(R.id.lock_icon).isEnabled());

        int lastAttempt = MasterPwdActivityAbs.mMaxNoOfTries - 1;
        while (LockMgr.getFailedUnlockCount() < lastAttempt) {
            LockMgr.incrementFailedUnlockCount();
        }
        enterPassword("not the password");

        DataFixture.waitFor(() -> LockMgr.getFailedUnlockCount() == lastAttempt + 1);
        DataFixture.settle(2000);
        assertTrue(shown.toString(), shown.contains(mLogin.getString(R.string.LastLoginAttemptMsg)));
        String hint = RecordMgr.getEncrKeyRec().mHint;
        assertFalse(hint.isEmpty());
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()),
                String.valueOf(ShadowToast.getTextOfLatestToast()).contains(hint));
        assertFalse(mLogin.isFinishing());
    }
}
