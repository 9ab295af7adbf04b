/*
 * Drives app locking from activity lifecycle events. Creating an activity locks the app when a
 * lock is pending and that activity requires it. Each start or resume sets or clears the autolock
 * through LockMgr. Two static fields are shared by all activities: whether the app counts as
 * backgrounded, and which activity was last resumed. isLockingOnResumeNeeded uses the preferences
 * to decide whether a returning activity must lock.
 */
package com.landeria.onepassword.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.LogUtils;

public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {

	/**
	 * Starts true and is cleared on any create or resume; only setAppInBackground sets it back to
	 * true.
	 */
	private static boolean mMovedIntoBkg = true;
	private static Activity mCurrentActivity = null;

	public static boolean isAppInBackground() {
		return mMovedIntoBkg;
	}

	public static void setAppInBackground() {
		mMovedIntoBkg = true;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		mMovedIntoBkg = false;
		if (LockMgr.isAppLockRequested() && LockMgr.lockingRequired(activity)) {
			ActivityHelper.lockApplication(activity);
		}
	}

	/**
	 * With lock-on-exit enabled, locking needs both a pending lock and the activity's own locking
	 * requirement; otherwise a pending lock is enough when the autolock interval is positive, so
	 * an interval of 0 never locks here.
	 */
	public static boolean isLockingOnResumeNeeded(Activity activity) {
		boolean lockOnExit, appLocked, lockingRequired;
		appLocked = LockMgr.isAppLockRequested();
		LogUtils.logLockMsg("isLockingOnResumeNeeded (" + activity.getClass().getSimpleName() +
				") lockOnExit=true  isAppLockRequested=" + appLocked);
		lockOnExit = MyPreferencesMgr.lockOnExit(activity);
		if (lockOnExit) {
			lockingRequired = LockMgr.lockingRequired(activity);
			if (lockingRequired && appLocked) {
				LogUtils.logLockMsg("onActivityRestarted lockingRequired= true LOCKING");
				return true;
			}
		} else if (appLocked) {
			int val;
			val = MyPreferencesMgr.getAutolockInterval(activity);
			if (val > 0) {
				LogUtils.logLockMsg("onActivityRestarted  lockOnExit: false , autolockInterval=" + val + " LOCKING");
				return true;
			}
		}
		return false;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		LogUtils.logLockMsg("onActivityStarted(" + activity.getClass().getSimpleName() + ")");
		if (LockMgr.autolockRequired(activity)) {
			LogUtils.logLockMsg("onActivityStarted setAutolock");
			LockMgr.setAutolock(activity);
		} else {
			LogUtils.logLockMsg("onActivityStarted clearAutolock");
			LockMgr.clearAutolock(activity);
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		mMovedIntoBkg = false;
		// This keeps pointing at the last resumed activity after that activity is paused,
		// until that activity is destroyed.
		mCurrentActivity = activity;
		// While exit is requested, each activity finishes as it resumes, which unwinds the back
		// stack; returning early skips autolock handling for an activity that is about to close.
		if (OnePassApp.IsExitRequested()) {
			activity.finish();
			return;
		}

		if (LockMgr.autolockRequired(activity)) {
			LogUtils.logLockMsg("onActivityResumed setAutolock");
			LockMgr.setAutolock(activity);
		} else {
			LogUtils.logLockMsg("onActivityResumed clearAutolock");
			LockMgr.clearAutolock(activity);
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		LogUtils.logLockMsg("onActivityPaused(" + activity.getClass().getSimpleName() + ")");
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		LogUtils.logLockMsg("onActivitySaveInstanceState(" + activity.getClass().getSimpleName() + ")");
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		LogUtils.logLockMsg("onActivityDestroyed(" + activity.getClass().getSimpleName() + ")");
		// Only the same instance is cleared, so destroying an older activity after a newer one has
		// resumed keeps the newer reference.
		if (mCurrentActivity == activity) {
			mCurrentActivity = null;
		}
	}

	public static Activity getCurrentActivity() {
		return mCurrentActivity;
	}
}
