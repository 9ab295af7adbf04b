/*
 * Runs as a sticky started service whose only cleanup happens when the user removes the app's
 * task. It then clears the cached encryption key record and the failed-unlock count, and stops
 * itself.
 */
package com.landeria.onepassword.filling;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.support.LogUtils;

public class ExitDetectionService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keep this service running until it is explicitly stopped, so return sticky.
        LogUtils.logMsg("Starting exit detection service");
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients can only start the service.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LogUtils.logMsg("Task has been removed from process. Cleaning up and stopping exit detection service.");
        // Clear the cached encryption key record
        RecordMgr.setEncrKeyRec(null);
        LockMgr.clearFailedUnlockCount();
        // Stopping it explicitly means the sticky restart no longer applies once cleanup is done.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }
}
