package com.landeria.onepassword.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.landeria.onepassword.activity.GenericItemsStaticCollection;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.Keyset;
import com.landeria.onepassword.b5.dataobj.UserOverview;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.sync.obj.AccountOverview;
import com.landeria.onepassword.b5.sync.obj.VaultOverview;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.item.ItemProperty;
import com.landeria.onepassword.item.task.ItemTask;
import com.landeria.onepassword.support.TagHelper;
import com.landeria.onepassword.wifi.dataobj.ExternalProfile;
import com.landeria.onepassword.wifi.dataobj.LocalProfile;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;

import org.jose4j.base64url.Base64;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.OctJwkGenerator;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The state every test starts from, set up through the app's own code: a fresh install, the primary vault
 * in the OPV format created as the sync worker creates a keychain and unlocked with its master password as
 * the login screen does, logins built and saved as the app saves them, and an account with one vault as an
 * account sync leaves it; and the waits for the app (a condition, or its background tasks) with a bound.
 */
public final class DataFixture {
    public static final String MASTER_PWD = "Correct-Horse-42";
    private static final long WAIT_MSEC = 60000;

    private DataFixture() {
    }

    /**
     * A fresh install in a fresh process. The tests share one sandbox, and the app keeps its state in
     * statics that outlive a test: the database, the key record, cached items and accounts, the lock and
     * set-up state, a pending exit request, the tag path, the local broadcast receivers of earlier tests'
     * screens and WorkManager (bound to the first test's app). Also a device with mounted storage and the
     * storage permission. Returns the application.
     */
    public static Application reset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DbAdapter.closeDbAdapter(app);
        RecordMgr.setEncrKeyRec(null);
        RecordMgr.setLocalProfileAttrs(null);
        OnePassApp.setOpvFormat(false);
        OnePassApp.setSyncInProgress(false);
        OnePassApp.setAppInSetup(false);
        clearStatic(OnePassApp.class, "mIsExitRequested", false);
        GenericItemsStaticCollection.clearOPVItemsCollection();
        GenericItemsStaticCollection.clearB5ItemsCollection();
        for (Account account : new ArrayList<>(AccountsCollection.getAccounts())) {
            AccountsCollection.removeAccount(account);
        }
        LockMgr.setRequestAppLock(false);
        LockMgr.setAutolockIntervalMin(0);
        LockMgr.clearFailedUnlockCount();
        LockMgr.clearLockScreenDisplayed(LockMgr.LOCK_ACTIVITY | LockMgr.LOGIN_ACTIVITY | LockMgr.PIN_ACTIVITY);
        TagHelper.getInstance().cleanTagPath();
        TagHelper.getInstance().setTagSet(null);
        clearStatic(LocalBroadcastManager.class, "mInstance", null);
        clearStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
        clearStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManager.initialize(app, new Configuration.Builder().build());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return app;
    }

    private static void clearStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The primary vault as after "create vault" and unlocking: the profile keys made and stored the way
     * SyncProcessorHelper does for a new OPV keychain, then the key record dropped (locked) and rebuilt from
     * the stored profile and unlocked with the master password (EncryptionMgr.validatePassword, as
     * MasterPwdActivityAbs does).
     */
    public static RecordMgrOpv unlockedPrimaryVault(Context ctx) throws Exception {
        RecordMgrOpv mgr = DbAdapter.getDbAdapter(ctx).getRecordMgr();
        ExternalProfile created = mgr.prepareNewProfileForExport(MASTER_PWD, "horse");
        LocalProfile profile = new LocalProfile();
        profile.prepareForSave(MASTER_PWD, created);
        mgr.saveLocalProfile(profile);
        MyPreferencesMgr.setProfileUuid(ctx, profile.mUuid);
        lockAndUnlock(ctx);
        return mgr;
    }

    /**
     * Locks the primary vault (the key record is dropped; only the stored profile is left) and unlocks it
     * with the master password, as the login screen does.
     */
    public static void lockAndUnlock(Context ctx) throws Exception {
        RecordMgr.setEncrKeyRec(null);
        GenericItemsStaticCollection.clearOPVItemsCollection();
        LocalProfile stored = DbAdapter.getDbAdapter(ctx).getRecordMgr().getLocalProfile(MyPreferencesMgr.getProfileUuid(ctx));
        RecordMgr.setEncrKeyRec(stored.createEncryptionKeyRec());
        RecordMgr.setLocalProfileAttrs(stored);
        assertEquals(Enumerations.ValidationResultEnum.VALIDATION_OK,
                EncryptionMgr.validatePassword(RecordMgr.getEncrKeyRec(), MASTER_PWD, ctx));
    }

    /**
     * A login built the way FillingSaveActivity builds a new one (in the given vault, or the primary vault
     * when vault is null), not saved yet.
     */
    public static GenericItem newLogin(VaultB5 vault, String title, String username, String password, String url)
            throws Exception {
        GenericItem item = CategoryEnum.WEB_FORM.getEnumValue();
        if (vault != null) {
            item.setB5Vault(vault);
        }
        item.preparePropertyList();
        item.getPropertyForKey("username").setValue(username);
        item.getPropertyForKey("password").setValue(password);
        if (url != null) {
            List<ItemProperty> urls = new ArrayList<>();
            urls.add(GenericItemBase.getItemPropertyForDefaultUrl(null, url, false));
            item.setUrlPropertyList(urls);
        }
        item.mTitle = title;
        return item;
    }

    /** Saves an item the way the item screen does: prepared, then saved by its record manager. */
    public static GenericItem save(Context ctx, GenericItem item) throws Exception {
        if (item.getVaultB5() == null) {
            item.prepareForSave(ctx, item.mTitle);
            DbAdapter.getDbAdapter(ctx).getRecordMgr().saveItem(item);
        } else {
            item.prepareForSaveB5(ctx, item.mTitle);
            DbAdapter.getDbAdapter(ctx).getRecordMgrB5().saveItem(item);
        }
        return item;
    }

    /** The callback an item task reports to, handing it the app's record managers. */
    public static ItemTask.ItemTaskIface taskCallback(final Context ctx) {
        return new ItemTask.ItemTaskIface() {
            public void onItemTaskStarted(ItemTask.TaskType taskType) {
            }

            public void onItemTaskUpdate(String message) {
            }

            public void onItemTaskCompleted(String[] result, ItemTask.TaskType taskType) {
            }

            public RecordMgrOpv getRecordMgr() {
                return DbAdapter.getDbAdapter(ctx).getRecordMgr();
            }

            public RecordMgrB5 getRecordMgrB5() {
                return DbAdapter.getDbAdapter(ctx).getRecordMgrB5();
            }

            public Context getContext() {
                return ctx;
            }
        };
    }

    /** Runs an item task on the thread pool, as the app starts them, and returns its result. */
    public static String[] run(ItemTask task) throws Exception {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        String[] result = task.get(WAIT_MSEC, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
        return result;
    }

    /**
     * Runs the main looper (its clock moving on 100 ms a round) and lets background work run until the
     * condition holds; fails after a minute.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MSEC;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Runs the main looper for msec of the app's clock, then until the app's background tasks are done and
     * the main looper has handled what they handed over.
     */
    public static void settle(long msec) throws Exception {
        ShadowLooper.idleMainLooper(msec, TimeUnit.MILLISECONDS);
        waitFor(() -> {
            ShadowLooper.idleMainLooper();
            return backgroundIdle() && shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    /** Whether no background task of the app (AsyncTask's thread pool, which its serial executor feeds) runs. */
    public static boolean backgroundIdle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /** The titles of the items, in order (none for null). */
    public static List<String> titles(List<? extends GenericItemBase> items) {
        List<String> titles = new ArrayList<>();
        if (items != null) {
            for (GenericItemBase item : items) {
                titles.add(item.mTitle);
            }
        }
        return titles;
    }

    /**
     * An account with one personal vault, as an account sync leaves it before it saves it: the keys an
     * account server hands out (the login data wrapped with the local key record as RecordMgrB5 stores it,
     * a top-level keyset, the vault key wrapped with the keyset's public key, the vault attributes),
     * unlocked by Account.unlock and given its overview. Not saved yet.
     */
    public static Account newUnlockedAccount(Context ctx) throws Exception {
        JsonWebKey masterKey = OctJwkGenerator.generateJwk(256);
        masterKey.setKeyId("muk-1");
        masterKey.setAlgorithm("A256GCM");
        byte[] masterKeyBa = masterKey.getKey().getEncoded();
        RsaJsonWebKey keysetKey = RsaJwkGenerator.generateJwk(2048);
        keysetKey.setKeyId("keyset-1");
        keysetKey.setAlgorithm("RSA-OAEP-256");
        JsonWebKey vaultKey = OctJwkGenerator.generateJwk(256);
        vaultKey.setKeyId("vault-key-1");
        vaultKey.setAlgorithm("A256GCM");

        Account account = new Account();
        account.mUuid = "ACCOUNT1UUID";
        account.mUserUuid = "USER1UUID";
        account.mEmail = "user@example.com";
        account.mAcctType = "I";
        account.mAcctState = Enumerations.AccountStateEnum.ACTIVE.getValue();
        account.mServer = "http://localhost:8765";
        JSONObject params = new JSONObject().put("method", "SRPg-4096").put("alg", "PBES2g-HS256")
                .put("iterations", 100000).put("salt", "c2FsdHNhbHRzYWx0c2FsdA");
        JSONObject login = new JSONObject()
                .put("SRPComputedXDictionary", new JSONObject().put("hexX", "abc123").put("params", params))
                .put("email", account.mEmail)
                .put("personalKey", "A3-ABCDEF-GHJKLM-NPQRS-TVWXY-Z2345-6789A")
                .put("masterUnlockKey", new JSONObject(masterKey.toJson(JsonWebKey.OutputControlLevel.INCLUDE_SYMMETRIC)));
        account.mEncrLogin = Base64.encode(EncryptionUtils.encryptItemSecureData(login.toString(),
                RecordMgr.getEncrKeyRec().getMasterKeyBa()));

        Keyset keyset = new Keyset();
        keyset.mUuid = "keyset-1";
        keyset.mSn = 1;
        keyset.mEncrBy = "mp";
        keyset.mPublicKeyEncr = keysetKey.toJson(JsonWebKey.OutputControlLevel.PUBLIC_ONLY);
        keyset.mSymKeyEncr = B5CryptoUtils.encryptAes256Gcm(masterKey.toJson(JsonWebKey.OutputControlLevel.INCLUDE_SYMMETRIC),
                masterKeyBa, "mp");
        keyset.mPrivateKeyEncr = B5CryptoUtils.encryptAes256Gcm(keysetKey.toJson(JsonWebKey.OutputControlLevel.INCLUDE_PRIVATE),
                masterKeyBa, "muk-1");
        account.addKeyset(keyset);

        // as GetVaultAttrs reads a vault from the server
        VaultB5 vault = new VaultB5();
        vault.addVaultAccess();
        vault.mUuid = "VAULT1UUID";
        vault.mType = "P";
        vault.mAttrVersion = 1;
        vault.mEncrAttrs = B5CryptoUtils.encryptAes256Gcm("{\"name\":\"Private\"}", vaultKey.getKey().getEncoded(), "vault-key-1");
        vault.setAccessVersion(1);
        vault.setCombinedACL(VaultB5.ACL_READ | VaultB5.ACL_CREATE | VaultB5.ACL_UPDATE | VaultB5.ACL_ARCHIVE
                | VaultB5.ACL_DELETE | VaultB5.ACL_REVEAL_PASSWORD);
        vault.setMaxLeaseTimeout(0);
        vault.mVaultKeySN = 1;
        String wrappedVaultKey = B5CryptoUtils.encryptWithPublicKey(keysetKey,
                vaultKey.toJson(JsonWebKey.OutputControlLevel.INCLUDE_SYMMETRIC)).getData();
        vault.setEncrVaultKey(new JSONObject().put("kid", "keyset-1").put("enc", "RSA-OAEP-256").put("cty", "b5+jwk+json")
                .put("data", wrappedVaultKey).toString());
        vault.setEncryptedBy("keyset-1");
        account.addVault(vault);

        String error = account.unlock(ctx, null);
        assertEquals(null, error);

        AccountOverview overview = new AccountOverview(account.mUuid, account.mUserUuid, null, 1, 1, 1, 1, true);
        overview.addVaultOverview(new VaultOverview(vault.mUuid, 1, 1, 1));
        overview.addUserOverview(new UserOverview());
        account.setAcctOverview(overview);
        return account;
    }
}
