// Stands in for the account server's database: accounts, vaults, items, files (see AccountServer).
package accountserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.codec.binary.Base32;
import org.jose4j.jwk.RsaJsonWebKey;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Everything the server keeps, as plain JSON: accounts (by lowercased email), vaults (by uuid, each with its
 * items by uuid), files (by fileId; the bytes in files/ next to files.json), in memory and, when a data folder is
 * given, in accounts.json, vaults.json and files.json there. Callers lock on the Store while they change it.
 *
 * An account: {email, accountUuid, userUuid, secretKey, userAuth{method, alg, iterations, salt}, verifier (hex),
 * keysets[], totpSecret?, mfaEnabled, dsecrets[], devices{uuid: device}, firstName, lastName, accountName,
 * accountVersion, userVersion, keysetVersion, subscription{}}.
 * A vault: {uuid, type, encAttrs, attrVersion, contentVersion, accessVersion, access[{vaultUuid, accessorType,
 * accessorUUID, acl, leaseTimeout, vaultKeySN, encryptedBy, encVaultKey}], items{uuid: item}}; an item is kept as
 * the app sends and reads it, plus "contentVersion": the vault's content version when it last changed.
 */
public class Store {
    public final JSONObject accounts;
    public final JSONObject vaults;
    public final JSONObject files;
    private final File mDir;

    /** What add-account hands back. */
    public static class NewAccount {
        public String email;
        public String secretKey;
        public String totpSecret;
        public String accountUuid;
        public String userUuid;
        public String vaultUuid;
        /** The personal vault's key (JWK), for a test that plays another client. */
        public JSONObject vaultKey;
    }

    public Store(File dir) throws Exception {
        mDir = dir;
        accounts = load("accounts.json");
        vaults = load("vaults.json");
        files = load("files.json");
    }

    private JSONObject load(String name) throws Exception {
        if (mDir != null && new File(mDir, name).exists()) {
            return new JSONObject(new String(Files.readAllBytes(new File(mDir, name).toPath()), StandardCharsets.UTF_8));
        }
        return new JSONObject();
    }

    /** Writes the JSON files when there is a data folder. */
    public synchronized void save() throws Exception {
        if (mDir == null) {
            return;
        }
        mDir.mkdirs();
        Files.write(new File(mDir, "accounts.json").toPath(), accounts.toString(1).getBytes(StandardCharsets.UTF_8));
        Files.write(new File(mDir, "vaults.json").toPath(), vaults.toString(1).getBytes(StandardCharsets.UTF_8));
        Files.write(new File(mDir, "files.json").toPath(), files.toString(1).getBytes(StandardCharsets.UTF_8));
    }

    public synchronized JSONObject account(String email) {
        return email == null ? null : accounts.optJSONObject(email.toLowerCase(Locale.US));
    }

    public synchronized JSONObject vault(String uuid) {
        return vaults.optJSONObject(uuid);
    }

    /** The account's access entry of the vault, or null when it has none. */
    public synchronized JSONObject access(JSONObject vault, JSONObject account) {
        JSONArray access = vault.optJSONArray("access");
        for (int i = 0; access != null && i < access.length(); i++) {
            JSONObject a = access.optJSONObject(i);
            if (a.optString("accessorUUID").equals(account.optString("userUuid"))) {
                return a;
            }
        }
        return null;
    }

    /** The vaults the account has access to. */
    public synchronized JSONArray vaultsOf(JSONObject account) {
        JSONArray r = new JSONArray();
        for (Iterator<String> it = vaults.keys(); it.hasNext(); ) {
            JSONObject v = vaults.optJSONObject(it.next());
            if (access(v, account) != null) {
                r.put(v);
            }
        }
        return r;
    }

    /** The bytes of an uploaded file. */
    public synchronized byte[] fileBytes(String fileId) throws Exception {
        File f = fileFile(fileId);
        if (f != null) {
            return f.exists() ? Files.readAllBytes(f.toPath()) : null;
        }
        JSONObject meta = files.optJSONObject(fileId);
        return meta == null ? null : Crypto.unb64(meta.getString("bytes"));
    }

    /** Keeps an uploaded file with its metadata (e.g. signingKey); the bytes go to files/ or, in memory, into the entry. */
    public synchronized void putFile(String fileId, byte[] bytes, JSONObject meta) throws Exception {
        File f = fileFile(fileId);
        if (f != null) {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), bytes);
        } else {
            meta.put("bytes", Crypto.b64(bytes));
        }
        files.put(fileId, meta);
    }

    private File fileFile(String fileId) {
        return mDir == null ? null : new File(new File(mDir, "files"), fileId.replaceAll("[^A-Za-z0-9_-]", "_"));
    }

    public static String newUuid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 26).toLowerCase(Locale.US);
    }

    public static String now() {
        return Instant.now().toString().replaceAll("\\.\\d+Z$", "Z");
    }

    /** A Secret Key: version "A3", a six-character id, a 26-character secret, in groups as a person reads it. */
    static String newSecretKey() {
        String chars = "23456789ABCDEFGHJKLMNPQRSTVWXYZ";
        StringBuilder s = new StringBuilder("A3");
        for (int i = 0; i < 32; i++) {
            s.append(chars.charAt(Crypto.RANDOM.nextInt(chars.length())));
        }
        String k = s.toString();
        return k.substring(0, 2) + "-" + k.substring(2, 8) + "-" + k.substring(8, 14) + "-" + k.substring(14, 19) + "-"
                + k.substring(19, 24) + "-" + k.substring(24, 29) + "-" + k.substring(29);
    }

    /**
     * Creates an account as the app will derive and check it: SRP verifier from the password, email and Secret Key;
     * the "mp" keyset's symmetric key wrapped with PBES2g-HS256 under the same password and Secret Key; the RSA
     * private key encrypted under that key; a personal vault whose key is wrapped with the public key, with
     * encrypted attributes.
     */
    public synchronized NewAccount addAccount(String email, String password, boolean totp) throws Exception {
        email = email.trim();
        if (account(email) != null) {
            throw new IllegalArgumentException("An account for " + email + " exists already");
        }
        NewAccount n = new NewAccount();
        n.email = email;
        n.secretKey = newSecretKey();
        n.accountUuid = newUuid().toUpperCase(Locale.US);
        n.userUuid = newUuid().toUpperCase(Locale.US);
        JSONObject a = new JSONObject().put("email", email).put("accountUuid", n.accountUuid).put("userUuid", n.userUuid)
                .put("secretKey", n.secretKey).put("firstName", email.replaceAll("@.*", "")).put("lastName", "")
                .put("accountName", email.replaceAll("@.*", "")).put("accountVersion", 1).put("userVersion", 1)
                .put("keysetVersion", 1).put("createdAt", System.currentTimeMillis() / 1000).put("dsecrets", new JSONArray()).put("devices", new JSONObject());
        byte[] salt = Crypto.random(16);
        int iterations = 100000;
        a.put("userAuth", new JSONObject().put("method", Crypto.SRP_METHOD).put("alg", "PBES2g-HS256")
                .put("iterations", iterations).put("salt", Crypto.b64(salt)));
        a.put("verifier", Crypto.verifier(Crypto.srpX(Crypto.SRP_METHOD, salt, password, iterations, n.secretKey, email)).toString(16));

        // The "mp" keyset: symmetric key under the password's key, RSA private key under the symmetric key.
        String keysetUuid = newUuid();
        JSONObject symKey = Crypto.newSymKey(keysetUuid);
        byte[] p2s = Crypto.random(16);
        int p2c = 100000;
        byte[] kek = Crypto.passwordKek(email, password, p2s, p2c, n.secretKey);
        JSONObject encSymKey = Crypto.encrypt(kek, symKey.toString().getBytes(StandardCharsets.UTF_8), "mp")
                .put("alg", "PBES2g-HS256").put("p2s", Crypto.b64(p2s)).put("p2c", p2c);
        RsaJsonWebKey rsa = Crypto.newRsaKey(keysetUuid);
        JSONObject encPriKey = Crypto.encrypt(Crypto.unb64(symKey.getString("k")),
                Crypto.privateJson(rsa).getBytes(StandardCharsets.UTF_8), keysetUuid);
        String pubKey = Crypto.publicJson(rsa);
        a.put("keysets", new JSONArray().put(new JSONObject().put("uuid", keysetUuid).put("encryptedBy", "mp").put("sn", 1)
                .put("encSymKey", encSymKey).put("encPriKey", encPriKey).put("pubKey", new JSONObject(pubKey))));
        if (totp) {
            n.totpSecret = new Base32().encodeToString(Crypto.random(20)).replace("=", "");
            a.put("totpSecret", n.totpSecret).put("mfaEnabled", true);
        }
        accounts.put(email.toLowerCase(Locale.US), a);

        JSONObject attrs = new JSONObject().put("name", "Personal").put("desc", "").put("avatar", "").put("type", "P");
        n.vaultKey = Crypto.newSymKey(newUuid());
        n.vaultUuid = createVault(a, "P", attrs, n.vaultKey);
        return n;
    }

    /** A vault with a new key wrapped with the account's public key, its attributes encrypted under that key; returns its uuid. */
    public synchronized String createVault(JSONObject account, String type, JSONObject attrs, JSONObject vaultKey) throws Exception {
        String uuid = newUuid();
        attrs.put("uuid", uuid);
        JSONObject encAttrs = Crypto.encrypt(Crypto.unb64(vaultKey.getString("k")),
                attrs.toString().getBytes(StandardCharsets.UTF_8), vaultKey.getString("kid"));
        JSONObject keyset = account.getJSONArray("keysets").getJSONObject(0);
        JSONObject encVaultKey = Crypto.wrapWithPublicKey(keyset.get("pubKey").toString(),
                vaultKey.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject access = new JSONObject().put("vaultUuid", uuid).put("accessorType", "user")
                .put("accessorUUID", account.getString("userUuid")).put("acl", 0xFFFFFF).put("leaseTimeout", 0)
                .put("vaultKeySN", 1).put("encryptedBy", keyset.getString("uuid")).put("encVaultKey", encVaultKey);
        vaults.put(uuid, new JSONObject().put("uuid", uuid).put("type", type).put("encAttrs", encAttrs).put("attrVersion", 1)
                .put("contentVersion", 1).put("accessVersion", 1).put("access", new JSONArray().put(access))
                .put("items", new JSONObject()));
        return uuid;
    }

    /**
     * Stores items as a client sends them (PATCH): each one's itemVersion must be the stored one's (a new item:
     * none), else it fails with 104; each stored item gets its version plus one and the vault's next content
     * version, which the vault then takes. Returns {updatedItems{uuid: version}, failedItems{uuid: code}}, each only when not empty.
     */
    public synchronized JSONObject putItems(JSONObject vault, JSONArray sent, String userUuid) throws Exception {
        JSONObject items = vault.getJSONObject("items");
        int version = vault.getInt("contentVersion") + 1;
        JSONObject updated = new JSONObject();
        JSONObject failed = new JSONObject();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject item = sent.getJSONObject(i);
            String uuid = item.getString("uuid");
            JSONObject old = items.optJSONObject(uuid);
            if (old != null ? old.getInt("itemVersion") != item.optInt("itemVersion") : item.optInt("itemVersion") > 0) {
                failed.put(uuid, 104);
                continue;
            }
            item.put("itemVersion", item.optInt("itemVersion") + 1).put("contentVersion", version).put("changerUuid", userUuid)
                    .remove("vaultVersion");
            if (old != null) {
                item.put("createdAt", old.getString("createdAt"));
            }
            items.put(uuid, item);
            updated.put(uuid, item.getInt("itemVersion"));
        }
        if (updated.length() > 0) {
            vault.put("contentVersion", version);
        }
        // an empty map is left out (the app reads the names of a map that is there)
        return new JSONObject().putOpt("updatedItems", updated.length() > 0 ? updated : null)
                .putOpt("failedItems", failed.length() > 0 ? failed : null);
    }
}
