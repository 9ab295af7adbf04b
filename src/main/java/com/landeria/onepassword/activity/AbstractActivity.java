/*
 * Shared behaviour for the app's activities: it keeps the unlocked key state alive across process
 * recreation, locks the app when required, handles pending deep links, and shows sync results held
 * back while a lock screen was up. onSaveInstanceState writes the key record and master password
 * into the bundle, and onCreate reads them back into RecordMgr when no valid key is in memory,
 * then locks if the preferences ask for it. Static state is shared by every instance: the lock
 * overlay view, the background-lock receiver, the relaunch-sync flag and the pending sync results.
 * onRestart sets mLockAppOnResume, and onResume acts on it only after deep-link handling has run,
 * so a link can start its activity before the lock screen appears.
 */
package com.landeria.onepassword.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landeria.onepassword.R;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.core.XplatformUtils;
import com.landeria.onepassword.core.generated.B5ItemLinkComponents;
import com.landeria.onepassword.core.generated.UrlClassification;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.filling.FillingBaseActivity;
import com.landeria.onepassword.filling.ModalLockActivity;
import com.landeria.onepassword.item.Category;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.model.EncrKeyRec;
import com.landeria.onepassword.support.BinTools;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.DeepLinkValidator;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Should be a base class for all application activities.
 */
public abstract class AbstractActivity extends AppCompatActivity {
    /**
     * One receiver for the whole process, created and registered by the first onResume; each later
     * onResume only repoints it at the activity being resumed.
     */
    private static LockBroadcastReceiver mLockBroadcastReceiver;
    /**
     * Lock overlay inflated once, by the first onCreate of an activity that is not a
     * MasterPwdActivityAbs. It is moved into whichever activity's decor view is current when the
     * app goes to background, and detached again in onStop.
     */
    private static View mLoginView;
    /**
     * Registered at the end of onCreate; it stays null when onCreate returned early because the
     * record manager was missing, so finish and onDestroy skip unregistering.
     */
    private BroadcastReceiver mActivityReceiver = null;
    /**
     * Set in onRestart and cleared after use at the end of onResume, so a reused activity
     * re-checks locking each time it returns to the foreground.
     */
    private boolean           mLockAppOnResume       = false;
    /**
     * When true, the next activity to restart launches a full sync and clears the flag, so the
     * sync runs only once.
     */
    protected static boolean mRelaunchSync = false;
    /**
     * Sync results that arrived while a lock screen was displayed; shown again by the first screen
     * resumed after unlocking.
     */
    private static String sSyncDataAfterUnlocking = null;
    /**
     * Set and cleared together with sSyncDataAfterUnlocking; it is only read while that string is
     * non-null.
     */
    private static Enumerations.SyncStatusEnum sSyncStatusAfterUnlocking = null;
    /**
     * Kept so that a new deep-link error replaces the dialog on screen instead of stacking on top
     * of it.
     */
    private @Nullable AlertDialog mDeepLinkErrorDialog = null;

    /**
     * Unregisters the activity receiver before finishing.
     */
    @Override
    public void finish() {
        // Unregistering here and again in onDestroy covers activities that are destroyed without
        // finish being called.
        if (mActivityReceiver != null) {
            LogUtils.logMsg("===>unregistered receiver:" + getClass().getSimpleName());
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mActivityReceiver);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (mActivityReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mActivityReceiver);
        }
        super.onDestroy();
    }

    /**
     * Shows the sync results screen with these results once the app is unlocked.
     */
    public static void launchSyncResultActivityAfterUnlocking(String syncData, Enumerations.SyncStatusEnum syncStatus) {
        // Only stores the results; the next onResume that sees a valid key and no lock screen
        // starts the results screen. A second call before that overwrites the first results.
        sSyncDataAfterUnlocking = syncData;
        sSyncStatusAfterUnlocking = syncStatus;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // for activities that are reused, this check forces locking at the onResume
        mLockAppOnResume = ActivityLifecycleHandler.isLockingOnResumeNeeded(this);
        // The flag is static, so whichever activity restarts first runs the sync, and the other
        // activities see it already cleared.
        if( mRelaunchSync ) {
            ActivityHelper.launchSyncAll(this);
            mRelaunchSync = false;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prepare the lock view shown over activities when the app goes to background
        if (!(this instanceof MasterPwdActivityAbs) && mLoginView == null) {
            // Inflated without a parent so the lock receiver can later add it to any activity's
            // decor view.
            mLoginView = LayoutInflater.from(this).inflate(R.layout.login_activity, null);
            // INVISIBLE keeps the password field's space in the layout, so the overlay looks like
            // the login screen without offering input.
            mLoginView.findViewById(R.id.pwd_fld_layout).setVisibility(View.INVISIBLE);
        }

        /**
         * Prevent capturing screenshots of display for a given activity.
         */
        if (!MyPreferencesMgr.isScreenshotEnabled(this)) {
            // FLAG_SECURE blocks screenshots and shows the window blank in the recent-apps
            // preview.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // setImportantForAutofill exists only from API 26; this excludes the root view and all its
        // descendants from the system autofill service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            View decorView = getWindow().getDecorView();
            View rootView = decorView.getRootView();
            rootView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        LogUtils.logMsg("onCreate Abstract ("+ getClass().getSimpleName()+")");
        /**
         * If recreating a previously destroyed instance initialize it with all required data
         */
        if (savedInstanceState != null) {
            // This key appears only in bundles written by onSaveInstanceState while the key record
            // was ready to decrypt.
            if (savedInstanceState.containsKey("encryption_key")) {
                // If an earlier activity in the same process already restored the key, only the B5
                // unlock step below runs.
                if (!RecordMgr.hasValidEncrKeyRec()) {
                    // Get the restored encryption key
                    EncrKeyRec encrKey = (EncrKeyRec) savedInstanceState.getSerializable("encryption_key");
                    if (encrKey != null) {
                        BinTools.bin2hex(encrKey.getMasterKeyBa());
                    }
                    LogUtils.logLockMsg("====>savedInstanceState=> restoring encrDataObj  for " + getClass().getSimpleName()+ " isLockRequested:"+LockMgr.isAppLockRequested());
                    if (savedInstanceState.containsKey("master_pwd")) {
                        // The master password is stored under a separate key because
                        // onSaveInstanceState saves it independently of the key record.
                        encrKey.setMasterPwd((byte[]) savedInstanceState.getSerializable("master_pwd"));
                    }
                    // Installs the restored key record process-wide, so later hasValidEncrKeyRec
                    // checks in this and other activities see it.
                    RecordMgr.setEncrKeyRec(encrKey);
                    // for OPV load profile attrs
                    if (OnePassApp.isOpvFormat()) {
                        try {
                            String profileUuid = MyPreferencesMgr.getProfileUuid(this);
                            LogUtils.logLockMsg("loading profile attrs for profile : "+ profileUuid);
                            // Profile attributes are reloaded for the OPV format; a failure is
                            // reported in a toast and does not stop the restore.
                            RecordMgr.setLocalProfileAttrs(getRecordMgr().getLocalProfile(profileUuid));
                        } catch (Exception e) {
                            ActivityHelper.showToast(this, "INTERNAL ERROR: cannot select profile from DB:"+ Utils.getExceptionName(e));
                        }
                    }
                    // The autolock interval is reapplied so that LockMgr timing works the same as
                    // before the state was lost.
                    LockMgr.setAutolockIntervalMin(MyPreferencesMgr.getAutolockInterval(this));

                    if (getIntent().hasExtra("IGNORE_LOCKING")) {
                        getIntent().removeExtra("IGNORE_LOCKING");
                        LogUtils.logLockMsg("removed IGNORE_LOCKING flag on savedInstanceState");
                    }
                    // Without a valid encryption key the app cannot proceed
                    if (!RecordMgr.hasValidEncrKeyRec()) {
                        // If the restored key still fails validation, the app exits rather than
                        // running without a usable key.
                        ActivityHelper.exitApp(this);
                    }

                    LogUtils.logLockMsg("====>savedInstanceState lockingRequired=" + LockMgr.lockingRequired(this)
                            + " isLockOnExit=" + MyPreferencesMgr.lockOnExit(this)
                            + " autolockInterval=" + MyPreferencesMgr.getAutolockInterval(this));
                    // lock if locking on exit or an autolock interval is set
                    if (LockMgr.lockingRequired(this)
                            && (MyPreferencesMgr.lockOnExit(this)
                            || MyPreferencesMgr.getAutolockInterval(this) > 0)) {
                        LogUtils.logLockMsg("====>savedInstanceState NOT NULL onCreate() LOCKING " + getClass().getSimpleName());
                        ActivityHelper.lockApplication(this);
                    }
                } else {
                    LogUtils.logLockMsg("====>savedInstanceState (" + getClass().getSimpleName() + ") encryption key already restored");
                }

                // unlock B5 accounts and save the sync log, if any
                String syncLog = ActivityHelper.unlockB5Accounts(this);
                if( !TextUtils.isEmpty(syncLog)) {
                    Utils.saveSyncLogToFile(this, syncLog);
                }
            }
        }
        try {
            // A null manager is turned into an SQLiteException so it takes the same path as a
            // database failure: error dialog, finish, and return before the receiver is
            // registered.
            if (getRecordMgr() == null) {
                throw new SQLiteException("Record mgr is null !");
            }
        } catch (SQLiteException e) {
            ActivityHelper.showErrorDialog(this, e, "ERROR: cannot get database:");
            finish();
            return;
        }

        // register broadcast receiver to wait for exit request
        mActivityReceiver = new ActivityReceiver(this);
        LogUtils.logMsg("===>registered receiver:"+getClass().getSimpleName());
        // The receiver listens for two local actions: the app-wide exit request and the end of a
        // B5 sync.
        IntentFilter filter = new IntentFilter("_%BROADCAST_EXIT_APP%_");
        filter.addAction("_%BROADCAST_B5_SYNC_STOPPED%_");
        LocalBroadcastManager.getInstance(this).registerReceiver(mActivityReceiver, filter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // LoginActivity should not save encryption data
        if (!(this instanceof LoginActivity)) {
            LogUtils.logMsg("saving state:" + getClass().getSimpleName());
            EncrKeyRec encrKeyRec = RecordMgr.getEncrKeyRec();
            // The key record is saved only when it is ready to decrypt, but the password is saved
            // whenever it is set. A bundle can therefore hold master_pwd without encryption_key,
            // and onCreate then ignores the password.
            if (encrKeyRec != null && encrKeyRec.isReadyToDecrypt()) {
                outState.putSerializable("encryption_key", encrKeyRec);
                LogUtils.logMsg("onSaveInstanceState " + getClass().getSimpleName() + ": key stored");
            }
            // store the master password if it is set
            if (encrKeyRec != null && encrKeyRec.isMasterPwdSet()) {
                outState.putSerializable("master_pwd", encrKeyRec.getMasterPwdAsBa());
                LogUtils.logMsg("onSaveInstanceState " + getClass().getSimpleName() + ": pwd stored");
            }
        }
    }

    @Override
    public void onUserInteraction() {
        // Each touch or key interaction restarts the autolock timer when autolock applies.
        if (LockMgr.autolockRequired(this)) {
            LockMgr.setAutolock(this);
        }
    }

    public RecordMgrOpv getRecordMgr() {
        // Both getters go through DbAdapter for this context on every call; onCreate treats a null
        // result as a database error.
        return DbAdapter.getDbAdapter(this).getRecordMgr();
    }

    public RecordMgrB5 getRecordMgrB5() {
        return DbAdapter.getDbAdapter(this).getRecordMgrB5();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        LogUtils.logMsg("onActivityResult:" + getClass().getSimpleName() +" requestCode:"+requestCode+" resultCode:"+resultCode+" refreshing:"+(resultCode == R.id.refresh_result_set));
        // clear temporary folder we use for attachment storage
        if (requestCode == CommonConstants.REQUEST_CODE_IGNORE_LOCKING_ACTIVITY) {
            ActivityHelper.clearAttachTempDir(this);
            LockMgr.setRequestAppLock(false);
        }
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        // manually lock application pressing Ctrl+Alt+L
        if (event.isCtrlPressed() && event.isAltPressed() && !event.isShiftPressed()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_L && LockMgr.lockingRequired(this)) {
                ActivityHelper.lockApplication(this);
                return true;
            }
        }

        return super.dispatchKeyShortcutEvent(event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detach the lock view if it is attached to a window
        if (mLoginView != null && mLoginView.getParent() != null) {
            ((ViewGroup)mLoginView.getParent()).removeView(mLoginView);
            if (!(this instanceof MasterPwdActivityAbs)) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only once per process; later activities only become its target through
        // setCurrentActivity.
        if (mLockBroadcastReceiver == null) {
            mLockBroadcastReceiver = new LockBroadcastReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(mLockBroadcastReceiver, new IntentFilter("_%BROADCAST_APP_GOES_TO_BACKGROUND%_"));
        }
        mLockBroadcastReceiver.setCurrentActivity(this);

        if (!(this instanceof LoginActivity)
                && !(this instanceof LockActivity)
                && !(this instanceof ModalLockActivity)) {
            // With no valid key in memory but a key record that Utils.loadEncrKeyRec reports as
            // loaded, filling activities show the lock screen, while every other activity exits
            // the app.
            if (!RecordMgr.hasValidEncrKeyRec() && Utils.loadEncrKeyRec(this)) {
                // no need to exit the app because locking activity will be launched immediately
                if (this instanceof FillingBaseActivity) {
                    ActivityHelper.lockApplication(this);
                } else {
                    ActivityHelper.exitApp(this);
                }
            }

        }

        // sync results kept while the app was locked (the results screen itself already shows them)
        if (sSyncDataAfterUnlocking != null && RecordMgr.hasValidEncrKeyRec() && !LockMgr.isAnyLockScreenDisplayed()
                && !(this instanceof MasterPwdActivityAbs) && !(this instanceof ModalLockActivity)) {
            // When the resumed screen is SendSyncResultsActivity, it is not started again, but the
            // pending values are still cleared.
            if (!(this instanceof SendSyncResultsActivity)) {
                startActivity(new Intent(this, SendSyncResultsActivity.class)
                        .putExtra("SYNC_DATA", sSyncDataAfterUnlocking)
                        .putExtra("SYNC_STATUS_ENUM", sSyncStatusAfterUnlocking));
            }
            sSyncDataAfterUnlocking = null;
            sSyncStatusAfterUnlocking = null;
        }

        // handle any deep link requests
        DeepLinkValidator.DeepLink deepLink = OnePassApp.getDeepLink();
        // A link is handled either when the app is unlocked with no lock pending or showing, or
        // with no key at all on SetupActivity or B5AccountActivity while no sync is running.
        // Otherwise it stays stored for a later onResume.
        if (deepLink != null && (
            (RecordMgr.hasValidEncrKeyRec() && !LockMgr.isAppLockRequested() && !LockMgr.isAnyLockScreenDisplayed())
         || (!RecordMgr.hasValidEncrKeyRec() && !OnePassApp.isSyncInProgress()
             && ((this instanceof SetupActivity) || (this instanceof B5AccountActivity)))
        )) {
            Map<String, String> uriParams = B5Utils.getUriQueryMap(deepLink.getUri().getQuery());
            // Stays 0 except for sign-in, which needs REQUEST_CODE_SIGN_IN for its result.
            int reqCode = 0;

            // Cases that set intent are launched by the common code after the switch, which also
            // consumes the link; the other cases consume it themselves.
            Intent intent = null;
            switch (deepLink.getType()) {
                case DIAGNOSTICS:
                    intent = new Intent(this, DiagnosticViewerActivity.class);
                    break;
                case MINI_DIAGNOSTICS:
                    intent = HelpActivity.getStartActivityIntentWithDiagnostics(
                            this, R.string.ContactUs, R.string.url_contact_page, uriParams.get("reference"));
                    break;
                case WATCHTOWER_COMPROMISED_NOTIFICATION_LIST:
                    // The link is consumed before parsing, so a missing or non-numeric count drops
                    // it without any message.
                    OnePassApp.consumeDeepLink();
                    String count = uriParams.get("count");
                    if (count != null) {
                        try {
                            startActivity(new Intent(this, MainActivity.class)
                                    .putExtra("FRAG_TO_SHOW", "ItemListFrag")
                                    .putExtra("SELECTED_CATEGORY", new Category(Integer.parseInt(count))
                                            .setCompromisedLogins(this.getResources())
                                            .setWatchtowerNotification()
                                    )
                            );
                        } catch (NumberFormatException e) {
                            // invalid count, ignore the deep link
                        }
                    }
                    break;
                case WATCHTOWER_COMPROMISED_NOTIFICATION_ITEM:
                    OnePassApp.consumeDeepLink();

                    String itemUuid = uriParams.get("itemUUID");
                    String vaultUuid = uriParams.get("vaultUUID");
                    // getItem is called even when the vault lookup returned null, and any
                    // exception counts as not available. For example, a found vault with a
                    // tombstoned item gives the item-not-found dialog, and a missing vault gives
                    // the vault-not-found dialog.
                    VaultB5 vaultB5 = AccountsCollection.getVaultB5(vaultUuid);
                    boolean isVaultAvailable = vaultB5 != null;
                    boolean isItemAvailable = false;

                    try {
                        GenericItem item = getRecordMgrB5().getItem(itemUuid, vaultB5);
                        if (isVaultAvailable && item != null && !item.isTombstoned()) {
                            isItemAvailable = true;
                        }
                    } catch (Exception e) {
                        // an error reading from the database: treat the item as not available
                    }

                    if (isItemAvailable) {
                        startActivity(new Intent(this, ItemActivity.class)
                                .putExtra("SHOW_ITEM_REQUEST", Enumerations.LaunchTypeEnum.VIEW)
                                .putExtra("SELECTED_ITEM_UUID", itemUuid)
                                .putExtra("VAULT_UUID", vaultUuid)
                        );
                    } else {
                        if (isVaultAvailable) {
                            showDeepLinkErrorDialog(R.string.item_link_item_not_found_title, R.string.watchtower_notification_item_not_found_msg);
                        } else {
                            // vault was not found
                            showDeepLinkErrorDialog(R.string.VaultNotFound, R.string.watchtower_notification_vault_not_found_msg);
                        }
                    }
                    break;
                case B5_SIGN_IN:
                    // On B5AccountActivity itself, the link refills the current screen instead of
                    // opening a second copy.
                    if (this instanceof B5AccountActivity) // might be on this already
                    {
                        // Reload the page with the team url fields filled out.
                        OnePassApp.consumeDeepLink();
                        ((B5AccountActivity) this).fillFromTeamUrl(getIntent().putExtra("ADD_ACCOUNT_URL", deepLink.getUri().toString()));
                    } else {
                        // Launch b5Account activity with the team
                        intent = new Intent(this, B5AccountActivity.class).putExtra("ADD_ACCOUNT_URL", deepLink.getUri().toString());
                        reqCode = CommonConstants.REQUEST_CODE_SIGN_IN;
                        if (this instanceof SetupActivity) {
                            // A sign-in link followed from initial setup switches the app into
                            // B5-only mode.
                            MyPreferencesMgr.setB5OnlyMode(this);
                        }
                    }
                    break;
                case B5_ITEM_LINK:
                    // May start a sync and leave the link unconsumed; when the sync-stopped
                    // broadcast arrives, ActivityReceiver retries without syncing.
                    handleItemLinkUrl(true);
                    break;
                case OP8_STANDALONE_MIGRATION:
                    // If we're on the migration screen, we'll use it to continue handling the deep link
                    // Otherwise, we'll start the migration screen, as long as the current mode isn't B5Only
                    if (!(this instanceof OP8MigrationActivity)
                            && !MyPreferencesMgr.isB5OnlyMode(this)
                            && Utils.loadEncrKeyRec(this)) {
                        intent = new Intent(this, OP8MigrationActivity.class);
                    } else {
                        OnePassApp.consumeDeepLink();
                    }
                    break;
                default:
                    break;
            }
            if (intent != null) {
                startActivityForResult(intent, reqCode);
                // Consumed only after the launch, so a link whose case set no intent and did not
                // consume itself remains pending.
                OnePassApp.consumeDeepLink();
            }
        }

        // Lock application if it was requested on restart
        if (mLockAppOnResume) {
            // Runs after deep-link handling, so the lock screen covers any activity a link has
            // just started.
            ActivityHelper.lockApplication(this);
            mLockAppOnResume = false;
        }
    }
    
    /**
     * Resolves the stored deep link through XplatformUtils, and acts only on a B5ItemLink that has
     * non-empty account, vault and item UUIDs. launchSync is true on the first attempt from
     * onResume and false on the retry after a sync stops, so each link triggers at most one sync.
     */
    private void handleItemLinkUrl(boolean launchSync) {
        String strUri = OnePassApp.getDeepLink() != null ? OnePassApp.getDeepLink().getUri().toString() : null;
        UrlClassification urlClassification = strUri != null ? XplatformUtils.INSTANCE.getB5UrlClassification(strUri) : null;
        if (urlClassification instanceof UrlClassification.B5ItemLink) {
            UrlClassification.B5ItemLink link = (UrlClassification.B5ItemLink) urlClassification;

            B5ItemLinkComponents content = link.getContent();

            String accountUuid = content.getAccountUuid();
            String vaultUuid = content.getVaultUuid();
            String itemUuid = content.getItemUuid();
            // A missing redirect flag counts as true; only an explicit false skips the in-app
            // lookup and goes straight to the browser fallback.
            boolean forceNative = (content.getRedirectToNative() == null || content.getRedirectToNative());

            if (!TextUtils.isEmpty(accountUuid) && !TextUtils.isEmpty(vaultUuid) && !TextUtils.isEmpty(itemUuid)) {
                boolean isItemAvailable = false;

                // Show the item in the app unless redirecting to native is disabled
                if (forceNative) {
                    // An account not set up in the app falls through to the browser fallback
                    // instead of showing an error.
                    boolean isAccountPresent = AccountsCollection.getAccount(accountUuid) != null;

                    if (isAccountPresent) {
                        VaultB5 vaultB5 = AccountsCollection.getVaultB5(vaultUuid);
                        boolean isVaultAvailable = vaultB5 != null;

                        try {
                            GenericItem item = getRecordMgrB5().getItem(itemUuid, vaultB5);

                            if (isVaultAvailable && item != null && !item.isTombstoned()) {
                                isItemAvailable = true;
                            }
                        } catch (Exception e) {
                            // an error reading from the database: treat the item as not available
                        }

                        if (isItemAvailable) {
                            OnePassApp.consumeDeepLink();
                            ActivityHelper.showItem(this, accountUuid, vaultUuid, itemUuid, false);
                        } else {
                            // if there is active network connection then launch sync, otherwise display error
                            if (launchSync && Utils.isNetworkAvailable(this)) {
                                ActivityHelper.launchSyncB5Account(this, accountUuid);
                            } else {
                                OnePassApp.consumeDeepLink();
                                if (isVaultAvailable) {
                                    showDeepLinkErrorDialog(R.string.item_link_item_not_found_title, R.string.item_link_item_not_found_msg);
                                } else {
                                    // vault was not found
                                    showDeepLinkErrorDialog(R.string.VaultNotFound, R.string.item_link_vault_not_found_msg);
                                }
                            }
                        }
                        // Returns so that an account found in the app never also opens the browser
                        // fallback.
                        return;
                    }
                }

                // Otherwise open the fallback link in a browser
                if (!isItemAvailable) {
                    String fallbackUrl = XplatformUtils.INSTANCE.generateFallbackItemSharingLink(strUri);
                    OnePassApp.consumeDeepLink();
                    // The main selector with the browser category makes the fallback URL open in a
                    // browser app rather than be routed to a handler for the link.
                    Intent launchWebBrowser = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER);
                    launchWebBrowser.setData(Uri.parse(fallbackUrl));
                    startActivity(launchWebBrowser);
                }
            }
        }
    }

    /**
     * Dismissing the old dialog and replacing the field keeps at most one error dialog on screen.
     * Each dismiss listener clears the field only while it still refers to its own dialog, so a
     * late dismissal of an older dialog does not drop the reference to the newer one.
     */
    private void showDeepLinkErrorDialog(@StringRes int title, @StringRes int message) {
        if (mDeepLinkErrorDialog != null && mDeepLinkErrorDialog.isShowing()) {
            mDeepLinkErrorDialog.dismiss();
        }

        mDeepLinkErrorDialog = ActivityHelper.getAlertDialog(
                this,
                getString(title),
                getString(message)
        );

        mDeepLinkErrorDialog.setOnDismissListener(dialogInterface -> {
            if (mDeepLinkErrorDialog == dialogInterface) {
                mDeepLinkErrorDialog = null;
            }
        });
        mDeepLinkErrorDialog.show();
    }

    /**
     * Shows the lock view over the current activity when the app goes to background
     */
    static class LockBroadcastReceiver extends BroadcastReceiver {

        /**
         * The activity most recently resumed; the overlay is always attached to this activity's
         * window.
         */
        AbstractActivity mCurrentActivity;
        @Override
        public void onReceive(Context context, Intent intent) {
            // The overlay is shown only when autolock applies and lock-on-exit is enabled;
            // otherwise the broadcast is ignored.
            if (mCurrentActivity != null && LockMgr.autolockRequired(mCurrentActivity)
                    && MyPreferencesMgr.lockOnExit(mCurrentActivity)) {
                ViewGroup root = (ViewGroup) mCurrentActivity.getWindow().getDecorView();
                // Display locking lock_screen
                if (mLoginView != null && mLoginView.getParent() != null)
                    ((ViewGroup)mLoginView.getParent()).removeView(mLoginView);
                root.addView(mLoginView);
                // Change status bar color to dark
                mCurrentActivity.getWindow().setStatusBarColor(mCurrentActivity.getResources().getColor(R.color.lock_primary_dark));
            }
        }

        public void setCurrentActivity(AbstractActivity activity) {
            mCurrentActivity = activity;
        }
    }

    /**
     * Receives exit requests and B5 sync stop notifications
     */
    private class ActivityReceiver extends BroadcastReceiver {
        /**
         * A weak reference, so a registered receiver does not keep a finished activity from being
         * collected.
         */
        WeakReference<AbstractActivity> activityWeakReference;

        public ActivityReceiver(AbstractActivity parent) {
            this.activityWeakReference = new WeakReference<>(parent);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                // to finish this activity
                if ("_%BROADCAST_EXIT_APP%_".equals(action)) {
                    // reset locking request
                    LockMgr.setRequestAppLock(false);
                    // The referent is checked before use, because a cleared reference means the
                    // activity is already gone.
                    if (activityWeakReference != null && activityWeakReference.get() != null) {
                        LogUtils.logMsg("GOT EXIT REQUEST at:"+activityWeakReference.get().getClass().getSimpleName());
                        activityWeakReference.get().finish();
                    }
                    // The app-wide exit flag is set even when this activity has already been
                    // collected.
                    OnePassApp.setRequestExit();
                }
                else if ("_%BROADCAST_B5_SYNC_STOPPED%_".equals(action)) {
                    // Calls the enclosing activity's method with launchSync false, so a link still
                    // pending after a sync either opens its item or shows an error.
                    handleItemLinkUrl(false);
                }
            }
        }
    }
}
