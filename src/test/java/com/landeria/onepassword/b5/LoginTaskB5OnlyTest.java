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
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;

import org.jose4j.jwk.JsonWebKey;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Account-only mode: after a restart the lock screen checks the master password locally (LoginTaskB5Only)
 * against the keyset the first sign-in stored, with no network.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTaskB5OnlyTest {

    @Test
    public void unlocksOfflineWithStoredKeyset() throws Exception {
        Application app = DataFixture.reset();
        MyPreferencesMgr.setB5OnlyMode(app);
        JsonWebKey symmKey = B5TestKeys.storeSignedInAccount(app);
        assertNotNull(MyPreferencesMgr.getSymmKeyB5OnlyMode(app));

        // next start, offline: no key in memory, no accounts loaded
        RecordMgr.setEncrKeyRec(null);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LockActivity screen = Robolectric.buildActivity(LockActivity.class).setup().get();

        enterPassword(screen, "wrong password");
        DataFixture.waitFor(() -> LockMgr.getFailedUnlockCount() == 1 && screen.findViewById(R.id.lock_icon).isEnabled());

        enterPassword(screen, B5TestKeys.PASSWORD);
        DataFixture.waitFor(screen::isFinishing);
        assertEquals(0, LockMgr.getFailedUnlockCount());
        assertArrayEquals(symmKey.getKey().getEncoded(), RecordMgr.getEncrKeyRec().getMasterKeyBa());
        // the account was unlocked with it
        assertTrue(AccountsCollection.hasAccounts());
        assertEquals(B5TestKeys.ACCOUNT_KEY, AccountsCollection.getAccounts().get(0).getAccountKey());
    }

    /** A wrong password while another sync runs starts no sync of its own: it fails at once instead of waiting for one. */
    @Test
    public void wrongPasswordWhileAnotherSyncRunsFails() throws Exception {
        Application app = DataFixture.reset();
        MyPreferencesMgr.setB5OnlyMode(app);
        B5TestKeys.storeSignedInAccount(app);
        RecordMgr.setEncrKeyRec(null);
        LockActivity screen = Robolectric.buildActivity(LockActivity.class).setup().get();

        OnePassApp.setSyncInProgress(true);
        try {
            enterPassword(screen, "wrong password");
            DataFixture.waitFor(() -> LockMgr.getFailedUnlockCount() == 1 && screen.findViewById(R.id.lock_icon).isEnabled());
        } finally {
            OnePassApp.setSyncInProgress(false);
        }
    }

    /** Types the password and presses Enter. */
    private static void enterPassword(LockActivity screen, String password) {
        EditText field = screen.findViewById(R.id.pwdFld);
        field.setText(password);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }
}
