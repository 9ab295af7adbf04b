/*
 * Callback contract for an action: progress strings, start and stop events with an ActionResult,
 * plus context, record manager and master password.
 */
package com.landeria.onepassword.backup;

import android.content.Context;

import com.landeria.onepassword.mgr.RecordMgrOpv;

public interface ActionListener {
    void updateProgress(String... params);


    void onActionStarts();
    void onActionStops(ActionResult result);
    Context getContext();
    RecordMgrOpv getRecordMgrOpv();
    String getMasterPwd();
}
