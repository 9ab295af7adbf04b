package com.landeria.onepassword.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.landeria.onepassword.AppStart;
import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.activity.FileBrowserActivity;
import com.landeria.onepassword.activity.InitialSyncActivity;
import com.landeria.onepassword.activity.MainActivity;
import com.landeria.onepassword.activity.SetupActivity;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.enums.Enumerations.KeychainLocationEnum;
import com.landeria.onepassword.enums.Enumerations.SyncStatusEnum;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.support.Base64;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.KeychainSelectionInfo;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.wifi.dataobj.ExternalProfile;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import dropbox.DropboxStandIn;

/**
 * Dropbox sync from first-run setup (LoginActivity, SetupActivity's Dropbox choice, InitialSyncActivity) against
 * the Dropbox stand-in, reached through the host's part (DropboxHost): sign-in through the SDK's AuthActivity,
 * finding or browsing to the vault, and syncing it with the sync worker.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxSyncTest {

    static final String DESK_PWD = "Desk top pwd 5";
    static final String ITEM_UUID = "B0D1E2F3A4B5C6D7E8F9A0B1C2D3E4F5";
    /** The vault's default place in Dropbox, as the app looks for it (no leading slash) */
    static final String DEFAULT_VAULT = CommonConstants.KEYCHAIN_DEFAULT_PATH_OPV.substring(1);

    private Application mApp;
    private File mDropbox;
    private DropboxStandIn mStandIn;

    @Before
    public void startDropbox() throws Exception {
        mApp = DataFixture.reset();
        mDropbox = SyncTestSupport.newDir(mApp, "dropbox");
        mStandIn = DropboxStandIn.start(mDropbox, 0);
        DropboxHost.install(mApp, mStandIn.getPort(), mStandIn.getCertificate());
    }

    @After
    public void stopDropbox() {
        mStandIn.stop();
    }

    /** Sign-in: the credential with its refresh token is stored, and the vault in the default place is offered. */
    @Test
    public void signInFindsTheVault() throws Exception {
        desktopVault(DEFAULT_VAULT);

        ActivityController<InitialSyncActivity> setup = signIn(AppStart.start());

        assertNotNull(MyPreferencesMgr.getDropboxCredentials(mApp).getRefreshToken());
        Activity offered = next(setup.get());
        assertTrue(AppStart.visibleTexts(offered.getWindow().getDecorView()).toString(), AppStart.visibleTexts(offered.getWindow().getDecorView())
                .contains("Found a vault in /" + DEFAULT_VAULT + "."));
    }

    /** With no vault in the default places, the folder browser goes down to one and offers it. */
    @Test
    public void browseToTheVault() throws Exception {
        desktopVault("Shared/Vaults/Work.opvault");

        FileBrowserActivity browser = (FileBrowserActivity) next(signIn(AppStart.start()).get());
        open(browser, "Shared");
        open(browser, "Vaults");
        open(browser, "Work.opvault");

        KeychainSelectionInfo offered = (KeychainSelectionInfo) next(browser).getIntent().getSerializableExtra("KeychainSelectionInfo");
        assertEquals("/Shared/Vaults/Work.opvault", offered.getKeychainPath());
    }

    /** A folder that holds no vault: the browser says so. */
    @Test
    public void folderWithoutVault() throws Exception {
        FileMgr.byteArrayToLocalFile("jpeg".getBytes(), new File(mDropbox, "Photos/beach.jpg"), System.currentTimeMillis());

        FileBrowserActivity browser = (FileBrowserActivity) next(signIn(AppStart.start()).get());
        open(browser, "Photos");

        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppStart.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Vault not found"));
        List<String> shown = AppStart.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("The vault cannot be found."));
    }

    /**
     * An OPVault on Dropbox: its master password given on the set-up screen, its item comes in, and a change
     * made in the app goes back up into its band file.
     */
    @Test
    public void opvaultSyncsBothWays() throws Exception {
        ExternalProfile desktop = desktopVault(DEFAULT_VAULT);
        assertEquals(SyncStatusEnum.SUCCESS, join(DESK_PWD).getSyncStatus());

        RecordMgrOpv recordMgr = DbAdapter.getDbAdapter(mApp).getRecordMgr();
        GenericItem item = recordMgr.getItem(ITEM_UUID);
        assertEquals("Bank", item.mTitle);
        item.mTitle = "Bank renamed";
        recordMgr.saveItem(item);
        assertEquals(SyncStatusEnum.SUCCESS, SyncTestSupport.awaitSync(mApp, () -> ActivityHelper.launchSyncPrimaryVault(mApp)).getSyncStatus());
        String band = new String(FileMgr.localFileToByteArray(new File(mDropbox, DEFAULT_VAULT + "/default/band_B.js")));
        JSONObject out = new JSONObject(band.substring(3, band.length() - 2)).getJSONObject(ITEM_UUID);
        String overview = EncryptionUtils.decryptItemOverview(Base64.decodeBase64(out.getString("o")), desktop.getOverviewKeyBa());
        assertEquals("Bank renamed", new JSONObject(overview).getString("title"));
    }

    /**
     * Access the user withdrew on Dropbox (the tokens are no longer known): the sync worker reports bad credentials,
     * and the main screen says the sign-in failed, not that the master password is wrong.
     */
    @Test
    public void withdrawnAccessIsReportedAsInvalidCredentials() throws Exception {
        desktopVault(DEFAULT_VAULT);
        assertEquals(SyncStatusEnum.SUCCESS, join(DESK_PWD).getSyncStatus());
        mStandIn.stop();
        mStandIn = DropboxStandIn.start(mDropbox, 0);
        DropboxHost.install(mApp, mStandIn.getPort(), mStandIn.getCertificate());

        Robolectric.buildActivity(MainActivity.class, new Intent(mApp, MainActivity.class)).setup();
        assertEquals(SyncStatusEnum.INVALID_CREDENTIALS,
                SyncTestSupport.awaitSync(mApp, () -> ActivityHelper.launchSyncPrimaryVault(mApp)).getSyncStatus());
        DataFixture.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        List<String> shown = AppStart.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(String.valueOf(shown), shown.contains(mApp.getString(R.string.AuthenticationFailedSimpleMsg)));
    }

    /**
     * An AgileKeychain another program made (the openssl-made test vault), named by the settings file that
     * desktop apps leave in the Dropbox root: its items come in, and a change made in the app goes back up.
     */
    @Test
    public void agileKeychainMadeElsewhereSyncsBothWays() throws Exception {
        File vault = new File(mDropbox, "Vaults/Test.agilekeychain");
        vault.getParentFile().mkdirs();
        assertTrue(new File(SyncTestSupport.storageWithAgileKeychain(mApp), "Test.agilekeychain").renameTo(vault));
        FileMgr.byteArrayToLocalFile("Vaults/Test.agilekeychain".getBytes(), new File(mDropbox, CommonConstants.DROPBOX_SETTINGS_FILE), System.currentTimeMillis());

        assertEquals(SyncStatusEnum.MIGRATION_READY_TO_PROCEED, join(SyncTestSupport.AGILE_PWD).getSyncStatus());

        RecordMgrOpv recordMgr = DbAdapter.getDbAdapter(mApp).getRecordMgr();
        GenericItem bank = recordMgr.getItem(AgileKeychainSyncTest.BANK);
        assertEquals("Bank", bank.mTitle);
        assertTrue(bank.mSecureContent, bank.mSecureContent.contains("alice"));
        bank.mTitle = "Bank renamed";
        recordMgr.saveItem(bank);
        SyncTestSupport.awaitSync(mApp, () -> ActivityHelper.launchSyncPrimaryVault(mApp));
        JSONObject written = new JSONObject(new String(FileMgr.localFileToByteArray(
                new File(vault, "data/default/" + AgileKeychainSyncTest.BANK + CommonConstants.DATA_FILE_EXT_1PASS))));
        assertEquals("Bank renamed", written.getString("title"));
    }

    /** From the sync settings' set-up, with no vault on Dropbox: the new vault is made there under the master password. */
    @Test
    public void createVaultOnDropbox() throws Exception {
        mApp = SyncTestSupport.appWithMasterPwd();
        Activity settingsSetup = Robolectric.buildActivity(SetupActivity.class, new Intent(mApp, SetupActivity.class)
                .putExtra(SetupActivity.SETUP_STATUS, Enumerations.SetupStatusEnum.STATUS_CHOOSE_DROPBOX_LOCAL)).setup().get();
        Activity offered = next(signIn(settingsSetup).get());
        assertTrue(AppStart.visibleTexts(offered.getWindow().getDecorView()).contains("No vault was found in the default location."));

        SyncResult result = SyncTestSupport.awaitSync(mApp, () -> offered.findViewById(R.id.firstBtn).performClick());

        assertEquals(result.getFinalMsg(), SyncStatusEnum.SUCCESS, result.getSyncStatus());
        File vault = new File(mDropbox, DEFAULT_VAULT);
        SyncTestSupport.openProfile(vault, SyncTestSupport.MASTER_PWD);
        assertEquals(KeychainLocationEnum.KEYCHAIN_DROPBOX, MyPreferencesMgr.getKeychainFileLocationEnum(mApp));
        assertEquals("/" + DEFAULT_VAULT + "/", MyPreferencesMgr.getKeychainFilePath(mApp));
    }

    /**
     * First-run setup's Dropbox choice, sign-in, the vault found taken, its master password typed and synced;
     * returns the sync worker's first sync, which follows.
     */
    private SyncResult join(String pwd) throws Exception {
        ActivityController<InitialSyncActivity> setup = signIn(AppStart.start());
        Activity offered = next(setup.get());
        offered.findViewById(R.id.firstBtn).performClick();
        shadowOf(setup.get()).receiveResult(offered.getIntent(), shadowOf(offered).getResultCode(), shadowOf(offered).getResultIntent());
        setup.restart().resume();
        ((TextView) setup.get().findViewById(R.id.remoteKeychainPwd)).setText(pwd);
        return SyncTestSupport.awaitSync(mApp, () -> setup.get().findViewById(R.id.doSyncBtn).performClick());
    }

    /**
     * From a set-up screen's Dropbox choice up to a signed-in InitialSyncActivity: the SDK's AuthActivity comes
     * up over it, the host signs in on the stand-in's page, and the set-up screen is back on top.
     */
    private ActivityController<InitialSyncActivity> signIn(Activity welcome) throws Exception {
        shadowOf(welcome).clearNextStartedActivities();
        welcome.findViewById(R.id.dropbox_choice).performClick();
        ActivityController<InitialSyncActivity> setup = Robolectric.buildActivity(InitialSyncActivity.class, nextIntent(welcome)).setup();
        Intent signIn = nextIntent(setup.get());
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
        setup.pause();
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, signIn).setup();
        setup.stop();
        assertTrue(auth.get().isFinishing());
        auth.pause();
        setup.restart().resume();
        auth.stop().destroy();
        return setup;
    }

    /** The activity the screen starts next (waiting for it), brought up; the screen is then stopped under it. */
    private static Activity next(Activity screen) throws Exception {
        waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent intent = nextIntent(screen);
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        DataFixture.settle(0);
        return activity;
    }

    private static Intent nextIntent(Activity screen) {
        shadowOf(screen).getNextStartedActivity();
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    /** In the folder browser: waits for the row named name and taps it. */
    private static void open(FileBrowserActivity browser, String name) throws Exception {
        ListView list = browser.findViewById(R.id.list_view);
        waitFor(() -> row(list, name) >= 0);
        int row = row(list, name);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    private static int row(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static void waitFor(Callable<Boolean> condition) {
        try {
            DataFixture.waitFor(condition);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An OPVault as another device writes it into the Dropbox folder: profile, one item in band A; returns its profile. */
    private ExternalProfile desktopVault(String path) throws Exception {
        File vault = new File(mDropbox, path + "/default");
        vault.mkdirs();
        byte[] salt = EncryptionUtils.generateRandomBytes(16);
        long now = System.currentTimeMillis() / 1000;
        JSONObject profile = new JSONObject().put("uuid", "D35C0B7A5E6F4A1B9C8D7E6F5A4B3C2D").put("profileName", "default")
                .put("salt", Base64.encodeBase64String(salt)).put("iterations", 1000).put("createdAt", now).put("updatedAt", now)
                .put("passwordHint", "desk")
                .put("masterKey", Base64.encodeBase64String(EncryptionUtils.encryptWithPBKDEF2(EncryptionUtils.generateRandomBytes(256), salt, DESK_PWD, 1000)))
                .put("overviewKey", Base64.encodeBase64String(EncryptionUtils.encryptWithPBKDEF2(EncryptionUtils.generateRandomBytes(64), salt, DESK_PWD, 1000)));
        FileMgr.byteArrayToLocalFile(("var profile=" + profile + ";").getBytes(), new File(vault, "profile.js"), now * 1000);
        ExternalProfile keys = new ExternalProfile(profile);
        keys.decryptKeys(DESK_PWD);
        String band = "ld(" + new JSONObject().put(ITEM_UUID, SyncTestSupport.desktopItem(keys, ITEM_UUID, "Bank")) + ");";
        FileMgr.byteArrayToLocalFile(band.getBytes(), new File(vault, "band_B.js"), now * 1000);
        FileMgr.byteArrayToLocalFile("loadFolders({});".getBytes(), new File(vault, "folders.js"), now * 1000);
        return keys;
    }
}
