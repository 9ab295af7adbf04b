package com.landeria.onepassword.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.widget.ViewFlipper;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.activity.ChooseLockActivity;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.Enumerations.SyncStatusEnum;
import com.landeria.onepassword.enums.Enumerations.ValidationResultEnum;
import com.landeria.onepassword.mgr.EncryptionMgr;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.support.Base64;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.processor.SyncProcessorHelper;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.wifi.dataobj.ExternalProfile;
import com.landeria.onepassword.wifi.dataobj.InvalidDataException;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Master password change on a local OPVault: the change screen (current password, new password twice, hint)
 * saves it and starts the sync worker, which rewraps the vault keys in profile.js; afterwards the new
 * password opens the vault file and unlocks the app, the old one does neither. A change made later on
 * another device is noticed by the next sync, which asks for that password and takes it on.
 */
@RunWith(RobolectricTestRunner.class)
public class MasterPwdChangeSyncTest {

    static final String NEW_PWD = "Battery staple 9";
    static final String THIRD_PWD = "Third time 3";

    @Test
    public void passwordChangedHereGoesOutAndOneChangedElsewhereComesIn() throws Exception {
        final Application app = SyncTestSupport.appWithMasterPwd();
        File vault = SyncTestSupport.createLocalVault(app);
        ExternalProfile before = SyncTestSupport.openProfile(vault, SyncTestSupport.MASTER_PWD);
        Intent intent = new Intent(app, ChooseLockActivity.class)
                .putExtra("com.landeria.onepassword.usealphamode", true)
                .putExtra("com.landeria.onepassword.requirepwdverification", true);
        final ViewFlipper panels = Robolectric.buildActivity(ChooseLockActivity.class, intent).setup().get().findViewById(R.id.viewFlipper);

        SyncTestSupport.enterOnPanel(panels, 0, SyncTestSupport.MASTER_PWD);
        SyncTestSupport.enterOnPanel(panels, 1, NEW_PWD);
        SyncTestSupport.enterOnPanel(panels, 2, NEW_PWD);
        SyncResult result = SyncTestSupport.awaitSync(app, () -> SyncTestSupport.enterOnPanel(panels, 3, "new hint"));

        assertEquals(SyncStatusEnum.SUCCESS, result.getSyncStatus());
        assertArrayEquals(before.getMasterKeyBa(), SyncTestSupport.openProfile(vault, NEW_PWD).getMasterKeyBa());
        try {
            SyncTestSupport.openProfile(vault, SyncTestSupport.MASTER_PWD);
            fail("old password still opens the vault");
        } catch (InvalidDataException expected) {
        }
        // next start
        RecordMgr.setEncrKeyRec(null);
        DbAdapter.closeDbAdapter(app);
        Utils.loadEncrKeyRec(app);
        assertEquals(ValidationResultEnum.VALIDATION_FAILED, EncryptionMgr.validatePassword(RecordMgr.getEncrKeyRec(), SyncTestSupport.MASTER_PWD, app));
        assertEquals(ValidationResultEnum.VALIDATION_OK, EncryptionMgr.validatePassword(RecordMgr.getEncrKeyRec(), NEW_PWD, app));
        // unlocked: both vault keys are back (the overview key opens the item list)
        assertArrayEquals(before.getMasterKeyBa(), RecordMgr.getEncrKeyRec().getMasterKeyBa());
        assertArrayEquals(before.getOverviewKeyBa(), RecordMgr.getEncrKeyRec().getOverviewKeyBa());

        // later another device changes it again: the next sync sees the newer profile and asks for the password
        File profileFile = new File(vault, "default/profile.js");
        JSONObject profile = SyncProcessorHelper.profileStrToProfileJson(new String(FileMgr.localFileToByteArray(profileFile)));
        byte[] salt = Base64.decodeBase64(profile.getString("salt"));
        profile.put("masterKey", Base64.encodeBase64String(EncryptionUtils.encryptWithPBKDEF2(before.getMasterKeyBa(), salt, THIRD_PWD, profile.getInt("iterations"))))
                .put("overviewKey", Base64.encodeBase64String(EncryptionUtils.encryptWithPBKDEF2(before.getOverviewKeyBa(), salt, THIRD_PWD, profile.getInt("iterations"))))
                .put("updatedAt", System.currentTimeMillis() / 1000 + 5);
        FileMgr.byteArrayToLocalFile(SyncProcessorHelper.profileJsonToProfileStr(profile).getBytes(), profileFile, System.currentTimeMillis() + 5000);
        SyncTestSupport.answerPasswordQuestions(app, THIRD_PWD);
        assertEquals(SyncStatusEnum.SUCCESS, SyncTestSupport.awaitSync(app, () -> ActivityHelper.launchSyncPrimaryVault(app)).getSyncStatus());
        RecordMgr.setEncrKeyRec(null);
        DbAdapter.closeDbAdapter(app);
        Utils.loadEncrKeyRec(app);
        assertEquals(ValidationResultEnum.VALIDATION_OK, EncryptionMgr.validatePassword(RecordMgr.getEncrKeyRec(), THIRD_PWD, app));
    }
}
