/*
 * Keeps app-wide lock state in static fields and decides when the app must lock. setAutolock
 * schedules a one-shot alarm after the set interval, and AppTimeoutReceiver reacts to it by
 * requesting a lock, locking the current activity at once, or deferring for an account restore.
 * lockingRequired and autolockRequired decide per activity whether a lock screen is needed. The
 * lock screens report themselves through a bitmask, and isAppPinLocked combines that mask with the
 * PIN settings. setAutolockIntervalMin must be called before setAutolock, since an interval of 0
 * schedules nothing.
 */
package com.landeria.onepassword.mgr;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.activity.ActivityLifecycleHandler;
import com.landeria.onepassword.activity.AppConfigActivity;
import com.landeria.onepassword.activity.B5RestoreAccountActivity;
import com.landeria.onepassword.activity.FileBrowserActivity;
import com.landeria.onepassword.activity.InitialSyncActivity;
import com.landeria.onepassword.activity.KeychainSelectionActivity;
import com.landeria.onepassword.activity.LockActivity;
import com.landeria.onepassword.activity.LoginActivity;
import com.landeria.onepassword.activity.PermissionUsageActivity;
import com.landeria.onepassword.activity.PinActivity;
import com.landeria.onepassword.activity.SetupActivity;
import com.landeria.onepassword.activity.SplashActivity;
import com.landeria.onepassword.activity.wifi.WiFiSyncActivity;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.filling.keyboard.FillingInputMethodService;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.text.SimpleDateFormat;

public class LockMgr {
	public static final int LOCK_ACTIVITY = 0x00000001;
	public static final int LOGIN_ACTIVITY = 0x00000002;
	public static final int PIN_ACTIVITY = 0x00000004;

	/**
	 * Static state shared by every caller in the process; mCurrentContext is the context from the
	 * last setAutolock call, and the receiver acts on it when the alarm fires.
	 */
	private static int mFailedUnlockCount = 0;
	private static boolean mIsAppLockRequested = false;
	private static long mAutolockIntervalMin = 0;
	private static int mDisplayedLockActivities = 0;

	private static Context mCurrentContext;

	public static boolean isAppLockRequested() {
		return mIsAppLockRequested;
	}

	public static boolean isAppPinLocked(Context context) {
		boolean pinProtectionEnabled = MyPreferencesMgr.pinProtected(context) && !TextUtils.isEmpty(MyPreferencesMgr.getPin(context));
		// A PIN lock applies only when a valid key record exists, a lock is pending or the PIN
		// screen is up, and a PIN is both enabled and set.
		return RecordMgr.hasValidEncrKeyRec() && (mIsAppLockRequested || isLockScreenDisplayed(PIN_ACTIVITY)) && pinProtectionEnabled;
	}

	// marks that the app should be locked
	public static void setRequestAppLock(boolean val) {
		mIsAppLockRequested = val;
	}

	public static void setRequestAppLock(Context context, boolean val) {
		setRequestAppLock(val);

		if (val)
			((OnePassApp) context.getApplicationContext()).clearAllNotifiers();
	}


	public static boolean lockingRequired(final Activity activity) {
		boolean isLoginRequired;
		String className = activity.getClass().getSimpleName();
		// The IGNORE_LOCKING extra is read once and then removed, so a later call on the same
		// activity goes back to the autolock rules. An extra of true gives false; an extra of
		// false gives true.
		if (activity.getIntent().hasExtra("IGNORE_LOCKING")) {
			isLoginRequired = !activity.getIntent().getBooleanExtra("IGNORE_LOCKING", true);
			activity.getIntent().removeExtra("IGNORE_LOCKING");
			LogUtils.logLockMsg("lockingRequired()=false  IGNORE_LOCKING flag set for activity:" + className);
		} else {
			isLoginRequired = autolockRequired(activity);
			LogUtils.logLockMsg("lockingRequired()=" + isLoginRequired + " for activity:" + className);
		}

		return isLoginRequired;
	}

	public static boolean autolockRequired(Activity activity) {
		// Without a valid encryption key record there is nothing to unlock, so no activity
		// requires locking.
		boolean masterPwdRequired = RecordMgr.hasValidEncrKeyRec();

		if (masterPwdRequired) {
			// Lock screens, splash, config and permission screens never lock. Setup locks only
			// when opened from settings, and the file browser, WiFi sync, initial sync, keychain
			// selection and restore screens lock only when their isLockRequired returns true.
			masterPwdRequired =
					// SetupActivity is autolocked only when invoked from settings
					!(activity instanceof SetupActivity && !((SetupActivity) activity).invokedFromSettings()) &&

							// not autolocked when presented:
							!(activity instanceof LoginActivity) &&
									!(activity instanceof LockActivity) &&
									!(activity instanceof PinActivity) &&
									!(activity instanceof SplashActivity) &&
									!(activity instanceof AppConfigActivity) &&
									!(activity instanceof PermissionUsageActivity) &&
									((activity instanceof FileBrowserActivity && ((FileBrowserActivity) activity).isLockRequired()) ||
											!(activity instanceof FileBrowserActivity)) &&
									((activity instanceof WiFiSyncActivity && ((WiFiSyncActivity) activity).isLockRequired()) ||
											!(activity instanceof WiFiSyncActivity)) &&
									((activity instanceof InitialSyncActivity && ((InitialSyncActivity) activity).isLockRequired()) ||
											!(activity instanceof InitialSyncActivity)) &&
									((activity instanceof KeychainSelectionActivity && ((KeychainSelectionActivity) activity).isLockRequired()) ||
											!(activity instanceof KeychainSelectionActivity)) &&
									((activity instanceof B5RestoreAccountActivity && ((B5RestoreAccountActivity) activity).isLockRequired()) ||
											!(activity instanceof B5RestoreAccountActivity));

			LogUtils.logLockMsg("autolockRequired(" + activity.getClass().getSimpleName() + ") =>" + masterPwdRequired);

		} else {
			LogUtils.logLockMsg("autolockRequired(" + activity.getClass().getSimpleName() + ") FALSE (hasValidEncrKeyRec=false)");
		}

		return masterPwdRequired;
	}

	public static void setAutolockIntervalMin(int minutesToAutolock) {
		LogUtils.logLockMsg("LockMgr.setAutolockIntervalMin: " + minutesToAutolock);

		mAutolockIntervalMin = minutesToAutolock;
	}

	public static void setAutolock(Context context) {
		mCurrentContext = context;
		// Any pending alarm is cancelled first, so only one autolock alarm is pending at a time.
		clearAutolock(context);

		// The interval is given in minutes; for example 5 gives 300000 ms. An interval of 0 only
		// cancels.
		long intervalMsec = mAutolockIntervalMin * 60 * 1000;
		if (intervalMsec > 0) {
			PendingIntent alarmIntent = createAutolockIntent(context);
			AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			// elapsedRealtime keeps counting while the device sleeps, and the WAKEUP alarm type
			// wakes the device to deliver the broadcast.
			long timeToFire = SystemClock.elapsedRealtime() + intervalMsec;
			// The API level decides which AlarmManager call is used: exact delivery that also
			// fires in idle mode, plain exact delivery, or the basic set call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				manager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeToFire, alarmIntent);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				manager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeToFire, alarmIntent);
			} else {
				manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeToFire, alarmIntent);
			}
			LogUtils.logMsg("setAutolock() timeToFire:" + timeToFire + " intervalToAddMsec:" + intervalMsec);
		}
	}

	public static void clearAutolock(Context context) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(createAutolockIntent(context));
	}

	private static PendingIntent createAutolockIntent(final Context context) {
		// Every call builds the same component with request code 0. Intent matching ignores
		// extras, so clearAutolock cancels the alarm set earlier even though setIntentAt differs.
		Intent intent = new Intent(context.getApplicationContext(), AppTimeoutReceiver.class);
		intent.putExtra("setIntentAt", SystemClock.elapsedRealtime());

		return PendingIntent.getBroadcast(context, 0, intent, Utils.getPendingItentFlags(PendingIntent.FLAG_ONE_SHOT));
	}

	public static class AppTimeoutReceiver extends BroadcastReceiver {
		SimpleDateFormat mDataFormat = new SimpleDateFormat("hh:mm:ss");

		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing happens if setAutolock was never called or the interval was set back to 0.
			if (mCurrentContext != null && mAutolockIntervalMin > 0) {
				boolean isAppinBkg = ActivityLifecycleHandler.isAppInBackground();

				LogUtils.logLockMsg("AppTimeoutReceiver.onReceive()  in bkg:" + isAppinBkg);
				long alarmCurrMsec = SystemClock.elapsedRealtime();
				long alarmSetAtMsec = intent.getLongExtra("setIntentAt", alarmCurrMsec);

				boolean isInputMethod = mCurrentContext instanceof FillingInputMethodService;

				// A restore activity that does not require a lock is told to lock after it
				// finishes. Otherwise a backgrounded app only gets a lock request, and a
				// foreground activity is locked at once.
				if (mCurrentContext instanceof B5RestoreAccountActivity && !((B5RestoreAccountActivity) mCurrentContext).isLockRequired()) {
					((B5RestoreAccountActivity) mCurrentContext).setLockingAfterFinish();
				} else if (isAppinBkg) {
					LogUtils.logLockMsg("LockMgr.onReceive() isAppinBkg=true setRequestAppLock(true)");
					setRequestAppLock(context, true);
				} else if (!isInputMethod) {
					LogUtils.logLockMsg("AppTimeoutReceiver LOCKING " + getClass().getSimpleName());
					ActivityHelper.lockApplication((Activity) mCurrentContext);
				}

			}
		}
	}

	private static String getElapsedTimeForDebug(long elapsedMsec) {
		// Splits milliseconds into days, hours, minutes and seconds. For example 90061000 ms is
		// 90061 s, giving 1 day and 3661 s left, then 1 hour and 61 s, then 1 minute and 1 s: "1d
		// 1h 1m 1s".
		long elapsedSeconds = elapsedMsec / 1000;
		long elapsedDays = elapsedSeconds / 60 / 60 / 24;
		elapsedSeconds -= elapsedDays * 24 * 60 * 60;
		long elapsedHours = elapsedSeconds / 60 / 60;
		elapsedSeconds -= elapsedHours * 60 * 60;
		long elapsedMinutes = elapsedSeconds / 60;
		elapsedSeconds -= elapsedMinutes * 60;

		return elapsedDays + "d " + elapsedHours + "h " + elapsedMinutes + "m " + elapsedSeconds + "s";
	}

	/* Bit flags of the lock screens that are currently displayed */
	public static boolean isAnyLockScreenDisplayed() {
		// Tests the three flags together, mask 0x7, so any one displayed screen gives true.
		return isLockScreenDisplayed(PIN_ACTIVITY |
				LOCK_ACTIVITY |
				LOGIN_ACTIVITY);
	}

	public static boolean isLockScreenDisplayed(int activityFlag) {
		// Each flag is a positive low bit, so a non-zero result means at least one requested flag
		// is set.
		return (mDisplayedLockActivities & activityFlag) > 0;
	}

	public static void setLockScreenDisplayed(int activityFlag) {
		// Set and clear change only the given bits and leave the flags of other screens as they
		// are.
		mDisplayedLockActivities |= activityFlag;
	}

	public static void clearLockScreenDisplayed(int activityFlag) {
		mDisplayedLockActivities &= ~activityFlag;
	}

	public static int getFailedUnlockCount() {
		return mFailedUnlockCount;
	}

	public static void incrementFailedUnlockCount() {
		mFailedUnlockCount++;
	}

	public static void clearFailedUnlockCount() {
		mFailedUnlockCount = 0;
	}

}
