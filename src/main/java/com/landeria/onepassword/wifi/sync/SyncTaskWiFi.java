/*
 * Runs one sync against a resolved network service over a WebSocket, driving a SyncProcessorWiFi
 * and reporting to a SyncActionWiFiIface. onPreExecute marks a sync as in progress and gives
 * mTaskHandler to the listener. doInBackground checks the secret and the service address, then
 * builds the client; its onConnect runs performSync with the secret and stores the result in
 * mSyncResult, which is returned after connect and disconnect. Progress goes from updateProgress
 * to publishProgress to onProgressUpdate, where token titles make the listener show prompts.
 * Answers come back as Bundles to mTaskHandler, which feeds the processor, clears mIsPaused or
 * cancels the task.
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
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.wifi.websocket.ProtocolException;
import com.landeria.onepassword.wifi.websocket.WebSocketClientSync;
import com.landeria.onepassword.wifi.websocket.WebSocketListener;

/**
 * Async Task that syncs records with a WiFi sync service over a web socket...
 */
public class SyncTaskWiFi extends AsyncTask<Void, String, SyncResult> {
    private SyncResult mSyncResult;
    private SyncActionWiFiIface mActionListener;
    private String[] msgs;
    private String mWiFiSecret;
    private NsdServiceInfo mServiceInfo;
    private WebSocketClientSync mWebSocketClient;
    /**
     * Set through setPaused, read through isPaused, and cleared by every message mTaskHandler
     * receives.
     */
    private boolean mIsPaused;
    private SyncProcessorWiFi mSyncProcessor = new SyncProcessorWiFi(this);

    public SyncTaskWiFi(SyncActionWiFiIface actionListener, NsdServiceInfo serviceInfo, String wifiSecret) {
        super();
        mActionListener = actionListener;
        mServiceInfo = serviceInfo;
        // wifiSecret must not be null. Spaces are dropped, so "AB CD EF" becomes "ABCDEF".
        mWiFiSecret = wifiSecret.replace(" ", "");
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
        // A DbAdapter is looked up from the context on each call rather than kept.
        DbAdapter dbHelper = DbAdapter.getDbAdapter(mActionListener.getContext());
        return dbHelper.getRecordMgr();
    }

    public RecordMgrB5 getRecordMgrB5() {
        DbAdapter dbHelper = DbAdapter.getDbAdapter(mActionListener.getContext());
        return dbHelper.getRecordMgrB5();
    }

    /**
     * The tag is ignored; the key and value go to the two-argument overload.
     */
    public void updateProgress(String key, String value, String tag) {
        updateProgress(key, value);
    }

    // The Handler that gets information back from the other threads
    private Handler mTaskHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // -999 means there is no message to show. Only the first matching key in the chain is
            // handled, so a Bundle holding both password and secret keys sets only the password.
            // The continue token and unknown keys show nothing and do not cancel.
            int msgId = -999;
            boolean cancelTask = false;
            Bundle data = msg.getData();
            if (null != data && data.size() > 0) {
                if (data.containsKey("_%PASSWORD_TOKEN%_")) {
                    mSyncProcessor.setPwd(data.getString("_%PASSWORD_TOKEN%_"));
                    msgId = R.string.WiFiSyncUserActionGotPwdMsg;
                } else if (data.containsKey("_%SECRET_TOKEN%_")) {
                    mSyncProcessor.setWiFiSecret(data.getString("_%SECRET_TOKEN%_"));
                    msgId = R.string.WiFiSyncUserActionGotSecretMsg;
                } else if (data.containsKey("_%PWD_CANCEL_TOKEN%_")) {
                    msgId = R.string.WiFiSyncUserActionPwdDialogCancelMsg;
                    cancelTask = true;
                } else if (data.containsKey("_%SECRET_CANCEL_TOKEN%_")) {
                    msgId = R.string.WiFiSyncUserActionSecretDialogCancelMsg;
                    cancelTask = true;
                } else if (data.containsKey("_%TOKEN_TASK_CONTINUE%_")) {
                    // continue without cancelling
                } else if (data.containsKey("_%TOKEN_TASK_CANCEL%_")) {
                    cancelTask = true;
                }

                if( msgId != -999 ) {
                    String[] actionMsgs = Utils.getStringArr(getContext(), msgId, null);
                    updateProgress(actionMsgs[0], actionMsgs[1]);
                }
            } else {
                // A null or empty Bundle is reported as an internal error but still unpauses the
                // task.
                String[] errorMsgs = Utils.getStringArrWithStringParam(getContext(), R.string.WiFiSyncGeneralErrorMsg, "ERROR: internal error: no key in mTaskHandler.handleMessage() data");
                updateProgress(errorMsgs[0], errorMsgs[1]);
            }

            // Every reply, including a cancel, unpauses the task, so isPaused() returns false
            // afterwards.
            mIsPaused = false;

            if( cancelTask ) {
                // cancel(true) may interrupt the background thread, and it leads to onCancelled
                // instead of onPostExecute.
                cancel(true);
            }
        }
    };

    @Override
    protected void onPreExecute() {
    	super.onPreExecute();

        // The in-progress flag is cleared again in both onPostExecute and onCancelled.
        OnePassApp.setSyncInProgress(true);
		msgs = Utils.getStringArrWithStringParam(getContext(), R.string.StartSyncMsg, Utils.getCurrentDateTimeString());
		updateProgress(msgs[0], msgs[1]);
        // Passes the same handler that later goes with each prompt, so that replies are delivered
        // to mTaskHandler.
        mActionListener.onStartSync(mTaskHandler);
    }

    @Override
    protected SyncResult doInBackground(Void... unused) {
        msgs = Utils.getStringArr(getContext(), R.string.WiFiSyncTaskStartedMsg, null);
        updateProgress(msgs[0], msgs[1]);

        // Both checks return a FAILED result before any network work. They catch an empty secret,
        // or a service with no host, an empty host address or a port that is not positive.
        if( TextUtils.isEmpty(mWiFiSecret) ) {
            msgs = Utils.getStringArr(getContext(), R.string.WiFiSyncSecretRequiredMsg, null);
            return new SyncResult(Enumerations.SyncStatusEnum.FAILED, msgs[0], msgs[1]);
        }
        if( mServiceInfo == null || mServiceInfo.getHost() == null || TextUtils.isEmpty(mServiceInfo.getHost().getHostAddress()) || mServiceInfo.getPort() <= 0 ) {
            msgs = Utils.getStringArr(getContext(), R.string.WiFiSyncServiceParamNotSetErrorMsg, null);
            return new SyncResult(Enumerations.SyncStatusEnum.FAILED, msgs[0], msgs[1]);
        }
        // The listener callbacks write mSyncResult. onConnect runs the whole sync through
        // mSyncProcessor, and onError records a status derived from the exception.
        mWebSocketClient = new WebSocketClientSync(mServiceInfo.getHost().getHostAddress(), mServiceInfo.getPort(), new WebSocketListener() {
            @Override
            public void onConnect() {
                msgs = Utils.getStringArr(getContext(), R.string.WiFiSyncConnectingToServiceMsg,
                        new String[]{mServiceInfo.getServiceName().replaceAll("\u001A", " "), mServiceInfo.getHost().getHostAddress(), mServiceInfo.getPort() + ""});
                updateProgress(msgs[0], msgs[1]);

                mSyncProcessor.setSyncClient(mWebSocketClient);
                mSyncResult = mSyncProcessor.performSync(mWiFiSecret);
            }

            @Override
            public void onDisconnect() {
                msgs = Utils.getStringArr(getContext(), R.string.WiFiSyncTaskSocketDisconnectedMsg, null);
                updateProgress(msgs[0], msgs[1]);
            }

            @Override
            public void onError(ProtocolException e) {
                msgs = Utils.getStringArr(getContext(), R.string.WiFiSyncConnectingToServiceErrorMsg,
                        new String[]{mServiceInfo.getServiceName().replaceAll("\u001A", " "), mServiceInfo.getHost().getHostAddress(), mServiceInfo.getPort() + "", Utils.getExceptionName(e)});
                // publishProgress is called directly, so this error line gets no timestamp, unlike
                // lines sent through updateProgress.
                publishProgress(msgs[0], msgs[1]);
                mSyncResult = new SyncResult(Utils.getSyncStatusEnum(e), msgs[0], msgs[1]);
            }
        }, null);

        // The value returned is whatever the listener callbacks left in mSyncResult once connect
        // and disconnect have returned.
        mWebSocketClient.connect();
        mWebSocketClient.disconnect();

        return mSyncResult;
    }

    public WebSocketClientSync getSyncClient() {
        return mWebSocketClient;
    }

    @Override
    protected void onPostExecute(SyncResult syncResult) {
        OnePassApp.setSyncInProgress(false);
        // Only SUCCESS maps to the success clause; any other status uses the failure clause.
        String result = getString(syncResult.getSyncStatus() == Enumerations.SyncStatusEnum.SUCCESS?R.string.SuccessClause:R.string.FailureClause);

        // Handed to the listener directly: published progress would only arrive after onFinishSync.
        mActionListener.updateProgress(Utils.getStringWithParams(getString(R.string.WiFiSyncTaskCompletedExecutionMsg), result));

        mActionListener.onFinishSync(syncResult);
    }

    private String getString(int resourceId) {
        return getContext().getString(resourceId);
    }

    // Runs on the UI thread; dispatches token messages to the action listener
    @Override
    protected void onProgressUpdate(String... values) {
        // A null array or an empty title skips token handling and is only forwarded. A token title
        // opens a prompt with mTaskHandler as the reply target; any other title is plain progress.
        if( values != null && !TextUtils.isEmpty(values[0])) {
            if ("_%PASSWORD_TOKEN%_".equals(values[0])) {
                String pwdHint = "";
                // The hint stays "" when there is no second value or it is empty.
                if( values.length > 1 && !TextUtils.isEmpty(values[1]) )
                    pwdHint = values[1];
                mActionListener.onPwdRequested(mTaskHandler, pwdHint);
                // The hint is blanked in the array before it is forwarded to
                // mActionListener.updateProgress.
                values[1] = null;
            } else if ("_%SECRET_TOKEN%_".equals(values[0])) {
                mActionListener.onSecretRequested(mTaskHandler);
            } else if ("_%PASSWORD_VALIDATED_TOKEN%_".equals(values[0])) {
                mActionListener.onPwdValidated();
            } else if ("_%ASK_FOR_MERGE_TOKEN%_".equals(values[0])) {
                mActionListener.onAskingForMerge(mTaskHandler);
            }
        }

        super.onProgressUpdate(values);
        mActionListener.updateProgress(values);
    }

    public void updateProgress(String[] strArr) {
        if( strArr != null && strArr.length > 0) {
            // A one-element array repeats its element, so {"Done"} becomes ("Done", "Done").
            updateProgress(strArr[0], strArr.length>1?strArr[1]:strArr[0]);
        }
    }
    public void updateProgress(String Title, String Text) {
    	// Nothing is published when both strings are empty.
    	if( !TextUtils.isEmpty(Title) || !TextUtils.isEmpty(Text)) {
            final String dateStr = Utils.mDateFormatHHMMSS_DR.format(System.currentTimeMillis());
            // An empty Text takes the Title, so a token sent with no hint carries the token itself
            // as values[1].
            if (TextUtils.isEmpty(Text)) Text = Title;
            // Token titles skip the timestamp, so values[1] reaches onProgressUpdate unchanged,
            // for example as the password hint.
            if (!TextUtils.isEmpty(Title) && !"_%PASSWORD_TOKEN%_".equals(Title) && !"_%SECRET_TOKEN%_".equals(Title)) {
                // For example, ("Sync", "started") publishes "Sync" and the formatted time
                // followed by "started". A null Title, as sent from sleep, gets no time prefix.
                Text = dateStr + Text;
            }

            publishProgress(Title, Text);
        }
    }

    public void updateProgress(String str) {
        updateProgress(str, str);
    }

    @Override
    protected void onCancelled(SyncResult syncResult) {
        LogUtils.logMsg(" ========   onCancelled    ========  ");
        // The client is disconnected and dropped. syncResult is the value doInBackground returned,
        // and the listener gets it through onCancelSync.
        if( mWebSocketClient != null ) {
            mWebSocketClient.disconnect();
            mWebSocketClient = null;
        }
        OnePassApp.setSyncInProgress(false);
        mActionListener.onCancelSync(syncResult);
        super.onCancelled(syncResult);
    }

    public void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt, as from cancel(true), ends the wait early and is reported as a
            // progress line instead of being rethrown.
            updateProgress(null, "InterruptedException while sleep");
        }
    }
}
