/*
 * Runs one Wi-Fi sync as an Android AsyncTask. onPreExecute marks a sync as in progress and
 * notifies the listener. doInBackground checks the secret and the discovered service's host and
 * port, then opens a WebSocketClientSync whose onConnect callback runs
 * SyncProcessorWiFi.performSync and stores the result. Progress strings travel through
 * publishProgress to onProgressUpdate on the UI thread, where token strings in the first slot make
 * the listener prompt the user, and the answers come back as Bundle keys to mTaskHandler.
 * onPostExecute or onCancelled clears the app-wide in-progress flag and reports to the listener.
 */
package com.landeria.onepassword.wifi.sync;

import android.content.Context;
import android.net.nsd.NsdServiceInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.SyncResult;
import com.landeria.onepassword.wifi.websocket.ProtocolException;
import com.landeria.onepassword.wifi.websocket.WebSocketClientSync;
import com.landeria.onepassword.wifi.websocket.WebSocketListener;

public class WiFiSyncTask extends AsyncTask<Void, String, SyncResult> {

    private String mWiFiSecret;
    private SyncActionWiFiIface mActionListener;
    /**
     * Receives this task at construction; the same instance later gets the socket client in
     * onConnect and the user's password or secret from mTaskHandler.
     */
    private SyncProcessorWiFi mSyncProcessor = new SyncProcessorWiFi(this);

    private WebSocketClientSync mWebSocketClient;
    /**
     * Filled from the socket callbacks rather than returned, because the sync itself runs inside
     * onConnect.
     */
    private SyncResult mSyncResult;
    private NsdServiceInfo mServiceInfo;
    /**
     * Set by setPaused and cleared in mTaskHandler whenever a reply from the UI arrives.
     */
    private boolean mIsPaused;

    /**
     * Scratch holder reused by onPreExecute, doInBackground and the socket callbacks, so each use
     * reads it straight after assigning it.
     */
    private String[] msgs;

    public WiFiSyncTask(SyncActionWiFiIface actionListener, NsdServiceInfo serviceInfo, String wiFiSecret) {
        mActionListener = actionListener;
        mServiceInfo = serviceInfo;
        // Spaces are removed so a secret entered with spaces is passed on without them; a null
        // argument throws NullPointerException here.
        mWiFiSecret = wiFiSecret.replace(" ", "");
    }

    public void setPaused() {
        mIsPaused = true;
    }

    public boolean isPaused() {
        return mIsPaused;
    }

    public Context getContext() {
        return mActionListener.getContext();
    }

    public RecordMgrOpv getRecordMgr() {
        return mActionListener.getRecordMgr();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Cleared again in onPostExecute or onCancelled.
        OnePassApp.setSyncInProgress(true);

        msgs = Utils.getStringArrWithStringParam(getContext(), R.string.StartSyncMsg, Utils.getCurrentTimeString());
        updateProgress(msgs[0], msgs[1]);

        // The listener receives mTaskHandler here so that later replies from the UI can reach this
        // task.
        mActionListener.onStartSync(mTaskHandler);
    }

    @Override
    protected SyncResult doInBackground(Void... params) {

        msgs = Utils.getStringArr(getContext(), R.string.WiFiSyncTaskStartedMsg, null);
        updateProgress(msgs[0], msgs[1]);

        // Both early returns build a FAILED result from the message pair, so onPostExecute still
        // reports the outcome to the listener.
        if (TextUtils.isEmpty(mWiFiSecret)) {
            msgs = Utils.getStringArr(getContext(), R.string.WiFiSyncSecretRequiredMsg, null);
            return new SyncResult(CommonConstants.SyncStatusEnum.FAILED, msgs[0], msgs[1]);
        }
        // Host, host address and a positive port must all be present before a client is built;
        // otherwise the else branch fails the sync.
        if (mServiceInfo != null && mServiceInfo.getHost() != null && !TextUtils.isEmpty(mServiceInfo.getHost().getHostAddress()) && mServiceInfo.getPort() > 0) {
            mWebSocketClient = new WebSocketClientSync(mServiceInfo.getHost().getHostAddress(), mServiceInfo.getPort(), new WebSocketListener() {
                @Override
                public void onConnect() {
                    msgs = Utils.getStringArr(getContext(), R.string.WiFiSyncConnectingToServiceMsg, new String[]{mServiceInfo.getServiceName().replaceAll("\u001A", " "), mServiceInfo.getHost().getHostAddress(), String.valueOf(mServiceInfo.getPort())});
                    updateProgress(msgs[0], msgs[1]);

                    mSyncProcessor.setSyncClient(mWebSocketClient);
                    // performSync runs inside the callback, so its result is kept in the field for
                    // doInBackground to return.
                    mSyncResult = mSyncProcessor.performSync(mWiFiSecret);
                }

                @Override
                public void onError(ProtocolException ex) {
                    msgs = Utils.getStringArr(getContext(), R.string.WiFiSyncConnectingToServiceErrorMsg, new String[]{mServiceInfo.getServiceName().replaceAll("\u001A", " "), mServiceInfo.getHost().getHostAddress(), String.valueOf(mServiceInfo.getPort()), Utils.getExceptionMsg(ex)});
                    Utils.logWiFiMsg(msgs[1]);
                    publishProgress(msgs[0], msgs[1]);

                    // The status is derived from the exception by Utils.getSyncStatusEnum instead
                    // of always being FAILED.
                    mSyncResult = new SyncResult(Utils.getSyncStatusEnum(ex), msgs[0], msgs[1]);
                }

                @Override
                public void onDisconnect() {
                    msgs = Utils.getStringArr(getContext(), R.string.WiFiSyncTaskSocketDisconnectedMsg, null);
                    updateProgress(msgs[0], msgs[1]);
                }
            }, null);
            mWebSocketClient.connect();
            // disconnect() follows as soon as connect() returns; mSyncResult is read only after
            // both.
            mWebSocketClient.disconnect();
        } else {
            msgs = Utils.getStringArr(getContext(), R.string.WiFiSyncServiceParamNotSetErrorMsg, null);
            return new SyncResult(CommonConstants.SyncStatusEnum.FAILED, msgs[0], msgs[1]);
        }

        return mSyncResult;
    }

    public WebSocketClientSync getSyncClient() {
        return mWebSocketClient;
    }

    @Override
    protected void onPostExecute(SyncResult syncResult) {

        OnePassApp.setSyncInProgress(false);

        // Only SUCCESS selects the success clause; every other status is reported with the failure
        // clause.
        String msg = Utils.getStringWithParams(getString(R.string.WiFiSyncTaskCompletedExecutionMsg), getString(syncResult.getSyncStatus() == CommonConstants.SyncStatusEnum.SUCCESS ? R.string.SuccessClause : R.string.FailureClause));
        Utils.logWiFiMsg(msg);
        mActionListener.onFinishSync(syncResult);

    }

    @Override
    protected void onProgressUpdate(String... progress) {
        if (progress != null && !TextUtils.isEmpty(progress[0])) {
            // Token strings in the first slot are control signals rather than text: each asks the
            // listener to prompt the user and passes mTaskHandler for the answer.
            if ("_%PASSWORD_TOKEN%_".equals(progress[0])) {
                mActionListener.onPwdRequested(mTaskHandler, progress.length > 1 && !TextUtils.isEmpty(progress[1]) ? progress[1] : "");
                // The prompt text is cleared before the array is forwarded to the listener's
                // updateProgress below.
                progress[1] = null;
            } else if ("_%SECRET_TOKEN%_".equals(progress[0])) {
                mActionListener.onSecretRequested(mTaskHandler);
            } else if ("_%PASSWORD_VALIDATED_TOKEN%_".equals(progress[0])) {
                mActionListener.onPwdValidated();
            } else if ("_%ASK_FOR_MERGE_TOKEN%_".equals(progress[0])) {
                mActionListener.onAskingForMerge(mTaskHandler);
            }
        }
        super.onProgressUpdate(progress);
        // Every update, token ones included, is forwarded to the listener.
        mActionListener.updateProgress(progress);
    }

    public void updateProgress(String userFriendlyMsg, String debugMsg, String logMsg) {
        String msg;
        // Logs the most detailed non-empty text: ("Connecting", "", null) logs "Connecting", while
        // ("Connecting", "socket open", null) logs "socket open". All three strings are still
        // published.
        if (!TextUtils.isEmpty(logMsg)) {
            msg = logMsg;
        } else if (!TextUtils.isEmpty(debugMsg)) {
            msg = debugMsg;
        } else {
            msg = userFriendlyMsg;
        }
        Utils.logWiFiMsg(msg);
        publishProgress(userFriendlyMsg, debugMsg, logMsg);
    }

    public void updateProgress(String userFriendlyMsg, String debugMsg) {
        updateProgress(userFriendlyMsg, debugMsg, null);
    }

    public void updateProgress(String[] msg) {
        // Expects at least two entries, the user-friendly text first and the debug text second.
        updateProgress(msg[0], msg[1], null);
    }

    public void updateProgress(String userFriendlyMsg) {
        // An empty message is dropped without being logged or published.
        if (!TextUtils.isEmpty(userFriendlyMsg)) {
            updateProgress(userFriendlyMsg, null);
        }
    }

    @Override
    protected void onCancelled(SyncResult syncResult) {
        Utils.logWiFiMsg(" ========   onCancelled    ========  ");

        OnePassApp.setSyncInProgress(false);

        // Disconnecting and dropping the client keeps a cancelled sync from leaving the socket
        // open.
        if (mWebSocketClient != null) {
            mWebSocketClient.disconnect();
            mWebSocketClient = null;
        }

        mActionListener.onCancelSync(syncResult);
        super.onCancelled(syncResult);
    }

    public void sleep(long sleepDuration) {
        try {
            Thread.sleep(sleepDuration);
        } catch (InterruptedException ex_sleep) {
            // An interrupt, such as the one from cancel(true), ends the sleep early and is only
            // reported as a debug message.
            updateProgress(null, "InterruptedException while sleep");
        }
    }

    private String getString(int stringResId) {
        return getContext().getString(stringResId);
    }

    /**
     * Created in a field initializer with no Looper argument, so it handles messages on the thread
     * that constructs the task, and that thread needs a Looper.
     */
    private Handler mTaskHandler =  new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            boolean cancelTask = false;
            // -999 marks that no status message should be published for this reply.
            int code = -999;
            if (data != null && data.size() > 0) {
                if (data.containsKey("_%PASSWORD_TOKEN%_")) {
                    mSyncProcessor.setPwd(data.getString("_%PASSWORD_TOKEN%_"));
                    code = R.string.WiFiSyncUserActionGotPwdMsg;
                } else if (data.containsKey("_%SECRET_TOKEN%_")) {
                    code = R.string.WiFiSyncUserActionGotSecretMsg;
                    mSyncProcessor.setWiFiSecret(data.getString("_%SECRET_TOKEN%_"));
                } else if (data.containsKey("_%PWD_CANCEL_TOKEN%_")) {
                    // Cancelling either dialog cancels the whole task.
                    code = R.string.WiFiSyncUserActionPwdDialogCancelMsg;
                    cancelTask = true;
                } else if (data.containsKey("_%SECRET_CANCEL_TOKEN%_")) {
                    code = R.string.WiFiSyncUserActionSecretDialogCancelMsg;
                    cancelTask = true;
                } else if (data.containsKey("_%TOKEN_TASK_CONTINUE%_")) {
                    //Do NOTHING
                } else if (data.containsKey("_%TOKEN_TASK_CANCEL%_")) {
                    cancelTask = true;
                }
                if (code != -999) {
                    String[] newMsgs = Utils.getStringArr(getContext(), code, null);
                    updateProgress(newMsgs[0], newMsgs[1]);
                }
            } else {
                String[] newMsgs = Utils.getStringArrWithStringParam(getContext(), R.string.WiFiSyncGeneralErrorMsg, "ERROR: internal error: no key in mTaskHandler.handleMessage() data");
                updateProgress(newMsgs[0], newMsgs[1]);
            }

            // This runs for every message, so any reply, even an empty bundle, ends the pause.
            mIsPaused = false;

            if (cancelTask) {
                // cancel(true) also interrupts the background thread, and AsyncTask then calls
                // onCancelled instead of onPostExecute.
                cancel(true);
            }
        }
    };
}
