package com.landeria.onepassword.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.preference.SwitchPreference;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.MyPreferencesMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * SettingsActivity hosts the settings fragment named by SETTINGS_FRAG_NAME (as SettingsTopFrag starts it),
 * over an unlocked local vault.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** The names SettingsTopFrag passes, each the simple name of the page's class. */
    private static final String[] PAGES = {"SettingsVaultsFrag", "SettingsSecurityFrag", "SettingsSyncFrag",
            "SettingsDisplayFrag", "SettingsAdvancedFrag", "SettingsB5AccountFrag", "SettingsAboutFrag",
            "SettingsFillingFrag", "SettingsWatchtowerFrag", "SettingsNotificationsFrag"};

    @Before
    public void setUp() throws Exception {
        DataFixture.reset();
        DataFixture.unlockedPrimaryVault(ScreenFixture.context());
        MyPreferencesMgr.setDefaultValues(ScreenFixture.context());
    }

    private static SettingsActivity open(String fragName) throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(ScreenFixture.context(), SettingsActivity.class)
                        .putExtra(SettingsActivity.SETTINGS_FRAG_NAME, fragName)).setup().get();
        DataFixture.settle(300);
        return activity;
    }

    private static Fragment shown(SettingsActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Each settings page comes up in the settings screen with its view. */
    @Test
    public void hostsEachSettingsPage() throws Exception {
        for (String page : PAGES) {
            Fragment shown = shown(open(page));
            assertNotNull(page, shown);
            assertEquals(page, shown.getClass().getSimpleName());
            assertNotNull(page, shown.getView());
        }
    }

    /** After a rotation the settings screen still holds its page once, not a second one on top. */
    @Test
    public void rotatedScreenKeepsOnePage() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(ScreenFixture.context(), SettingsActivity.class)
                        .putExtra(SettingsActivity.SETTINGS_FRAG_NAME, "SettingsDisplayFrag")).setup();
        DataFixture.settle(300);
        controller.recreate();
        DataFixture.settle(300);

        int pages = 0;
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsDisplayFrag) {
                pages++;
            }
        }
        assertEquals(1, pages);
    }

    /** Switching "lock on exit" on the security page is stored where the app reads it. */
    @Test
    public void securitySwitchIsStored() throws Exception {
        SettingsSecurityFrag security = (SettingsSecurityFrag) shown(open("SettingsSecurityFrag"));
        assertFalse(MyPreferencesMgr.lockOnExit(ScreenFixture.context()));

        SwitchPreference lockOnExit = security.findPreference("lockOnExit");
        lockOnExit.performClick();

        assertTrue(MyPreferencesMgr.lockOnExit(ScreenFixture.context()));
    }

    /** The sync switch shows the stored sync flag (Wi-Fi sync set up), and switching it off stores it off. */
    @Test
    public void syncSwitchShowsAndStoresTheSyncFlag() throws Exception {
        MyPreferencesMgr.setKeychainFileLocationEnum(ScreenFixture.context(), Enumerations.KeychainLocationEnum.KEYCHAIN_WIFI);
        MyPreferencesMgr.setSyncEnabled(ScreenFixture.context(), true);
        SettingsSyncFrag sync = (SettingsSyncFrag) shown(open("SettingsSyncFrag"));

        SwitchPreference syncSwitch = sync.findPreference("syncEnabled");
        assertTrue(syncSwitch.isChecked());
        syncSwitch.performClick();

        assertFalse(MyPreferencesMgr.syncEnabled(ScreenFixture.context()));
        assertFalse(((SwitchPreference) ((SettingsSyncFrag) shown(open("SettingsSyncFrag"))).findPreference("syncEnabled")).isChecked());
    }
}
