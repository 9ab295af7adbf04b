package com.landeria.onepassword.sync;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.R;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.Enumerations.KeychainLocationEnum;
import com.landeria.onepassword.enums.Enumerations.SyncStatusEnum;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.sync.processor.SyncProcessorHelper;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.support.Base64;
import com.landeria.onepassword.wifi.dataobj.ExternalProfile;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;

import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the vault and sync tests share: a clean app state (the app keeps its vault keys, database and
 * WorkManager in statics, which outlive one test in a shared sandbox), a device with mounted storage and
 * the storage permission, and a wait for the sync worker's stopped broadcast while the main looper runs.
 */
public final class SyncTestSupport {

    public static final String MASTER_PWD = "Correct horse 7";

    private SyncTestSupport() {
    }

    /** Clean app state for one test; returns the application. */
    public static Application freshApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DbAdapter.closeDbAdapter(app);
        RecordMgr.setEncrKeyRec(null);
        RecordMgr.setLocalProfileAttrs(null);
        OnePassApp.setSyncInProgress(false);
        OnePassApp.setOpvFormat(false);
        LockMgr.setRequestAppLock(false);
        LockMgr.setAutolockIntervalMin(0);
        LockMgr.clearFailedUnlockCount();
        LockMgr.clearLockScreenDisplayed(LockMgr.LOCK_ACTIVITY | LockMgr.LOGIN_ACTIVITY | LockMgr.PIN_ACTIVITY);
        // WorkManager keeps the first test's instance; bind a new one to this test's app, as OnePassApp does
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        WorkManager.initialize(app, new Configuration.Builder().build());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return app;
    }

    /** A fresh app with a master password set, as the first-run screen saves it. */
    public static Application appWithMasterPwd() throws Exception {
        Application app = freshApp();
        DbAdapter.getDbAdapter(app).getRecordMgr().saveEncrKeyRec(MASTER_PWD, "hint");
        return app;
    }

    /**
     * A local OPVault made by the sync worker in a new folder (the path CreateKeychainDialog starts), set
     * as the sync location as the dialog does on success; returns the vault folder.
     */
    public static File createLocalVault(final Application app) throws Exception {
        final File dir = newDir(app, "vaults");
        SyncResult result = awaitSync(app, () -> ActivityHelper.launchKeychainCreationIfSet(app, dir.getPath(), true));
        if (result.getSyncStatus() != SyncStatusEnum.SUCCESS) {
            throw new AssertionError("vault not created: " + result.getFinalMsg());
        }
        MyPreferencesMgr.setKeychainFileLocationEnum(app, KeychainLocationEnum.KEYCHAIN_LOCALLY);
        MyPreferencesMgr.setKeychainFilePath(app, result.getKeychainPath());
        MyPreferencesMgr.setSyncEnabled(app, true);
        return new File(result.getKeychainPath());
    }

    /** The vault's profile.js as another device reads it, its keys opened with password. */
    public static ExternalProfile openProfile(File vault, String password) throws Exception {
        ExternalProfile profile = new ExternalProfile(SyncProcessorHelper.profileStrToProfileJson(
                new String(FileMgr.localFileToByteArray(new File(vault, "default/profile.js")))));
        profile.decryptKeys(password);
        return profile;
    }

    /** An item as another device writes it into a band: keys from the profile, hmac over the fields. */
    public static JSONObject desktopItem(ExternalProfile profile, String uuid, String title) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        byte[] itemKey = EncryptionUtils.generateRandomBytes(64);
        JSONObject item = new JSONObject().put("uuid", uuid).put("category", "001")
                .put("created", now).put("updated", now).put("tx", now)
                .put("k", Base64.encodeBase64String(EncryptionUtils.encrypItemKey(itemKey, profile.getMasterKeyBa())))
                .put("o", Base64.encodeBase64String(EncryptionUtils.encryptItemOverview(
                        new JSONObject().put("title", title).put("url", "https://bank.example").toString(), profile.getOverviewKeyBa())))
                .put("d", Base64.encodeBase64String(EncryptionUtils.encryptItemSecureData(
                        "{\"fields\":[{\"designation\":\"username\",\"name\":\"username\",\"type\":\"T\",\"value\":\"alice\"}]}", itemKey)));
        EncryptionUtils.setHmacAttr(item, profile.getOverviewKeyBa());
        return item;
    }

    /**
     * On a ChooseLockActivity panel: types text into its field and presses its button, then lets the screen
     * move on to the next panel (the last one saves).
     */
    public static void enterOnPanel(ViewFlipper panels, int panel, String text) {
        View view = panels.getChildAt(panel);
        ((TextView) view.findViewById(R.id.pwdFld)).setText(text);
        view.findViewById(R.id.doBtn).performClick();
        for (int i = 0; i < 100 && panels.getDisplayedChild() == panel && panel < panels.getChildCount() - 1; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A new empty folder in the app's storage. */
    public static File newDir(Context ctx, String name) {
        File dir = new File(ctx.getExternalFilesDir(null), name + System.nanoTime());
        dir.mkdirs();
        return dir;
    }

    /** The child of dir whose name ends with suffix, or null. */
    public static File child(File dir, String suffix) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(suffix)) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The user, answering the sync worker's master password questions with pwd. */
    public static void answerPasswordQuestions(final Context ctx, final String pwd) {
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("_%BROADCAST_MASTER_PWD_PROVIDED%_")
                        .putExtra("_%PASSWORD_TOKEN%_", pwd));
            }
        }, new IntentFilter("_%BROADCAST_ASK_FOR_INPUT_SYNC%_"));
    }

    /**
     * Runs start, then runs the main looper (where the worker starts and the sync tasks report) until the
     * worker broadcasts that the sync stopped; returns its result.
     */
    public static SyncResult awaitSync(Context ctx, Runnable start) throws InterruptedException {
        final SyncResult[] result = new SyncResult[1];
        final boolean[] done = new boolean[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = (SyncResult) intent.getSerializableExtra("SYNC_DATA");
                done[0] = true;
            }
        };
        IntentFilter filter = new IntentFilter("_%BROADCAST_SYNC_STOPPED%_");
        filter.addAction("_%BROADCAST_SYNC_CANCELLED%_");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ctx);
        lbm.registerReceiver(receiver, filter);
        try {
            start.run();
            long end = System.currentTimeMillis() + 60000;
            while (!done[0] && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
            ShadowLooper.idleMainLooper();
        } finally {
            lbm.unregisterReceiver(receiver);
        }
        if (!done[0]) {
            throw new AssertionError("sync did not stop within 60 s");
        }
        return result[0];
    }
}
