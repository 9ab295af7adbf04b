/*
 * Runs one Wi-Fi sync session. It finds network services through NsdHelper, lists them, resolves
 * the one the user taps, then starts a SyncTaskWiFi and answers its requests for a secret, a
 * master password or a merge confirmation. Discovery events arrive through mNsdHandler as Bundles
 * keyed "serviceInfo", "messageStr" and "debugStr". The sync task calls back through the
 * SyncActionWiFiIface methods and is answered by sending Messages to the Handler it hands over.
 * mSyncStageEnum tracks the step and picks the token each reply carries, and mDrSyncReport
 * collects every logged line for saving to the sync log.
 */
package com.landeria.onepassword.activity.wifi;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.nsd.NsdServiceInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.AbstractActivity;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.control.MasterPwdFld;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.SpannableStringFormatter;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.wifi.sync.ResolveServiceIface;
import com.landeria.onepassword.wifi.sync.SyncActionWiFiIface;
import com.landeria.onepassword.wifi.sync.SyncTaskWiFi;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Both interface implementations funnel into the same UI state: ResolveServiceIface covers service
 * resolution and SyncActionWiFiIface covers the sync task's requests and results.
 */
public class WiFiSyncActivity extends AbstractActivity implements SyncActionWiFiIface, ResolveServiceIface {

    /**
     * Only the password, secret and finished stages change behaviour. performSync picks its reply
     * token from them, and onBackPressed and doCleanupForFailure use them to decide whether to
     * send a cancel token.
     */
    private enum SyncStageEnum {
        SYNC_STARTED, ASKING_FOR_PWD, ASKING_FOR_PWD_AGAIN, ASKING_FOR_SECRET, SYNC_COMPLETED_SUCCESS, SYNC_COMPLETED_FAILURE, SYNC_CANCELLED;
    }

    private LinearLayout mEnterDataPanel;
    private MasterPwdFld mDataEntryFld;
    private Button mSyncBtn;
    private TextView mSyncFeedbackView;
    private TextView mUserMsgLine1View;
    private TextView mUserMsgLine2View;
    private View mSpinner1;
    private View mSpinner2;
    private LinearLayout mScrollerInternalPanel;
    private ScrollView mScroller;
    private NsdServiceInfo mChoosenService;

    private FileWriter mLogFileWriter;
    private String mLogFileName;
    private StringBuffer mDrSyncMsgs = new StringBuffer();
    /**
     * Receives one "\n "-prefixed debug line per addMsgToLogFile call, and is written out whole by
     * Utils.saveSyncLogToFile.
     */
    private StringBuffer mDrSyncReport = new StringBuffer();

    private Handler mNsdHandler;
    /**
     * Stays null until the sync task hands over its Handler. performSync treats null as "task not
     * started yet" and creates the task instead of replying.
     */
    private Handler mSyncTaskHandler;

    /**
     * Holds at most one entry per service name, maintained by the found/lost branch of
     * mNsdHandler.
     */
    private List<NsdServiceInfo> mServicesAvail = new ArrayList<>();
    private NsdHelper mNsdHelper;
    private SyncStageEnum mSyncStageEnum;
    private LinearLayout mScrollerHolderPanel;
    private View mLogo;

    private boolean mInvokedFromSettings;
    /**
     * Counts repeated password requests. It is never reset within the activity, so it keeps
     * growing across all password rejections.
     */
    private int retryCount = 0;
    private View mProgressPanel;
    private View mListDivider;
    /**
     * Computed in onStop and read in finish, so the lock is only requested when the activity was
     * stopped while a sync was running.
     */
    private boolean mIsLockingAfterFinishRequired = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_sync_activity);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.wifi_sync_title);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        ActivityHelper.requestPortraitOrientationOnPhone(this);

        // Every session starts here. Only onPwdRequested, onSecretRequested and the finish and
        // cancel callbacks move it on.
        mSyncStageEnum = SyncStageEnum.SYNC_STARTED;

        // When the activity is launched from settings, back-navigation keeps the encryption key
        // record and no app lock is requested on finish.
        mInvokedFromSettings = getIntent().getBooleanExtra("INVOKED_FROM_SETTINGS_TOKEN", false);

        mUserMsgLine1View = (TextView) findViewById(R.id.userMessageLine1);
        // The first element of the array from Utils.getStringArr is the on-screen text. The same
        // pattern, index 0 for display and index 1 for debug, is used throughout.
        mUserMsgLine1View.setText(Utils.getStringArr(this, R.string.WiFiSyncDiscoveryStartedMsg, null)[0]);
        mUserMsgLine2View = (TextView) findViewById(R.id.userMessageLine2);
        mScrollerInternalPanel = (LinearLayout) findViewById(R.id.scrollerInternalPanel);
        mSpinner1 = findViewById(R.id.spinner1);
        mSpinner2 = findViewById(R.id.spinner2);
        mEnterDataPanel = (LinearLayout) findViewById(R.id.enterDataPanel);
        mSyncBtn = (Button) findViewById(R.id.doSyncBtn);
        mDataEntryFld = (MasterPwdFld) findViewById(R.id.remoteKeychainPwd);
        mDataEntryFld.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        mScrollerHolderPanel = (LinearLayout) findViewById(R.id.scrollerHolderPanel);
        mScroller = (ScrollView) findViewById(R.id.servicesSroller);

        // The entry field first takes the secret, so the text stays visible. onPwdRequested
        // switches it to a password mask, and onSecretRequested switches it back.
        mDataEntryFld.setTransformationMethod(new SingleLineTransformationMethod());

        // Setup views
        mSyncFeedbackView = (TextView) findViewById(R.id.syncFeedback);
        mLogo = findViewById(R.id.logo);
        mProgressPanel = findViewById(R.id.progressPanel);
        mListDivider = findViewById(R.id.list_divider);

        initLogWriterForDebug();

        // A Handler built with no Looper argument binds to the thread that creates it, here the UI
        // thread. NsdHelper events are therefore handled where views may be touched.
        mNsdHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                NsdServiceInfo serviceInfo = msg.getData().getParcelable("serviceInfo");
                String msgStr = msg.getData().getString("messageStr");
                String debugStr = msg.getData().getString("debugStr");

                // Messages without a serviceInfo are status notes and are only logged.
                if (serviceInfo != null) {
                    // Resolution results arrive as sentinel strings in messageStr rather than as a
                    // separate message type.
                    if (msgStr.equals("_%SERVICE_RESOLVED%_")) {
                        onServiceResolved(serviceInfo);
                    } else if (msgStr.equals("_%FALIED_RESOLUTION%_")) {
                        onResolveFailed(serviceInfo, msg.getData().getInt("_%FALIED_RESOLUTION%_ERR_CODE%_"));
                    } else {
                        int isServiceFound = msg.getData().getInt("serviceFound");
                        boolean isInList = false;
                        // Normalises the flag, so any positive value means "found" and zero or
                        // negative means "lost".
                        isServiceFound = isServiceFound > 0 ? 1 : 0;
                        addMsgToLogFile(msgStr, debugStr, null);

                        // Matching is by service name only. Removing inside the for-each is
                        // followed at once by break, so the iterator is never advanced after the
                        // list changes.
                        for (NsdServiceInfo oldInfo : mServicesAvail) {
                            if (oldInfo.getServiceName().equals(serviceInfo.getServiceName())) {

                                if (isServiceFound == 1) {
                                    isInList = true;
                                } else {
                                    mServicesAvail.remove(oldInfo);
                                }
                                break;
                            }
                        }

                        // Example: "found A" twice leaves one entry for A, a later "lost A"
                        // removes it, and a "lost B" for an unknown name changes nothing.
                        if (isServiceFound == 1 && !isInList) {
                            mServicesAvail.add(serviceInfo);
                        }
                        // The visible list is rebuilt from mServicesAvail after every found or
                        // lost event.
                        showServices();
                    }
                } else {
                    addMsgToLogFile(msgStr, debugStr, null);
                }
            }
        };
        // setup Nsd instance and start discovery for services
        mNsdHelper = new NsdHelper(this, mNsdHandler);
        // initializeNsd must come before discoverServices. Discovery keeps running until
        // onServiceResolved or doCleanupForFailure stops it.
        mNsdHelper.initializeNsd();
        mNsdHelper.discoverServices();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Lock only if the user leaves mid-sync in a flow not started from settings.
        mIsLockingAfterFinishRequired =
            !mInvokedFromSettings && OnePassApp.isSyncInProgress();
    }

    @Override
    public void finish() {
        if (mIsLockingAfterFinishRequired) {
            LogUtils.logLockMsg("WiFiSyncActivity.finish() setRequestAppLock(true)");
            LockMgr.setRequestAppLock(this, true);
        }
        super.finish();
    }

    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.doSyncBtn:
                performSync();
                break;
            case R.id.syncReportBtn:
                // The report button always reports FAILED, because onFinishSync shows it only for
                // failure statuses.
                ActivityHelper.doReportSyncResults(this, Enumerations.SyncStatusEnum.FAILED);
                break;
            default:
                // Do nothing
                break;
        }
    }

    public boolean isLockRequired() {
        // Returns true only for the settings entry path, so the standalone flow runs without the
        // base activity's lock check.
        return mInvokedFromSettings;
    }

    @Override
    public void onBackPressed() {
        // A successful sync leaves directly. Cancelled or failed syncs clean up before leaving.
        // Any in-progress stage is treated as a user cancel, so the task is told via a cancel
        // token if it has a Handler.
        switch (mSyncStageEnum) {
            case SYNC_COMPLETED_SUCCESS:
                super.onBackPressed();
                break;
            case SYNC_CANCELLED:
            case SYNC_COMPLETED_FAILURE:
                // Break down temporary encryption key if there is one
                if (!mInvokedFromSettings) {
                    // The temporary key record is dropped only outside the settings flow. Inside
                    // settings the existing key stays.
                    RecordMgr.setEncrKeyRec(null);
                }
                // Passes true only for SYNC_CANCELLED, so a cancel token is sent only then and
                // never after a failure.
                doCleanupForFailure(mSyncStageEnum == SyncStageEnum.SYNC_CANCELLED);
                super.onBackPressed();
                break;
            default:
                doCleanupForFailure(true);
                super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // The toolbar home button follows exactly the same cleanup path as the hardware back
            // key.
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStartSync(Handler syncTaskHandler) {
        mSyncTaskHandler = syncTaskHandler;
    }

    @Override
    public void onFinishSync(SyncResult syncResult) {
        mEnterDataPanel.setVisibility(View.GONE);
        mSpinner2.setVisibility(View.GONE);

        Enumerations.SyncStatusEnum syncStatus = syncResult.getSyncStatus();
        int resId;
        mUserMsgLine1View.setText(R.string.WiFiSyncTaskSocketDisconnectedMsg);

        // The report button is shown for any failure except a server-side error or a recoverable
        // one. In those two cases the server message or the retry dialog already explains the
        // problem.
        findViewById(R.id.syncReportBtn).setVisibility(
            syncStatus != Enumerations.SyncStatusEnum.SUCCESS && syncStatus != Enumerations.SyncStatusEnum.WI_FI_SERVER_ERROR && syncStatus != Enumerations.SyncStatusEnum.RECOVERABLE ?
            View.VISIBLE : View.GONE);

        // Posting defers the scroll until the views updated above have been laid out.
        mScroller.post(new Runnable() {
            @Override
            public void run() {
                mScroller.fullScroll(View.FOCUS_DOWN);
            }
        });

        switch (syncStatus) {
            case SUCCESS:
                mSyncStageEnum = SyncStageEnum.SYNC_COMPLETED_SUCCESS;
                resId = R.string.WiFiSyncCompletedSuccess;
                // On success the keychain location becomes Wi-Fi, sync is enabled, and autosync is
                // explicitly turned off.
                MyPreferencesMgr.setKeychainFileLocationEnum(getContext(), Enumerations.KeychainLocationEnum.KEYCHAIN_WIFI);
                MyPreferencesMgr.setSyncEnabled(getContext(), true);
                MyPreferencesMgr.setAutosyncEnabled(getContext(), false);

                finishWithDelay();

                break;
            case RECOVERABLE:
                // The dialog's negative button closes this activity and relaunches it with the
                // same intent, restarting discovery from scratch.
                AlertDialog syncErrorDialog = ActivityHelper.getSyncErrorDialog(this, syncResult.getSyncStatus());
                syncErrorDialog.show();
                syncErrorDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        startActivity(getIntent());
                    }
                });

            // RECOVERABLE has no break, so after showing its dialog it also runs this failure
            // handling: the stage becomes SYNC_COMPLETED_FAILURE, the message is shown and cleanup
            // runs.
            default:
                mSyncStageEnum = SyncStageEnum.SYNC_COMPLETED_FAILURE;
                String syncResultMsg = syncResult.getFinalMsg();
                // Example: a server error's final message is wrapped into
                // WiFiSyncServerReportsErrorMsg as its parameter before display. Other statuses
                // show the raw final message.
                if (syncStatus == Enumerations.SyncStatusEnum.WI_FI_SERVER_ERROR) {
                    syncResultMsg = Utils.getStringWithParams(getString(R.string.WiFiSyncServerReportsErrorMsg), syncResultMsg);
                    resId = R.string.WiFiSyncServerReportsErrorSimpleMsg;
                } else {
                    resId = R.string.WiFiSyncGeneralErrorSimpleMsg;
                }
                addDisplayMsg(syncResultMsg);
                addMsgToLogFile(syncResultMsg, syncResult.getDebugMsg(), null);
                // Passes false because the task has already finished, so no cancel token is sent.
                // Discovery stops and the stored data is deleted.
                doCleanupForFailure(false);
        }
        // Display final message
        String[] drMsgs = Utils.getStringArrWithStringParam(getContext(), R.string.FinishSyncMsg, Utils.getCurrentDateTimeString());
        addMsgToLogFile(drMsgs[0], drMsgs[1], null);
        mUserMsgLine2View.setText(resId);

        Utils.saveSyncLogToFile(getContext(), mDrSyncReport.toString());
    }

    @Override
    public void updateProgress(String... msg) {
        // Argument order: msg[0] is shown on screen when non-empty, msg[1] is the debug text, and
        // msg[2] is session info written only to the log file. Example: ("Connected", "dbg")
        // displays "Connected" and logs "dbg".
        if (msg.length > 0) {
            if (!TextUtils.isEmpty(msg[0])) {
                addDisplayMsg(msg[0]);
            }
            addMsgToLogFile(msg[0], msg.length > 1 ? msg[1] : null, msg.length > 2 ? msg[2] : null);
        }
    }

    @Override
    public void onResolveFailed(NsdServiceInfo serviceInfo, int errCode) {
        // The service name and error code fill the resource's placeholders. The report is saved at
        // once, because no sync task will run to save it later.
        String[] drMsgs = Utils.getStringArr(getContext(), R.string.WiFiSyncCannotResolveSerivceError,
                                             new String[]{serviceInfo.getServiceName(), "" + errCode});
        LogUtils.logMsg(drMsgs[1]);
        ActivityHelper.showToast(this, drMsgs[0]);
        addMsgToLogFile(drMsgs[0], drMsgs[1], null);
        Utils.saveSyncLogToFile(getContext(), mDrSyncReport.toString());
    }

    @Override
    public void onServiceResolved(NsdServiceInfo choosenService) {
        String[] debugReport = Utils.getStringArr(getContext(), R.string.WiFiSyncServiceResolvedMsg,
                new String[]{choosenService.getServiceName(), choosenService.getHost().toString(), "" + choosenService.getPort()});
        addMsgToLogFile(debugReport[0], debugReport[1], null);

        // Discovery stops as soon as one service is chosen, and the list is cleared so late found
        // events cannot reference stale entries.
        mNsdHelper.stopDiscovery();
        MyPreferencesMgr.setWiFServiceName(this, choosenService.getServiceName());
        mServicesAvail.clear();
        // performSync passes this service to SyncTaskWiFi, so it must be set before the first
        // press of the sync button.
        mChoosenService = choosenService;
        // Update UI
        prepareUiForSync();
        showServiceInfoInHeader(choosenService);
    }

    @Override
    public void onCancelSync(SyncResult syncResult) {
        String finalMsg = syncResult.getFinalMsg();
        addDisplayMsg(finalMsg);
        addMsgToLogFile(finalMsg, syncResult.getDebugMsg(), null);
        // The finish line is shown on screen here, unlike onFinishSync, which only logs it.
        addDisplayMsg(Utils.getStringWithParams(getString(R.string.FinishSyncMsg), Utils.getCurrentDateTimeString()));
        mSpinner2.setVisibility(View.GONE);
        mUserMsgLine2View.setText(finalMsg);
        mSyncStageEnum = SyncStageEnum.SYNC_CANCELLED;
        doCleanupForFailure(false);
        // The activity closes on its own after a cancel from the task side, without waiting for
        // back-navigation.
        finishWithDelay();
    }

    // ///////////////////////////////
    // // Helper Methods
    // //////////////////////////////

    private void prepareUiForSync() {
        mUserMsgLine2View.setText(R.string.WiFiSyncUiEnterSecretMsg);
        mDataEntryFld.setHint(R.string.WiFiEnterSecretHint);

        // Remove all services and prepare for sync
        mScrollerInternalPanel.removeAllViews();
        TextView dummy = new TextView(this);
        dummy.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mScrollerInternalPanel.addView(dummy);
        mScrollerInternalPanel.setVisibility(View.GONE);
        mScrollerHolderPanel.setVisibility(View.GONE);
        // The height is 200 dp converted to pixels. Example: at density 2.0 the scroller is 400 px
        // tall.
        mScroller.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (200 * getResources().getDisplayMetrics().density)));
        mEnterDataPanel.setVisibility(View.VISIBLE);
        mEnterDataPanel.getChildAt(0).requestFocus();
        mSyncFeedbackView.setVisibility(View.GONE);
        mSpinner1.setVisibility(View.GONE);
        mLogo.setVisibility(View.VISIBLE);
        // Prepare the view to let the user make the choice
        prepareDataEntryFld();
    }

    @Override
    public void onPwdRequested(Handler syncTaskHandler, String pwdHint) {
        mSyncTaskHandler = syncTaskHandler;
        mDataEntryFld.setTransformationMethod(new PasswordTransformationMethod());

        // Identify if it's the first or the second time to ask for the password
        if (mSyncStageEnum == SyncStageEnum.ASKING_FOR_PWD || mSyncStageEnum == SyncStageEnum.ASKING_FOR_PWD_AGAIN) {
            mSyncStageEnum = SyncStageEnum.ASKING_FOR_PWD_AGAIN;
        } else {
            mSyncStageEnum = SyncStageEnum.ASKING_FOR_PWD;
        }

        mUserMsgLine2View.setText(R.string.WiFiSyncUiEnterMasterPwdMsg);
        mDataEntryFld.setHint(R.string.MasterPwdHint);
        if (mSyncStageEnum == SyncStageEnum.ASKING_FOR_PWD_AGAIN) {
            mDataEntryFld.flashMsg(getString(R.string.WiFiSyncMasterPwdInvalidMsg), 600, true, true);
            retryCount++;
            // The hint appears once retryCount reaches 3, which is the fourth request, and only if
            // the hint is non-empty and is not the password token itself.
            if (retryCount >= 3 && !TextUtils.isEmpty(pwdHint) && !pwdHint.equalsIgnoreCase("_%PASSWORD_TOKEN%_")) {
                ActivityHelper.showToastLong(this, Utils.getStringWithParams(getContext().getString(R.string.PwdHintToastMsg), pwdHint));
            }
        } else {
            // Only the first password request clears the field. On a retry the wrong entry stays
            // while the invalid message flashes.
            mDataEntryFld.setText(""); // Reset content of the master pwd field
        }
        // The button stays disabled until the TextWatcher from prepareDataEntryFld sees at least
        // one character.
        mSyncBtn.setEnabled(false);
        mSpinner2.setVisibility(View.INVISIBLE);
        ActivityHelper.showKeyboard(this, mDataEntryFld, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onSecretRequested(Handler syncTaskHandler) {
        // The task asks for the secret again only after rejecting one, so the invalid message is
        // flashed straight away.
        mDataEntryFld.flashMsg(getString(R.string.WiFiSyncSecretInvalidMsg), 600, true, true);
        mSyncBtn.setEnabled(false);
        mSpinner1.setVisibility(View.GONE);
        mSpinner2.setVisibility(View.INVISIBLE);
        // Delay switching text fields into single line after the flash message works out
        Utils.delayAction(new Runnable() {
            @Override
            public void run() {
                mDataEntryFld.setTransformationMethod(new SingleLineTransformationMethod());
            }
        }, 700);

        mSyncTaskHandler = syncTaskHandler;
        mSyncStageEnum = SyncStageEnum.ASKING_FOR_SECRET;
    }

    private void addDisplayMsg(String msg) {
        mScroller.setVisibility(View.GONE);
        // Empty text and internal tokens of the form "_%...%_" are never shown, although the
        // scroller is still hidden.
        if (TextUtils.isEmpty(msg) || msg.startsWith("_%") && msg.endsWith("%_")) {
            return;
        }
        mSyncFeedbackView.setText(msg);
        TextView drView = (TextView) mScrollerInternalPanel.getChildAt(0);
        String oldMsg = drView.getText().toString();
        // Example: with "A" already shown, adding "B" gives "A\nB". With an empty panel, "B" gives
        // just "B".
        drView.setText(oldMsg + (!TextUtils.isEmpty(oldMsg) ? "\n" : "") + msg);
    }

    private void addMsgToLogFile(String msg, String debugMsg, String sessionInfoStr) {
        // If the debug text is empty, the user message is logged instead, so each call adds
        // exactly one report line.
        if (TextUtils.isEmpty(msg)) {
            msg = "";
        }
        if (TextUtils.isEmpty(debugMsg)) {
            debugMsg = msg;
        }
        // Update debug messages
        mDrSyncReport.append("\n " + debugMsg);
        // The file write is optional. mDrSyncReport is updated whether or not a writer exists, and
        // write errors only show a toast.
        if (mLogFileWriter != null) {
            try {
                mLogFileWriter.write("\n " + debugMsg);

                if (!TextUtils.isEmpty(sessionInfoStr)) {
                    mLogFileWriter.write("\n " + sessionInfoStr);
                }
                mLogFileWriter.flush();
            } catch (IOException e) {
                ActivityHelper.showToast(this, "ERROR: cannot write to file writer:" + Utils.getExceptionName(e));
            }
        }
    }

    private void showServices() {
        mScrollerInternalPanel.removeAllViews();
        mListDivider.setVisibility(mServicesAvail.size() > 0 ? View.VISIBLE : View.INVISIBLE);
        for (final NsdServiceInfo serviceInfo : mServicesAvail) {
            View serviceRow = LayoutInflater.from(this).inflate(R.layout.wifi_service_row, null);
            View clickableRow = serviceRow.findViewById(R.id.wifi_sync_clickable_row);
            final TextView textView = (TextView) clickableRow.findViewById(R.id.textView);
            String name = serviceInfo.getServiceName();
            // The greedy pattern removes everything up to the last '@', and literal "\032"
            // sequences become spaces. Example: "user@My\032PC" shows as "My PC".
            name = name.replaceFirst("^.*@", "").replace("\\032", " ");
            textView.setText(name);
            // The service object travels on the row's tag, and the click listener reads it back
            // from there.
            textView.setTag(serviceInfo);

            clickableRow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    NsdServiceInfo serviceInfo = (NsdServiceInfo) textView.getTag();
                    // Resolution is asynchronous. Its result returns through mNsdHandler as a
                    // resolved or failed message.
                    mNsdHelper.resolveService(serviceInfo);
                }
            });

            mScrollerInternalPanel.addView(serviceRow);
        }
    }

    private void showServiceInfoInHeader(NsdServiceInfo choosenService) {
        SpannableString str = new SpannableString(getString(R.string.WiFiSyncUiServiceResolvedMsg));
        String sName = choosenService.getServiceName().replace("\\032", " ");
        // Takes the text between the first and second '@', or the whole name if there is no '@'.
        // Example: "user@My PC" becomes "My PC".
        String[] parts = sName.split("@");
        sName = parts.length > 1 ? parts[1] : parts[0];
        SpannableString sNameSpan = new SpannableString(sName);
        sNameSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, sNameSpan.length(), 0);
        // The bold service name replaces the "%1" placeholder while keeping the span styling.
        mUserMsgLine1View.setText(SpannableStringFormatter.replace(str, "%1", sNameSpan));
    }

    private void prepareDataEntryFld() {
        mDataEntryFld.setText(null);
        mDataEntryFld.requestFocus();
        // Allow time for keyboard to open gracefully
        Utils.delayAction(new Runnable() {
            @Override
            public void run() {
                ActivityHelper.showKeyboard(WiFiSyncActivity.this, mDataEntryFld, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }, 100);

        // Start the sync step on the enter key
        mDataEntryFld.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (ActivityHelper.isEditorActionEnterKey(actionId, event)) {
                    performSync();
                }
                // Returns true for every editor action, so the field consumes all of them and
                // non-enter actions do nothing.
                return true;
            }
        });

        mDataEntryFld.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mSyncBtn.setEnabled(s.length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do-nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Do-nothing
            }
        });
    }

    @Override
    public void onAskingForMerge(final Handler syncTaskHandler) {
        mSyncTaskHandler = syncTaskHandler;

        DialogInterface.OnClickListener okBtnListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Message msg = new Message();
                Bundle data = new Bundle();
                // Both dialog buttons share this listener. Only the positive button continues, and
                // any other button sends the cancel token. The token is used as both key and
                // value.
                String responseToken = which == DialogInterface.BUTTON_POSITIVE ? "_%TOKEN_TASK_CONTINUE%_" : "_%TOKEN_TASK_CANCEL%_";
                data.putString(responseToken, responseToken);
                msg.setData(data);
                syncTaskHandler.sendMessage(msg);
            }
        };
        ActivityHelper.getMergeDataDialog(this, okBtnListener, okBtnListener).show();
    }

    @Override
    public void onPwdValidated() {
        mUserMsgLine2View.setText(R.string.PwdValidatedMsg);
        mDataEntryFld.showMsg(R.string.PwdValidatedMsg);
        ActivityHelper.hideKeyboard(this, mDataEntryFld);

        // The validated message stays visible for one second before the entry panel gives way to
        // the progress view.
        Utils.delayAction(new Runnable() {
            @Override
            public void run() {
                mEnterDataPanel.setVisibility(View.GONE);
                mScrollerHolderPanel.setVisibility(View.GONE);
                mScrollerInternalPanel.setVisibility(View.GONE);
                mProgressPanel.setVisibility(View.VISIBLE);
                mSyncFeedbackView.setVisibility(View.VISIBLE);
                mSpinner2.setVisibility(View.VISIBLE);
            }
        }, 1000);
    }

    private void performSync() {
        String userResponseToken;
        String userResponse;
        boolean isMasterPwd = false;

        // A null handler means the task has not started. The text typed is then the secret and
        // starts a SyncTaskWiFi on the thread pool.
        if (mSyncTaskHandler != null) {
            switch (mSyncStageEnum) {
                case ASKING_FOR_PWD_AGAIN:
                case ASKING_FOR_PWD:
                    isMasterPwd = true;
                    userResponseToken = "_%PASSWORD_TOKEN%_";
                    break;
                case ASKING_FOR_SECRET:
                    userResponseToken = "_%SECRET_TOKEN%_";
                    break;
                default:
                    // Outside the password and secret stages the reply goes under an empty key.
                    userResponseToken = "";
            }

            // Send pwd or secret response to the sync task
            Message msg = new Message();
            Bundle data = new Bundle();
            userResponse = mDataEntryFld.getText().toString();
            // The task tells the reply type by the Bundle key: the typed text is stored under the
            // password or secret token.
            data.putString(userResponseToken, userResponse);
            msg.setData(data);
            mSyncTaskHandler.sendMessage(msg);
        } else {
            // Start sync in case it wasn't started yet
            userResponse = mDataEntryFld.getText().toString();
            SyncTaskWiFi syncTask = new SyncTaskWiFi(this, mChoosenService, userResponse);
            syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        if (isMasterPwd) {
            mUserMsgLine2View.setText(R.string.ValidatingPwdMsg);
            mDataEntryFld.showMsg(R.string.ValidatingPwdMsg);
        }
        mSyncBtn.setText(R.string.continue_setup_lbl);
        // The button is disabled until the user types again or a new request re-prepares the
        // field.
        mSyncBtn.setEnabled(false);
    }

    @Override
    public Context getContext() {
        return this;
    }

    private void doCleanupForFailure(boolean isCancelAction) {
        mNsdHelper.stopDiscovery();
        // Forgets the stored service name, so a failed or cancelled session leaves no preferred
        // service behind.
        MyPreferencesMgr.setWiFServiceName(this, null);

        // Tell the sync task that the user cancelled
        if (isCancelAction && mSyncTaskHandler != null) {
            // In a password stage the task gets the password cancel token. In every other stage,
            // including the secret stage, it gets the secret cancel token.
            String cancelAction = (mSyncStageEnum == SyncStageEnum.ASKING_FOR_PWD_AGAIN || mSyncStageEnum == SyncStageEnum.ASKING_FOR_PWD) ? "_%PWD_CANCEL_TOKEN%_" : "_%SECRET_CANCEL_TOKEN%_";
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString(cancelAction, cancelAction);
            msg.setData(data);
            mSyncTaskHandler.sendMessage(msg);
        }

        // Delete OPV data
        try {
            // Any exception while deleting data is caught and only shown as a toast, so cleanup
            // never aborts the back-navigation that follows.
            getRecordMgr().deleteOpvData();
        } catch (Exception e) {
            ActivityHelper.showToast(this, "ERROR: cannot clean data: ("+Utils.getExceptionName(e)+")");
        }
    }

    private void finishWithDelay() {
        // Leaves the final message on screen for two seconds, then calls finish, which also
        // applies the pending app lock.
        Utils.delayAction(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }

    private void initLogWriterForDebug() {
    }
}
