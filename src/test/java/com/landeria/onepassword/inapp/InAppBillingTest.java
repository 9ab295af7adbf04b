package com.landeria.onepassword.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.AbstractActivity;
import com.landeria.onepassword.activity.DiagnosticViewerActivity;
import com.landeria.onepassword.activity.MainActivity;
import com.landeria.onepassword.activity.SubscriptionActivity;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.choosecategory.ChooseCategoryFrag;
import com.landeria.onepassword.mgr.DataFixture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The local vault's licence: without a purchase the trial days and then the 25-item limit decide, and the
 * store stand-in (no Play billing here) never makes the app purchased. The subscription screen tells that
 * subscriptions are unavailable.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @After
    public void tearDown() {
        InAppUtils.disposeIabHelper();
    }

    @Test
    public void trialThenItemLimitGateLocalVaultChanges() throws Exception {
        Application app = DataFixture.reset();
        DataFixture.unlockedPrimaryVault(app);
        installedDaysAgo(app, 0);
        assertEquals(InAppUtils.TRIAL_PERIOD_DAYS, InAppUtils.getTrialDaysLeft());
        installedDaysAgo(app, 29.5);
        assertEquals(1, InAppUtils.getTrialDaysLeft());
        installedDaysAgo(app, 31);
        assertEquals(0, InAppUtils.getTrialDaysLeft());
        assertTrue(InAppUtils.isProFeaturesAvailable(InAppUtils.MAX_NO_OF_ITEMS_ALLOWED - 1));
        assertFalse(InAppUtils.isProFeaturesAvailable(InAppUtils.MAX_NO_OF_ITEMS_ALLOWED));

        AbstractActivity screen = Robolectric.buildActivity(DiagnosticViewerActivity.class).setup().get();
        // setting up billing with the store stand-in: nothing is purchased
        InAppUtils.initIabHelper(screen);
        assertFalse(OnePassApp.isAppPurchased());

        // trial over and 24 items: an item change goes ahead
        for (int i = 0; i < InAppUtils.MAX_NO_OF_ITEMS_ALLOWED - 1; i++) {
            DataFixture.save(app, DataFixture.newLogin(null, "Login " + i, "bob", "pw-" + i, null));
        }
        assertTrue(changeAllowed(screen));
        // the 25th item: buy-only mode, the change waits for a purchase
        DataFixture.save(app, DataFixture.newLogin(null, "Login 25", "bob", "pw-25", null));
        assertFalse(changeAllowed(screen));
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.premium_features_buy_msg),
                ((TextView) upgrade.findViewById(R.id.upgrade_dialog_banner_msg)).getText().toString());
        // Buy: the stand-in store has no billing, so nothing is bought and the change still waits
        upgrade.findViewById(R.id.action_button).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(OnePassApp.isAppPurchased());
        assertFalse(InAppUtils.isProFeaturesAvailable(OnePassApp.getNoOfItems()));

        // back inside the trial period the limit does not apply
        installedDaysAgo(app, 2);
        assertTrue(changeAllowed(screen));

        // without the install time no new trial starts
        shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
        assertEquals(0, InAppUtils.getTrialDaysLeft());
    }

    /** Past the item limit after the trial, the main screen's add button asks to buy and adds nothing. */
    @Test
    public void addButtonPastTheItemLimitAsksToBuy() throws Exception {
        Application app = DataFixture.reset();
        DataFixture.unlockedPrimaryVault(app);
        OnePassApp.setOpvFormat(true);
        installedDaysAgo(app, 31);
        for (int i = 0; i <= InAppUtils.MAX_NO_OF_ITEMS_ALLOWED; i++) {
            DataFixture.save(app, DataFixture.newLogin(null, "Login " + i, "bob", "pw-" + i, null));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        DataFixture.settle(300);

        main.findViewById(R.id.fab).performClick();
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.premium_features_buy_msg),
                ((TextView) upgrade.findViewById(R.id.upgrade_dialog_banner_msg)).getText().toString());
        upgrade.findViewById(R.id.cancel_button).performClick();
        DataFixture.settle(300);
        assertNull(main.getSupportFragmentManager().findFragmentByTag(ChooseCategoryFrag.TAG));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(OnePassApp.isAppPurchased());
    }

    @Test
    public void subscriptionScreenWithoutStoreShowsUnavailable() throws Exception {
        Application app = DataFixture.reset();
        // as B5SignUpActivity opens it for a new account (SubscriptionActivity.newIntent without an account)
        Robolectric.buildActivity(SubscriptionActivity.class, new Intent(app, SubscriptionActivity.class)).setup();
        DataFixture.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.subscription_unavailable_signup_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(OnePassApp.isAppPurchased());
    }

    /** Whether ItemActionHandler (the gate of every item change in the local vault) runs the change. */
    private static boolean changeAllowed(AbstractActivity screen) {
        final boolean[] ran = {false};
        new ItemActionHandler() {
            @Override
            public void runAction() {
                ran[0] = true;
            }
        }.performActionIfAllowed(screen, null);
        return ran[0];
    }

    private static void installedDaysAgo(Application app, double days) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - (long) (days * DAY);
    }
}
