/*
 * Holds process-wide state in static fields that any thread reads and writes through plain getters
 * and setters, and keeps one push-notifier socket per account in instance maps guarded by the
 * mNotifiers lock. onCreate sets the static instance and context first, then sets up WorkManager,
 * registers two lifecycle callback objects, creates notification channels and runs the bulletin
 * and Watchtower checks. ForegroundTracker counts started and created activities. The first start
 * launches ExitDetectionService, the last stop may request the app lock and sends a background
 * broadcast, and the last destroy after setRequestExit drops the key record, the autolock and
 * every notifier socket. Notifier connects are asynchronous, and a per-account token decides which
 * completed connect is kept.
 */
package com.landeria.onepassword.app;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration.Builder;
import androidx.work.WorkManager;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;
import com.landeria.onepassword.R;
import com.landeria.onepassword.BuildConfig;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.activity.ActivityLifecycleHandler;
import com.landeria.onepassword.b5.notifier.WebSocketWrapper;
import com.landeria.onepassword.bulletin.BulletinHelper;
import com.landeria.onepassword.control.NavigationController;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.filling.ExitDetectionService;
import com.landeria.onepassword.inapp.InAppUtils;
import com.landeria.onepassword.item.CategoryList;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.DeepLinkValidator;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.watchtower.worker.WatchtowerWorkManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application: holds the app-wide state (format, sync, deep link, setup, purchase, navigation,
 * collators, exit request), the push-notifier sockets per account, and does the start-up work:
 * lifecycle callbacks, background detection, WorkManager, notification channels, bulletin check and
 * the exit detection service.
 */
public class OnePassApp extends Application {

    /**
     * Also read as a property from Kotlin (OnePassApp.appContext). Set once in onCreate.
     */
    public static Context appContext;

    /**
     * Set at the start of onCreate; getApplication returns null before that.
     */
    private static OnePassApp mInstance;

    /**
     * Volatile, so a write from a sync thread is seen by readers on other threads without locking;
     * the flags below are plain statics.
     */
    private static volatile boolean mIsOpvFormat = false;
    private static volatile boolean mIsSyncInProgress = false;
    private static boolean mIsAppPurchased = false;
    private static boolean mIsAppInSetup = false;
    private static boolean mIsExitRequested = false;
    /**
     * Held until consumeDeepLink sets it back to null.
     */
    private static DeepLinkValidator.DeepLink mDeepLink;
    private static String mDuoState;
    private static NavigationController mNavController;
    /**
     * Both collators are built lazily by their getters and set to null on a configuration change,
     * so the next call builds them for the current default locale.
     */
    private static Collator mCollatorDefault;
    private static Collator mCollatorPrimary;
    /**
     * Used as a set of vault uuids, where null stands for the primary vault; every access
     * synchronizes on the list itself.
     */
    private static final List<String> mModifiedVaults = new ArrayList<>();

    // push notifier sockets, one per account uuid
    private final Map<String, WebSocketWrapper> mNotifiers = new HashMap<>();
    // latest connect started per account uuid, guarded by mNotifiers
    private final Map<String, Object> mPendingNotifiers = new HashMap<>();

    // activities created and started, used to detect exit and the move to background
    private int mCreatedActivities = 0;
    /**
     * Lifecycle callbacks run on the main thread, so these counters are not locked.
     */
    private int mStartedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so the static accessors work for the rest of onCreate.
        mInstance = this;
        appContext = getApplicationContext();

        // No merged library manifest provides WorkManager's startup provider here
        try {
            // initialize throws IllegalStateException when WorkManager is already set up; it is
            // logged and start-up goes on.
            WorkManager.initialize(this, new Builder().build());
        } catch (IllegalStateException e) {
            LogUtils.logMsg("WorkManager already initialized: " + e.getMessage());
        }

        // Callbacks are dispatched in registration order, so for each lifecycle event
        // ActivityLifecycleHandler runs before ForegroundTracker.
        registerActivityLifecycleCallbacks(new ActivityLifecycleHandler());
        registerActivityLifecycleCallbacks(new ForegroundTracker());

        createNotificationChannels();

        BulletinHelper.INSTANCE.check();
        // the compromised-sites list: fetched at once on a new install, then by its worker
        WatchtowerWorkManager.INSTANCE.check(this, MyPreferencesMgr.checkWatchtowerCompromised(this));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // collators follow the locale
        mCollatorDefault = null;
        mCollatorPrimary = null;
    }

    //-------------------------------------------------------------------------------------------
    // App context
    //-------------------------------------------------------------------------------------------
    public static Context getAppContext() {
        return appContext;
    }

    public static Application getApplication() {
        return mInstance;
    }

    //-------------------------------------------------------------------------------------------
    // Data format and sync
    //-------------------------------------------------------------------------------------------
    public static boolean isOpvFormat() {
        return mIsOpvFormat;
    }

    public static void setOpvFormat(boolean isOpv) {
        mIsOpvFormat = isOpv;
    }

    public static boolean isSyncInProgress() {
        return mIsSyncInProgress;
    }

    public static void setSyncInProgress(boolean inProgress) {
        mIsSyncInProgress = inProgress;
    }

    //-------------------------------------------------------------------------------------------
    // Layout
    //-------------------------------------------------------------------------------------------

    /**
     * The current window is wide enough for the two-pane layout (smallest width 600dp and up). In
     * split screen a tablet may use the phone layout.
     */
    public static boolean isUsingTabletLayout(Context context) {
        // A null context falls back to appContext; before onCreate that is also null and the call
        // throws.
        if (context == null) {
            context = appContext;
        }
        // This reads the current window's configuration, so a tablet in half-width split screen at
        // 500dp returns false.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The physical display is a tablet one, whatever the window size.
     */
    public static boolean isTabletDevice(Context context) {
        if (context == null) {
            context = appContext;
        }
        // getRealMetrics covers the whole display, including system bars; without a WindowManager
        // the resource metrics are used instead.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getRealMetrics(metrics);
        } else {
            metrics = context.getResources().getDisplayMetrics();
        }
        // For example, 1600x2560 pixels at density 2.0 gives min 1600 / 2 = 800dp, which is true;
        // 1080x2340 at 2.625 gives about 411dp, which is false.
        float smallestDp = Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density;
        return smallestDp >= 600;
    }

    //-------------------------------------------------------------------------------------------
    // Deep link
    //-------------------------------------------------------------------------------------------
    public static DeepLinkValidator.DeepLink getDeepLink() {
        return mDeepLink;
    }

    public static void setDeepLink(DeepLinkValidator.DeepLink deepLink) {
        LogUtils.logMsg("setDeepLink: " + deepLink);
        mDeepLink = deepLink;
    }

    public static void consumeDeepLink() {
        mDeepLink = null;
    }

    public static void setDuoState(String state) {
        mDuoState = state;
    }

    public static String getDuoState() {
        return mDuoState;
    }

    //-------------------------------------------------------------------------------------------
    // Purchase, trial and item count
    //-------------------------------------------------------------------------------------------
    public static boolean isAppPurchased() {
        return mIsAppPurchased;
    }

    public static void setAppPurchased(boolean purchased) {
        mIsAppPurchased = purchased;
    }

    /**
     * End of the trial period: the first install time plus the trial days.
     */
    public static long getExpirationTimeMsec() {
        // without the install time no new trial starts: the trial counts as over
        long installTime = 0;
        try {
            // Catching Exception covers NameNotFoundException and the NullPointerException raised
            // when appContext is not yet set.
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            installTime = info.firstInstallTime;
        } catch (Exception e) {
            LogUtils.logMsg("getExpirationTimeMsec: " + Utils.getExceptionName(e));
        }
        // If installTime stays 0, the result is only the trial length counted from the epoch, a
        // time long past.
        return installTime + InAppUtils.TRIAL_PERIOD_DAYS * CommonConstants.MSEC_IN_DAY;
    }

    /**
     * Number of items in the primary vault.
     */
    public static int getNoOfItems() {
        // Returns 0 without opening the database while no valid key record is held.
        if (!RecordMgr.hasValidEncrKeyRec()) {
            return 0;
        }
        try {
            CategoryList categories = DbAdapter.getDbAdapter(appContext).getRecordMgr().getCategories();
            // A null category list and any exception both give 0, so callers cannot tell a failure
            // from an empty vault.
            return categories == null ? 0 : categories.getCategoryItemsCount();
        } catch (Exception e) {
            LogUtils.logMsg("getNoOfItems: " + Utils.getExceptionName(e));
            return 0;
        }
    }

    //-------------------------------------------------------------------------------------------
    // Setup, exit, Watchtower QA
    //-------------------------------------------------------------------------------------------
    public static boolean isAppInSetup() {
        return mIsAppInSetup;
    }

    public static void setAppInSetup(boolean inSetup) {
        mIsAppInSetup = inSetup;
    }

    public static void setRequestExit() {
        // Stays true until onAllActivitiesFinished resets it after the last activity is destroyed.
        mIsExitRequested = true;
    }

    public static boolean IsExitRequested() {
        return mIsExitRequested;
    }

    /**
     * Watchtower uses its test download in debug builds.
     */
    public static boolean isWtQaState() {
        return BuildConfig.DEBUG;
    }

    //-------------------------------------------------------------------------------------------
    // Navigation, collators, modified vaults
    //-------------------------------------------------------------------------------------------
    public static synchronized NavigationController getNavController() {
        // The method is synchronized on the class, so concurrent first calls create a single
        // controller.
        if (mNavController == null) {
            mNavController = new NavigationController();
        }
        return mNavController;
    }

    public static Collator getCollatorDefault() {
        // Not synchronized: threads racing on the first call may each create a collator, and the
        // last write wins.
        if (mCollatorDefault == null) {
            mCollatorDefault = Collator.getInstance();
        }
        return mCollatorDefault;
    }

    public static Collator getCollatorPrimary() {
        if (mCollatorPrimary == null) {
            Collator collator = Collator.getInstance();
            // PRIMARY strength ignores case and accent differences, so "a", "A" and "á" compare as
            // equal.
            collator.setStrength(Collator.PRIMARY);
            mCollatorPrimary = collator;
        }
        return mCollatorPrimary;
    }

    /**
     * Records a vault changed outside the list screens; null stands for the primary vault.
     */
    public static void setModifiedVault(String vaultUuid) {
        synchronized (mModifiedVaults) {
            // The contains check keeps each uuid once, including null for the primary vault.
            if (!mModifiedVaults.contains(vaultUuid)) {
                mModifiedVaults.add(vaultUuid);
            }
        }
    }

    public static void clearModifiedVaultList() {
        synchronized (mModifiedVaults) {
            mModifiedVaults.clear();
        }
    }

    public static boolean hasModifiedVaults() {
        synchronized (mModifiedVaults) {
            return !mModifiedVaults.isEmpty();
        }
    }

    //-------------------------------------------------------------------------------------------
    // Push notifier sockets
    //-------------------------------------------------------------------------------------------

    /**
     * Opens the notifier socket of an account unless one is open for the same url; a new session
     * of the same socket only updates its session id.
     */
    public void setNotifierIfNeeded(final String ownerTag, final String notifierUrl, final String sessionId, final String acctUuid) {
        // Without a url or account uuid nothing is opened, and any socket already held for the
        // account stays as it is.
        if (TextUtils.isEmpty(notifierUrl) || TextUtils.isEmpty(acctUuid)) {
            LogUtils.logNotifierMsg(ownerTag + ": no notifier for account " + acctUuid);
            return;
        }
        // A new object on each call; the connect callback compares it by identity to learn whether
        // this call is still the latest for the account.
        final Object pendingToken = new Object();
        synchronized (mNotifiers) {
            WebSocketWrapper existing = mNotifiers.get(acctUuid);
            if (existing != null) {
                if (notifierUrl.equals(existing.getNotifierUrl())) {
                    // A null sessionId leaves the stored one unchanged.
                    if (sessionId != null && !sessionId.equals(existing.getSessionId())) {
                        existing.setSessionId(sessionId);
                        LogUtils.logNotifierMsg(ownerTag + ": notifier session updated for account " + acctUuid);
                    }
                    return;
                }
                // A different url replaces the socket: the old one leaves the map under the lock
                // and is closed with the same two steps used wherever a socket is dropped.
                mNotifiers.remove(acctUuid);
                existing.setClosingExplicitly();
                existing.closeWebsocket();
            }
            // The token is registered under the lock before connecting, so a clear or a newer call
            // made before completion replaces or removes it.
            mPendingNotifiers.put(acctUuid, pendingToken);
        }

        LogUtils.logNotifierMsg(ownerTag + ": opening notifier for account " + acctUuid);
        // Connecting is asynchronous and the callback runs on the HTTP client's thread, so the
        // maps are locked again inside it.
        AsyncHttpClient.getDefaultInstance().websocket(notifierUrl, "wss", new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, WebSocket webSocket) {
                if (ex != null || webSocket == null) {
                    // On failure, the token stays in mPendingNotifiers until a later call or a
                    // clear replaces it.
                    LogUtils.logNotifierMsg(ownerTag + ": cannot open notifier: " + (ex != null ? Utils.getExceptionName(ex) : "no socket"));
                    return;
                }
                WebSocketWrapper wrapper = new WebSocketWrapper(getApplicationContext(), webSocket, sessionId, acctUuid, notifierUrl);
                WebSocketWrapper previous;
                synchronized (mNotifiers) {
                    // Trace: call A, then call B for the same account, both before A completes.
                    // The map holds B's token, so A's socket fails this check and is closed, and
                    // B's socket is installed when it completes.
                    if (mPendingNotifiers.get(acctUuid) == pendingToken) {
                        mPendingNotifiers.remove(acctUuid);
                        // put returns any wrapper already mapped to the account, which is then
                        // closed, so one socket per account stays open.
                        previous = mNotifiers.put(acctUuid, wrapper);
                    } else {
                        // the account was cleared or a newer connect started meanwhile
                        previous = wrapper;
                    }
                }
                // Sockets are closed after the lock is released, so closing never holds up other
                // threads waiting on mNotifiers.
                if (previous != null) {
                    previous.setClosingExplicitly();
                    previous.closeWebsocket();
                }
            }
        });
    }

    public void clearNotifierForAcct(String acctUuid) {
        WebSocketWrapper wrapper;
        synchronized (mNotifiers) {
            wrapper = mNotifiers.remove(acctUuid);
            // Removing the token as well makes a connect still in flight close its own socket when
            // it completes.
            mPendingNotifiers.remove(acctUuid);
        }
        if (wrapper != null) {
            wrapper.setClosingExplicitly();
            wrapper.closeWebsocket();
        }
    }

    public void clearAllNotifiers() {
        List<WebSocketWrapper> wrappers;
        synchronized (mNotifiers) {
            // The wrappers are copied under the lock and closed after it is released.
            wrappers = new ArrayList<>(mNotifiers.values());
            mNotifiers.clear();
            mPendingNotifiers.clear();
        }
        for (WebSocketWrapper wrapper : wrappers) {
            wrapper.setClosingExplicitly();
            wrapper.closeWebsocket();
        }
    }

    //-------------------------------------------------------------------------------------------
    // Start-up helpers
    //-------------------------------------------------------------------------------------------
    private void createNotificationChannels() {
        // Notification channels exist only from Android O (API 26).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        ActivityHelper.createNotificationChannel(this, nm, getString(R.string.sync_general_notification_channel_id),
                R.string.notification_channel_sync_name, NotificationManager.IMPORTANCE_LOW, R.string.notification_channel_sync_desc);
        ActivityHelper.createNotificationChannel(this, nm, getString(R.string.sync_failure_notification_channel_id),
                R.string.notification_channel_sync_failure_name, NotificationManager.IMPORTANCE_DEFAULT, R.string.notification_channel_sync_failure_desc);
        ActivityHelper.createNotificationChannel(this, nm, getString(R.string.file_upload_general_notification_channel_id),
                R.string.notification_channel_file_upload_name, NotificationManager.IMPORTANCE_LOW, R.string.notification_channel_file_upload_desc);
        ActivityHelper.createNotificationChannel(this, nm, getString(R.string.totp_notification_channel_id),
                R.string.notification_channel_totp_name, NotificationManager.IMPORTANCE_DEFAULT, R.string.notification_channel_totp_desc);
        ActivityHelper.createNotificationChannel(this, nm, getString(R.string.account_activity_notification_channel_id),
                R.string.notification_channel_account_activity_name, NotificationManager.IMPORTANCE_DEFAULT, R.string.notification_channel_account_activity_desc);
    }

    private void onAppGoesToForeground() {
        // onTaskRemoved of this service clears the key when the task is swiped away
        try {
            // Runs on each move to the foreground. startService can throw, for example
            // IllegalStateException when the app is not allowed to start a background service, so
            // failures are only logged.
            startService(new Intent(this, ExitDetectionService.class));
        } catch (Exception e) {
            LogUtils.logMsg("cannot start ExitDetectionService: " + Utils.getExceptionName(e));
        }
    }

    private void onAppGoesToBackground() {
        LogUtils.logLockMsg("OnePassApp: app goes to background");
        ActivityLifecycleHandler.setAppInBackground();
        // lock on exit: the lock is applied when an activity is shown again
        if (RecordMgr.hasValidEncrKeyRec() && MyPreferencesMgr.lockOnExit(this)) {
            LockMgr.setRequestAppLock(this, true);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(CommonConstants.BROADCAST_APP_GOES_TO_BACKGROUND));
    }

    private void onAllActivitiesFinished() {
        // after an exit request the last activity is gone: the app is closed, and can be opened
        // again
        if (mIsExitRequested) {
            LogUtils.logMsg("OnePassApp: exit completed");
            mIsExitRequested = false;
            // Drops the key record, then the autolock, then every notifier socket; the flag is
            // reset first, so the next exit needs a new request.
            RecordMgr.setEncrKeyRec(null);
            LockMgr.clearAutolock(this);
            clearAllNotifiers();
        }
    }

    /**
     * Counts created and started activities to tell when the app comes to the foreground, goes to
     * the background and when every activity is gone.
     */
    private class ForegroundTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            mCreatedActivities++;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Post-increment compares the old count, so only a 0 to 1 change counts as coming to
            // the foreground. For example, starting A gives 0→1 and foreground; starting B on top
            // gives 1→2 and nothing.
            if (mStartedActivities++ == 0) {
                onAppGoesToForeground();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The count never goes below 0, even if a stop arrives without a counted start.
            if (mStartedActivities > 0) {
                mStartedActivities--;
            }
            // An activity stopped for a configuration change, such as a rotation, is recreated at
            // once, so 1→0 then is not a move to the background, though onAppGoesToForeground runs
            // again when it restarts.
            if (mStartedActivities == 0 && !activity.isChangingConfigurations()) {
                onAppGoesToBackground();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (mCreatedActivities > 0) {
                mCreatedActivities--;
            }
            // As with stops, reaching 0 because of a configuration change does not count as every
            // activity being finished.
            if (mCreatedActivities == 0 && !activity.isChangingConfigurations()) {
                onAllActivitiesFinished();
            }
        }
    }
}
