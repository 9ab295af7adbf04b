package com.landeria.onepassword.orb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;

import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.sync.dataobj.Band;
import com.landeria.onepassword.wifi.dataobj.ItemOpv;
import com.landeria.onepassword.wifi.dataobj.ItemOpvDetail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EntityManagerTest {
    private Context mCtx;

    @Before
    public void setUp() throws Exception {
        mCtx = DataFixture.reset();
    }

    /**
     * The sync's band bookkeeping through RecordMgrOpv: an insert writes the new row id back into the entity,
     * an update keeps it, a where built with Expressions finds the row and a plain query lists every row.
     */
    @Test
    public void bandsAreSavedAndQueried() throws Exception {
        RecordMgrOpv mgr = DbAdapter.getDbAdapter(mCtx).getRecordMgr();
        Band bandA = new Band("band_A.js", "rev-1", 1000L);
        Band folders = new Band("folders.js", "rev-1", 1000L);

        long idA = mgr.saveBand(bandA);
        long idFolders = mgr.saveBand(folders);
        assertTrue(idA > 0);
        assertEquals(idA, bandA.id);
        assertEquals(idFolders, folders.id);
        assertNotEquals(idA, idFolders);

        bandA.mRevision = "rev-2";
        bandA.mUpdatedAt = 2000L;
        assertEquals(idA, mgr.saveBand(bandA));
        assertEquals(idA, bandA.id);

        Band read = mgr.getBand("A");
        assertEquals(idA, read.id);
        assertEquals("rev-2", read.mRevision);
        assertEquals(2000L, read.mUpdatedAt);
        assertNull(mgr.getBand("B"));

        Map<String, Band> bands = mgr.getBands();
        assertEquals(2, bands.size());
        assertEquals(idFolders, bands.get("FOLDERS").id);
        assertEquals("rev-2", bands.get("A").mRevision);
    }

    /**
     * Failing writes are reported, not taken for saved: an insert the database refuses (a detail of an item
     * row that does not exist) leaves the entity's id as it was and makes the record manager throw, and an
     * update of a row that is gone does too. An empty id list selects nothing instead of failing.
     */
    @Test
    public void failingWritesAndEmptyInAreHandled() throws Exception {
        RecordMgrOpv mgr = DataFixture.unlockedPrimaryVault(mCtx);

        ItemOpv orphan = new ItemOpv();
        orphan.id = 4242;
        orphan.mUuid = "ORPHAN";
        ItemOpvDetail detail = new ItemOpvDetail();
        detail.mItemId = orphan.id;
        detail.mSecureData = "data";
        orphan.setItemDetail(detail);
        try {
            mgr.saveItemDetail(orphan);
            fail("detail of a missing item saved");
        } catch (Exception expected) {
        }
        assertEquals(-1, detail.id);
        Cursor c = DbAdapter.getDbAdapter(mCtx).db().rawQuery("select count(*) from item_details", null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();

        Band gone = new Band("band_C.js", "rev-1", 1000L);
        gone.id = 77;
        try {
            mgr.saveBand(gone);
            fail("update of a missing band saved");
        } catch (Exception expected) {
        }
        assertNull(mgr.getBands());

        assertNull(mgr.getItemsForTag(new int[0]));
        assertTrue(mgr.getGenericItems(new int[0]).isEmpty());
    }
}
