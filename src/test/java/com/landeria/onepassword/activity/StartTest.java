package com.landeria.onepassword.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.landeria.onepassword.AppStart;
import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.MyPreferencesMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start on a clean install: the launcher hands over to first-run setup, whose choices start their
 * screens, and which hands over to the main screen once a vault exists.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Activity mFront;

    @Before
    public void setUp() throws Exception {
        DataFixture.reset();
        mFront = AppStart.start();
    }

    /** The launcher (LoginActivity) finds no key record and shows first-run setup with its choices. */
    @Test
    public void launcherShowsFirstRunSetup() {
        assertTrue(String.valueOf(mFront), mFront instanceof SetupActivity);
        assertEquals(View.VISIBLE, mFront.findViewById(R.id.welcome_layout).getVisibility());
        assertTrue(mFront.findViewById(R.id.dropbox_choice).isShown());
        assertTrue(mFront.findViewById(R.id.local_storage_choice).isShown());
        List<String> texts = AppStart.visibleTexts(mFront.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(mFront.getString(R.string.setup_welcome_sign_in_btn)));
    }

    /**
     * Local storage goes to the sync set-up for a local keychain; sign-in goes to the account screen in
     * account-only mode.
     */
    @Test
    public void setupChoicesStartTheirScreens() {
        mFront.findViewById(R.id.local_storage_choice).performClick();
        Intent local = shadowOf(mFront).getNextStartedActivity();
        assertEquals(InitialSyncActivity.class.getName(), local.getComponent().getClassName());
        assertEquals(Enumerations.KeychainLocationEnum.KEYCHAIN_LOCALLY, local.getSerializableExtra("keychainLocation"));
        assertFalse(MyPreferencesMgr.isB5OnlyMode(mFront));

        mFront.findViewById(R.id.sign_in_button).performClick();
        Intent signIn = shadowOf(mFront).getNextStartedActivity();
        assertEquals(B5RestoreAccountActivity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(MyPreferencesMgr.isB5OnlyMode(mFront));
    }

    /** When the chosen set-up returns with a vault made, setup brings up the main screen and closes. */
    @Test
    public void setupHandsOverToMainScreenOnceAVaultExists() throws Exception {
        mFront.findViewById(R.id.local_storage_choice).performClick();
        Intent local = shadowOf(mFront).getNextStartedActivity();
        DataFixture.unlockedPrimaryVault(ScreenFixture.context());

        shadowOf(mFront).receiveResult(local, Enumerations.SyncStatusEnum.SUCCESS.hashCode(), null);

        assertTrue(ScreenFixture.started(mFront).contains(MainActivity.class.getName()));
        assertTrue(mFront.isFinishing());
        // the settings' defaults are written before the main screen reads them
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mFront).contains("autolockInterval"));
    }
}

