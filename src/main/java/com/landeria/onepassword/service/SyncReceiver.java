/*
 * Handles the broadcast with the sync-finish action and ignores any other action. It forwards the
 * sync text and status to SendSyncResultsActivity in a new task. If a lock screen is showing, it
 * also queues a second launch for after unlocking. It then cancels the sync-failure notification,
 * and at the end it cancels two more notification ids whether or not data was present.
 */
package com.landeria.onepassword.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.landeria.onepassword.activity.AbstractActivity;
import com.landeria.onepassword.activity.SendSyncResultsActivity;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

/**
 * Receives the broadcast sent when a sync attempt finished and shows its results.
 */
public class SyncReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        if("SYNC_ACTION_FINISH".equals(intent.getAction()))
        {
            String syncData = intent.getStringExtra("SYNC_DATA");
            // May be null; it is forwarded as is, and the activity then shows a toast and closes.
            Enumerations.SyncStatusEnum status = (Enumerations.SyncStatusEnum) intent.getSerializableExtra("SYNC_STATUS_ENUM");
            final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // sync data must be a non-empty string!
            if( ! TextUtils.isEmpty(syncData))
            {
                try
                {
                    // A receiver's context is not an activity, so Android requires
                    // FLAG_ACTIVITY_NEW_TASK to start one from it.
                    context.startActivity(new Intent(context, SendSyncResultsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("SYNC_DATA", syncData).putExtra("SYNC_STATUS_ENUM", status));
                    if(LockMgr.isAnyLockScreenDisplayed())
                    {
                        // show the results again once the app is unlocked
                        AbstractActivity.launchSyncResultActivityAfterUnlocking(syncData, status);
                    }
                    // Reached only if the launch did not throw, so a failed launch keeps the
                    // failure notification.
                    if (nm != null)
                        nm.cancel(CommonConstants.NOTIFICATION_ID_SYNC_FAILURE);
                }
                catch(Exception e)
                {
                    LogUtils.logMsg("cannot launch SendSyncResultsActivity (" + Utils.getExceptionName(e) + ")");
                }
            }
            else
                LogUtils.logMsg("SyncReceiver internal error: empty data string!");

            // dismiss the remaining sync notifications
            if(nm != null)
            {
                // Runs for empty data too, so these notifications are cleared either way.
                nm.cancel(3);
                nm.cancel(4);
            }
        }
    }
}
