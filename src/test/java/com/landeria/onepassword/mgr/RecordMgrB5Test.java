/*
 * Exercises RecordMgrB5 with an account built by DataFixture.newUnlockedAccount and stored through
 * processAccount. Both tests first unlock the primary vault, because the account's login data is
 * encrypted with that vault's key record. They then register the account in AccountsCollection and
 * save items into its one vault through DataFixture.save, which takes the B5 path whenever the
 * item has a vault. The first test follows one login through reading, listing, favoriting,
 * archiving and deleting. The second checks that a database item's own field survives a save and a
 * read.
 */
package com.landeria.onepassword.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordMgrB5Test {
    private Context mCtx;

    @Before
    public void setUp() throws Exception {
        mCtx = DataFixture.reset();
    }

    /**
     * An account saved as the account sync saves it (processAccount) comes back from B5.db with its keyset,
     * vault and user overview; a login saved in its vault is read back decrypted and listed (in all items,
     * its category and by id in any unlocked vault), and is moved between the lists by the list's bulk
     * actions (favorite, archive, delete).
     */
    @Test
    public void accountItemIsSavedListedArchivedAndDeleted() throws Exception {
        DataFixture.unlockedPrimaryVault(mCtx);
        RecordMgrB5 mgr = DbAdapter.getDbAdapter(mCtx).getRecordMgrB5();
        Account account = DataFixture.newUnlockedAccount(mCtx);

        mgr.processAccount(mCtx, account);

        // processAccount gives the account and its vault database ids; a positive id shows they
        // were stored.
        assertTrue(account.mId > 0);
        List<Account> stored = mgr.getAccounts(mCtx);
        assertEquals(1, stored.size());
        assertEquals(account.mId, stored.get(0).mId);
        assertEquals(1, stored.get(0).getKeysets().size());
        assertEquals(1, stored.get(0).getVaults().size());
        assertNotNull(stored.get(0).getUserOverview());
        // The copy read back unlocks with no error, so its keys survived storage.
        assertNull(stored.get(0).unlock(mCtx, null));
        AccountsCollection.addAcct(account);
        VaultB5 vault = account.getVaults().get(0);
        assertTrue(vault.mId > 0);

        GenericItem login = DataFixture.save(mCtx, DataFixture.newLogin(vault, "Shop", "carol", "Pw-3", "https://shop.example.com"));
        assertTrue(login.id > 0);
        // getItem returns the stored item, and fillProperties decrypts its fields so the username
        // and password can be compared.
        GenericItem read = mgr.getItem(login.mUuId, vault).fillProperties(mCtx);
        assertEquals("Shop", read.mTitle);
        assertEquals("carol", read.getPropertyForKey("username").getValue());
        assertEquals("Pw-3", read.getPropertyForKey("password").getValue());
        assertEquals(Arrays.asList("Shop"), DataFixture.titles(mgr.getAllItems(vault)));
        assertEquals(1, mgr.getItemCount(vault.mId));
        assertEquals(1, mgr.getCategories(vault).getCategoryItemsCount());
        assertEquals(Arrays.asList("Shop"), DataFixture.titles(mgr.getItemsForTag(new int[]{(int) login.id}, null)));

        // The bulk actions take an entry from the item list, as the list screen passes them,
        // rather than the saved object itself.
        GenericItemBase listed = mgr.getItemsForTemplate(null, vault).get(0);
        mgr.saveFavoritesInBulk(list(listed));
        assertEquals(Arrays.asList("Shop"), DataFixture.titles(mgr.getFavorites(vault)));

        ActivityHelper.archiveItemsB5InBulk(mCtx, mgr, list(listed));
        assertTrue(mgr.getItemsForTemplate(null, vault).isEmpty());
        // An archived item leaves the template list and is found only among the archived items.
        assertEquals(Arrays.asList("Shop"), DataFixture.titles(mgr.getArchivedItems(vault, true)));
        assertEquals(1, mgr.getArchivedItemsCount(vault));

        ActivityHelper.deleteItemsB5InBulk(mCtx, mgr, mgr.getArchivedItems(vault, true));
        assertTrue(mgr.getArchivedItems(vault, true).isEmpty());
        assertEquals(0, mgr.getItemCount(vault.mId));
        // The deleted item is still reported by getUpdatedItems.
        assertFalse(mgr.getUpdatedItems(vault).isEmpty());
    }

    /** A kind of item with no section of its own before its fields keeps them when saved in an account's vault. */
    @Test
    public void accountItemWithoutASectionKeepsItsFields() throws Exception {
        DataFixture.unlockedPrimaryVault(mCtx);
        Account account = DataFixture.newUnlockedAccount(mCtx);
        DbAdapter.getDbAdapter(mCtx).getRecordMgrB5().processAccount(mCtx, account);
        AccountsCollection.addAcct(account);
        VaultB5 vault = account.getVaults().get(0);

        GenericItem database = CategoryEnum.DATABASE.getEnumValue();
        database.setB5Vault(vault);
        database.preparePropertyList();
        database.mTitle = "Shop";
        // This item's field has no section of its own before it; reading it back shows the save
        // kept it.
        database.getPropertyForKey("database").setValue("inventory");
        DataFixture.save(mCtx, database);
        GenericItem read = DbAdapter.getDbAdapter(mCtx).getRecordMgrB5().getItem(database.mUuId, vault).fillProperties(mCtx);
        assertEquals("inventory", read.getPropertyForKey("database").getValue());
    }

    /**
     * Wraps the item in a modifiable ArrayList, since Collections.singletonList alone cannot be
     * added to or removed from.
     */
    private static List<GenericItemBase> list(GenericItemBase item) {
        return new ArrayList<>(Collections.singletonList(item));
    }
}
