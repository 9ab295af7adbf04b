/*
 * Lists the accounts read from the B5 backup and lets the user sign in to each one with its master
 * password. When no account is left to sign in to, it falls back to a manual sign-in screen.
 * Tapping a row opens that row's password frame and makes it the active row; submitting the
 * password starts a B5SyncAccountTask, which reports back through the SyncActionB5Iface callbacks.
 * While a sync runs, a local broadcast receiver, registered just before the task starts, sends
 * MFA, WebAuthn and Duo prompts to other screens, and their results return through
 * onActivityResult. The flags for sync in progress, account added and lock-on-finish are shared by
 * these paths, and finish() uses them to decide between an app lock, a full sync and the result
 * code.
 */
package com.landeria.onepassword.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.migration.B5MigrationUtils;
import com.landeria.onepassword.b5.sync.B5SyncAccountTask;
import com.landeria.onepassword.b5.sync.SyncActionB5Iface;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.b5.utils.B5BackupAgent;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.control.MasterPwdFld;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.result.SyncResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class B5RestoreAccountActivity extends AbstractActivity
        implements TextView.OnEditorActionListener, View.OnClickListener, SyncActionB5Iface {

    /**
     * MFA method passed to the code-entry screen. A broadcast that carries a method type replaces
     * it, and so does the fallback method once an email digit count arrives.
     */
    private Enumerations.MFACodeType mMfaCodeType = Enumerations.MFACodeType.TOTP;
    /**
     * Set in onStop, by a Duo result of 1, or by setLockingAfterFinish. Only finish() reads it, to
     * request an app lock.
     */
    private boolean mIsLockingAfterFinishRequired;
    /**
     * User uuids of the accounts that already existed when the screen was opened from settings;
     * refreshAccountList hides the backup rows that match them.
     */
    private List<String> mPreviouslyAddedUserUuids;
    private boolean mInvokedFromSettings;
    private TextView mAccountsFoundLbl;
    private LinearLayout mAccountContainer;
    /**
     * Row whose password frame is open, or null. Sign-in, the invalid-credentials path and
     * processMfa read the map key from this row's uuid label, so they need it non-null.
     */
    private View mActiveAccountView;
    /**
     * Set once refreshAccountList meets a backup account that is not yet added; nothing here sets
     * it back to false.
     */
    private boolean mHasAvailableAccountsForSignIn;
    /**
     * Backup accounts keyed by the uuid string that each row shows. onResume reloads it only when
     * no sync is running.
     */
    private Map<String, B5BackupAgent.B5AccountDetails> mBackupAccountsMap;
    /**
     * True from onStartB5Sync until the cancel or finish callback; while it is true, clicks, back
     * and row taps do nothing but show a toast.
     */
    private boolean mIsSyncInProgress;
    private Button mContinueBtn;
    /**
     * Set by a successful sync here or by a success result from a child screen; only
     * removeAllB5Accounts clears it.
     */
    private boolean mHasAddedNewAccount;
    private static final int REQUEST_CODE_SIGN_IN = 2;
    /**
     * Log for one sync attempt. onStartB5Sync creates it and onFinishB5Sync writes it to a file.
     */
    private StringBuffer mDrSyncMsgs;
    /**
     * Created on the main thread in onCreate, so the UI revert after a cancel runs there whichever
     * thread calls onCancelB5Sync.
     */
    private Handler mHandler;
    /**
     * Method to use when WebAuthn cannot be started or completed; taken from the WebAuthn
     * broadcast.
     */
    private Enumerations.MFACodeType mMfaCodeTypeFallBack;
    private int mNoOfTotpDigits;
    private BroadcastReceiver mReceiver;
    private LocalBroadcastManager mLocalBroadcastMgr;
    /**
     * Set when the Duo broadcast is handled, so the next onStop does not count the running sync as
     * a reason to lock; onStop clears it.
     */
    private boolean mDuoActivityLaunched;
    /**
     * Set when the code-entry screen is launched, so the onStop that follows leaves the lock flag
     * untouched; onResume clears it.
     */
    private boolean mMfaScreenLaunched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.b5_restore_account_credentials);
        // Only the presence of the extra matters, not its value.
        mInvokedFromSettings = getIntent().hasExtra("INVOKED_FROM_SETTINGS_TOKEN");
        mLocalBroadcastMgr = LocalBroadcastManager.getInstance(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("1Password accounts");
        mAccountsFoundLbl = (TextView) findViewById(R.id.accountsFoundLbl);
        mAccountContainer = (LinearLayout) findViewById(R.id.accountContainer);
        mContinueBtn = (Button) findViewById(R.id.continueBtn);
        mPreviouslyAddedUserUuids = new ArrayList<>();

        // list all accounts added previously for this user
        if (mInvokedFromSettings) {
            for (Account account : AccountsCollection.getAccounts()) {
                mPreviouslyAddedUserUuids.add(account.mUserUuid);
            }
        }

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                LogUtils.logB5Msg("B5RestoreAccountActivity: sync cancelled, reverting UI state");
                // Continue stays enabled if an account was already added during this visit.
                if (!mHasAddedNewAccount) {
                    mContinueBtn.setEnabled(false);
                }
                showProgressBar(false);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipping the reload during a sync keeps the map and the active row that the sync
        // callbacks depend on.
        if (!mIsSyncInProgress) {
            mBackupAccountsMap = MyPreferencesMgr.getAllAccountsFromB5Backup(this);
            if (!mBackupAccountsMap.isEmpty()) {
                refreshAccountList();
            } else {
                // With no backup accounts at all the manual screen opens. Its result then closes
                // this activity in onActivityResult, because the map is empty.
                startManualSigninActivity(null);
            }
        }
        // Coming back from the code-entry screen re-arms the lock decision in onStop.
        mMfaScreenLaunched = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!mMfaScreenLaunched) {
            // Example: on the first-run flow with a sync running and no Duo screen launched,
            // leaving the screen sets the flag, so finish() requests an app lock once an account
            // has been added. When opened from settings the flag is always false here.
            mIsLockingAfterFinishRequired = !mInvokedFromSettings && (mIsSyncInProgress && !mDuoActivityLaunched || mHasAddedNewAccount);
        }
        mDuoActivityLaunched = false;
    }

    @Override
    protected void onDestroy() {
        // Drops the local receiver so its callbacks no longer run for a destroyed activity.
        unregisterReceiver();
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        // isLockRequired returns mInvokedFromSettings, so from settings the base class handles
        // interaction. Otherwise the autolock is reset, and only after an account was added.
        if (isLockRequired()) {
            super.onUserInteraction();
        } else if (mHasAddedNewAccount) {
            LockMgr.setAutolock(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Child screens report success with the same code that finish() sets as this activity's
        // result.
        if (resultCode == Enumerations.SyncStatusEnum.SUCCESS.hashCode()) {
            mHasAddedNewAccount = true;
        }
        // With no backup map, or no row left to sign in to, the child screen was the whole flow,
        // so this activity closes along with it.
        if (mBackupAccountsMap == null || mBackupAccountsMap.isEmpty() || !mHasAvailableAccountsForSignIn) {
            finish();
        } else if (requestCode == CommonConstants.REQUEST_CODE_DUO_ACTIVITY && resultCode == 1) {
            mIsLockingAfterFinishRequired = true;
            unregisterReceiver();
        } else if (requestCode == CommonConstants.REQUEST_CODE_WEBAUTHN_SIGN) {
            // When processWebAuthnResponse returns false, the fallback stored from the WebAuthn
            // broadcast decides: TOTP opens code entry at once, and any other method asks by
            // broadcast for the email code digit count, which the receiver handles later.
            if (!B5Utils.processWebAuthnResponse(this, result, mLocalBroadcastMgr)) {
                // WebAuthn was not completed: continue with the fallback method
                if (mMfaCodeTypeFallBack == Enumerations.MFACodeType.TOTP) {
                    processMfa(null);
                } else {
                    mLocalBroadcastMgr.sendBroadcast(new Intent("_%BROADCAST_ASK_FOR_EMAIL_CODE_DIGITS%_"));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (!mIsSyncInProgress) {
            // On the first-run flow, going back after adding an account deletes every account in
            // AccountsCollection. Because that also clears mHasAddedNewAccount, finish() then
            // neither locks nor sets a success result.
            if (!mInvokedFromSettings && mHasAddedNewAccount) {
                removeAllB5Accounts();
                finish();
            } else {
                super.onBackPressed();
            }
        } else {
            ActivityHelper.showToast(this, R.string.b5ToastPleaseWaitMsg);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up button goes through the same rules as the back key.
            onBackPressed();
        }
        // Every menu item is reported as handled, including ones this method ignores.
        return true;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (ActivityHelper.isEditorActionEnterKey(actionId, keyEvent)) {
            // showMasterPasswordFld sets this listener only on the open row's password field, so
            // the field passed here belongs to the active row.
            performSignIn(textView);
        }
        return true;
    }

    private void performSignIn(TextView masterPasswordFld) {
        // An empty password shows a dialog and starts no sync.
        if (!TextUtils.isEmpty(masterPasswordFld.getText())) {
            // The hidden uuid label holds the map key written by refreshAccountList.
            CharSequence accountUuid = ((TextView) mActiveAccountView.findViewById(R.id.accountUuid)).getText();
            B5BackupAgent.B5AccountDetails b5AccountDetails = mBackupAccountsMap.get(accountUuid);
            // The receiver is registered before the task starts, so MFA broadcasts sent during the
            // sync are not missed.
            registerReceiver();
            try {
                B5SyncAccountTask syncAccountTask = new B5SyncAccountTask(this, b5AccountDetails.serverUrl,
                        b5AccountDetails.email, b5AccountDetails.accountKey);
                // Runs on the thread pool instead of AsyncTask's default serial executor, so it
                // does not wait behind other tasks.
                syncAccountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (AppInternalError e) {
                // If the constructor throws, only a toast is shown; the receiver registered above
                // stays registered.
                ActivityHelper.showToast(this, "Cannot perform action:" + Utils.getExceptionName(e));
            }
        } else {
            ActivityHelper.getAlertDialog(this,
                    Utils.getStringWithParams(
                            getString(R.string.b5AlertDialogHeader),
                            getString(R.string.b5PasswordLbl)),
                    getString(R.string.b5AlertDialogEnterPwdMsg)).show();
        }
    }

    @Override
    public void onClick(View v) {
        if (!mIsSyncInProgress) {
            switch (v.getId()) {
                case R.id.addOtherAccount:
                    startManualSigninActivity(null);
                    break;
                case R.id.signInBtn:
                    // Sign-in acts only when a row's password frame is open.
                    if (mActiveAccountView != null) {
                        MasterPwdFld masterPasswordFld = (MasterPwdFld) mActiveAccountView.findViewById(R.id.masterPasswordFld);
                        performSignIn(masterPasswordFld);
                    }
                    break;
                case R.id.continueBtn:
                    finish();
                    break;
            }
        } else {
            ActivityHelper.showToast(this, R.string.b5ToastPleaseWaitMsg);
        }
    }

    @Override
    public void onStartB5Sync() {
        mIsSyncInProgress = true;
        // A new buffer drops the log of any earlier attempt.
        mDrSyncMsgs = new StringBuffer();
        showProgressBar(true);
    }

    @Override
    public void onCancelB5Sync(String cancelMsg) {
        // The passed message is replaced with a fixed one naming this class, so the caller's text
        // is neither logged nor stored.
        cancelMsg = "\n" + getClass().getSimpleName() + "=> Sync is cancelled\n";
        mDrSyncMsgs.append(cancelMsg);
        LogUtils.logB5Msg(cancelMsg);
        mIsSyncInProgress = false;
        // The UI is reverted through the handler; the message content is ignored.
        mHandler.sendEmptyMessage(0);
    }

    @Override
    public void refreshB5ResultSet() {
        // not required
    }

    @Override
    public void onFinishB5Sync(SyncResult syncResult) {
        mIsSyncInProgress = false;
        if (syncResult.getSyncStatus() == Enumerations.SyncStatusEnum.SUCCESS
                || syncResult.getSyncStatus() == Enumerations.SyncStatusEnum.B5_SUCCESS_HAS_PACKAGES) {
            // Default preferences and the autolock interval are set up only for the first account
            // added on the first-run flow.
            if (!mInvokedFromSettings && !mHasAddedNewAccount) {
                if (!MyPreferencesMgr.hasSetDefaultValues(this)) {
                    MyPreferencesMgr.setDefaultValues(this);
                }
                LockMgr.setAutolockIntervalMin(MyPreferencesMgr.getAutolockInterval(this));
            }
            mDrSyncMsgs.append("ACCOUNT ADDED SUCCESSFULLY\n");
            mHasAddedNewAccount = true;
            B5Utils.showNotificationForAccountAdded(this, syncResult.getAccountUuid());
            // The row gets its check mark and Continue is enabled before hideMasterPasswordFld
            // clears mActiveAccountView; reversing the two calls would pass null here.
            updateAccountViewOnSuccessfulSignIn(mActiveAccountView, true);
            hideMasterPasswordFld();
            // The migration prompt is flagged for this account when the migration check says so or
            // when the caller asked for it.
            if (B5MigrationUtils.shouldCheckToMigrateAfterSync(getContext())
                    || getIntent().getBooleanExtra("SHOW_MIGRATION_AFTER_SIGNUP", false)) {
                MyPreferencesMgr.setShowAccountMigration(getContext(), syncResult.getAccountUuid());
            }
        } else {
            AlertDialog alertDialog = null;
            // For rejected credentials, the dialog offers a manual add prefilled with this backup
            // entry's email, account key and server through an add-account URL.
            if (syncResult.getSyncStatus() == Enumerations.SyncStatusEnum.INVALID_CREDENTIALS) {
                mDrSyncMsgs.append("INVALID CREDENTIALS");
                CharSequence accountUuid = ((TextView) mActiveAccountView.findViewById(R.id.accountUuid)).getText();
                final B5BackupAgent.B5AccountDetails b5AccountDetails = mBackupAccountsMap.get(accountUuid);

                AlertDialog.Builder builder = ActivityHelper.getAlertDialogBuilder(B5RestoreAccountActivity.this,
                        getString(R.string.b5DialogLoginFailedHeader),
                        getString(R.string.b5DialogSavedLoginFailedMsg),
                        getString(R.string.DismissBtn), null);
                builder.setPositiveButton(getString(R.string.b5AddManualLbl), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startManualSigninActivity(B5Utils.getAddAccountURLString(
                                b5AccountDetails.email, b5AccountDetails.accountKey, b5AccountDetails.serverUrl));
                    }
                });
                alertDialog = builder.create();
            } else {
                alertDialog = ActivityHelper.getB5SignInErrorDialog(syncResult, mDrSyncMsgs, this);
            }
            // getB5SignInErrorDialog may return null, in which case only the password field is
            // reset.
            if (alertDialog != null) {
                alertDialog.show();
            }
            // Re-enables the row that is still active and clears its password for a retry.
            showProgressBar(false);
        }

        // The log is saved after every outcome, success or failure.
        Utils.saveSyncLogToFile(getContext(), mDrSyncMsgs.toString());
    }

    @Override
    public void updateB5Progress(String... values) {
        // Only the second value is logged. Example: {"step", "Fetching"} appends "Fetching\n",
        // while a one-element array or an empty second value adds nothing.
        if (values != null && values.length > 1 && !TextUtils.isEmpty(values[1])) {
            mDrSyncMsgs.append(values[1] + "\n");
        }
    }

    @Override
    public Context getContext() {
        // Returns the application context rather than the activity.
        return getApplicationContext();
    }

    @Override
    public String getMasterPwd() {
        // Returns an empty string when no row is open.
        if (mActiveAccountView != null) {
            return ((MasterPwdFld) mActiveAccountView.findViewById(R.id.masterPasswordFld)).getText().toString();
        }
        return "";
    }

    /**
     * Requests the app to be locked when this activity finishes.
     */
    public void setLockingAfterFinish() {
        mIsLockingAfterFinishRequired = true;
    }

    public boolean isLockRequired() {
        return mInvokedFromSettings;
    }

    /**
     * mafUrl is null for a plain manual add, or an add-account URL built from backup details to
     * prefill the form. The migration flag is forwarded unchanged.
     */
    private void startManualSigninActivity(String mafUrl) {
        ActivityHelper.hideKeyboard(this);
        startActivityForResult(new Intent(this, B5AccountActivity.class)
                .putExtra("ADD_ACCOUNT_URL", mafUrl)
                .putExtra("SHOW_MIGRATION_AFTER_SIGNUP", getIntent().getBooleanExtra("SHOW_MIGRATION_AFTER_SIGNUP", false)), REQUEST_CODE_SIGN_IN);
    }

    private void refreshAccountList() {
        // Counts the rows actually shown and feeds the plural label below.
        int i = 0;
        mAccountContainer.removeAllViews();
        for (Iterator<Map.Entry<String, B5BackupAgent.B5AccountDetails>> iterator = mBackupAccountsMap.entrySet().iterator(); iterator.hasNext(); ) {
            ++i;
            Map.Entry<String, B5BackupAgent.B5AccountDetails> accountDetailsEntry = iterator.next();
            B5BackupAgent.B5AccountDetails b5AccountDetails = accountDetailsEntry.getValue();
            View accountItemView = getLayoutInflater().inflate(R.layout.b5_restore_account_list, null, false);
            TextView accountUuid = (TextView) accountItemView.findViewById(R.id.accountUuid);
            TextView accountName = (TextView) accountItemView.findViewById(R.id.accountName);
            TextView accountEmail = (TextView) accountItemView.findViewById(R.id.accountEmail);

            accountUuid.setText(accountDetailsEntry.getKey());
            accountName.setText(b5AccountDetails.accountName);
            accountEmail.setText(b5AccountDetails.email);

            // Accounts already in the collection are hidden when they existed at open from
            // settings, with the count undone. Otherwise they show checked and disabled.
            if (AccountsCollection.getAccountFromUserUuid(accountDetailsEntry.getKey()) != null) {
                if (mInvokedFromSettings && mPreviouslyAddedUserUuids.contains(accountDetailsEntry.getKey())) {
                    i--;
                    continue;
                } else {
                    updateAccountViewOnSuccessfulSignIn(accountItemView, false);
                }
            } else {
                // Only rows not yet added get a tap listener, so only they can open a password
                // field.
                mHasAvailableAccountsForSignIn = true;
                accountItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!mIsSyncInProgress) {
                            // Tapping the open row closes it; tapping another row closes the open
                            // one and opens the tapped one.
                            boolean showingTapAccount = mActiveAccountView != null && mActiveAccountView == view;
                            hideMasterPasswordFld();
                            if (!showingTapAccount) {
                                showMasterPasswordFld(view);
                            }
                        }
                    }
                });
            }
            mAccountContainer.addView(accountItemView);

            // A divider follows each shown row unless its map entry is the last one; rows skipped
            // above get none.
            if (iterator.hasNext()) {
                ImageView divider = new ImageView(this);
                divider.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                divider.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.list_divider_with_inset));
                divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.list_divider_height)));
                mAccountContainer.addView(divider);
            }
        }
        ActivityHelper.hideKeyboard(this);

        // Example: three backup accounts with one hidden from settings leave i at 2, so the label
        // uses the plural text for 2, in upper case.
        mAccountsFoundLbl.setText(Utils.getQuantityArr(this, R.plurals.B5FoundAccountsMsg, i)[0].toUpperCase());

        // no backed up account is left to sign in to, hence launch the manual sign in activity
        if (!mHasAvailableAccountsForSignIn) {
            startManualSigninActivity(null);
        }
    }

    private void updateAccountViewOnSuccessfulSignIn(final View accountItemView, boolean showSignInSuccessAnimation) {
        final ImageView statusIcon = (ImageView) accountItemView.findViewById(R.id.addAccountIcon);

        // In the animated path the icon is swapped when the fade-in starts, so the check mark
        // fades in.
        if (showSignInSuccessAnimation) {
            Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    statusIcon.setImageDrawable(ContextCompat.getDrawable(B5RestoreAccountActivity.this, R.drawable.ic_success_check));
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            statusIcon.startAnimation(animation);
        } else {
            statusIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_success_check));
        }
        // Disables the row so it can no longer be tapped, and enables Continue.
        accountItemView.setEnabled(false);
        mContinueBtn.setEnabled(true);
    }

    private void showMasterPasswordFld(View activeAccountView) {
        View passwordFrame = activeAccountView.findViewById(R.id.masterPasswordFrame);
        MasterPwdFld masterPasswordFld = (MasterPwdFld) passwordFrame.findViewById(R.id.masterPasswordFld);
        // The field is cleared every time a row is opened.
        masterPasswordFld.setText("");
        masterPasswordFld.setOnEditorActionListener(this);
        passwordFrame.setVisibility(View.VISIBLE);
        masterPasswordFld.requestFocus();
        ActivityHelper.showKeyboard(this);
        // Set last; the tap listener has already closed any previously open row.
        mActiveAccountView = activeAccountView;
    }

    private void hideMasterPasswordFld() {
        // Does nothing when no row is open.
        if (mActiveAccountView != null) {
            View passwordFrame = mActiveAccountView.findViewById(R.id.masterPasswordFrame);
            MasterPwdFld masterPasswordFld = (MasterPwdFld) passwordFrame.findViewById(R.id.masterPasswordFld);
            ActivityHelper.hideKeyboard(this);
            masterPasswordFld.clearFocus();
            passwordFrame.setVisibility(View.GONE);
            mActiveAccountView = null;
        }
    }

    private void showProgressBar(boolean show) {
        // Does nothing when no row is open.
        if (mActiveAccountView != null) {
            View passwordFrame = mActiveAccountView.findViewById(R.id.masterPasswordFrame);
            MasterPwdFld masterPasswordFld = (MasterPwdFld) passwordFrame.findViewById(R.id.masterPasswordFld);
            ProgressBar progressBar = (ProgressBar) passwordFrame.findViewById(R.id.progress_bar);
            ImageView signInBtn = (ImageView) passwordFrame.findViewById(R.id.signInBtn);

            if (show) {
                ActivityHelper.hideKeyboard(this);
                masterPasswordFld.clearFocus();
                masterPasswordFld.setEnabled(false);
                signInBtn.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                masterPasswordFld.setEnabled(true);
                signInBtn.setVisibility(View.VISIBLE);
                // Reverting clears the typed password, so a retry needs it entered again.
                masterPasswordFld.setText("");
                masterPasswordFld.requestFocus();
                ActivityHelper.showKeyboard(this);
            }
        }
    }

    private void removeAllB5Accounts() {
        for (Account account : AccountsCollection.getAccounts()) {
            try {
                // A failed deletion is logged and the loop moves on; the added flag is cleared
                // even if some deletions failed.
                B5Utils.deleteAccount(this, account);
            } catch (AppInternalError e) {
                LogUtils.logMsg("Error deleting account (" + account.mUuid + "): " + Utils.getStacktraceString(e));
            }
        }
        mHasAddedNewAccount = false;
    }

    @Override
    public void finish() {
        // This applies only when an account was added. A pending lock request wins; otherwise,
        // from settings, a sync of all accounts is launched unless an app lock is already
        // requested. Either way the caller receives the success code.
        if (mHasAddedNewAccount) {
            if (mIsLockingAfterFinishRequired) {
                LogUtils.logLockMsg("B5RestoreAccountActivity.finish() setRequestAppLock(true)");
                LockMgr.setRequestAppLock(this, true);
            } else if (mInvokedFromSettings && !LockMgr.isAppLockRequested()) {
                ActivityHelper.launchSyncAllB5Accounts(this);
            }
            setResult(Enumerations.SyncStatusEnum.SUCCESS.hashCode());
        }
        // The receiver is dropped on every finish.
        unregisterReceiver();
        super.finish();
    }

    private void unregisterReceiver() {
        // Repeated calls do nothing once mReceiver is null.
        if (mReceiver != null && mLocalBroadcastMgr != null) {
            mLocalBroadcastMgr.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private void registerReceiver() {
        // Only one receiver per activity, so a second sign-in attempt reuses it.
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // The digit count is read from every broadcast and falls back to the default
                    // constant when absent.
                    mNoOfTotpDigits = intent.getIntExtra("_%TOKEN_DATA_TOTP_DIGITS_NO%_", CommonConstants.TOTP_DIGITS_NUMBER_DEFAULT);
                    if (intent.hasExtra("_%TOKEN_METHOD_TYPE%_")) {
                        mMfaCodeType = Enumerations.MFACodeType.getCodeType(intent.getIntExtra("_%TOKEN_METHOD_TYPE%_", Enumerations.MFACodeType.TOTP.ordinal()));
                    }
                    String action = intent.getAction();
                    // For WebAuthn the fallback is stored first. If the flow cannot start, the
                    // broadcast is handled as an input request below.
                    if (action.equals("_%BROADCAST_ASK_FOR_WEBAUTHN%_")) {
                        mMfaCodeTypeFallBack = Enumerations.MFACodeType.getCodeType(intent.getIntExtra("_%TOKEN_MFA_FALLBACK_METHOD%_", Enumerations.MFACodeType.TOTP.ordinal()));
                        // ask for input instead, if the webauthn flow could not be launched
                        if (!B5Utils.startWebAuthnFromBroadcastIntent(B5RestoreAccountActivity.this, intent)) {
                            action = "_%BROADCAST_ASK_FOR_INPUT_SYNC%_";
                        }
                    }
                    if (action.equals("_%BROADCAST_ASK_FOR_INPUT_SYNC%_")) {
                        // display again AccountActivity requesting for Token
                        processMfa(intent);
                    } else if (action.equals("_%LAUNCH_DUO_PAGE%_")) {
                        // In the background a Duo broadcast with null is sent instead of opening
                        // the Duo screen; the flag is set in both cases.
                        if (ActivityLifecycleHandler.isAppInBackground()) {
                            LogUtils.logB5Msg("app in background, cancel sync (no user action possible)");
                            ActivityHelper.sendDuoBroadcast(LocalBroadcastManager.getInstance(B5RestoreAccountActivity.this), null);
                        } else {
                            ActivityHelper.launchDuoActivity(B5RestoreAccountActivity.this, intent);
                        }
                        mDuoActivityLaunched = true;
                    }
                    // Handled in a separate if, apart from the input and Duo branches above.
                    if (action.equals("_%BROADCAST_EMAIL_CODE_DIGITS_PROVIDED%_")) {
                        mNoOfTotpDigits = intent.getIntExtra("_%TOKEN_DATA_TOTP_DIGITS_NO%_", CommonConstants.TOTP_DIGITS_NUMBER_DEFAULT);
                        // if a valid number count was passed
                        if (mNoOfTotpDigits > -999) {
                            mMfaCodeType = mMfaCodeTypeFallBack;
                            processMfa(intent);
                        } else {
                            // Otherwise a null code is broadcast for the fallback method.
                            ActivityHelper.sendMFACodeBroadcast(mLocalBroadcastMgr, null, mMfaCodeTypeFallBack);
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("_%BROADCAST_ASK_FOR_INPUT_SYNC%_");
            intentFilter.addAction("_%LAUNCH_DUO_PAGE%_");
            intentFilter.addAction("_%BROADCAST_ASK_FOR_WEBAUTHN%_");
            intentFilter.addAction("_%BROADCAST_EMAIL_CODE_DIGITS_PROVIDED%_");
            mLocalBroadcastMgr.registerReceiver(mReceiver, intentFilter);
        }
    }

    private void processMfa(Intent intent) {
        Intent startIntent = new Intent(this, B5AccountActivity.class);
        startIntent.putExtra("_%TOKEN_LAUNCH_TYPE%_", Enumerations.LaunchTypeEnum.B5_ASK_FOR_INPUT);
        startIntent.putExtra("_%TOKEN_DATA_TOTP_DIGITS_NO%_", mNoOfTotpDigits);
        startIntent.putExtra("_%TOKEN_METHOD_TYPE%_", mMfaCodeType.ordinal());
        // The intent is null on the WebAuthn fallback path, so no account uuid extra is copied.
        if (intent != null && intent.hasExtra("_%TOKEN_ACCOUNT_UUID%_")) {
            startIntent.putExtra("_%TOKEN_ACCOUNT_UUID%_", intent.getStringExtra("_%TOKEN_ACCOUNT_UUID%_"));
            LogUtils.logB5Msg("TOKEN_ACCOUNT_UUID:" + intent.getStringExtra("_%TOKEN_ACCOUNT_UUID%_"));
        }
        // Needs an open row; its backup details prefill the code-entry screen through the
        // add-account URL.
        CharSequence accountUuid = ((TextView) mActiveAccountView.findViewById(R.id.accountUuid)).getText();
        B5BackupAgent.B5AccountDetails b5AccountDetails = mBackupAccountsMap.get(accountUuid);
        startIntent.putExtra("ADD_ACCOUNT_URL", B5Utils.getAddAccountURLString(
                b5AccountDetails.email, b5AccountDetails.accountKey, b5AccountDetails.serverUrl));
        LogUtils.logB5Msg(b5AccountDetails.printAccountDetails());
        startActivityForResult(startIntent, REQUEST_CODE_SIGN_IN);
        LogUtils.logB5Msg("launching B5AccountActivity...");
        // Keeps the onStop that follows from changing the lock flag while code entry is on screen.
        mMfaScreenLaunched = true;
    }
}
