package com.landeria.onepassword.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.landeria.onepassword.control.TagNode;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.item.Folder;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.item.task.ItemTask;
import com.landeria.onepassword.item.task.SaveItemTask;
import com.landeria.onepassword.support.TagHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordMgrOpvTest {
    private Context mCtx;

    @Before
    public void setUp() throws Exception {
        mCtx = DataFixture.reset();
    }

    /**
     * A login saved as the filling save screen saves it (SaveItemTask) is stored encrypted with the key
     * record and read back whole through RecordMgrOpv, also after the vault was locked and unlocked again.
     */
    @Test
    public void savedLoginIsReadBackDecrypted() throws Exception {
        RecordMgrOpv mgr = DataFixture.unlockedPrimaryVault(mCtx);
        GenericItem login = DataFixture.newLogin(null, "Bank", "alice", "Pa55-word!", "https://www.bank.example.com/login");

        String[] result = DataFixture.run(new SaveItemTask(DataFixture.taskCallback(mCtx), login, "Bank"));

        assertEquals(result[1], ItemTask.SUCCESS, result[0]);
        Cursor c = DbAdapter.getDbAdapter(mCtx).db().rawQuery(
                "select i.overview_data || i.key_data || d.data from items i join item_details d on d.item_id = i.id", null);
        assertTrue(c.moveToFirst());
        assertFalse(c.getString(0).contains("alice") || c.getString(0).contains("Bank"));
        c.close();

        DataFixture.lockAndUnlock(mCtx);
        GenericItem read = mgr.getItem(login.mUuId).fillProperties(mCtx);
        assertEquals("Bank", read.mTitle);
        assertEquals("webforms.WebForm", read.mTypeName);
        assertEquals("alice", read.getPropertyForKey("username").getValue());
        assertEquals("Pa55-word!", read.getPropertyForKey("password").getValue());
        assertEquals("https://www.bank.example.com/login", read.mPrimaryUrl);
        List<GenericItemBase> logins = mgr.getItemsForType(CategoryEnum.ITEM_TYPE_ID_WEBFORM);
        assertEquals(1, logins.size());
        assertEquals(login.mUuId, logins.get(0).mUuId);
        assertEquals("alice", logins.get(0).getSubtitleDecrypted());
    }

    /**
     * A nested tag of the tag tree (built as the tags screen builds it) selects its own items, not those of
     * its parent; an item moved into a folder is listed under it, and deleting the folder archives it with
     * its items.
     */
    @Test
    public void nestedTagsAndFoldersSelectTheirItems() throws Exception {
        RecordMgrOpv mgr = DataFixture.unlockedPrimaryVault(mCtx);
        GenericItem mail = saveBankAndMail();
        TagNode root = tagTree(mgr);
        assertEquals(Arrays.asList("Bank"), DataFixture.titles(mgr.getItemsForTag(root.getChild("work").getChild("clients").getItemOpvIds())));
        assertEquals(Arrays.asList("Mail"), DataFixture.titles(mgr.getItemsForTag(root.getChild("work").getItemOpvIds())));

        Folder folder = new Folder();
        folder.mTitle = "Home";
        DataFixture.save(mCtx, folder);
        mgr.setFolderId(mail, folder.mUuId);
        List<Folder> top = mgr.getTopFolders();
        assertEquals(1, top.size());
        assertEquals("Home", top.get(0).mTitle);
        assertEquals(1, top.get(0).getNoOfChildren());
        assertEquals(Arrays.asList("Mail"), DataFixture.titles(mgr.getChildren(folder.mUuId)));

        mgr.deleteFolder(top.get(0));
        assertEquals(null, mgr.getTopFolders());
        assertEquals(Arrays.asList("Bank"), DataFixture.titles(mgr.getItemsForType(0)));
    }

    /**
     * Taking its tag off an item (as the item screen updates the tag tree) leaves the tag's nested tags, and
     * their items, in the tree.
     */
    @Test
    public void removedTagKeepsItsNestedTags() throws Exception {
        RecordMgrOpv mgr = DataFixture.unlockedPrimaryVault(mCtx);
        GenericItem mail = saveBankAndMail();
        TagNode root = tagTree(mgr);

        TagHelper.getInstance().setRootTagNode(root);
        try {
            TagHelper.getInstance().updateTreeRemoval(mail, new HashSet<>(Arrays.asList("work")));
        } finally {
            TagHelper.getInstance().setRootTagNode(null);
        }
        assertTrue(root.getChildren().containsKey("work"));
        assertEquals(Arrays.asList("Bank"), DataFixture.titles(mgr.getItemsForTag(root.getChild("work").getChild("clients").getItemOpvIds())));
    }

    /** Saves "Bank" tagged work/clients and "Mail" tagged work; returns Mail. */
    private GenericItem saveBankAndMail() throws Exception {
        GenericItem bank = DataFixture.newLogin(null, "Bank", "alice", "pw1", null);
        bank.addTags(new HashSet<>(Arrays.asList("work/clients")), true);
        DataFixture.save(mCtx, bank);
        GenericItem mail = DataFixture.newLogin(null, "Mail", "bob", "pw2", null);
        mail.addTags(new HashSet<>(Arrays.asList("work")), true);
        DataFixture.save(mCtx, mail);
        return mail;
    }

    /** The tag tree of the vault's items, built as the tags screen builds it. */
    private static TagNode tagTree(RecordMgrOpv mgr) {
        TagNode root = new TagNode();
        for (GenericItemBase item : mgr.getItemsForType(0)) {
            if (item.hasTags()) {
                for (String tag : item.getTags()) {
                    root.processTag(item, tag);
                }
            }
        }
        return root;
    }
}
