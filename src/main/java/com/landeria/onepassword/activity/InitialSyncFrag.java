/*
 * Runs the first sync of a keychain for the host InitialSyncActivity: it takes the master
 * password, starts a sync task, and updates its own views from the sync callbacks it implements.
 * The Sync button and the Enter key both call performSync. performSync reads the keychain path
 * from the host, picks a Dropbox, Dropbox OPVault or local SyncTaskAbs, and runs it with this
 * fragment as its callback target. onStartSync, updateProgress, onAskingForMerge, onFinishSync and
 * onCancelSync then drive the views. They share mSyncInProgress, the mDrSyncReport log, the button
 * label (which decides what a click does) and the button tag (the last sync status).
 */
package com.landeria.onepassword.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.control.MasterPwdFld;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.action.SyncActionIface;
import com.landeria.onepassword.sync.action.SyncActionOpvIface;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.sync.task.SyncTaskAbs;
import com.landeria.onepassword.sync.task.SyncTaskDropbox;
import com.landeria.onepassword.sync.task.SyncTaskDropboxOpv;
import com.landeria.onepassword.sync.task.SyncTaskLocal;

/**
 * Initial sync fragment.
 */
public class InitialSyncFrag extends Fragment implements SyncActionIface, View.OnClickListener, SyncActionOpvIface {
    /**
     * The confirm-master-password area; showLocalStorageSelector shows either this or
     * mLocalStorageSelector, never both.
     */
    private ConstraintLayout mContainer;
    private Button mSyncBtn;
    private View mSpinner;
    private View mContentView;
    private TextView mSyncFeedbackFld;
    /**
     * Last progress text that was not a control token; flashed in the password field when a sync
     * ends as FAILED.
     */
    private String mLastSyncMsg;
    private MasterPwdFld mPasswordFld;
    /**
     * Set by performSync and cleared by onFinishSync; it blocks Up navigation and keeps the text
     * watcher from enabling the button mid-sync.
     */
    private boolean mSyncInProgress;
    /**
     * Sync log: emptied in onStartSync, extended by updateProgress, onFinishSync and onCancelSync,
     * then written out with Utils.saveSyncLogToFile.
     */
    private StringBuffer mDrSyncReport = new StringBuffer();
    private Enumerations.KeychainLocationEnum mKeychainLocationEnum;
    /**
     * Re-read from the host on each performSync; saved to preferences only when a sync succeeds.
     */
    private String mKeychainSyncPath;
    /**
     * Taken from the field when a sync starts and handed to the task through getMasterPwd.
     */
    private String mMasterPwd;
    private LinearLayout mLocalStorageSelector;
    private ProgressBar mVaultSpinner;
    private LinearLayout mVaultListContainer;
    private RecyclerView mSelectionRecyler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without a parent, so the root takes no layout params from the container; the
        // returned view is attached by the fragment system.
        mContentView = inflater.inflate(R.layout.initial_sync_frag, null);

        mSyncBtn = mContentView.findViewById(R.id.doSyncBtn);
        mSyncBtn.setOnClickListener(this);

        mSpinner = mContentView.findViewById(R.id.spinner);
        mSyncFeedbackFld = mContentView.findViewById(R.id.syncFeedback);
        mPasswordFld = mContentView.findViewById(R.id.remoteKeychainPwd);
        mContainer = mContentView.findViewById(R.id.confirmMasterPwd);

        mLocalStorageSelector = mContentView.findViewById(R.id.local_storage_selector);
        mSelectionRecyler = mContentView.findViewById(R.id.selector_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        mSelectionRecyler.setLayoutManager(linearLayoutManager);

        // Vault selector.
        mVaultListContainer = mContentView.findViewById(R.id.vault_list_container);
        mVaultSpinner = mContentView.findViewById(R.id.vault_spinner);

        // Start state: password area shown, storage selector hidden, vault list hidden with its
        // spinner showing. setControlsStatus then clears the field and wires its listeners.
        showLocalStorageSelector(false);
        toggleVaultList(false);
        setControlsStatus();

        return mContentView;
    }

    /**
     * Replaces the selector list's adapter and forces a full rebind; null just clears the list.
     */
    void setRecylerAdapter(RecyclerView.Adapter adapter) {
        mSelectionRecyler.setAdapter(adapter);
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * true shows the vault list, hides its spinner and titles the action bar "choose a vault";
     * false reverses all three. The action bar is skipped when the fragment has no activity.
     */
    void toggleVaultList(boolean show) {
        ActionBar ab = null;
        if(getActivity() != null) {
            ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
        }
        if (show) {
            mVaultListContainer.setVisibility(View.VISIBLE);
            mVaultSpinner.setVisibility(View.GONE);
            if (ab != null) {
                ab.setTitle(R.string.ChooseAVault);
            }
        } else {
            mVaultListContainer.setVisibility(View.GONE);
            mVaultSpinner.setVisibility(View.VISIBLE);
            if (ab != null) {
                ab.setTitle(R.string.LocalStorageHeading);
            }
        }
    }

    /**
     * Switches between the password area and the local storage selector.
     */
    void showLocalStorageSelector(boolean show) {
        if (show) {
            mContainer.setVisibility(View.GONE);
            mLocalStorageSelector.setVisibility(View.VISIBLE);
        } else {
            mContainer.setVisibility(View.VISIBLE);
            mLocalStorageSelector.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needed so onOptionsItemSelected receives the Home item. The cast below assumes the host
        // is InitialSyncActivity.
        setHasOptionsMenu(true);
        InitialSyncActivity activity = (InitialSyncActivity) getActivity();
        mKeychainLocationEnum = activity.getKeychainLocationEnum();

        ImageView iv = mContentView.findViewById(R.id.dropboxLogo);
        // Dropbox gets the Dropbox logo; every other location, Wi-Fi included, gets the storage
        // icon.
        iv.setImageResource(mKeychainLocationEnum == Enumerations.KeychainLocationEnum.KEYCHAIN_DROPBOX ?
                R.drawable.setup_icon_dropbox_large : R.drawable.setup_icon_storage_large);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        super.onOptionsItemSelected(menuItem);

        // Home finishes the activity unless a sync is running. Returning false leaves the event
        // unconsumed.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                final Activity act = getActivity();
                if (act != null) {
                    if (isSyncInProgress()) {
                        // Block back button if sync is in progress
                        ActivityHelper.showToast(act, R.string.WaitTillSyncCompletedMsg);
                    } else {
                        act.finish();
                    }
                }
                break;
        }
        return false;
    }

    @Override
    public Context getContext() {
        // Returns the host activity, so this is null while the fragment is detached.
        return getActivity();
    }

    @Override
    public String getMasterPwd() {
        return mMasterPwd;
    }

    @Override
    public void onStartSync() {
        // Each run's log starts empty. Clearing the button text also makes onClick ignore the
        // button until a label is set again.
        mDrSyncReport.setLength(0);
        mPasswordFld.setVisibility(View.INVISIBLE);
        mSyncBtn.setVisibility(View.INVISIBLE);
        mSyncBtn.setText(null);
        mSyncFeedbackFld.setVisibility(View.VISIBLE);

        int strId;
        // Dropbox and Wi-Fi have their own labels; any other location uses the local label.
        switch (mKeychainLocationEnum) {
            case KEYCHAIN_DROPBOX:
                strId = R.string.SyncDboxLbl;
                break;
            case KEYCHAIN_WIFI:
                strId = R.string.SyncWiFiLbl;
                break;
            default:
                strId = R.string.SyncLocalLbl;
                break;
        }

        mSyncFeedbackFld.setText(strId);
        mSpinner.setVisibility(View.VISIBLE);

        ActivityHelper.hideKeyboard(getActivity(), mPasswordFld);
    }

    @Override
    public void onFinishSync(final SyncResult syncResult) {
        final Activity activity = getActivity();
        if (activity != null) {
            String[] args = Utils.getStringArr(getContext(), R.string.FinishSyncMsg,
                    new String[]{Utils.getCurrentDateTimeString()});

            // The second element of the formatted finish message, which includes the current date
            // and time, closes the log.
            mDrSyncReport.append("\n" + args[1]);

            switch (syncResult.getSyncStatus()) {
                case KNOWN_ERROR:
                case RECOVERABLE:
                case INVALID_LOGIN:
                case CANCELLED:
                    // CANCELLED only resets the controls and keeps the typed password.
                    // INVALID_LOGIN flashes a message in the field, which then clears. KNOWN_ERROR
                    // and RECOVERABLE show a dialog and clear the password.
                    if (syncResult.getSyncStatus() != Enumerations.SyncStatusEnum.CANCELLED) {
                        if (syncResult.getSyncStatus() != Enumerations.SyncStatusEnum.INVALID_LOGIN) {
                            Dialog dr;
                            dr = ActivityHelper.getSyncErrorDialog(getActivity(), syncResult.getSyncStatus());
                            dr.show();

                            mPasswordFld.setText("");
                        } else {
                            mPasswordFld.flashMsg(getString(R.string.InvalidPwdSimpleMsg), 2000, false, true);
                        }
                    }

                    mSyncFeedbackFld.setVisibility(View.GONE);
                    mSyncFeedbackFld.setText("");
                    mSpinner.setVisibility(View.GONE);
                    mPasswordFld.setVisibility(View.VISIBLE);
                    ActivityHelper.showKeyboard(activity, mPasswordFld, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    mSyncBtn.setVisibility(View.VISIBLE);
                    mSyncBtn.setText(R.string.SyncBtnLbl);
                    // Only CANCELLED keeps the typed password, so only then can the button be
                    // re-enabled right away. In the other cases typing re-enables it through the
                    // text watcher.
                    mSyncBtn.setEnabled(syncResult.getSyncStatus() == Enumerations.SyncStatusEnum.CANCELLED
                            && !TextUtils.isEmpty(mPasswordFld.getText()));

                    break;
                // The button becomes "report results", so onClick now takes the report branch
                // using the tag set below. The keyboard and button come back after 2000 ms, the
                // same length as the flashed message.
                case FAILED:
                    mSyncFeedbackFld.setVisibility(View.GONE);
                    mSyncFeedbackFld.setText("");
                    mSpinner.setVisibility(View.GONE);
                    mPasswordFld.setVisibility(View.VISIBLE);
                    mPasswordFld.flashMsg(mLastSyncMsg, 2000, false, true);
                    mSyncBtn.setText(R.string.ReportSyncResultsBtn);
                    mSyncBtn.setVisibility(View.VISIBLE);

                    Utils.delayAction(new Runnable() {
                        @Override
                        public void run() {
                            ActivityHelper.showKeyboard(activity, mPasswordFld, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                            mSyncBtn.setEnabled(true);
                        }
                    }, 2000);

                    break;
                // Location, path and the sync flag are saved before the activity finishes 800 ms
                // later and the primary vault sync is launched.
                case SUCCESS:
                    //  Set keychain location.
                    MyPreferencesMgr.setKeychainFileLocationEnum((InitialSyncActivity) getActivity(),
                            mKeychainLocationEnum);

                    // Set keychain file path.
                    MyPreferencesMgr.setKeychainFilePath(getActivity(), mKeychainSyncPath);

                    // Enable Sync.
                    MyPreferencesMgr.setSyncEnabled(getActivity(), true);

                    Utils.delayAction(new Runnable() {
                        @Override
                        public void run() {
                            activity.finish();

                            ActivityHelper.launchSyncPrimaryVault((AbstractActivity) getActivity());
                        }
                    }, 800);

                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);
                    // Tells listeners to select Favorites in the left menu when any record is a
                    // favorite, otherwise Categories.
                    Intent intent = new Intent("_%BROADCAST_SET_CONTROLS_MENU%_")
                            .putExtra("SELECTED_LEFT_MENU_ITEM",
                                    DbAdapter.getDbAdapter(getContext()).getRecordMgr().hasFavorites() ?
                                            NavMenuFrag.NavMenuItem.FAVORITES :
                                            NavMenuFrag.NavMenuItem.CATEGORIES);
                    broadcastManager.sendBroadcast(intent);

                    break;
            }

            // The log is saved for every status. The tag keeps the status for a later "report
            // results" click.
            Utils.saveSyncLogToFile(getContext(), mDrSyncReport.toString());

            mSyncInProgress = false;
            mSyncBtn.setTag(syncResult.getSyncStatus());
        }
    }

    @Override
    public void onCancelSync(final SyncResult syncResult) {
        // A cancel ends the whole setup: the final message is logged, the log is saved, and the
        // host activity closes.
        mDrSyncReport.append("\n" + syncResult.getFinalMsg());

        Utils.saveSyncLogToFile(getContext(), mDrSyncReport.toString());

        getActivity().finish();
    }

    @Override
    public void onAskingForMerge(final Handler uiHandler) {
        // One listener serves both dialog buttons. Positive sends the confirm token; any other
        // button sends the reject token.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Message msgObj = new Message();
                Bundle b = new Bundle();
                String token;

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Merge.
                    token = "_%TOKEN_CONFIRM_MERGE%_";
                } else {
                    // Don't merge.
                    token = "_%TOKEN_REJECT_MERGE%_";
                }
                // The token is both the key and the value, so the receiver only needs to check
                // which key is present. Example: positive gives {"_%TOKEN_CONFIRM_MERGE%_":
                // "_%TOKEN_CONFIRM_MERGE%_"}.
                b.putString(token, token);
                msgObj.setData(b);
                uiHandler.sendMessage(msgObj);
            }
        };

        Dialog dr = ActivityHelper.getMergeDataDialog(getActivity(), onClickListener, onClickListener);
        dr.show();
    }

    @Override
    public void onPwdRequested(Handler uiHandler, String encKey) {
    }

    @Override
    public void updateProgress(String... msg) {
        // msg[0] is read with no length check, so callers must pass at least one value. Empty text
        // and the three control tokens never reach the status field. Example: ("Downloading", "got
        // file") shows "Downloading" and adds "got file" to the log.
        if (!TextUtils.isEmpty(msg[0]) && !msg[0].equals("_%PASSWORD_TOKEN%_") &&
                !msg[0].equals("_%SECRET_TOKEN%_") && !msg[0].equals("_%ASK_FOR_MERGE_TOKEN%_")) {
            mSyncFeedbackFld.setText(msg[0]);
            mLastSyncMsg = msg[0];
        }

        // The optional second value goes only into the log, never on screen.
        if (msg.length > 1 && !TextUtils.isEmpty(msg[1])) {
            mDrSyncReport.append("\n" + msg[1]);
        }
    }

    @Override
    public void onClick(View v) {

        if (getActivity() == null)
            return;

        // The button label decides the action: the Sync label starts a sync; any other label needs
        // a status tag from a finished sync before it opens the report.
        if (mSyncBtn.getText().toString().equals(getText(R.string.SyncBtnLbl))) {
            performSync();
        } else if (mSyncBtn.getTag() != null) {
            ActivityHelper.doReportSyncResults(getActivity(), (Enumerations.SyncStatusEnum) mSyncBtn.getTag());
        }
    }

    public boolean isSyncInProgress() {
        // Read by onOptionsItemSelected to block Up navigation while a sync runs.
        return mSyncInProgress;
    }

    @Override
    public void refreshResultSet() {
    }

    //-- private methods.

    private void performSync() {
        // Check if Keychain path is set, if not locate it.
        InitialSyncActivity act = (InitialSyncActivity) getActivity();
        // With no path the host is asked to find one. With a path but an empty password nothing
        // happens.
        mKeychainSyncPath = act.getKeychainSyncPath();

        if (!TextUtils.isEmpty(mKeychainSyncPath)) {
            mMasterPwd = mPasswordFld.getText().toString();
            if (!TextUtils.isEmpty(mMasterPwd)) {
                //Begin Sync
                mSyncInProgress = true;
                // Disabled so another tap or Enter can't start a second task; the text watcher
                // keeps it disabled while the flag is set.
                mSyncBtn.setEnabled(false);

                // For Dropbox the format picks the task class; the local task gets the format as a
                // flag.
                boolean keychain_is_opvault = Utils.isKeychainFormatOpv(mKeychainSyncPath);
                SyncTaskAbs syncTask;
                if (mKeychainLocationEnum == Enumerations.KeychainLocationEnum.KEYCHAIN_DROPBOX) {
                    if (keychain_is_opvault) {
                        syncTask = new SyncTaskDropboxOpv(this);
                    } else {
                        syncTask = new SyncTaskDropbox(this);
                    }
                } else {
                    syncTask = new SyncTaskLocal(this, keychain_is_opvault);
                }
                syncTask.setKeychainSyncPath(mKeychainSyncPath);
                // Runs on the shared thread pool rather than AsyncTask's default serial executor.
                syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            ((InitialSyncActivity) getActivity()).launchPathFinderTask();
        }
    }

    private void setControlsStatus() {
        // Starts with an empty, focused field; the keyboard opens after a 100 ms delay.
        mPasswordFld.setText(null);
        mPasswordFld.requestFocus();
        Utils.delayAction(new Runnable() {
            @Override
            public void run() {
                ActivityHelper.showKeyboard(getActivity(), mPasswordFld, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }, 100);

        mPasswordFld.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Enter starts a sync, which performSync ignores if the password is empty.
                // Returning true consumes every editor action, so focus stays in the field.
                if (ActivityHelper.isEditorActionEnterKey(actionId, event)) {

                    performSync();
                }

                // Keep focus in password field when Enter is pressed.
                return true;
            }
        });

        mPasswordFld.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing restores the Sync label, turning a "report results" button back into
                // Sync. Deleting all text keeps the label but disables the button.
                if (s.length() > 0) {
                    mSyncBtn.setText(R.string.SyncBtnLbl);
                }

                mSyncBtn.setEnabled(!mSyncInProgress && (s.length() > 0));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
        });
    }
}
