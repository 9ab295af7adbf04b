/*
 * Walks the user through upgrading the vault to the OPVault format and then shows where the
 * upgraded vault syncs. The upgrade button goes to prepareUpgrade, which for local storage first
 * has the user pick a directory; onActivityResult stores that path and continues into
 * showStartingUpgradeView. That method either reports success at once when the vault is already
 * OPVault, starts a MigrationTask when sync is configured and idle, or registers mReceiver to wait
 * for a running sync to stop, opening SetupActivity first if sync is not configured. MigrationTask
 * is given this activity as its listener, and onActionStops turns its outcome into an error dialog
 * or the success view. mIsBackNavigationAllowed blocks back navigation while work is pending, and
 * mIsUpgradeComplete makes finish start a sync of the primary vault.
 */
package com.landeria.onepassword.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landeria.onepassword.R;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.EncryptionMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.mgr.StorageAccessMgr;
import com.landeria.onepassword.model.EncrKeyRec;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.migration.MigrationActionListenerIface;
import com.landeria.onepassword.sync.migration.MigrationActionResult;
import com.landeria.onepassword.sync.migration.MigrationTask;
import com.landeria.onepassword.sync.result.SyncResult;

public class OPVaultUpgradeActivity extends AbstractActivity implements View.OnClickListener,
                                                                        MigrationActionListenerIface {
    private View            mUpgradeMsgPanel;
    private TextView        mUpgradeStatusText;
    private View            mProgressPanel;
    private ImageView       mStatusIcon;
    private ImageView       mBannerImgView;
    private TextView        mHeaderText;
    private View            mUpgradeSuccessfulPanel;
    private View            mUpgradeBtnsPanel;
    private TextView        mBodyText;
    /**
     * Set only in showUpgradeCompleteView; finish reads it to decide whether to launch a sync of
     * the primary vault on the way out.
     */
    private boolean         mIsUpgradeComplete            = false;
    /**
     * Cleared by showStartingUpgradeView and set again by onActionStops, so back and Up only show
     * a wait toast while a migration or the wait for sync is running.
     */
    private boolean         mIsBackNavigationAllowed      = true;
    private TextView        mCompatibilityText;
    private ProgressBar     mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceStarte) {
        super.onCreate(savedInstanceStarte);
        setContentView(R.layout.opvault_upgrade_activity);

        ActionBar aba = getSupportActionBar();
        if (aba != null) {
            aba.setDisplayHomeAsUpEnabled(true);
            aba.setTitle(R.string.opvault_upgrade_lbl);
        }

        // Get the panels
        mUpgradeMsgPanel = findViewById(R.id.upgradeMsgPanel);
        mProgressPanel = findViewById(R.id.progressPanel);
        mUpgradeSuccessfulPanel = findViewById(R.id.successfulPanel);
        mUpgradeBtnsPanel = findViewById(R.id.upgradeBtnsPanel);
        mBannerImgView = (ImageView) findViewById(R.id.opvault_upgrade_banner);
        mHeaderText = (TextView) findViewById(R.id.headerText);
        mBodyText = (TextView) findViewById(R.id.bodyText);
        mUpgradeStatusText = (TextView) findViewById(R.id.upgradeStatusText);
        mCompatibilityText = (TextView) findViewById(R.id.compatibilityText);
        mStatusIcon = (ImageView) findViewById(R.id.successStatusIcon);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Learn more link
        String compatibilityText = getString(R.string.opvault_compatible_msg);
        String learnMoreLink = getString(R.string.opvault_compatible_learn_more);
        // The learn-more text is joined to the message with one space, and the click span below
        // covers only the part after that space.
        SpannableString ss = new SpannableString(compatibilityText + " " + learnMoreLink);

        ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View textView) {
                startActivity(HelpActivity.getStartActivityIntent(OPVaultUpgradeActivity.this, R.string.filling_settings_learn_more_title, R.string.UrlOPVaultLearnMore));
            }

            // Keeps the span's default link drawing but removes the underline.
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };
        // The span starts at compatibilityText.length() + 1 to skip the separating space; with a
        // 40-character message it covers index 41 to the end.
        ss.setSpan(clickableSpan, compatibilityText.length() + 1, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // set clickable span to ss
        mCompatibilityText.setText(ss);
        // Without LinkMovementMethod the TextView does not pass taps on to the ClickableSpan.
        mCompatibilityText.setMovementMethod(LinkMovementMethod.getInstance());     // make links work
    }

    /**
     * Back finishes directly when the vault is already OPVault, asks for confirmation before
     * leaving an unfinished upgrade, and is refused while work is pending.
     */
    @Override
    public void onBackPressed() {
        if (mIsBackNavigationAllowed) {
            if ( OnePassApp.isOpvFormat() ) {
                finish();
            } else {
                showCancelUpgradeDialog();
            }
        } else {
            ActivityHelper.showToast(this, R.string.opvault_migration_please_wait_msg);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up goes through onBackPressed so the same wait and confirmation rules apply.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return false;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Upgrade Msg Panel
            case R.id.notNowBtn: {
                showCancelUpgradeDialog();
                break;
            }
            case R.id.upgradeBtn: {
                prepareUpgrade();
                break;
            }
            // Success Panel
            case R.id.learnBtn: {
                // The help page depends on the storage location: the Dropbox sync page when the
                // keychain is on Dropbox, the local sync page for any other location.
                startActivity(HelpActivity.getStartActivityIntent(OPVaultUpgradeActivity.this, R.string.opvault_learn_how_btn_lbl,
                        MyPreferencesMgr.getKeychainFileLocationEnum(this) == Enumerations.KeychainLocationEnum.KEYCHAIN_DROPBOX ? R.string.UrlConfigureDropboxSync : R.string.UrlConfigureLocalSync));
                break;
            }
            case R.id.doneBtn: {
                finish();
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Directory picker result: the tree URI is kept with persistable read and write permission
        // so access survives a restart, and the upgrade then starts; cancelling the picker closes
        // the screen.
        if (requestCode == StorageAccessMgr.OPEN_DIRECTORY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Uri treeUri = data.getData();
                String uriStr = treeUri != null ? treeUri.toString() : "";
                getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
                MyPreferencesMgr.setMigrationPath(this, uriStr);
                showStartingUpgradeView();
            } else {
                finish();
            }
            return;
        }
        // Any other request code except the lock screen is treated as the return from
        // SetupActivity, which is started with request code 0. If sync is still not set up, the
        // receiver is dropped and the user is asked again; otherwise, unless the location is WiFi,
        // the receiver stays registered and waits for the sync stop broadcast.
        if (requestCode != CommonConstants.REQUEST_CODE_LOCK_SCREEN_ACTIVITY) {
            if (!ActivityHelper.isReadyForSync(this)) {
                unregisterReceiver();
                showCancelUpgradeDialog();
            }
            else if (MyPreferencesMgr.getKeychainFileLocationEnum(OPVaultUpgradeActivity.this) == Enumerations.KeychainLocationEnum.KEYCHAIN_WIFI) {
                // No sync is awaited in this case: stop listening and report the upgrade as successful.
                unregisterReceiver();
                onActionStops(new MigrationActionResult(Enumerations.SyncStatusEnum.SUCCESS));
            }
        }
    }

    @Override
    public void onActionStarts() {
        // empty
    }

    /**
     * Maps the migration status to an error dialog; SUCCESS leaves dlg null and takes the success
     * path, while any status not listed gets the generic migration error dialog.
     */
    @Override
    public void onActionStops(MigrationActionResult actionResult) {
        // Back navigation is allowed again whatever the outcome, so the user can leave after an
        // error.
        mIsBackNavigationAllowed = true;
        AlertDialog dlg = null;

        switch (actionResult.getActionStatus()) {
            case SUCCESS: {
                break;
            }
            case MIGRATION_ALREADY_COMPLETED: {
                dlg = ActivityHelper.getErrorDialog(this, R.string.migration_already_completed_dialog_header, R.string.migration_already_completed_dialog_msg, null, true, true);
                break;
            }
            case MIGRATION_REQUIRED_SPACE_NOT_AVAILABLE: {
                dlg = ActivityHelper.getErrorDialog(this, R.string.error_with_migration_dropbox_full_header, R.string.error_with_migration_dropbox_full_msg, null, false, true);
                break;
            }
            default: {
                dlg = ActivityHelper.getErrorDialog(this, R.string.error_with_migration_dialog_header, R.string.error_with_migration_dialog_msg, null, true, true);
                break;
            }
        }

        // Success swaps the spinner for the status icon, then waits 500 ms so the success message
        // is visible before the complete view replaces it.
        if (dlg == null) {
            // Change the status icon
            mProgressBar.setVisibility(View.GONE);
            mStatusIcon.setVisibility(View.VISIBLE);
            mUpgradeStatusText.setText(R.string.ResultSuccessMsg);
            Utils.delayAction(new Runnable() {
                @Override
                public void run() {
                    showUpgradeCompleteView();
                }
            }, 500);
        }
        else {
            // Not cancelable, so the dialog closes only through its own buttons.
            dlg.setCancelable(false);
            dlg.show();
        }
    }

    @Override
    public void finish() {
        // The refresh result is set on every exit path, including cancel and error exits.
        setResult(R.id.refresh_result_set);
        if (mIsUpgradeComplete) {
            ActivityHelper.launchSyncPrimaryVault(this);
        }
        super.finish();
    }

    @Override
    public void onDestroy() {
        // Removes the receiver in case the activity is destroyed while still waiting for a sync
        // broadcast.
        unregisterReceiver();
        super.onDestroy();
    }

    @Override
    public void updateProgress(String... progressLbl) {
        // Only the first label is shown; a null or empty array or an empty first label leaves the
        // last status text in place.
        if (progressLbl == null || progressLbl.length <= 0 || TextUtils.isEmpty(progressLbl[0])) return;
        mUpgradeStatusText.setText(progressLbl[0]);
    }

    @Override
    public Context getContext() {
        return OPVaultUpgradeActivity.this;
    }

    /**
     * Decrypts the stored master password with the master key. Returns null when no master
     * password is set or decryption fails; the missing-password case is thrown so both share the
     * null result and the log entry, which holds only the exception name.
     */
    @Override
    public String getMasterPwd() {
        String masterPwd = null;
        EncrKeyRec ekr = RecordMgr.getEncrKeyRec();
        try {
            if (ekr.isMasterPwdSet()) {
                byte[] result = EncryptionMgr.decrypt(ekr.getMasterPwdAsBa(), ekr.getMasterKeyBa());
                // The decrypted bytes are turned into text with the platform default charset.
                masterPwd = new String(result);
            }
            else {
                throw new Exception("INTERNAL ERROR: master pwd is not set !");
            }
        }
        catch (Exception e) {
            masterPwd = null;
            LogUtils.logMsg("OPVaultUpgradeActivity.getMasterPwd"+Utils.getExceptionName(e));
        }
        return masterPwd;
    }

    private void unregisterReceiver() {
        // Deregister BroadcastReceiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    /**
     * Listens for sync start and stop broadcasts while showStartingUpgradeView waits for a sync;
     * the sync outcome arrives as a serialized SyncResult in the SYNC_DATA extra.
     */
    private BroadcastReceiver mReceiver        = new BroadcastReceiver() {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final SyncResult syncResult = intent.hasExtra("SYNC_DATA") ? ((SyncResult) intent.getSerializableExtra("SYNC_DATA")) : null;
            final Enumerations.SyncStatusEnum syncStatus = syncResult != null ? syncResult.getSyncStatus() : null;

            if (!TextUtils.isEmpty(action)) {
                LogUtils.logMsg("got broadcast:" + action);
            }

            // A sync start only updates the status text; the receiver stays registered until the
            // stop broadcast.
            if ("_%BROADCAST_SYNC_STARTED%_".equals(action)) {
                mUpgradeStatusText.setText(R.string.opvault_migration_waiting_for_sync);
            }
            else if ("_%BROADCAST_SYNC_STOPPED%_".equals(action)) {
                // This is a one-shot receiver. It is removed on the first stop broadcast, before
                // the status is read, so a missing SyncResult is reported as MIGRATION_ERROR.
                unregisterReceiver();

                if (syncResult == null) {
                    onActionStops(new MigrationActionResult(Enumerations.SyncStatusEnum.MIGRATION_ERROR));
                    return;
                }

                // SUCCESS or MIGRATION_READY_TO_PROCEED re-enters showStartingUpgradeView, which
                // checks again whether sync is ready and idle before starting the migration; every
                // other status is reported as MIGRATION_ERROR.
                switch (syncStatus) {
                    case SUCCESS:
                    case MIGRATION_READY_TO_PROCEED: {
                        // Sync finished, the migration can start now
                        showStartingUpgradeView();
                        break;
                    }
                    default: {
                        MigrationActionResult result = new MigrationActionResult(Enumerations.SyncStatusEnum.MIGRATION_ERROR);
                        onActionStops(result);
                    }
                }
            }
        }
    };

    /**
     * Confirmation shown when leaving or on failure: the not-now button finishes the activity and
     * the upgrade button re-enters prepareUpgrade. It is not cancelable, so one of the two must be
     * chosen.
     */
    private void showCancelUpgradeDialog() {
        AlertDialog.Builder builder = ActivityHelper.getAlertDialogBuilder(this, getString(R.string.opvault_upgrade_alert_title),
                                getString(R.string.opvault_upgrade_alert_msg), getString(R.string.opvault_not_now_btn),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        OPVaultUpgradeActivity.this.finish();
                                    }
                                });
        builder.setPositiveButton(R.string.opvault_upgrade_lbl, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prepareUpgrade();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Back navigation is blocked before any branch; the already-OPVault case passes through
     * onActionStops, which allows it again.
     */
    private void showStartingUpgradeView() {
        Enumerations.KeychainLocationEnum keychainFileLocationEnum = MyPreferencesMgr.getKeychainFileLocationEnum(OPVaultUpgradeActivity.this);

        final boolean isDropbox = keychainFileLocationEnum == Enumerations.KeychainLocationEnum.KEYCHAIN_DROPBOX;
        mIsBackNavigationAllowed = false;
        final boolean isReadyForSync = ActivityHelper.isReadyForSync(this);

        if (OnePassApp.isOpvFormat()) {
            onActionStops(new MigrationActionResult(Enumerations.SyncStatusEnum.SUCCESS));
            return;
        }

        // The explanation panel is replaced by the progress panel before any permission request or
        // sync wait, so the user sees progress from this point on.
        mUpgradeMsgPanel.setVisibility(View.GONE);
        mProgressPanel.setVisibility(View.VISIBLE);

        // The migration runs only when sync is configured and no sync is running; otherwise the
        // receiver waits for the current sync to stop.
        if (isReadyForSync && !OnePassApp.isSyncInProgress()) {
            // Local storage needs the storage permission before the migration can run
            boolean hasRequiredPermissions = true;
            // For local storage without the storage permission, a request is made and nothing more
            // happens here; onRequestPermissionsResult calls this method again once the permission
            // is granted.
            if (MyPreferencesMgr.getKeychainFileLocationEnum(this) == Enumerations.KeychainLocationEnum.KEYCHAIN_LOCALLY) {
                hasRequiredPermissions = ActivityHelper.hasStoragePermission(this, !isDropbox);
                if (!hasRequiredPermissions) {
                  ActivityHelper.requestStoragePermission(this);
                }
            }
            if (hasRequiredPermissions) {
                // The migration runs on the thread-pool executor and reports back through the
                // listener methods of this activity.
                mUpgradeStatusText.setText(R.string.opvault_upgrading_msg);
                (new MigrationTask(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        } else {
            // Both actions go to one filter so one receiver sees the start and the stop of the
            // same sync.
            IntentFilter filter = new IntentFilter("_%BROADCAST_SYNC_STARTED%_");
            filter.addAction("_%BROADCAST_SYNC_STOPPED%_");
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

            if (isReadyForSync) {
                mUpgradeStatusText.setText(R.string.opvault_migration_waiting_for_sync);
            } else {
                mUpgradeStatusText.setText(R.string.opvault_migration_configure_sync);
                Intent intent = new Intent(this, SetupActivity.class);
                intent.putExtra("OPVAULT_MIGRATION_REQUEST", Enumerations.SetupStatusEnum.STATUS_CHOOSE_DROPBOX_LOCAL);
                // SetupActivity is opened at the Dropbox-or-local choice; its return, with request
                // code 0, reaches the setup branch of onActivityResult.
                startActivityForResult(intent, 0);
            }
        }
    }

    /**
     * A granted storage permission restarts the upgrade flow; a denial or an empty result, as when
     * the request is interrupted, brings back the cancel dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // storage permission request
            case CommonConstants.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showStartingUpgradeView();
                }
                else {
                    showCancelUpgradeDialog();
                }
            }
        }
    }

    /**
     * The flag is set before any exit so finish starts the primary vault sync. For WiFi the screen
     * closes at once; otherwise the message panel is reused with a Dropbox or local banner and
     * text, the sync path, and the success panel's learn and done buttons, while the upgrade
     * buttons and progress panel are hidden.
     */
    private void showUpgradeCompleteView() {
        ActivityHelper.showToast(this, R.string.opvault_successful_msg);
        Enumerations.KeychainLocationEnum keychainFileLocationEnum = MyPreferencesMgr.getKeychainFileLocationEnum(OPVaultUpgradeActivity.this);
        mIsUpgradeComplete = true;

        if (keychainFileLocationEnum == Enumerations.KeychainLocationEnum.KEYCHAIN_WIFI) {
            finish();
        } else {
            final boolean isDropbox = keychainFileLocationEnum  == Enumerations.KeychainLocationEnum.KEYCHAIN_DROPBOX;
            mUpgradeBtnsPanel.setVisibility(View.GONE);
            mProgressPanel.setVisibility(View.GONE);
            mBannerImgView.setImageDrawable(ContextCompat.getDrawable(OPVaultUpgradeActivity.this, (isDropbox ? R.drawable.opvault_upgrade_dropbox_banner : R.drawable.opvault_upgrade_local_banner)));
            mHeaderText.setText(R.string.opvault_configure_sync_title);
            mBodyText.setText(isDropbox ? R.string.opvault_configure_sync_dropbox_msg : R.string.opvault_configure_sync_local_msg);
            String syncPath = StorageAccessMgr.printPath(MyPreferencesMgr.getKeychainFilePath(OPVaultUpgradeActivity.this));
            ((TextView) findViewById(R.id.syncPathText)).setText(syncPath);

            mUpgradeMsgPanel.setVisibility(View.VISIBLE);
            mUpgradeSuccessfulPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Local storage first needs a target directory, so the upgrade resumes only through the picker
     * result in onActivityResult; every other location starts the upgrade straight away.
     */
    public void prepareUpgrade() {
        if (MyPreferencesMgr.getKeychainFileLocationEnum(this) == Enumerations.KeychainLocationEnum.KEYCHAIN_LOCALLY ) {
            String path = MyPreferencesMgr.getKeychainFilePath(getContext());
            String replacedPath = path.replaceAll("%2F.*.agilekeychain", "");
            // If the remaining path is a content URI the picker opens at that folder; otherwise it
            // opens at its default location.
            if (StorageAccessMgr.isContentUri(replacedPath)) {
                StorageAccessMgr.openSystemPicker(this, Uri.parse(replacedPath));
            } else {
                StorageAccessMgr.openSystemPicker(this);
            }
            ActivityHelper.showToast(this, R.string.opvault_migration_opvault_location);
            return;
        }
        showStartingUpgradeView();
    }


}
