package com.landeria.onepassword.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.KeychainSelectionActivity;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.Enumerations.KeychainLocationEnum;
import com.landeria.onepassword.enums.Enumerations.SyncStatusEnum;
import com.landeria.onepassword.enums.Enumerations.ValidationResultEnum;
import com.landeria.onepassword.mgr.EncryptionMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.support.KeychainSelectionInfo;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.wifi.dataobj.ExternalProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * A local vault made through the app's own keychain creation path (the selection screen's
 * create button, CreateKeychainDialog, the sync worker, SyncTaskCreateKeychainLocal) and unlocked with its
 * master password the way the login screen does it.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateLocalKeychainTest {

    @Test
    public void createdLocalVaultUnlocksWithItsMasterPassword() throws Exception {
        final Application app = SyncTestSupport.appWithMasterPwd();
        File dir = SyncTestSupport.newDir(app, "vaults");
        KeychainSelectionInfo info = new KeychainSelectionInfo(KeychainLocationEnum.KEYCHAIN_LOCALLY, dir.getPath(), true, true, false);
        info.setCreateNewLocalKeychain();
        info.setUserMessages(app);
        final KeychainSelectionActivity screen = Robolectric.buildActivity(KeychainSelectionActivity.class,
                new Intent(app, KeychainSelectionActivity.class).putExtra("KeychainSelectionInfo", info)).setup().get();

        SyncResult result = SyncTestSupport.awaitSync(app, () -> screen.findViewById(R.id.firstBtn).performClick());

        assertEquals(SyncStatusEnum.SUCCESS, result.getSyncStatus());
        File vault = SyncTestSupport.child(dir, ".opvault");
        assertNotNull(vault);
        assertTrue(new File(vault, "default/profile.js").isFile());
        // the dialog made the new vault the sync location and closed the screen
        assertEquals(KeychainLocationEnum.KEYCHAIN_LOCALLY, MyPreferencesMgr.getKeychainFileLocationEnum(app));
        assertEquals(new File(vault.getPath()), new File(MyPreferencesMgr.getKeychainFilePath(app)));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(screen.isFinishing());

        // next start: the key record comes from the database, as LoginActivity loads it
        RecordMgr.setEncrKeyRec(null);
        DbAdapter.closeDbAdapter(app);
        assertTrue(Utils.loadEncrKeyRec(app));
        assertEquals(ValidationResultEnum.VALIDATION_FAILED, EncryptionMgr.validatePassword(RecordMgr.getEncrKeyRec(), "wrong password", app));
        assertEquals(ValidationResultEnum.VALIDATION_OK, EncryptionMgr.validatePassword(RecordMgr.getEncrKeyRec(), SyncTestSupport.MASTER_PWD, app));
        // and the profile written to the folder holds the same vault key under the master password
        ExternalProfile written = SyncTestSupport.openProfile(vault, SyncTestSupport.MASTER_PWD);
        assertArrayEquals(RecordMgr.getEncrKeyRec().getMasterKeyBa(), written.getMasterKeyBa());
    }
}
