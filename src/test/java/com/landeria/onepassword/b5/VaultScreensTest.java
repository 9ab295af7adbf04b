/*
 * Drives one account vault through being created, renamed and deleted from the app's screens,
 * checking the account server's store and the app's local accounts after each step. The create
 * screen is reached by the main screen's picker, while the detail and delete screens are built
 * directly from intents carrying the account and vault uuids. After each screen's action the test
 * waits for that screen to finish, then repeats syncs until the local copy shows the change. A
 * separate server is started before each test and stopped after it.
 */
package com.landeria.onepassword.b5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.CreateVaultActivity;
import com.landeria.onepassword.activity.DeleteVaultActivity;
import com.landeria.onepassword.activity.MainActivity;
import com.landeria.onepassword.activity.NavBottomSheetFrag;
import com.landeria.onepassword.activity.VaultDetailActivity;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.control.NavVault;
import com.landeria.onepassword.control.NavVaultType;
import com.landeria.onepassword.mgr.DataFixture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import accountserver.AccountServer;

/**
 * Account vaults from their screens against the account server: CreateVaultActivity (from the main screen's vault
 * picker; preflight, the owners group's
 * key, the avatar image, the new vault), VaultDetailActivity (its attributes edited) and DeleteVaultActivity; each
 * change reaches the app's accounts through the sync the screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public class VaultScreensTest {
    /**
     * Set in setUp and handed to stop in tearDown.
     */
    private AccountServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = AccountJobsFixture.start(0);
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including failing ones, so a server never outlives its test.
        AccountJobsFixture.stop(mServer);
    }

    @Test
    public void vaultCreatedEditedAndDeleted() throws Exception {
        // The returned context is the one every later intent and sign-in uses.
        Context ctx = DataFixture.reset();
        Account account = AccountJobsFixture.signIn(ctx, mServer, "vera@example.com");

        // with its only vault, the main screen's home button opens the vault picker, whose New Vault row leads on
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(ctx, MainActivity.class)).setup().get();
        shadowOf(main).clickMenuItem(android.R.id.home);
        // Lets the sheet's fragment transaction run before it is looked up by its tag.
        DataFixture.settle(0);
        ListView picker = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(NavBottomSheetFrag.TAG))
                .requireView().findViewById(R.id.listview);
        // Scans every row because the New Vault row's position is not fixed; only NavVault rows of
        // that type are clicked.
        for (int i = 0; i < picker.getCount(); i++) {
            if (picker.getItemAtPosition(i) instanceof NavVault && ((NavVault) picker.getItemAtPosition(i)).getType() == NavVaultType.NEW_VAULT) {
                picker.performItemClick(null, i, i);
            }
        }
        // Under Robolectric the click only records the started intent, so the create screen is
        // built from that intent and gets exactly the extras the app set.
        Intent toCreate = shadowOf(main).getNextStartedActivity();
        assertEquals(account.mUuid, toCreate.getStringExtra("ACCOUNT_UUID"));
        CreateVaultActivity create = Robolectric.buildActivity(CreateVaultActivity.class, toCreate).setup().get();
        View createBtn = create.findViewById(R.id.create_btn);
        // The form is filled only after the spinner is gone, so the screen's preliminary work has
        // ended before the button's state is checked.
        DataFixture.waitFor(() -> create.findViewById(R.id.spinner).getVisibility() == View.GONE);
        ((TextView) create.findViewById(R.id.vault_name_txt)).setText("Travel");
        ((TextView) create.findViewById(R.id.vault_description_txt)).setText("Trips and tickets");
        assertTrue(createBtn.isEnabled());
        createBtn.performClick();
        // The new vault reaches the local account only through sync, so the test polls until the
        // name "Travel" appears.
        AccountJobsFixture.finished(create);
        AccountJobsFixture.syncUntil(ctx, () -> vaultNamed(account, "Travel") != null);
        VaultB5 travel = vaultNamed(account, "Travel");
        assertEquals("Trips and tickets", travel.getDescription());
        // on the server: the creator's and the owners group's copies of the vault key, and its avatar image
        JSONObject stored = mServer.store.vault(travel.mUuid);
        JSONArray access = stored.getJSONArray("access");
        // Two copies of the vault key: index 0 is the creator's own, index 1 the owners group's.
        assertEquals(2, access.length());
        assertEquals("group", access.getJSONObject(1).getString("accessorType"));
        // The avatar is stored under the file name the local vault record carries.
        assertNotNull(mServer.store.fileBytes(travel.getImgFileName()));

        VaultDetailActivity detail = Robolectric.buildActivity(VaultDetailActivity.class, new Intent(ctx, VaultDetailActivity.class)
                .putExtra("ACCOUNT_UUID", account.mUuid).putExtra("VAULT_UUID", travel.mUuid)).setup().get();
        shadowOf(detail).clickMenuItem(R.id.menu_edit);
        ((TextView) detail.findViewById(R.id.vault_name_txt)).setText("Trips");
        // Save lives in the action bar's custom view rather than the menu, so it is clicked
        // through doClick with that view.
        detail.doClick(detail.getSupportActionBar().getCustomView().findViewById(R.id.save_menu_item));
        AccountJobsFixture.finished(detail);
        // Looks the vault up again on each poll instead of reading the travel object, so the copy
        // that sync replaced is seen.
        AccountJobsFixture.syncUntil(ctx, () -> "Trips".equals(AccountsCollection.getVaultB5(travel.mUuid).getName()));
        // attrVersion is 2 after the one edit that follows creation.
        assertEquals(2, mServer.store.vault(travel.mUuid).getInt("attrVersion"));

        DeleteVaultActivity delete = Robolectric.buildActivity(DeleteVaultActivity.class, new Intent(ctx, DeleteVaultActivity.class)
                .putExtra("ACCOUNT_UUID", account.mUuid).putExtra("VAULT_UUID", travel.mUuid)).setup().get();
        View ok = delete.findViewById(R.id.ok_btn);
        ((TextView) delete.findViewById(R.id.vault_name_edit)).setText("Trip");
        assertFalse(ok.isEnabled());
        ((TextView) delete.findViewById(R.id.vault_name_edit)).setText("Trips");
        ok.performClick();
        AccountJobsFixture.finished(delete);
        // The server's record is already gone when the screen finishes, while the local vault
        // disappears only after a later sync.
        assertNull(mServer.store.vault(travel.mUuid));
        AccountJobsFixture.syncUntil(ctx, () -> AccountsCollection.getVaultB5(travel.mUuid) == null);
    }

    /** The account's vault of that name, or null. */
    private static VaultB5 vaultNamed(Account account, String name) {
        // Exact, case-sensitive match; the first hit wins.
        for (VaultB5 vault : account.getVaults()) {
            if (name.equals(vault.getName())) {
                return vault;
            }
        }
        // syncUntil's predicate relies on this null while the vault is absent.
        return null;
    }
}
