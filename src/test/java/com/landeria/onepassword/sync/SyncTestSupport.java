package com.landeria.onepassword.sync;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.activity.InitialSyncActivity;
import com.landeria.onepassword.activity.KeychainSelectionActivity;
import com.landeria.onepassword.backup.FolderDocumentsProvider;
import com.landeria.onepassword.R;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.Enumerations.KeychainLocationEnum;
import com.landeria.onepassword.enums.Enumerations.SyncStatusEnum;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.sync.processor.SyncProcessorHelper;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.support.Base64;
import com.landeria.onepassword.wifi.dataobj.ExternalProfile;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the vault and sync tests share on top of DataFixture: a fresh app with a master password, a local
 * vault made by the sync worker, the vault files as another device reads and writes them, the user's
 * answers to the worker's questions, and a wait for the sync worker's stopped broadcast.
 */
public final class SyncTestSupport {

    public static final String MASTER_PWD = "Correct horse 7";

    private SyncTestSupport() {
    }

    /** A fresh app with a master password set, as the first-run screen saves it. */
    public static Application appWithMasterPwd() throws Exception {
        Application app = DataFixture.reset();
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
     * On a ChooseLockActivity panel: types text into its field and presses its button, then waits until the
     * screen moved on to the next panel (the last one saves).
     */
    public static void enterOnPanel(ViewFlipper panels, int panel, String text) {
        View view = panels.getChildAt(panel);
        ((TextView) view.findViewById(R.id.pwdFld)).setText(text);
        view.findViewById(R.id.doBtn).performClick();
        if (panel < panels.getChildCount() - 1) {
            try {
                DataFixture.waitFor(() -> panels.getDisplayedChild() != panel);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A folder of the device's storage holding a copy of Test.agilekeychain, an AgileKeychain made with the
     * openssl command line (test resources agilekeychain/, its README tells how), master password AGILE_PWD.
     */
    public static File storageWithAgileKeychain(Context ctx) throws Exception {
        File storage = newDir(ctx, "storage");
        Path from = new File(SyncTestSupport.class.getResource("/agilekeychain/Test.agilekeychain").toURI()).toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // the item files are kept as <uuid>.item and copied under the name the format gives them
                String name = from.relativize(f).toString().replaceAll("\\.item$", CommonConstants.DATA_FILE_EXT_1PASS);
                File to = Files.copy(f, storage.toPath().resolve("Test.agilekeychain").resolve(name)).toFile();
                if (to.getName().endsWith(CommonConstants.DATA_FILE_EXT_1PASS)) {
                    // dated as their maker wrote them: at the item's updatedAt
                    to.setLastModified(new JSONObject(new String(Files.readAllBytes(f))).getLong("updatedAt") * 1000);
                }
            }
        }
        return storage;
    }

    public static final String AGILE_PWD = "Blue kettle 42";

    /**
     * The user joins the vault in storage as first-run setup's local storage choice leads: picks the folder in
     * the system picker, takes the vault found in it, types the master password and syncs; returns the sync
     * worker's first sync, which follows.
     */
    public static SyncResult joinPickedVault(Application app, File storage, String pwd) throws Exception {
        Intent picked = new Intent().setData(FolderDocumentsProvider.install(storage));
        ActivityController<InitialSyncActivity> controller = Robolectric.buildActivity(InitialSyncActivity.class,
                new Intent(app, InitialSyncActivity.class).putExtra("keychainLocation", KeychainLocationEnum.KEYCHAIN_LOCALLY)).setup();
        InitialSyncActivity screen = controller.get();
        ShadowActivity shadow = shadowOf(screen);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, picked);
        DataFixture.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent selection = shadow.getNextStartedActivityForResult().intent;
        KeychainSelectionActivity select = Robolectric.buildActivity(KeychainSelectionActivity.class, selection).setup().get();
        select.findViewById(R.id.firstBtn).performClick();
        controller.pause();
        shadow.receiveResult(selection, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        controller.resume();
        String header = ((TextView) screen.findViewById(R.id.choosePwdHeader)).getText().toString();
        assertTrue(header, header.contains(" Test,") && !header.contains("%"));
        ((TextView) screen.findViewById(R.id.remoteKeychainPwd)).setText(pwd);
        return awaitSync(app, () -> screen.findViewById(R.id.doSyncBtn).performClick());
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
    public static SyncResult awaitSync(Context ctx, Runnable start) throws Exception {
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
            DataFixture.waitFor(() -> done[0]);
            ShadowLooper.idleMainLooper();
        } finally {
            lbm.unregisterReceiver(receiver);
        }
        return result[0];
    }
}
