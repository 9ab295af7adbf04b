/*
 * Builds the keys and stored account state that the account tests sign in against. mpKeyset
 * derives a key-encryption key from EMAIL, PASSWORD, a random salt and ACCOUNT_KEY, then wraps the
 * given symmetric key with AES-256-GCM under kid "mp". storeSignedInAccount builds on that keyset:
 * it wraps a new RSA private key under the symmetric key and assembles an Account. It decrypts the
 * keysets through a sync task whose callback returns PASSWORD, then places the key in the static
 * RecordMgr record before the record manager saves the account.
 */
package com.landeria.onepassword.b5;

import android.content.Context;

import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.AccountKey;
import com.landeria.onepassword.b5.dataobj.Keyset;
import com.landeria.onepassword.b5.dataobj.UserOverview;
import com.landeria.onepassword.b5.srp.SRP6Util;
import com.landeria.onepassword.b5.sync.B5SyncAccountTask;
import com.landeria.onepassword.b5.sync.SyncActionB5Iface;
import com.landeria.onepassword.b5.sync.obj.AccountOverview;
import com.landeria.onepassword.b5.sync.obj.UserAuthData;
import com.landeria.onepassword.b5.vault.model.Jwe;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.model.EncrKeyRec;
import com.landeria.onepassword.sync.result.SyncResult;

import org.jose4j.base64url.Base64Url;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.RsaJsonWebKey;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;

/**
 * Account keys for the account tests, made with the app's own key functions: a top-level ("mp") keyset as
 * the account server hands it out (a new A256GCM key wrapped under the master-password key, PBES2g-HS256 or
 * the older PBES2-HS256 over the prehashed password), and the state the first sign-in leaves.
 */
public final class B5TestKeys {

    /**
     * These three values feed every key derivation here, so the stored keyset opens only when the
     * same email, password and account key are given back.
     */
    public static final String EMAIL = "Bob@Example.com";
    public static final String PASSWORD = "correct horse battery staple";
    public static final AccountKey ACCOUNT_KEY = new AccountKey("A3-ABCDEF-GHJKLM-NPQRS-TVWXY-Z2345-6789A");

    private B5TestKeys() {
    }

    /**
     * A new SecureRandom is used on each call, so salts and keys differ from run to run.
     */
    public static byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    public static Keyset mpKeyset(String alg, JsonWebKey symmKey) throws Exception {
        // The 16-byte salt and the count of 1000 go into the keyset as base64url "p2s" and "p2c",
        // so the reader can derive the same key again.
        byte[] p2s = randomBytes(16);
        int p2c = 1000;
        // Any alg other than exactly "PBES2g-HS256" takes the PBES2-HS256 branch, which derives
        // from the prehashed password instead of the raw one.
        byte[] kek = alg.equals("PBES2g-HS256")
                ? B5CryptoUtils.deriveUsingPBES2g_HS256WithEnc(EMAIL, PASSWORD, p2s, p2c, ACCOUNT_KEY)
                : B5CryptoUtils.deriveUsingPBES2_HS256WithEnc(EMAIL, SRP6Util.prehashPassword(PASSWORD), p2s, p2c, ACCOUNT_KEY);
        // The key's JSON includes its secret bytes, because the unwrapped result must be usable as
        // the top-level key.
        Jwe wrapped = B5CryptoUtils.encryptAes256GcmJwe(symmKey.toJson(JsonWebKey.OutputControlLevel.INCLUDE_SYMMETRIC), kek, "mp");
        Keyset keyset = new Keyset();
        keyset.mUuid = "KEYSET1";
        keyset.mEncrBy = "mp";
        keyset.mSn = 1;
        // alg, p2s and p2c tell the decrypting side how to rederive kek, and "mp" as kid and as
        // mEncrBy marks the key as master-password protected.
        keyset.mSymKeyEncr = new JSONObject().put("kid", "mp").put("enc", "A256GCM").put("cty", wrapped.getCty())
                .put("alg", alg).put("p2s", Base64Url.encode(p2s)).put("p2c", p2c)
                .put("iv", wrapped.getIv()).put("data", wrapped.getData()).toString();
        return keyset;
    }

    /**
     * What the first sign-in leaves on the device (B5SyncAccountTask): the account's keysets decrypted with
     * the master password, the top-level key as the local key record (account-only mode) and the account
     * saved by the record manager. Returns the top-level symmetric key.
     */
    public static JsonWebKey storeSignedInAccount(final Context ctx) throws Exception {
        JsonWebKey symmKey = B5CryptoUtils.generateA256GCMKey();
        Keyset keyset = mpKeyset("PBES2g-HS256", symmKey);
        // The RSA private key is wrapped under the symmetric key's own bytes and kid, so it opens
        // only after the top-level key is unwrapped.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        RsaJsonWebKey privateKey = new RsaJsonWebKey((RSAPublicKey) pair.getPublic());
        privateKey.setPrivateKey(pair.getPrivate());
        Jwe wrapped = B5CryptoUtils.encryptAes256GcmJwe(privateKey.toJson(JsonWebKey.OutputControlLevel.INCLUDE_PRIVATE),
                symmKey.getKey().getEncoded(), symmKey.getKeyId());
        keyset.mPrivateKeyEncr = new JSONObject().put("kid", symmKey.getKeyId()).put("enc", "A256GCM")
                .put("cty", wrapped.getCty()).put("iv", wrapped.getIv()).put("data", wrapped.getData()).toString();

        Account account = new Account();
        account.mUuid = "ACCOUNT1";
        account.mUserUuid = "USER1";
        account.mEmail = EMAIL;
        account.mServer = "https://team.example.com";
        account.mAcctType = "I";
        account.setAcctKey(ACCOUNT_KEY);
        account.setSRPParams(new UserAuthData(new JSONObject().put("method", "SRPg-4096").put("alg", "PBES2g-HS256")
                .put("iterations", 1000).put("salt", Base64Url.encode(randomBytes(16)))));
        // X is set from random bytes, not computed from the password or the SRP salt.
        account.setX(new BigInteger(1, randomBytes(32)));
        AccountOverview overview = new AccountOverview("ACCOUNT1", "USER1", null, 1, 1, 1, 1, false);
        overview.addUserOverview(new UserOverview());
        account.setAcctOverview(overview);
        account.addKeyset(keyset);
        // The password is passed both directly and through getMasterPwd. The other callbacks do
        // nothing, and getContext returns the test's context.
        account.decryptKeysets(PASSWORD, new B5SyncAccountTask(new SyncActionB5Iface() {
            public void refreshB5ResultSet() { }
            public void onStartB5Sync() { }
            public String getMasterPwd() { return PASSWORD; }
            public void onFinishB5Sync(SyncResult result) { }
            public void updateB5Progress(String... messages) { }
            public Context getContext() { return ctx; }
            public void onCancelB5Sync(String accountUuid) { }
        }, account));

        // The raw top-level key and its kid become the static key record before processAccount
        // runs, as in account-only mode.
        EncrKeyRec keyRec = new EncrKeyRec();
        keyRec.setShortArr(symmKey.getKey().getEncoded());
        keyRec.setKId(symmKey.getKeyId());
        RecordMgr.setEncrKeyRec(keyRec);
        DbAdapter.getDbAdapter(ctx).getRecordMgrB5().processAccount(ctx, account);
        // Callers compare these bytes with the key that a later unlock restores.
        return symmKey;
    }
}
