/*
 * Robolectric tests run the item tasks the app uses on primary vault items (favorite, unfavorite,
 * archive, restore, delete and save) and check RecordMgrOpv's lists after each step.
 * DataFixture.run executes a task, and element 0 of its result is the status compared with
 * ItemTask's SUCCESS or NO_CHANGE. setUp resets the data and builds the single callback that every
 * task in a test shares. The steps within a test build on one another, so their order matters.
 */
package com.landeria.onepassword.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.landeria.onepassword.item.task.ArchiveItemTask;
import com.landeria.onepassword.item.task.DeleteItemTask;
import com.landeria.onepassword.item.task.FavoriteItemTask;
import com.landeria.onepassword.item.task.ItemTask;
import com.landeria.onepassword.item.task.RestoreItemTask;
import com.landeria.onepassword.item.task.SaveItemTask;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.support.CommonConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItemTasksTest {
    private Context mCtx;
    /**
     * Callback handed to every task; it is built once per test from the reset context.
     */
    private ItemTask.ItemTaskIface mCallback;

    @Before
    public void setUp() throws Exception {
        mCtx = DataFixture.reset();
        mCallback = DataFixture.taskCallback(mCtx);
    }

    /**
     * The list's bulk actions on primary vault items, run as the app runs their tasks: favorite, archive
     * (out of the lists, into the archive), restore (back) and delete (out of both).
     */
    @Test
    public void bulkActionsMoveItemsBetweenTheLists() throws Exception {
        RecordMgrOpv mgr = DataFixture.unlockedPrimaryVault(mCtx);
        DataFixture.save(mCtx, DataFixture.newLogin(null, "Bank", "alice", "pw1", null));
        DataFixture.save(mCtx, DataFixture.newLogin(null, "Mail", "bob", "pw2", null));
        // Items come sorted by title, so index 0 is Bank and index 1 is Mail.
        List<GenericItemBase> items = mgr.getItemsForType(0);
        GenericItemBase bank = items.get(0);
        GenericItemBase mail = items.get(1);

        assertEquals(ItemTask.SUCCESS, DataFixture.run(new FavoriteItemTask(mCallback, items, CommonConstants.ActionType.FAVORITE))[0]);
        assertEquals(Arrays.asList("Bank", "Mail"), DataFixture.titles(mgr.getFavorites()));
        assertEquals(ItemTask.SUCCESS, DataFixture.run(new FavoriteItemTask(mCallback, list(mail), CommonConstants.ActionType.UNFAVORITE))[0]);
        assertEquals(Arrays.asList("Bank"), DataFixture.titles(mgr.getFavorites()));

        // Archiving Bank, the only favorite left, takes it out of both the type list and the
        // favorites, and getFavorites then returns null rather than an empty list.
        assertEquals(ItemTask.SUCCESS, DataFixture.run(new ArchiveItemTask(mCallback, list(bank)))[0]);
        assertEquals(Arrays.asList("Mail"), DataFixture.titles(mgr.getItemsForType(0)));
        assertEquals(Arrays.asList("Bank"), DataFixture.titles(mgr.getArchivedItems(true)));
        assertEquals(1, mgr.getArchivedItemsCount());
        assertNull(mgr.getFavorites());

        // Restores whatever the archive holds, here just Bank, after which the archive reads null
        // again.
        assertEquals(ItemTask.SUCCESS, DataFixture.run(new RestoreItemTask(mCallback, mgr.getArchivedItems(true)))[0]);
        assertEquals(Arrays.asList("Bank", "Mail"), DataFixture.titles(mgr.getItemsForType(0)));
        assertNull(mgr.getArchivedItems(true));

        // The deleted item leaves the type list without going to the archive, yet
        // getItemInclDeleted still finds it, marked tombstoned.
        assertEquals(ItemTask.SUCCESS, DataFixture.run(new DeleteItemTask(mCallback, list(mail)))[0]);
        assertEquals(Arrays.asList("Bank"), DataFixture.titles(mgr.getItemsForType(0)));
        assertNull(mgr.getArchivedItems(true));
        assertTrue(mgr.getItemInclDeleted(mail.mUuId).isTombstoned());
    }

    /** Saving an item again unchanged reports NO_CHANGE and keeps its date; a changed item is saved. */
    @Test
    public void saveTaskSavesOnlyChanges() throws Exception {
        RecordMgrOpv mgr = DataFixture.unlockedPrimaryVault(mCtx);
        GenericItem saved = DataFixture.save(mCtx, DataFixture.newLogin(null, "Bank", "alice", "pw1", null));
        // fillProperties loads the item's fields, so the save below compares full property values,
        // not just the title.
        GenericItem read = mgr.getItem(saved.mUuId).fillProperties(mCtx);
        long updated = read.mUpdatedDate;

        // Saving the unread-modified copy reports NO_CHANGE, and the stored update date stays the
        // same.
        assertEquals(ItemTask.NO_CHANGE, DataFixture.run(new SaveItemTask(mCallback, read, "Bank"))[0]);
        assertEquals(updated, mgr.getItem(saved.mUuId).mUpdatedDate);

        // Changing only the password is enough for the next save to report SUCCESS and store the
        // new value.
        read.getPropertyForKey("password").setValue("pw-new");
        assertEquals(ItemTask.SUCCESS, DataFixture.run(new SaveItemTask(mCallback, read, "Bank"))[0]);
        assertEquals("pw-new", mgr.getItem(saved.mUuId).fillProperties(mCtx).getPropertyForKey("password").getValue());
    }

    /**
     * Wraps one item in a mutable list, unlike Collections.singletonList alone.
     */
    private static List<GenericItemBase> list(GenericItemBase item) {
        return new ArrayList<>(Collections.singletonList(item));
    }
}
