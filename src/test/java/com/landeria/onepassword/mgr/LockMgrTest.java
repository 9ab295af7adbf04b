/*
 * Checks two lock paths, using the app's screens under Robolectric and a fake alarm clock. The
 * first test arms auto-lock with the interval from preferences and moves the clock to just before
 * and just after it. It checks that a screen in front starts the lock screen, while an app in the
 * background only records the request. The second test chooses a PIN, locks from the settings
 * screen, then types a wrong PIN and a right one, waiting each time for the check.
 */
package com.landeria.onepassword.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.activity.ActivityLifecycleHandler;
import com.landeria.onepassword.activity.ChooseLockActivity;
import com.landeria.onepassword.activity.LockActivity;
import com.landeria.onepassword.activity.PinActivity;
import com.landeria.onepassword.activity.SettingsActivity;
import com.landeria.onepassword.sync.SyncTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Auto-lock (the alarm LockMgr sets while an unlocked screen is in front, and AppTimeoutReceiver) and PIN
 * unlock (a PIN chosen on ChooseLockActivity, checked on the PIN screen).
 */
@RunWith(RobolectricTestRunner.class)
public class LockMgrTest {

    @Test
    public void autolockLocksTheAppOnceTheIntervalHasPassed() throws Exception {
        Application app = SyncTestSupport.appWithMasterPwd();
        int minutes = MyPreferencesMgr.getAutolockInterval(app);
        LockMgr.setAutolockIntervalMin(minutes); // as the login does
        // With auto-schedule on, the shadow alarm manager delivers an alarm once the looper clock
        // passes its trigger time, so moving the clock forward is what fires the auto-lock.
        ShadowAlarmManager.setAutoSchedule(true);
        Activity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // The clock first stops 5 seconds short of the interval and then moves 10 seconds further.
        // With a 5 minute interval that is 295 s (not locked yet) and then 305 s (locked), so the
        // alarm must fire inside that window.
        ShadowLooper.idleMainLooper(minutes * 60 - 5, TimeUnit.SECONDS);
        assertFalse(LockMgr.isAppLockRequested());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(LockMgr.isAppLockRequested());
        // With no PIN chosen, the screen in front starts LockActivity. Reading the intent here
        // also takes it off the started list, so a later null means nothing new was started.
        assertEquals(LockActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // in the background the alarm only raises the lock request, for the next screen that comes up
        LockMgr.setRequestAppLock(false);
        // The request is cleared and the alarm is set again from the same screen, so the second
        // round times a fresh interval.
        LockMgr.setAutolock(screen);
        ActivityLifecycleHandler.setAppInBackground();
        ShadowLooper.idleMainLooper(minutes * 60 + 5, TimeUnit.SECONDS);
        assertTrue(LockMgr.isAppLockRequested());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void pinChosenInSettingsUnlocksThePinScreen() throws Exception {
        Application app = SyncTestSupport.appWithMasterPwd();
        ViewFlipper panels = Robolectric.buildActivity(ChooseLockActivity.class).setup().get().findViewById(R.id.viewFlipper);
        SyncTestSupport.enterOnPanel(panels, 0, "4827");
        SyncTestSupport.enterOnPanel(panels, 1, "4827");
        MyPreferencesMgr.setMasterpasswordEnteredTimestamp(app, System.currentTimeMillis()); // typed at login

        Activity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ActivityHelper.lockApplication(screen);
        Intent lockScreen = shadowOf(screen).getNextStartedActivity();
        assertEquals(PinActivity.class.getName(), lockScreen.getComponent().getClassName());
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, lockScreen).setup().get();

        typePin(pin, "1111");
        // A wrong PIN counts one failure, and the lock icon becoming enabled again shows the check
        // has finished. Waiting for both keeps the right PIN from being typed while the first
        // check still runs.
        DataFixture.waitFor(() -> LockMgr.getFailedUnlockCount() == 1 && pin.findViewById(R.id.lock_icon).isEnabled());
        assertFalse(pin.isFinishing());
        typePin(pin, "4827");
        DataFixture.waitFor(pin::isFinishing);
        assertEquals(0, LockMgr.getFailedUnlockCount());
    }

    /** Types a PIN and presses enter. */
    private static void typePin(PinActivity pin, String digits) {
        TextView field = pin.findViewById(R.id.pwdFld);
        field.setText(digits);
        // IME_ACTION_DONE calls the field's editor action listener, as the keyboard's done key
        // would.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }
}
