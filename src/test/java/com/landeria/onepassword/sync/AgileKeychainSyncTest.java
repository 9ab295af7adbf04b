package com.landeria.onepassword.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.DocumentsContract;
import android.view.View;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ItemActivity;
import com.landeria.onepassword.activity.OPVaultUpgradeActivity;
import com.landeria.onepassword.activity.ScreenFixture;
import com.landeria.onepassword.backup.FolderDocumentsProvider;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.Enumerations.KeychainLocationEnum;
import com.landeria.onepassword.enums.Enumerations.SyncStatusEnum;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.EncryptionMgr;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.model.ExternalKeyRec;
import com.landeria.onepassword.support.CommonConstants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;

/**
 * Local folder sync of an AgileKeychain (the worker's SyncTaskLocal with SyncProcessorLocal): an item file
 * of under 3 bytes is a deletion, an item file over 256000 bytes and a sync tool's "conflicted copy" are
 * left alone, and a finished sync leads on to the OPVault upgrade.
 */
@RunWith(RobolectricTestRunner.class)
public class AgileKeychainSyncTest {

    static final String DELETED = "1A2B3C4D5E6F70819293A4B5C6D7E8F9";
    static final String BIG = "2A2B3C4D5E6F70819293A4B5C6D7E8F9";
    static final String CONFLICTED = "3A2B3C4D5E6F70819293A4B5C6D7E8F9";

    @Test
    public void deletionsComeInAndOversizedOrConflictedFilesAreSkipped() throws Exception {
        final Application app = SyncTestSupport.appWithMasterPwd();
        File keychain = new File(SyncTestSupport.newDir(app, "agile"), "Test.agilekeychain");
        File data = new File(keychain, "data/default");
        data.mkdirs();
        // the keychain's keys, as the app writes them when it makes one
        ExternalKeyRec keys = new ExternalKeyRec().init(SyncTestSupport.MASTER_PWD);
        String template = new String(FileMgr.inputStreamToBa(app.getAssets().open("templates/encryptionKeysTmpl.js")));
        FileMgr.byteArrayToLocalFile(keys.fillEncryptionKeysTemplate(template).getBytes(), new File(data, "encryptionKeys.js"), System.currentTimeMillis() - 60000);
        DbAdapter.getDbAdapter(app).getRecordMgr().saveNewExternalKey(keys);
        FileMgr.byteArrayToLocalFile("{}".getBytes(), new File(data, DELETED + CommonConstants.DATA_FILE_EXT_1PASS), System.currentTimeMillis());
        FileMgr.byteArrayToLocalFile(new byte[300000], new File(data, BIG + CommonConstants.DATA_FILE_EXT_1PASS), System.currentTimeMillis());
        FileMgr.byteArrayToLocalFile("{}".getBytes(), new File(data, CONFLICTED + " (conflicted copy)" + CommonConstants.DATA_FILE_EXT_1PASS), System.currentTimeMillis());
        MyPreferencesMgr.setKeychainFileLocationEnum(app, KeychainLocationEnum.KEYCHAIN_LOCALLY);
        MyPreferencesMgr.setKeychainFilePath(app, keychain.getPath());
        MyPreferencesMgr.setSyncEnabled(app, true);

        assertEquals(SyncStatusEnum.MIGRATION_READY_TO_PROCEED,
                SyncTestSupport.awaitSync(app, () -> ActivityHelper.launchSyncPrimaryVault(app)).getSyncStatus());

        RecordMgrOpv recordMgr = DbAdapter.getDbAdapter(app).getRecordMgr();
        assertTrue(recordMgr.getItemInclDeleted(DELETED).isTombstoned());
        assertNull(recordMgr.getItemInclDeleted(BIG));
        assertNull(recordMgr.getItemInclDeleted(CONFLICTED));
    }

    static final String BANK = "741AAC7079089094AE6460977DC8B82B";
    static final String GATE = "3CDE014B924B5CC0EEEA455C18EE993A";

    /**
     * An AgileKeychain another program made (keys and items from the openssl command line) is
     * joined with its master password from a picked folder; its items come in, and an item changed in the app
     * goes back in the same format (a fresh app joining the folder reads the change).
     */
    @Test
    public void vaultMadeElsewhereIsJoinedReadAndWrittenBack() throws Exception {
        final Application app = DataFixture.reset();
        File storage = SyncTestSupport.storageWithAgileKeychain(app);

        assertEquals(SyncStatusEnum.MIGRATION_READY_TO_PROCEED, SyncTestSupport.joinPickedVault(app, storage, SyncTestSupport.AGILE_PWD).getSyncStatus());
        RecordMgrOpv recordMgr = DbAdapter.getDbAdapter(app).getRecordMgr();
        GenericItem bank = recordMgr.getItem(BANK);
        assertEquals("Bank", bank.mTitle);
        assertTrue(bank.mSecureContent, bank.mSecureContent.contains("alice"));
        assertTrue(recordMgr.getItem(GATE).mSecureContent.contains("Gate code 4711"));

        bank.mTitle = "Bank renamed";
        recordMgr.saveItem(bank);
        SyncTestSupport.awaitSync(app, () -> ActivityHelper.launchSyncPrimaryVault(app));

        Application fresh = DataFixture.reset();
        fresh.deleteDatabase("onepassword.db");
        SyncTestSupport.joinPickedVault(fresh, storage, SyncTestSupport.AGILE_PWD);
        bank = DbAdapter.getDbAdapter(fresh).getRecordMgr().getItem(BANK);
        assertEquals("Bank renamed", bank.mTitle);
        assertTrue(bank.mSecureContent, bank.mSecureContent.contains("alice"));
    }

    /** An item whose openContents has its own contentsHash comes in with the rest of its openContents (its tags). */
    @Test
    public void itemComesInWithItsOpenContents() throws Exception {
        final Application app = DataFixture.reset();
        File storage = SyncTestSupport.storageWithAgileKeychain(app);
        File bankFile = new File(storage, "Test.agilekeychain/data/default/" + BANK + CommonConstants.DATA_FILE_EXT_1PASS);
        JSONObject bankJson = new JSONObject(new String(FileMgr.localFileToByteArray(bankFile)));
        bankJson.put("openContents", new JSONObject().put("tags", new JSONArray().put("money")).put("contentsHash", "6e3f1a2b"));
        FileMgr.byteArrayToLocalFile(bankJson.toString().getBytes(), bankFile, bankFile.lastModified());

        SyncTestSupport.joinPickedVault(app, storage, SyncTestSupport.AGILE_PWD);

        assertEquals(Collections.singleton("money"), DbAdapter.getDbAdapter(app).getRecordMgr().getItem(BANK).getTags());
    }

    /**
     * Sync of a picked folder compares the documents' times (ms) with the items' dates (s): a sync
     * with nothing changed brings nothing in again; and the vault's attachment is brought in from the vault
     * folder (a/default/files), kept under the local master key.
     */
    @Test
    public void pickedFolderSyncKeepsItemTimesAndBringsAttachments() throws Exception {
        final Application app = DataFixture.reset();
        SyncTestSupport.joinPickedVault(app, SyncTestSupport.storageWithAgileKeychain(app), SyncTestSupport.AGILE_PWD);

        File attachment = new File(app.getFilesDir(), "attachments/" + BANK + "/receipt.txt");
        assertTrue(attachment.isFile());
        assertEquals("Receipt no. 81 for the bank locker\n", new String(EncryptionMgr.decrypt(FileMgr.localFileToByteArray(attachment),
                RecordMgr.getEncrKeyRec().getMasterKeyBa())));
        assertEquals(app.getString(R.string.SyncFinalResultNothingToSyncMsg),
                SyncTestSupport.awaitSync(app, () -> ActivityHelper.launchSyncPrimaryVault(app)).getFinalMsg());
    }

    /**
     * In a picked folder too, an item file of under 3 bytes, newer than the item, is a deletion of that item.
     */
    @Test
    public void pickedFolderDeletionComesIn() throws Exception {
        final Application app = DataFixture.reset();
        File storage = SyncTestSupport.storageWithAgileKeychain(app);
        SyncTestSupport.joinPickedVault(app, storage, SyncTestSupport.AGILE_PWD);

        FileMgr.byteArrayToLocalFile("{}".getBytes(), new File(storage, "Test.agilekeychain/data/default/" + GATE + CommonConstants.DATA_FILE_EXT_1PASS),
                System.currentTimeMillis() + 60000);
        SyncTestSupport.awaitSync(app, () -> ActivityHelper.launchSyncPrimaryVault(app));

        assertTrue(DbAdapter.getDbAdapter(app).getRecordMgr().getItemInclDeleted(GATE).isTombstoned());
    }

    /**
     * Archive on an item of an AgileKeychain vault leads to the OPVault upgrade; the user upgrades,
     * picks the vault's folder, and gets an OPVault beside the vault (profile under the same master password,
     * the attachment, then the items), the vault renamed .legacyagilekeychain.
     */
    @Test
    public void archiveOnAnItemUpgradesTheVaultToOpvault() throws Exception {
        final Application app = DataFixture.reset();
        File storage = SyncTestSupport.storageWithAgileKeychain(app);
        SyncTestSupport.joinPickedVault(app, storage, SyncTestSupport.AGILE_PWD);

        ItemActivity item = ScreenFixture.viewItem(BANK);
        shadowOf(item).clickMenuItem(R.id.menu_archive);
        Intent upgradeIntent = shadowOf(item).getNextStartedActivityForResult().intent;
        OPVaultUpgradeActivity upgrade = Robolectric.buildActivity(OPVaultUpgradeActivity.class, upgradeIntent).setup().get();
        upgrade.findViewById(R.id.upgradeBtn).performClick();
        shadowOf(upgrade).receiveResult(shadowOf(upgrade).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "root")));
        DataFixture.waitFor(() -> upgrade.findViewById(R.id.successfulPanel).getVisibility() == View.VISIBLE || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(View.VISIBLE, upgrade.findViewById(R.id.successfulPanel).getVisibility());
        File opvault = new File(storage, "Test.opvault");
        SyncTestSupport.openProfile(opvault, SyncTestSupport.AGILE_PWD);
        assertTrue(SyncTestSupport.child(new File(opvault, "default"), ".attachment").getName().startsWith(BANK));
        // OK closes the screen and syncs the items into the new vault
        assertEquals(SyncStatusEnum.SUCCESS, SyncTestSupport.awaitSync(app, () -> upgrade.findViewById(R.id.doneBtn).performClick()).getSyncStatus());
        String band = new String(FileMgr.localFileToByteArray(new File(opvault, "default/band_7.js")));
        assertTrue(band.contains(BANK));
        assertTrue(new File(storage, "Test.legacyagilekeychain").isDirectory());
    }
}
