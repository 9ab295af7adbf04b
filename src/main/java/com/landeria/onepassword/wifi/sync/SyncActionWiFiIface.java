/*
 * Callbacks for the WiFi sync task: merge, secret and password prompts, plus start, cancel and
 * password-validated events. The Handler arguments are the task's handler, through which the
 * listener sends its replies.
 */
package com.landeria.onepassword.wifi.sync;

import android.os.Handler;

import com.landeria.onepassword.sync.action.SyncActionAbsIface;
import com.landeria.onepassword.sync.result.SyncResult;

public interface SyncActionWiFiIface extends SyncActionAbsIface {
    void onAskingForMerge(Handler handler);

    void onSecretRequested(Handler asyncTaskHandler);

    void onPwdRequested(Handler asyncTaskHandler, String pwdHint);

    void onPwdValidated();

    void onCancelSync(SyncResult syncResult);

    void onStartSync(Handler asyncTaskHandler);
}
