package com.landeria.onepassword.b5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.LockActivity;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;

import org.jose4j.jwk.JsonWebKey;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Account-only mode: after a restart the lock screen checks the master password locally (LoginTaskB5Only)
 * against the keyset the first sign-in stored, with no network.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTaskB5OnlyTest {

    /** The app keeps accounts, the key record, the database and the lock state in statics, which outlive a test. */
    @Before
    @After
    public void forgetAccounts() {
        AccountsCollection.getAccounts().clear();
        RecordMgr.setEncrKeyRec(null);
        LockMgr.clearFailedUnlockCount();
        LockMgr.clearLockScreenDisplayed(LockMgr.LOCK_ACTIVITY);
        LockMgr.setRequestAppLock(false);
        DbAdapter.closeDbAdapter(RuntimeEnvironment.getApplication());
    }

    @Test
    public void unlocksOfflineWithStoredKeyset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MyPreferencesMgr.setB5OnlyMode(app);
        JsonWebKey symmKey = B5TestKeys.storeSignedInAccount(app);
        assertNotNull(MyPreferencesMgr.getSymmKeyB5OnlyMode(app));

        // next start, offline: no key in memory, no accounts loaded
        RecordMgr.setEncrKeyRec(null);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LockActivity screen = Robolectric.buildActivity(LockActivity.class).setup().get();

        enterPassword(screen, "wrong password");
        assertEquals(1, LockMgr.getFailedUnlockCount());

        enterPassword(screen, B5TestKeys.PASSWORD);
        assertEquals(0, LockMgr.getFailedUnlockCount());
        assertArrayEquals(symmKey.getKey().getEncoded(), RecordMgr.getEncrKeyRec().getMasterKeyBa());
        // the account was unlocked with it
        assertTrue(AccountsCollection.hasAccounts());
        assertEquals(B5TestKeys.ACCOUNT_KEY, AccountsCollection.getAccounts().get(0).getAccountKey());
    }

    /** Types the password and presses Enter, then lets the unlock task and its animations finish. */
    private static void enterPassword(LockActivity screen, String password) throws InterruptedException {
        EditText field = screen.findViewById(R.id.pwdFld);
        field.setText(password);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
        }
    }
}
