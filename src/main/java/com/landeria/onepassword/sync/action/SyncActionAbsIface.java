/*
 * Defines the callbacks a sync run uses to report progress, deliver its final result and get an
 * Android context.
 */
package com.landeria.onepassword.sync.action;

import android.content.Context;

import com.landeria.onepassword.sync.result.SyncResult;

public interface SyncActionAbsIface {

    void onFinishSync(SyncResult syncResult);

    void updateProgress(String... lines);

    Context getContext();

}
