package com.landeria.onepassword.sync;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.Enumerations.SyncStatusEnum;
import com.landeria.onepassword.enums.Enumerations.SyncTypeEnum;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.support.Base64;
import com.landeria.onepassword.wifi.dataobj.ExternalProfile;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Local folder sync of an OPVault (the sync worker's SyncTaskLocal with SyncProcessorLocalOpv), the folder
 * given as a plain path: an item another device wrote to a band file comes in, and a local change to it goes
 * out (the band file is rewritten).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalOpvSyncTest {

    static final String UUID = "A0B1C2D3E4F5A6B7C8D9E0F1A2B3C4D5";

    @Test
    public void bandItemComesInAndLocalChangeGoesOut() throws Exception {
        final Application app = SyncTestSupport.appWithMasterPwd();
        File vault = SyncTestSupport.createLocalVault(app);
        ExternalProfile desktop = SyncTestSupport.openProfile(vault, SyncTestSupport.MASTER_PWD);
        File band = new File(vault, "default/band_A.js");
        String bandText = "ld(" + new JSONObject().put(UUID, SyncTestSupport.desktopItem(desktop, UUID, "Bank")) + ");";
        FileMgr.byteArrayToLocalFile(bandText.getBytes(), band, System.currentTimeMillis());

        assertEquals(SyncStatusEnum.SUCCESS, SyncTestSupport.awaitSync(app, () -> ActivityHelper.launchSyncPrimaryVault(app)).getSyncStatus());
        RecordMgrOpv recordMgr = DbAdapter.getDbAdapter(app).getRecordMgr();
        GenericItem item = recordMgr.getItem(UUID);
        assertEquals("Bank", item.mTitle);

        item.mTitle = "Bank renamed";
        recordMgr.saveItem(item);
        assertEquals(SyncStatusEnum.SUCCESS, SyncTestSupport.awaitSync(app, () -> ActivityHelper.launchSyncPrimaryVault(app)).getSyncStatus());
        String written = new String(FileMgr.localFileToByteArray(band));
        JSONObject out = new JSONObject(written.substring(3, written.length() - 2)).getJSONObject(UUID);
        EncryptionUtils.validateHmacAttr(out, desktop.getOverviewKeyBa());
        String overview = EncryptionUtils.decryptItemOverview(Base64.decodeBase64(out.getString("o")), desktop.getOverviewKeyBa());
        assertEquals("Bank renamed", new JSONObject(overview).getString("title"));
    }

    /**
     * A vault sync asked for while another sync runs is not lost: the worker ends its run (to be run again)
     * instead of waiting for ever, and once the other sync is over the vault is synced.
     */
    @Test
    public void vaultSyncAskedForDuringAnotherSyncRunsLater() throws Exception {
        final Application app = SyncTestSupport.appWithMasterPwd();
        SyncTestSupport.createLocalVault(app);
        OnePassApp.setSyncInProgress(true);

        ActivityHelper.launchSyncPrimaryVault(app);
        DataFixture.waitFor(() -> {
            for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncTypeEnum.SYNC_PRIMARY_VAULT_ONLY.name()).get()) {
                if (work.getRunAttemptCount() > 0 && work.getState() != WorkInfo.State.RUNNING) {
                    return true;
                }
            }
            return false;
        });
        OnePassApp.setSyncInProgress(false);
        assertEquals(SyncStatusEnum.SUCCESS, SyncTestSupport.awaitSync(app, () -> { }).getSyncStatus());
    }
}
