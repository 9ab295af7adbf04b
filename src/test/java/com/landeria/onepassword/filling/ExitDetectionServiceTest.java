/*
 * Sets up an unlocked primary vault with one failed unlock counted, builds a plain screen, which
 * must make the app start ExitDetectionService, then calls the service's onTaskRemoved. After that
 * the key record must be gone, filling must see the app as locked, the failed unlock count must be
 * zero and the service must have stopped itself.
 */
package com.landeria.onepassword.filling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.RecordMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Swiping the app's task away drops the unlocked key, so filling asks for the master password again. */
@RunWith(RobolectricTestRunner.class)
public class ExitDetectionServiceTest {
    @Test
    public void removingTheTaskClearsTheKeyAndTheFailedUnlocks() throws Exception {
        Context context = DataFixture.reset();
        DataFixture.unlockedPrimaryVault(context);
        // The count is raised first so that its reset to zero can be seen.
        LockMgr.incrementFailedUnlockCount();

        // one of the app's screens comes to the front: the app starts the service
        Robolectric.buildActivity(Activity.class).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ExitDetectionService.class.getName(), started.getComponent().getClassName());
        // The service is built from the intent the app sent, then created and started with flags 0
        // and start id 1.
        ServiceController<ExitDetectionService> service = Robolectric.buildService(ExitDetectionService.class, started)
                .create().startCommand(0, 1);
        // The app must be unlocked at this point, so the lock seen afterwards comes from
        // onTaskRemoved.
        assertFalse(FillingUtils.isAppLocked());

        service.get().onTaskRemoved(new Intent());

        assertNull(RecordMgr.getEncrKeyRec());
        assertTrue(FillingUtils.isAppLocked());
        assertEquals(0, LockMgr.getFailedUnlockCount());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
