/*
 * Tests each screen an autofill dataset can open. Each screen is started directly with the extras
 * the service would put on it, and the test reads what the screen finishes with. Screens that fill
 * answer with RESULT_OK and a Dataset under EXTRA_AUTHENTICATION_RESULT whose ids are the two
 * AutofillIds from the request. Screens that hand over finish and start the next screen with
 * FLAG_ACTIVITY_FORWARD_RESULT, so the last screen's answer reaches the original caller. setUp
 * leaves two logins, Shop matching the test app and Bank for another site, so the lists can show
 * both matched and unmatched logins.
 */
package com.landeria.onepassword.filling.autofill;

import static com.landeria.onepassword.filling.FillingFixture.APP_LABEL;
import static com.landeria.onepassword.filling.FillingFixture.APP_PACKAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.service.autofill.Dataset;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.landeria.onepassword.AppStart;
import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ScreenFixture;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.filling.FillingFixture;
import com.landeria.onepassword.filling.FillingUtils;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.DataFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The screens the autofill service's datasets open, started with the extras the service puts on them: they
 * answer the autofill request with a dataset filling the given fields, or save what the user typed.
 */
@RunWith(RobolectricTestRunner.class)
public class AutofillScreensTest {
    /**
     * Fixed ids that every request carries and every Dataset is checked against, username first,
     * then password.
     */
    private final AutofillId mUsernameId = new AutofillId(11);
    private final AutofillId mPasswordId = new AutofillId(12);
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        FillingFixture.shopLogin();
        mContext = ScreenFixture.context();
        // Bank's URL matches no app, so it shows up in search but not among the app's matches.
        DataFixture.save(mContext, DataFixture.newLogin(null, "Bank", "ann", "bank-pw", "https://bank.example.org"));
    }

    @Test
    public void retrieveListsTheAppsLoginsAndRepliesWithItsDataset() throws Exception {
        Activity activity = Robolectric.buildActivity(AutofillRetrieveActivity.class,
                request(AutofillRetrieveActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);

        // Only Shop matches the app. The list ends with the fixed search row and the new-login
        // row.
        assertEquals(Arrays.asList("Shop", mContext.getString(R.string.autofill_search_prompt),
                mContext.getString(R.string.autofill_create_new_login_prompt)), ScreenFixture.rowTexts(list, R.id.actionTitle));
        ScreenFixture.rowWithText(list, R.id.actionTitle, "Shop").performClick();

        assertFills(activity, "ann@example.com", "s3cret-shop");
    }

    @Test
    public void searchHandsALoginOfAnotherSiteToConfirmWhichFillsItAndLinksItToTheApp() throws Exception {
        Activity search = Robolectric.buildActivity(AutofillSearchActivity.class,
                request(AutofillSearchActivity.class)).setup().get();
        RecyclerView list = search.findViewById(R.id.list);
        // Search lists every stored login, Bank then Shop, followed by the new-login row but no
        // search row.
        assertEquals(Arrays.asList("Bank", "Shop", mContext.getString(R.string.autofill_create_new_login_prompt)),
                ScreenFixture.rowTexts(list, R.id.actionTitle));

        ScreenFixture.rowWithText(list, R.id.actionTitle, "Bank").performClick();

        // Picking a login of another site does not fill at once; search hands the login to the
        // confirm screen.
        Intent confirmIntent = nextScreen(search);
        assertEquals(AutofillConfirmItemActivity.class.getName(), confirmIntent.getComponent().getClassName());
        Activity confirm = Robolectric.buildActivity(AutofillConfirmItemActivity.class, confirmIntent).setup().get();
        confirm.findViewById(R.id.action_button).performClick();

        assertFills(confirm, "ann", "bank-pw");
        // Confirming also links Bank to the app in the background. The test polls until the app's
        // matching logins grow from one to two.
        DataFixture.waitFor(() -> AutofillUtils.getMatchingLogins(mContext, true, APP_PACKAGE, null, null).size() == 2);
    }

    @Test
    public void newLoginScreenSavesWhatWasTypedAsANewLoginForTheApp() throws Exception {
        // The extras the service puts on a save request, holding the values the user typed.
        Intent saveRequest = new Intent(mContext, AutofillNewItemActivity.class)
                .putExtra("appName", APP_LABEL)
                .putExtra("isAutofillSaveRequest", true)
                .putExtra("packageName", APP_PACKAGE)
                .putExtra("username", "bob@example.com")
                .putExtra("password", "n3w-pass");
        Activity newItem = Robolectric.buildActivity(AutofillNewItemActivity.class, saveRequest).setup().get();
        newItem.findViewById(R.id.action_button).performClick();

        Intent saveIntent = nextScreen(newItem);
        assertEquals(AutofillSaveActivity.class.getName(), saveIntent.getComponent().getClassName());
        Activity save = Robolectric.buildActivity(AutofillSaveActivity.class, saveIntent).setup().get();
        ListView offers = save.findViewById(R.id.list);
        // An app that already has a login gets two offers. Index 0 leads to a new item, and index
        // 1 updates the existing login, as the next test shows.
        assertEquals(2, offers.getAdapter().getCount());
        shadowOf(offers).performItemClick(0);

        // The same activity class, started again from the forwarded intent, shows the new item's
        // details titled with the app's label.
        Activity details = Robolectric.buildActivity(AutofillSaveActivity.class, nextScreen(save)).setup().get();
        assertEquals(APP_LABEL, ((TextView) details.findViewById(R.id.item_title)).getText().toString());
        details.findViewById(R.id.action_button).performClick();
        // Saving finishes the screen once it is done, so the test polls for that.
        DataFixture.waitFor(details::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        List<String> usernames = new ArrayList<>();
        // Both logins now match the app. The usernames are sorted so the check does not depend on
        // the order of the matches.
        for (GenericItemBase login : AutofillUtils.getMatchingLogins(mContext, true, APP_PACKAGE, null, null)) {
            usernames.add(FillingUtils.getGenericItemFromBase(mContext, login).getPropertyValueForKey("username"));
        }
        Collections.sort(usernames);
        assertEquals(Arrays.asList("ann@example.com", "bob@example.com"), usernames);
    }

    @Test
    public void saveScreenPutsAChangedPasswordIntoTheAppsExistingLogin() throws Exception {
        Intent fromNewItemScreen = new Intent(mContext, AutofillSaveActivity.class)
                .putExtra("appName", APP_LABEL)
                .putExtra("isAutofillSaveRequest", true)
                .putExtra("packageName", APP_PACKAGE)
                .putExtra("username", "ann@example.com")
                .putExtra("password", "changed-pw");
        Activity save = Robolectric.buildActivity(AutofillSaveActivity.class, fromNewItemScreen).setup().get();
        // Item 1 updates the app's existing login, so the test expects one login afterwards
        // carrying the changed password.
        shadowOf((ListView) save.findViewById(R.id.list)).performItemClick(1);
        DataFixture.waitFor(save::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
        List<GenericItemBase> logins = AutofillUtils.getMatchingLogins(mContext, true, APP_PACKAGE, null, null);
        assertEquals(1, logins.size());
        assertEquals("changed-pw", FillingUtils.getGenericItemFromBase(mContext, logins.get(0)).getPropertyValueForKey("password"));
    }

    @Test
    public void aLoginOpenedFromItsPreviewRowDuringSetupShowsTheSetupPrompt() throws Exception {
        // Shop is read while still unlocked. Its uuid is then passed to the decrypt screen, as a
        // preview row's dataset passes it.
        GenericItemBase shop = AutofillUtils.getMatchingLogins(mContext, true, APP_PACKAGE, null, null).get(0);
        FillingFixture.lock();
        // With the app locked and in setup, the decrypt screen shows only the setup message and
        // its button.
        OnePassApp.setAppInSetup(true);

        Activity decrypt = Robolectric.buildActivity(AutofillDecryptItemActivity.class,
                request(AutofillDecryptItemActivity.class).putExtra("itemUuid", shop.mUuId)).setup().get();

        assertEquals(Arrays.asList(mContext.getString(R.string.filling_setup_app_toast), mContext.getString(R.string.filling_setup_btn)),
                AppStart.visibleTexts(decrypt.getWindow().getDecorView()));
    }

    /** The screen the activity handed over to (it finished and forwards its result). */
    private static Intent nextScreen(Activity activity) {
        // Fails unless the activity has finished and set FLAG_ACTIVITY_FORWARD_RESULT on what it
        // started. getNextStartedActivity also removes that intent, so a second call would return
        // the one after it.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        return next;
    }

    /**
     * Every request names the test app and the two fixed field ids, as the service's dataset
     * authentications do.
     */
    private Intent request(Class<? extends Activity> screen) {
        return new Intent(mContext, screen)
                .putExtra("packageName", APP_PACKAGE)
                .putExtra("usernameNodeId", mUsernameId)
                .putExtra("passwordNodeId", mPasswordId);
    }

    /**
     * Checks that the activity finished with RESULT_OK and that its Dataset's ids and values line
     * up pair by pair: the username id with the username text, and the password id with the
     * password text.
     */
    private void assertFills(Activity activity, String username, String password) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Dataset dataset = shadowOf(activity).getResultIntent().getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT);
        assertEquals(Arrays.asList(mUsernameId, mPasswordId), dataset.getFieldIds());
        assertEquals(Arrays.asList(AutofillValue.forText(username), AutofillValue.forText(password)), dataset.getFieldValues());
    }
}
