/*
 * Checks the encrypted autofill preview index against two logins saved in the primary vault. The
 * enable dialog loads the logins into the index in the background, and the test waits for the
 * preference to switch on. Lookups by page URL and a raw read of the index database show what the
 * index holds. The archive and delete item tasks then show how each one takes its login out of the
 * index.
 */
package com.landeria.onepassword.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ContextThemeWrapper;

import androidx.preference.SwitchPreference;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.autofillpreview.AutofillPreviewPreferenceMgr;
import com.landeria.onepassword.b5.autofillpreview.EnableAutofillPreviewProgressDialog;
import com.landeria.onepassword.b5.autofillpreview.dataobj.AutofillPreviewItem;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.db.DbHelper;
import com.landeria.onepassword.filling.TestAndroidKeyStore;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.item.task.ArchiveItemTask;
import com.landeria.onepassword.item.task.DeleteItemTask;
import com.landeria.onepassword.item.task.ItemTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordMgrAutofillPreviewTest {
    private static final String BANK_PAGE = "https://login.bank.example.com/signin";
    private static final String MAIL_PAGE = "https://mail.example.org/inbox";

    private Context mCtx;

    @Before
    public void setUp() throws Exception {
        mCtx = DataFixture.reset();
        TestAndroidKeyStore.install();
    }

    /**
     * Enabling autofill previews (as the filling settings switch does) loads the logins into the encrypted
     * preview index, which finds a login by the naked domain of a page and decrypts its preview; archiving
     * or deleting a login (the task queues it, the update task runs after it) takes it out of the index.
     */
    @Test
    public void previewIndexFindsLoginsByDomainAndDropsArchivedAndDeletedOnes() throws Exception {
        RecordMgrOpv mgr = DataFixture.unlockedPrimaryVault(mCtx);
        GenericItem bank = DataFixture.save(mCtx, DataFixture.newLogin(null, "Bank", "alice", "pw1", "https://www.bank.example.com/login"));
        DataFixture.save(mCtx, DataFixture.newLogin(null, "Mail", "bob", "pw2", "https://mail.example.org"));

        // The dialog gets a themed wrapper of the context because its views need theme attributes.
        new EnableAutofillPreviewProgressDialog(new ContextThemeWrapper(mCtx, R.style.AppTheme), new SwitchPreference(mCtx)).show();
        DataFixture.waitFor(() -> AutofillPreviewPreferenceMgr.isAutofillPreviewEnabled(mCtx));

        RecordMgrAutofillPreview previews = DbAdapter.getDbAdapter(mCtx).getRecordMgrAutofillPreview();
        List<AutofillPreviewItem> found = previews.getLoginPreviewsForUrl(mCtx, BANK_PAGE);
        assertEquals(1, found.size());
        assertEquals("Bank", found.get(0).getTitle());
        assertEquals("alice", found.get(0).getSubtitle());
        assertEquals(bank.mUuId, found.get(0).getItemUuid());
        // The index database is opened directly, read-only, to check the stored rows: there is one
        // row per login, and no title or username appears in plain text in enc_data.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(mCtx.getDatabasePath(DbHelper.DatabaseAutofillPreview.DATABASE_NAME).getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("select enc_data from autofill_data", null);
        assertEquals(2, c.getCount());
        while (c.moveToNext()) {
            assertFalse(c.getString(0).contains("Bank") || c.getString(0).contains("alice"));
        }
        c.close();
        db.close();

        // Both later steps use positions in this list: the archive step expects Bank at position
        // 0, and the delete step expects Mail at position 1.
        List<GenericItemBase> items = mgr.getItemsForType(0);
        assertEquals(ItemTask.SUCCESS, DataFixture.run(new ArchiveItemTask(DataFixture.taskCallback(mCtx), items.subList(0, 1)))[0]);
        // The index update runs after the task has returned, so the test polls the lookup instead
        // of asserting at once.
        DataFixture.waitFor(() -> previews.getLoginPreviewsForUrl(mCtx, BANK_PAGE).isEmpty());
        assertEquals(1, previews.getLoginPreviewsForUrl(mCtx, MAIL_PAGE).size());

        assertEquals(ItemTask.SUCCESS, DataFixture.run(new DeleteItemTask(DataFixture.taskCallback(mCtx), items.subList(1, 2)))[0]);
        DataFixture.waitFor(() -> previews.getLoginPreviewsForUrl(mCtx, MAIL_PAGE).isEmpty());
        // Once both updates have run, no item ids are left waiting for an index load.
        assertNull(AutofillPreviewPreferenceMgr.getItemsIdsForAutofillDbLoad(mCtx));
    }
}
