/*
 * Broadcast receiver that reacts only to the FILE_UPLOAD_ACTION_FINISH action. It opens
 * SendFileUploadResultsActivity with the upload result text and status, then cancels both
 * file-upload notifications. If the result text is empty, it logs an error instead of launching
 * the activity, and the notifications are still cancelled.
 */
package com.landeria.onepassword.b5.document;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.landeria.onepassword.activity.SendFileUploadResultsActivity;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

public class FileUploadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context appContext, Intent intent) {

        if ("FILE_UPLOAD_ACTION_FINISH".equals(intent.getAction())) {
            String res = intent.getStringExtra("FILE_UPLOAD_DATA");
            // Defaults to true when the sender did not set the status extra.
            boolean status = intent.getBooleanExtra("FILE_UPLOAD_STATUS", true);
            if (!TextUtils.isEmpty(res)) {
                try {
                    // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
                    // Activity; the result text is passed on under the SYNC_DATA key, not
                    // FILE_UPLOAD_DATA.
                    appContext.startActivity((new Intent(appContext, SendFileUploadResultsActivity.class))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("SYNC_DATA", res)
                            .putExtra("FILE_UPLOAD_STATUS", status));
                } catch (Exception e) {
                    // A launch failure is only logged, so execution still reaches the notification
                    // cancels below.
                    LogUtils.logMsg("cannot launch SendFileUploadResultsActivity (" + Utils.getExceptionName(e) + ")");
                }
            } else {
                LogUtils.logMsg("FileUploadReceiver internal error: empty data string!");
            }

            //cancel notifications
            NotificationManager mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Runs after both branches, so the general and failure notifications are cleared
            // whether or not the activity started.
            mNotificationManager.cancel(CommonConstants.NOTIFICATION_ID_FILE_UPLOAD_GENERAL);
            mNotificationManager.cancel(CommonConstants.NOTIFICATION_ID_FILE_UPLOAD_FAILURE);
        }
    }
}
