/*
 * Hosts one settings screen, chosen by a name extra, and reacts to sync broadcasts and to the
 * result of a storage directory picker. onCreate maps the name to a fragment and a title, adds the
 * fragment on a fresh start, and registers a local broadcast receiver that finish or onDestroy
 * unregisters. The receiver and dismissErrorDialogIfShown share mDialog. Instances broadcast
 * dismiss requests to one another, so only one sync error dialog stays open. After a directory is
 * picked, onActivityResult points the backup path at an export folder there and starts a backup
 * with the decrypted master password.
 */
package com.landeria.onepassword.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.backup.BackupProgressDialog;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.mgr.StorageAccessMgr;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;

public class SettingsActivity extends AbstractActivity {

    public static final String SETTINGS_FRAG_NAME = "SettingsFragName";

    private LocalBroadcastManager mLocalBroadcastMgr;

    private AlertDialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment and title are chosen before super.onCreate. A null or unrecognized name
        // leaves no fragment, so the action bar is left as it is and the container stays empty.
        final String name = getIntent().getStringExtra(SETTINGS_FRAG_NAME);

        final Fragment newFragment;
        final int title;
        if ("SettingsVaultsFrag".equals(name)) {
            newFragment = new SettingsVaultsFrag();
            title = R.string.settings_vaults;

        } else if ("SettingsSecurityFrag".equals(name)) {
            newFragment = new SettingsSecurityFrag();
            title = R.string.Settings_security;

        } else if ("SettingsSyncFrag".equals(name)) {
            newFragment = new SettingsSyncFrag();
            title = R.string.Settings_sync;

        } else if ("SettingsDisplayFrag".equals(name)) {
            newFragment = new SettingsDisplayFrag();
            title = R.string.Settings_display;

        } else if ("SettingsAdvancedFrag".equals(name)) {
            newFragment = new SettingsAdvancedFrag();
            title = R.string.Settings_advanced;

        } else if ("SettingsB5AccountFrag".equals(name)) {
            newFragment = new SettingsB5AccountFrag();
            title = R.string.b5Name;

        } else if ("SettingsAboutFrag".equals(name)) {
            newFragment = new SettingsAboutFrag();
            title = R.string.Settings_appinfo;

        } else if ("SettingsFillingFrag".equals(name)) {
            newFragment = new SettingsFillingFrag();
            title = R.string.settings_filling;

        } else if ("SettingsWatchtowerFrag".equals(name)) {
            newFragment = new SettingsWatchtowerFrag();
            title = R.string.settings_watchtower;

        } else if ("SettingsNotificationsFrag".equals(name)) {
            newFragment = new SettingsNotificationsFrag();
            title = R.string.settings_notifications;

        } else {
            newFragment = null;
            title = 0;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        if (newFragment != null) {
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);

            // On recreation the fragment manager restores the fragment it already holds, so adding
            // the new one would stack a duplicate. In that case the instance built above is simply
            // dropped.
            if (savedInstanceState == null) {
                final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.fragment_container, newFragment);
                transaction.commit();
            }
        }

        // Register receivers
        mLocalBroadcastMgr = LocalBroadcastManager.getInstance(this);

        // The receiver field is set by its initializer when the activity is constructed, so it
        // already exists at this registration.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("_%BROADCAST_B5_SYNC_STOPPED%_");
        intentFilter.addAction("_%BROADCAST_DISMISS_ERROR_DIALOG%_");
        // Unregistered in finish() or onDestroy(), whichever comes first.
        mLocalBroadcastMgr.registerReceiver(mBroadCastReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // Nulling the field after unregistering lets whichever of finish or onDestroy runs second
        // skip the call.
        if (mBroadCastReceiver != null) {
            mLocalBroadcastMgr.unregisterReceiver(mBroadCastReceiver);
            mBroadCastReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Unregister broadcast receiver
        if (mBroadCastReceiver != null) {
            mLocalBroadcastMgr.unregisterReceiver(mBroadCastReceiver);
            mBroadCastReceiver = null;
        }
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // finish unregisters the receiver before the activity goes away, and the item is still
            // passed on to the base class.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Follow on directory selection request
        if (requestCode == StorageAccessMgr.OPEN_DIRECTORY_REQUEST_CODE
                && resultCode == android.app.Activity.RESULT_OK) {
            // Any failure in this block, including the master password check below, is caught by
            // the outer handler and shown as a toast with the exception name.
            try {
                final Uri uri = data.getData();
                final int takeFlags = (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // A persistable read and write grant lets the stored backup path be reused after
                // the app restarts.
                getContentResolver().takePersistableUriPermission(uri, takeFlags);

                final Uri rootUri = StorageAccessMgr.getRootUri(uri);
                // A failure while preparing the folder only shows a toast, and the backup below is
                // still attempted.
                try {
                    if (!StorageAccessMgr.uriExists(this, StorageAccessMgr.getChildUri(SettingsActivity.this, rootUri, "1PasswordExports"))) {
                        // Need to create 1Password export folder at the root of the storage
                        StorageAccessMgr.createDirectory(SettingsActivity.this, rootUri, "1PasswordExports", /*allowExisting*/false);
                    }
                    // The child URI is looked up again because the folder may have just been
                    // created. createDirectory is called with allowExisting false because the
                    // folder was just found missing.
                    MyPreferencesMgr.setBackupFilePath(this, StorageAccessMgr.getChildUri(SettingsActivity.this, rootUri, "1PasswordExports").toString());

                } catch (Exception e) {
                    ActivityHelper.showToast(this, e.getLocalizedMessage());
                }

                // An absent or empty master password throws AppInternalError, which the outer
                // catch turns into a toast.
                final byte[] masterPwd = RecordMgr.getEncrKeyRec().getMasterPwdAsBa();
                if ((masterPwd == null) || (masterPwd.length == 0)) {
                    throw new AppInternalError("Cannot backup, master pwd is not available");
                }
                final String passphrase = EncryptionUtils.decryptItemSecureData(masterPwd, RecordMgr.getEncrKeyRec().getMasterKeyBa());
                if (!TextUtils.isEmpty(passphrase)) {
                    // The stored choice about denied local storage permission is reset to false
                    // before the backup dialog starts with the decrypted passphrase.
                    MyPreferencesMgr.setWriteLocalStoragePermDeniedChoice(this, false);
                    final BackupProgressDialog backupProgressDialog = new BackupProgressDialog(SettingsActivity.this, passphrase);
                    backupProgressDialog.show();
                } else {
                    ActivityHelper.showToast(this, R.string.BackupPwdMissingError);
                }

            } catch (Exception e) {
                ActivityHelper.showToast(this, Utils.getExceptionName(e));
            }
        }
    }

    private BroadcastReceiver mBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Without a SYNC_DATA extra, both the result and its status are null, and the branches
            // below treat that as a failure.
            final SyncResult syncResult = intent.hasExtra("SYNC_DATA") ? (SyncResult) intent.getSerializableExtra("SYNC_DATA") : null;
            final Enumerations.SyncStatusEnum syncStatus = syncResult != null ? syncResult.getSyncStatus() : null;

            final Bundle extras = intent.getExtras();

            if ("_%BROADCAST_DISMISS_ERROR_DIALOG%_".equals(action)) {
                // Here hashCode is the anonymous receiver's own. An instance therefore ignores the
                // dismiss request it sent itself, and only other instances close their dialogs.
                if (intent.getIntExtra("hashCode", 0) != hashCode()) {
                    dismissErrorDialogIfShown();
                }

            } else if (!extras.containsKey("_%TOKEN_METHOD_TYPE%_")) {
                // Example: a sync stopped broadcast without SYNC_DATA has a null status, which
                // differs from SUCCESS, so an error dialog is built from a null result.
                if (syncStatus != Enumerations.SyncStatusEnum.SUCCESS) {
                    // Other instances are told to close their error dialogs first, so only this
                    // one shows the new error.
                    mLocalBroadcastMgr.sendBroadcast(new Intent("_%BROADCAST_DISMISS_ERROR_DIALOG%_").putExtra("hashCode", hashCode()));

                    // Only one error dialog is shown at a time
                    if (mDialog == null || !mDialog.isShowing()) {
                        mDialog = ActivityHelper.getB5SyncErrorDialog(SettingsActivity.this, syncResult);
                        // ActivityHelper may return no dialog, in which case nothing is shown and
                        // mDialog stays null.
                        if (mDialog != null) {
                            mDialog.show();
                        }
                    }
                } else {
                    dismissErrorDialogIfShown();
                }
            }
        }
    };

    /**
     * Clearing mDialog after dismissing lets the next failed sync build a fresh dialog.
     */
    private void dismissErrorDialogIfShown() {
        if ((mDialog != null) && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
