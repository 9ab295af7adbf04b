/*
 * Builds a local vault holding one item, sends the Settings export into a test documents provider
 * over a temporary folder, and then reopens the written vault with the same master password to
 * decrypt the item again. The chosen folder reaches the app as the system picker's result, which
 * starts the backup dialog. The test waits for the dialog's positive button to appear before it
 * reads any files.
 */
package com.landeria.onepassword.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.landeria.onepassword.activity.SettingsActivity;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.mgr.StorageAccessMgr;
import com.landeria.onepassword.support.Base64;
import com.landeria.onepassword.sync.SyncTestSupport;
import com.landeria.onepassword.wifi.dataobj.ExternalProfile;
import com.landeria.onepassword.wifi.dataobj.ItemOpv;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Backup/export: the user picks a folder in the system picker from Settings; SettingsActivity makes the
 * exports folder and runs BackupProgressDialog (BackupTaskOpv), which writes an OPVault there that opens with
 * the master password and holds the vault's item.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupExportTest {

    /**
     * A fixed item uuid used both to save the item and to find it in the written vault; its
     * leading B is why the item is read from band_B.js.
     */
    static final String UUID = "B0C1D2E3F4A5B6C7D8E9F0A1B2C3D4E5";

    @Test
    public void exportIsAVaultTheMasterPasswordOpens() throws Exception {
        Application app = SyncTestSupport.appWithMasterPwd();
        ExternalProfile vault = SyncTestSupport.openProfile(SyncTestSupport.createLocalVault(app), SyncTestSupport.MASTER_PWD);
        DbAdapter.getDbAdapter(app).getRecordMgr().saveItem(new ItemOpv(SyncTestSupport.desktopItem(vault, UUID, "Bank"),
                vault.getOverviewKeyBa(), RecordMgr.getEncrKeyRec().getProfileId()));
        File storage = SyncTestSupport.newDir(app, "storage");
        // install returns the folder's tree URI, which becomes the data of the picker's result.
        Intent picked = new Intent().setData(FolderDocumentsProvider.install(storage));

        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        StorageAccessMgr.openSystemPicker(settings);
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        // Answering the picker with RESULT_OK and the tree URI is what starts the export.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        BackupProgressDialog dialog = (BackupProgressDialog) ShadowDialog.getLatestDialog();
        // The positive button becomes visible only once the backup has run.
        DataFixture.waitFor(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);

        // Searched for recursively, since the vault sits inside the exports folder that
        // SettingsActivity creates.
        File opv = find(storage, ".opvault");
        assertNotNull("no vault written under " + storage, opv);
        ExternalProfile backup = SyncTestSupport.openProfile(opv, SyncTestSupport.MASTER_PWD);
        String band = new String(FileMgr.localFileToByteArray(new File(opv, "default/band_B.js")));
        // Three leading and two trailing characters of the band file's script wrapper are removed,
        // leaving the JSON object keyed by item uuid.
        ItemOpv item = new ItemOpv(new JSONObject(band.substring(3, band.length() - 2)).getJSONObject(UUID), backup.getOverviewKeyBa(), 1);
        item.decryptData(backup.getMasterKeyBa());
        // getReason supplies the failure message when the item does not decrypt as valid.
        assertTrue(item.getReason(), item.isValid());
        // The overview is encrypted separately, under the overview key rather than the master key.
        String overview = EncryptionUtils.decryptItemOverview(Base64.decodeBase64(item.mOverviewRaw), backup.getOverviewKeyBa());
        assertEquals("Bank", new JSONObject(overview).getString("title"));
    }

    private static File find(File dir, String suffix) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Depth-first: a matching name stops the descent, so the .opvault directory itself
                // is returned and its contents are never searched.
                File found = f.getName().endsWith(suffix) ? f : find(f, suffix);
                if (found != null) {
                    return found;
                }
            }
        }
        // Plain files have null listFiles, which ends the recursion; null here means no match
        // anywhere below dir.
        return null;
    }
}
