/*
 * Drives MyAutofillService through its IAutoFillService binder, as the system does, using assist
 * structures taken from a real activity whose content show replaces. fill sends a FillRequest and
 * waits for the callback's response. save sends a SaveRequest over one or more earlier structures
 * and returns the intent behind the IntentSender it answers with. Client state from one fill is
 * passed into the next fill or save, which is how a login spread over two screens is joined.
 * Datasets are inspected through the intents saved in their authentication senders and by
 * inflating their presentations.
 */
package com.landeria.onepassword.filling.autofill;

import static com.landeria.onepassword.filling.FillingFixture.APP_LABEL;
import static com.landeria.onepassword.filling.FillingFixture.APP_PACKAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.ICancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IAutoFillService;
import android.service.autofill.IFillCallback;
import android.service.autofill.ISaveCallback;
import android.service.autofill.SaveInfo;
import android.service.autofill.SaveRequest;
import android.text.InputType;
import android.view.View;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ScreenFixture;
import com.landeria.onepassword.b5.autofillpreview.AutofillPreviewPreferenceMgr;
import com.landeria.onepassword.b5.autofillpreview.EnableAutofillPreviewProgressDialog;
import com.landeria.onepassword.filling.FillingFixture;
import com.landeria.onepassword.filling.TestAndroidKeyStore;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.mgr.DataFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The autofill service as the system drives it: its binder gets a fill request carrying the assist
 * structure of an app's login screen (built from real views, as the app's process builds it), and a save
 * request after the user typed into that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MyAutofillServiceTest {
    private Context mContext;
    private GenericItem mShopLogin;
    /**
     * A plain activity whose content the tests replace. Its current view tree is what structureOf
     * turns into an assist structure.
     */
    private Activity mLoginScreen;
    private EditText mUsername;
    private EditText mPassword;

    @Before
    public void setUp() throws Exception {
        // Kept so the preview row's uuid can be compared against it.
        mShopLogin = FillingFixture.shopLogin();
        mContext = ScreenFixture.context();
        // Bank matches neither the app nor the test web domain, so it is left out of every list
        // checked here.
        DataFixture.save(mContext, DataFixture.newLogin(null, "Bank", "ann", "bank-pw", "https://bank.example.org"));

        mLoginScreen = Robolectric.buildActivity(Activity.class).setup().get();
        // The hint "Email" on a plain text field makes it the username field. The password field
        // has no hint and is known by its input type alone.
        mUsername = field("Email", InputType.TYPE_CLASS_TEXT);
        mPassword = field(null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        show(mUsername, mPassword);
    }

    @Test
    public void loginFormGetsTheUnlockRowOpeningTheRetrieveScreenAndASaveOffer() throws Exception {
        // Unlocked and without preview, the answer is a single dataset that covers both fields and
        // opens the retrieve screen through its authentication.
        FillResponse response = fill(structureOf(APP_PACKAGE), null);

        assertEquals(1, response.getDatasets().size());
        Dataset unlock = response.getDatasets().get(0);
        assertEquals(Arrays.asList(mUsername.getAutofillId(), mPassword.getAutofillId()), unlock.getFieldIds());
        Intent retrieve = authIntent(unlock);
        assertEquals(AutofillRetrieveActivity.class.getName(), retrieve.getComponent().getClassName());
        assertEquals(APP_PACKAGE, retrieve.getStringExtra("packageName"));
        assertEquals(mUsername.getAutofillId(), retrieve.getParcelableExtra("usernameNodeId"));
        assertEquals(mPassword.getAutofillId(), retrieve.getParcelableExtra("passwordNodeId"));

        SaveInfo saveInfo = response.getSaveInfo();
        assertEquals(SaveInfo.SAVE_DATA_TYPE_USERNAME | SaveInfo.SAVE_DATA_TYPE_PASSWORD, saveInfo.getType());
        assertArrayEquals(new AutofillId[]{mUsername.getAutofillId(), mPassword.getAutofillId()}, saveInfo.getRequiredIds());
    }

    @Test
    public void withPreviewOnTheLockedAppOffersItsMatchingLoginThenSearchAndNewLogin() throws Exception {
        // Preview is enabled while unlocked and the app is locked afterwards, so the fill has to
        // answer from the preview data.
        enablePreviewAsTheSettingsSwitchDoes();
        FillingFixture.lock();

        List<Dataset> datasets = fill(structureOf(APP_PACKAGE), null).getDatasets();

        // Three rows: the matching login, then search, then new login.
        assertEquals(3, datasets.size());
        assertEquals(Arrays.asList("Shop", mContext.getString(R.string.autofill_search_prompt),
                mContext.getString(R.string.autofill_create_new_login_prompt)), rowTitles(datasets));
        // The login row opens the decrypt screen and names the login by its uuid.
        Intent decrypt = authIntent(datasets.get(0));
        assertEquals(AutofillDecryptItemActivity.class.getName(), decrypt.getComponent().getClassName());
        assertEquals(mShopLogin.mUuId, decrypt.getStringExtra("itemUuid"));
        assertEquals(AutofillSearchActivity.class.getName(), authIntent(datasets.get(1)).getComponent().getClassName());
        assertEquals(AutofillNewItemActivity.class.getName(), authIntent(datasets.get(2)).getComponent().getClassName());
        for (Dataset dataset : datasets) {
            assertEquals(Arrays.asList(mUsername.getAutofillId(), mPassword.getAutofillId()), dataset.getFieldIds());
        }

        // After unlocking, the decrypt screen run from that intent answers at once with the
        // login's values.
        FillingFixture.unlock(mContext);
        Activity fill = Robolectric.buildActivity(AutofillDecryptItemActivity.class, decrypt).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(fill).getResultCode());
        Dataset login = shadowOf(fill).getResultIntent().getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT);
        assertEquals(Arrays.asList(AutofillValue.forText("ann@example.com"), AutofillValue.forText("s3cret-shop")),
                login.getFieldValues());
    }

    @Test
    public void theAppItselfAndScreensWithoutLoginFieldsGetNoResponse() throws Exception {
        // A request from this app's own package gets a null response.
        assertNull(fill(structureOf(mContext.getPackageName()), null));

        // Without the password variation and with unrelated hints, neither field looks like a
        // login field, so this screen also gets null.
        mPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        mUsername.setHint("Search products");
        mPassword.setHint("Quantity");
        assertNull(fill(structureOf(APP_PACKAGE), null));
    }

    @Test
    public void saveRequestOpensTheNewLoginScreenWithWhatWasTyped() throws Exception {
        // The fill's client state is passed to the save, as the system carries it from one to the
        // other.
        Bundle clientState = fill(structureOf(APP_PACKAGE), null).getClientState();
        mUsername.setText("bob@example.com");
        mPassword.setText("n3w-pass");

        // The typed text is read from a structure taken after typing, not from the one the fill
        // saw.
        Intent newItem = save(clientState, structureOf(APP_PACKAGE));

        assertEquals(AutofillNewItemActivity.class.getName(), newItem.getComponent().getClassName());
        assertEquals(APP_PACKAGE, newItem.getStringExtra("packageName"));
        assertEquals(APP_LABEL, newItem.getStringExtra("appName"));
        assertEquals("bob@example.com", newItem.getStringExtra("username"));
        assertEquals("n3w-pass", newItem.getStringExtra("password"));
    }

    @Test
    public void aLoginSplitOverTwoScreensIsSavedAsOnePair() throws Exception {
        // The first screen shows only the email field, which is typed into before its structure is
        // taken.
        EditText username = field("Email", InputType.TYPE_CLASS_TEXT);
        show(username);
        username.setText("bob@example.com");
        AssistStructure firstScreen = structureOf(APP_PACKAGE);
        Bundle clientState = fill(firstScreen, null).getClientState();
        EditText password = field(null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        show(password);
        password.setText("n3w-pass");
        AssistStructure secondScreen = structureOf(APP_PACKAGE);

        // The second fill gets the first fill's client state. Its save offer requires the fields
        // of both screens, username id first.
        FillResponse response = fill(secondScreen, clientState);
        assertArrayEquals(new AutofillId[]{username.getAutofillId(), password.getAutofillId()},
                response.getSaveInfo().getRequiredIds());

        // The save carries both structures, as contexts 1 and 2, and the second fill's client
        // state. The answer joins the username from the first screen with the password from the
        // second.
        Intent newItem = save(response.getClientState(), firstScreen, secondScreen);
        assertEquals("bob@example.com", newItem.getStringExtra("username"));
        assertEquals("n3w-pass", newItem.getStringExtra("password"));
    }

    /**
     * A login page in a browser: its views carry the page's web domain. The service takes that domain only
     * from a recognised browser (known by the SHA-512 of its signing certificate, which no test app can
     * have), so an app that merely reports a web domain is answered for itself; the screen its unlock row
     * opens, given the domain as a browser's request carries it, lists the site's logins by naked domain.
     */
    @Test
    public void aWebPagesDomainIsTakenOnlyFromABrowserAndMatchesTheSitesLoginsByNakedDomain() throws Exception {
        // One login on a subdomain of the page's naked domain example.co.uk. The other is a
        // look-alike whose host only begins with that domain and whose naked domain is
        // login-check.com.
        DataFixture.save(mContext, DataFixture.newLogin(null, "Shop UK", "ann", "uk-pw", "https://shop.example.co.uk"));
        DataFixture.save(mContext, DataFixture.newLogin(null, "Look-alike", "ann", "fake-pw",
                "https://www.example.co.uk.login-check.com"));
        // Reports the page's web domain in its autofill structure, as a web view does for its
        // page.
        LinearLayout page = new LinearLayout(mLoginScreen) {
            @Override
            public void onProvideAutofillStructure(ViewStructure structure, int flags) {
                super.onProvideAutofillStructure(structure, flags);
                structure.setWebDomain("www.example.co.uk");
            }
        };
        // important for autofill, as a web view is: otherwise the system never asks it for its structure
        page.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        page.addView(field("Email", InputType.TYPE_CLASS_TEXT));
        page.addView(field(null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        mLoginScreen.setContentView(page);
        // Drains the main looper so the new views are attached before a structure is taken.
        ShadowLooper.idleMainLooper();

        // com.example.browser is not a recognised browser, so the domain is dropped and the
        // retrieve intent carries no url.
        Intent retrieve = authIntent(fill(structureOf("com.example.browser"), null).getDatasets().get(0));
        assertNull(retrieve.getStringExtra("urlString"));

        // With the domain added as a browser's request would carry it, only Shop UK matches. The
        // look-alike is left out because its naked domain is login-check.com.
        retrieve.putExtra("urlString", "www.example.co.uk");
        Activity screen = Robolectric.buildActivity(AutofillRetrieveActivity.class, retrieve).setup().get();
        assertEquals(Arrays.asList("Shop UK", mContext.getString(R.string.autofill_search_prompt),
                mContext.getString(R.string.autofill_create_new_login_prompt)),
                ScreenFixture.rowTexts(screen.findViewById(R.id.list), R.id.actionTitle));
    }

    private EditText field(String hint, int inputType) {
        // Each field belongs to the login screen's context. A null hint leaves the field without a
        // hint.
        EditText field = new EditText(mLoginScreen);
        field.setHint(hint);
        field.setInputType(inputType);
        return field;
    }

    /** The app's screen shows these fields. */
    private void show(EditText... fields) {
        LinearLayout form = new LinearLayout(mLoginScreen);
        for (EditText field : fields) {
            form.addView(field);
        }
        // Replacing the content drops any earlier form. Draining the looper attaches the new views
        // before a structure is taken.
        mLoginScreen.setContentView(form);
        ShadowLooper.idleMainLooper();
    }

    /** The structure the app's process hands to the service, named after the given app's activity. */
    private AssistStructure structureOf(String packageName) {
        // Built from the activity's current views, with true asking for the autofill form of the
        // structure and no flags.
        AssistStructure structure = new AssistStructure(mLoginScreen, true, 0);
        // Rewrites the component so the service sees the given package as the requesting app.
        structure.setActivityComponent(new ComponentName(packageName, packageName + ".LoginActivity"));
        return structure;
    }

    /**
     * Each call creates and binds a fresh service instance.
     */
    private IAutoFillService binder() {
        return IAutoFillService.Stub.asInterface(Robolectric.buildService(MyAutofillService.class).create().get()
                .onBind(new Intent(AutofillService.SERVICE_INTERFACE)));
    }

    private FillResponse fill(AssistStructure structure, Bundle clientState) throws Exception {
        // One request, id 1, with a single context for the structure and the given client state
        // passed through.
        FillRequest request = new FillRequest(1, new ArrayList<>(Collections.singletonList(
                fillContext(1, structure))), new ArrayList<>(), clientState, 0, null, null);
        // One-slot arrays let the anonymous callback store values that the test reads afterwards.
        final FillResponse[] response = new FillResponse[1];
        // A separate flag is needed because a null response is a valid answer and cannot by itself
        // show that the callback ran.
        final boolean[] answered = new boolean[1];
        binder().onFillRequest(request, new IFillCallback.Stub() {
            @Override
            public void onCancellable(ICancellationSignal cancellation) {
            }

            @Override
            public void onSuccess(FillResponse fillResponse) {
                response[0] = fillResponse;
                answered[0] = true;
            }

            @Override
            public void onFailure(int requestId, CharSequence message) {
                // A failure ends the test with the service's message.
                throw new AssertionError(message);
            }
        });
        // The service may answer later, so the test polls until the callback has run.
        DataFixture.waitFor(() -> answered[0]);
        return response[0];
    }

    /** The save request for the screens the fill requests saw (with what was typed), and the intent it answers with. */
    private Intent save(Bundle clientState, AssistStructure... screens) throws Exception {
        ArrayList<FillContext> contexts = new ArrayList<>();
        for (AssistStructure screen : screens) {
            // Context ids count up from 1 in the order of the screens.
            contexts.add(fillContext(contexts.size() + 1, screen));
        }
        final IntentSender[] sender = new IntentSender[1];
        binder().onSaveRequest(new SaveRequest(contexts, clientState, null), new ISaveCallback.Stub() {
            @Override
            public void onSuccess(IntentSender intentSender) {
                sender[0] = intentSender;
            }

            @Override
            public void onFailure(CharSequence message) {
                throw new AssertionError(message);
            }
        });
        DataFixture.waitFor(() -> sender[0] != null);
        // The Robolectric sender wraps a pending intent, and the intent saved in it is the screen
        // the save opens.
        return shadowOf(((RoboIntentSender) sender[0]).getPendingIntent()).getSavedIntent();
    }

    /** The titles of the rows the system's autofill list inflates from the datasets' presentations. */
    private List<String> rowTitles(List<Dataset> datasets) {
        List<String> titles = new ArrayList<>();
        for (Dataset dataset : datasets) {
            // Inflates each dataset's presentation for its first field into a throwaway parent, as
            // the system's list does, then reads the row's title.
            View row = dataset.getFieldPresentation(0).apply(mContext, new FrameLayout(mContext));
            titles.add(((TextView) row.findViewById(R.id.actionTitle)).getText().toString());
        }
        return titles;
    }

    private static FillContext fillContext(int requestId, AssistStructure screen) {
        // The focused id passed is the id of the root view of the structure's first window.
        return new FillContext(requestId, screen, screen.getWindowNodeAt(0).getRootViewNode().getAutofillId());
    }

    private static Intent authIntent(Dataset dataset) {
        // A dataset opens its screen through its authentication sender, so the intent is read back
        // from the pending intent behind that sender.
        return shadowOf(((RoboIntentSender) dataset.getAuthentication()).getPendingIntent()).getSavedIntent();
    }

    /**
     * The "autofill preview" switch of the filling settings: its progress dialog runs the task that makes the
     * key-store key and copies the logins into the preview tables, then checks the switch.
     */
    private void enablePreviewAsTheSettingsSwitchDoes() throws Exception {
        // The key-store provider must be registered before the dialog makes its key.
        TestAndroidKeyStore.install();
        // The switch sits in a real preference screen under the settings' key, since the dialog
        // works on the switch it is given.
        PreferenceManager preferenceManager = new PreferenceManager(mLoginScreen);
        PreferenceScreen screen = preferenceManager.createPreferenceScreen(mLoginScreen);
        SwitchPreference previewSwitch = new SwitchPreference(mLoginScreen);
        previewSwitch.setKey("enable_autofill_preview");
        screen.addPreference(previewSwitch);
        // Creating the dialog starts its work. The test only polls until preview reads as enabled.
        new EnableAutofillPreviewProgressDialog(mLoginScreen, previewSwitch);
        DataFixture.waitFor(() -> AutofillPreviewPreferenceMgr.isAutofillPreviewEnabled(mContext));
    }
}
