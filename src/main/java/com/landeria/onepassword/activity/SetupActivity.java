/*
 * Runs the sync-setup screen in one of two modes, chosen from the launching intent: a first-run
 * welcome, or a variant opened from Settings when SETUP_STATUS or OPVAULT_MIGRATION_REQUEST is
 * present. onCreate records the mode in mInvokedFromSettings and marks the app as in setup.
 * onClick stores the B5-only preference and starts a child activity for the chosen storage or
 * account option. onActivityResult then either ends setup back to Settings or, on first run, opens
 * MainActivity once an encryption key record is ready, and finish clears the in-setup flag.
 */
package com.landeria.onepassword.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.wifi.WiFiSyncActivity;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.model.EncrKeyRec;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

public class SetupActivity extends AbstractActivity implements View.OnClickListener {

    public static final String SETUP_STATUS = "SetupStatus";
    public static final String OPVAULT_MIGRATION_REQUEST = "OPVAULT_MIGRATION_REQUEST";
    /**
     * True only when the launching intent carried SETUP_STATUS or OPVAULT_MIGRATION_REQUEST. It
     * decides how results and back presses are handled, and it is passed on to the sync
     * activities.
     */
    private boolean mInvokedFromSettings;
    private View mWelcomeIllustration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_activity);

        setStatusBarColor(R.color.colorPrimary);
        mWelcomeIllustration = findViewById(R.id.welcome_illustration);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar appBar = getSupportActionBar();
        appBar.setHomeButtonEnabled(true);
        appBar.setDisplayHomeAsUpEnabled(true);

        // This flag is cleared again in finish(). Moving the task to the back on first run does
        // not call finish, so the flag stays set.
        OnePassApp.setAppInSetup(true);

        ActivityHelper.requestPortraitOrientationOnPhone(this);

        // Without SETUP_STATUS or OPVAULT_MIGRATION_REQUEST this is the first-run welcome screen;
        // otherwise setup was opened from Settings
        if (!getIntent().hasExtra(SETUP_STATUS) && !getIntent().hasExtra(OPVAULT_MIGRATION_REQUEST)) {
            appBar.setTitle(R.string.SetupSyncLbl);
            toolbar.setVisibility(View.GONE);
        } else {
            mInvokedFromSettings = true;
            setStatusBarColor(R.color.colorPrimary);
            TextView settingsLayout = findViewById(R.id.settings_layout);
            // When both extras are present, the migration text wins.
            settingsLayout.setText(getIntent().hasExtra(OPVAULT_MIGRATION_REQUEST) ?
                    R.string.sync_setup_opvault_migration_description : R.string.sync_setup_existing_user_description);
            settingsLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.welcome_layout).setVisibility(View.GONE);

            appBar.setTitle(R.string.Settings_sync);
            toolbar.setVisibility(View.VISIBLE);
        }

        // Don't display the welcome illustration on Tablet Landscape mode
        if (OnePassApp.isUsingTabletLayout(this))
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Reached only on the tablet layout. Phones keep the visibility set in the layout
                // file until a configuration change.
                mWelcomeIllustration.setVisibility(View.GONE);
            } else {
                mWelcomeIllustration.setVisibility(View.VISIBLE);
            }

        // The create-new choice is hidden in both modes.
        findViewById(R.id.create_new_layout).setVisibility(View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Unlike onCreate, non-tablet devices take the else branch here, so the illustration is
        // shown on them after any configuration change.
        super.onConfigurationChanged(newConfig);
        // Don't display the welcome illustration on Tablet Landscape mode
        if (OnePassApp.isUsingTabletLayout(this) && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mWelcomeIllustration.setVisibility(View.GONE);
        } else {
            mWelcomeIllustration.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogUtils.logB5Msg("SetupActivity.onActivityResult() reqCode:" + requestCode + " result:" + resultCode + (data != null ? " Data Avail" : ""));

        // From Settings, any result other than the lock screen's ends setup. A force sync of all
        // data is started first, unless the saved storage preference is Wi-Fi.
        if (mInvokedFromSettings) {
            if (requestCode != CommonConstants.REQUEST_CODE_LOCK_SCREEN_ACTIVITY) {
                if (!MyPreferencesMgr.getKeychainFileLocationEnum(this).equals(Enumerations.KeychainLocationEnum.KEYCHAIN_WIFI)) {
                    ActivityHelper.launchForceSyncAll(this);
                }
                finish();
            }
        } else {
            // On first run nothing happens until an encryption key record exists and is ready for
            // validation, so the screen stays up for another choice.
            EncrKeyRec encrKeyRec = RecordMgr.getEncrKeyRec();
            if (encrKeyRec != null && encrKeyRec.isReadyForValidation(this)) {
                // In B5-only mode continue only on a successful result
                if (MyPreferencesMgr.isB5OnlyMode(this) && resultCode != Enumerations.SyncStatusEnum.SUCCESS.hashCode()) {
                    return;
                }
                // Defaults are written only once, and before the autolock interval is read from
                // preferences.
                if (!MyPreferencesMgr.hasSetDefaultValues(this)) {
                    MyPreferencesMgr.setDefaultValues(this);
                }
                LockMgr.setAutolockIntervalMin(MyPreferencesMgr.getAutolockInterval(this));
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Can back to Settings activity
        if (mInvokedFromSettings) {
            super.onBackPressed();
        } else {
            // On first run, back sends the whole task to the background instead of returning to an
            // earlier screen.
            moveTaskToBack(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, but only Up does anything, reusing the back
        // behaviour.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void finish() {
        OnePassApp.setAppInSetup(false);
        super.finish();
    }

    public boolean invokedFromSettings() {
        return mInvokedFromSettings;
    }

    @Override
    public void onClick(View v) {

        // B5-only mode is set for the two account buttons and cleared for every other view. This
        // happens before any launch, so the stored choice is already in place when a result comes
        // back.
        if (v.getId() == R.id.sign_up_button || v.getId() == R.id.sign_in_button) {
            MyPreferencesMgr.setB5OnlyMode(this);
        } else {
            MyPreferencesMgr.clearB5OnlyMode(this);
        }

        switch (v.getId()) {
            case R.id.sign_up_button:
                startActivityForResult(SubscriptionActivity.newIntent(this, null), CommonConstants.REQUEST_CODE_SIGN_UP);
                break;

            case R.id.create_vault_choice:
                Intent intent = new Intent(this, ChooseLockActivity.class)
                        .putExtra("com.landeria.onepassword.usealphamode", true);
                startActivityForResult(intent, CommonConstants.SETUP_NEWDB_ACTIVITY);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;

            case R.id.wifi_choice:
            case R.id.local_storage_choice:
            case R.id.dropbox_choice:
                // Example: tapping the Dropbox choice keeps targetClass as InitialSyncActivity
                // with KEYCHAIN_DROPBOX. Only the Wi-Fi choice switches to WiFiSyncActivity, and
                // only when Wi-Fi is available.
                Enumerations.KeychainLocationEnum location = null;
                Class targetClass = InitialSyncActivity.class;
                if (v.getId() == R.id.wifi_choice) {
                    if (Utils.isWiFiAvailable(this)) {
                        location = Enumerations.KeychainLocationEnum.KEYCHAIN_WIFI;
                        targetClass = WiFiSyncActivity.class;
                    } else {
                        ActivityHelper.showToast(this, R.string.WiFiSyncNetworkNotAvailableMsg);
                        // Leaves the switch with a toast and no activity launched.
                        break;
                    }
                } else if (v.getId() == R.id.local_storage_choice) {
                    location = Enumerations.KeychainLocationEnum.KEYCHAIN_LOCALLY;
                } else if (v.getId() == R.id.dropbox_choice) {
                    location = Enumerations.KeychainLocationEnum.KEYCHAIN_DROPBOX;
                }

                // Passes the chosen location and the mode flag on to the sync activity.
                intent = new Intent(this, targetClass)
                        .putExtra("keychainLocation", location)
                        .putExtra("INVOKED_FROM_SETTINGS_TOKEN", mInvokedFromSettings);
                startActivityForResult(intent, CommonConstants.REQUEST_CODE_SETUP_EXISTING_USER_ACTIVITY);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;

            case R.id.sign_in_button:
                MyPreferencesMgr.setB5OnlyMode(this);
                intent = new Intent(this, B5RestoreAccountActivity.class);
                startActivityForResult(intent, CommonConstants.REQUEST_CODE_SIGN_IN);
                break;
        }
    }

    /**
     * Resolves the color resource and applies it to the window's status bar.
     */
    private void setStatusBarColor(int colorRes) {
        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, colorRes));
    }
}
