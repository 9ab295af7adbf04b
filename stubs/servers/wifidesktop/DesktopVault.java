/*
 * Stand-in for the desktop app's vault, the one its WiFi sync service serves: an OPVault folder
 * (<folder>/default/profile.js, band_X.js, folders.js) with the profile's master and overview keys
 * under the master password, and items and folders encrypted as the desktop keeps them (opdata01,
 * item keys wrapped with the master key, an hmac over each record). Written from the app's callers
 * (wifi/ and its vault formats), with the JDK's crypto.
 */
package wifidesktop;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class DesktopVault {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final File mDir;
    private final JSONObject mProfile;
    private final byte[] mMasterKey;
    private final byte[] mOverviewKey;
    private final Map<String, JSONObject> mItems = new TreeMap<>();
    private final Map<String, JSONObject> mFolders = new TreeMap<>();

    /**
     * Opens the vault in folder with the master password; a new folder gets a new vault with a few
     * sample items (a login, a secure note, a credit card).
     */
    public DesktopVault(File folder, String masterPwd) throws Exception {
        mDir = new File(folder, "default");
        File profileFile = new File(mDir, "profile.js");
        boolean isNew = !profileFile.exists();
        if (isNew) {
            long now = now();
            byte[] salt = random(16);
            int iterations = 100000;
            byte[] pwdKey = deriveKey(masterPwd, salt, iterations);
            mProfile = new JSONObject().put("uuid", newUuid()).put("profileName", "default")
                    .put("passwordHint", "").put("salt", b64(salt)).put("iterations", iterations)
                    .put("masterKey", b64(encrypt(random(256), pwdKey)))
                    .put("overviewKey", b64(encrypt(random(64), pwdKey)))
                    .put("createdAt", now).put("updatedAt", now).put("lastUpdatedBy", "Desktop");
        } else {
            String text = read(profileFile);
            mProfile = new JSONObject(text.substring(text.indexOf('{'), text.lastIndexOf('}') + 1));
        }
        byte[] salt = unb64(mProfile.getString("salt"));
        byte[] pwdKey = deriveKey(masterPwd, salt, mProfile.getInt("iterations"));
        mMasterKey = decrypt(unb64(mProfile.getString("masterKey")), pwdKey);
        mOverviewKey = decrypt(unb64(mProfile.getString("overviewKey")), pwdKey);
        if (isNew) {
            mDir.mkdirs();
            write(profileFile, "var profile=" + mProfile + ";");
            addItem("001", new JSONObject().put("title", "Bank").put("url", "https://bank.example").put("ainfo", "alice"),
                    new JSONObject().put("fields", new JSONArray()
                            .put(new JSONObject().put("designation", "username").put("name", "username").put("type", "T").put("value", "alice"))
                            .put(new JSONObject().put("designation", "password").put("name", "password").put("type", "P").put("value", "b4nk-Pass"))));
            addItem("003", new JSONObject().put("title", "Door codes"),
                    new JSONObject().put("notesPlain", "Front door 4711"));
            addItem("002", new JSONObject().put("title", "Travel card").put("ainfo", "4111 ********"),
                    new JSONObject().put("sections", new JSONArray().put(new JSONObject().put("name", "").put("title", "")
                            .put("fields", new JSONArray()
                                    .put(new JSONObject().put("k", "string").put("n", "cardholder").put("t", "cardholder name").put("v", "Alice"))
                                    .put(new JSONObject().put("k", "string").put("n", "ccnum").put("t", "number").put("v", "4111111111111111"))))));
            write(new File(mDir, "folders.js"), "loadFolders({});");
        } else {
            File[] files = mDir.listFiles();
            for (File file : files != null ? files : new File[0]) {
                if (file.getName().matches("band_[0-9A-Fa-f]\\.js")) {
                    load(read(file), mItems);
                } else if (file.getName().equals("folders.js")) {
                    load(read(file), mFolders);
                }
            }
        }
    }

    public synchronized JSONObject profile() {
        return mProfile;
    }

    /** [[uuid, updated, tx], ...] of the items or the folders. */
    public synchronized JSONArray timestamps(boolean folders) throws Exception {
        JSONArray result = new JSONArray();
        for (JSONObject record : (folders ? mFolders : mItems).values()) {
            result.put(new JSONArray().put(record.getString("uuid")).put(record.optLong("updated")).put(record.getLong("tx")));
        }
        return result;
    }

    /** The records with these uuids, as stored. */
    public synchronized JSONArray records(JSONArray uuids, boolean folders) throws Exception {
        JSONArray result = new JSONArray();
        for (int i = 0; i < uuids.length(); i++) {
            JSONObject record = (folders ? mFolders : mItems).get(uuids.getString(i));
            if (record != null) {
                result.put(record);
            }
        }
        return result;
    }

    /**
     * Stores the records the app sent up (their hmac checked) with a new transaction time and hmac;
     * returns {uuid: tx} of those stored.
     */
    public synchronized JSONObject store(JSONArray records, boolean folders) throws Exception {
        JSONObject updated = new JSONObject();
        long tx = now();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            if (!Arrays.equals(hmac(record), unb64(record.optString("hmac")))) {
                System.out.println("wifidesktop: skipped a record with a wrong hmac: " + record.optString("uuid"));
                continue;
            }
            record.put("tx", tx);
            record.put("hmac", b64(hmac(record)));
            (folders ? mFolders : mItems).put(record.getString("uuid"), record);
            updated.put(record.getString("uuid"), tx);
        }
        save();
        return updated;
    }

    /** An item's overview and details, opened with the vault's keys ({"o": .., "d": ..}), or null. */
    public synchronized JSONObject openItem(String uuid) throws Exception {
        JSONObject item = mItems.get(uuid);
        if (item == null) {
            return null;
        }
        byte[] itemKey = unwrapItemKey(unb64(item.getString("k")));
        return new JSONObject()
                .put("o", new JSONObject(new String(decrypt(unb64(item.getString("o")), sha512(mOverviewKey)), StandardCharsets.UTF_8)))
                .put("d", new JSONObject(new String(decrypt(unb64(item.getString("d")), itemKey), StandardCharsets.UTF_8)));
    }

    /** The uuid of the item whose overview has this title, or null. */
    public synchronized String findItem(String title) throws Exception {
        for (String uuid : mItems.keySet()) {
            if (title.equals(openItem(uuid).getJSONObject("o").optString("title"))) {
                return uuid;
            }
        }
        return null;
    }

    private void addItem(String category, JSONObject overview, JSONObject details) throws Exception {
        long now = now();
        byte[] itemKey = random(64);
        JSONObject item = new JSONObject().put("uuid", newUuid()).put("category", category)
                .put("created", now).put("updated", now).put("tx", now)
                .put("k", b64(wrapItemKey(itemKey)))
                .put("o", b64(encrypt(overview.toString().getBytes(StandardCharsets.UTF_8), sha512(mOverviewKey))))
                .put("d", b64(encrypt(details.toString().getBytes(StandardCharsets.UTF_8), itemKey)));
        item.put("hmac", b64(hmac(item)));
        mItems.put(item.getString("uuid"), item);
        save();
    }

    private void save() throws IOException {
        Map<Character, JSONObject> bands = new TreeMap<>();
        for (JSONObject item : mItems.values()) {
            char band = Character.toUpperCase(item.optString("uuid").charAt(0));
            try {
                bands.computeIfAbsent(band, b -> new JSONObject()).put(item.optString("uuid"), item);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        for (Map.Entry<Character, JSONObject> band : bands.entrySet()) {
            write(new File(mDir, "band_" + band.getKey() + ".js"), "ld(" + band.getValue() + ");");
        }
        write(new File(mDir, "folders.js"), "loadFolders(" + new JSONObject(mFolders) + ");");
    }

    private static void load(String text, Map<String, JSONObject> into) throws Exception {
        JSONObject records = new JSONObject(text.substring(text.indexOf('{'), text.lastIndexOf('}') + 1));
        for (Iterator<String> it = records.keys(); it.hasNext(); ) {
            String uuid = it.next();
            into.put(uuid, records.getJSONObject(uuid));
        }
    }

    // ---- crypto: opdata01, item keys, record hmac, PBKDF2-HMAC-SHA512 ----

    /** PBKDF2-HMAC-SHA512 of the password (64 bytes: 32 to encrypt, 32 to sign). */
    public static byte[] deriveKey(String password, byte[] salt, int iterations) throws GeneralSecurityException {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 512)).getEncoded();
    }

    /** opdata01: "opdata01", 8-byte LE length, 16-byte IV, AES-256-CBC of random prefix + data, HMAC-SHA256. */
    public static byte[] encrypt(byte[] data, byte[] key) throws GeneralSecurityException {
        byte[] iv = random(16);
        int padded = (data.length / 16 + 1) * 16;
        byte[] plain = new byte[padded];
        System.arraycopy(random(padded - data.length), 0, plain, 0, padded - data.length);
        System.arraycopy(data, 0, plain, padded - data.length, data.length);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 32, "AES"), new IvParameterSpec(iv));
        ByteBuffer out = ByteBuffer.allocate(32 + padded + 32).order(ByteOrder.LITTLE_ENDIAN);
        out.put("opdata01".getBytes(StandardCharsets.US_ASCII)).putLong(data.length).put(iv).put(cipher.doFinal(plain));
        out.put(hmacSha256(Arrays.copyOfRange(key, 32, 64), Arrays.copyOf(out.array(), 32 + padded)));
        return out.array();
    }

    public static byte[] decrypt(byte[] data, byte[] key) throws GeneralSecurityException {
        if (data.length < 64 || !"opdata01".equals(new String(data, 0, 8, StandardCharsets.US_ASCII))) {
            throw new GeneralSecurityException("not opdata01");
        }
        byte[] mac = hmacSha256(Arrays.copyOfRange(key, 32, 64), Arrays.copyOf(data, data.length - 32));
        if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(data, data.length - 32, data.length))) {
            throw new GeneralSecurityException("wrong hmac");
        }
        int length = (int) ByteBuffer.wrap(data, 8, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 32, "AES"), new IvParameterSpec(data, 16, 16));
        byte[] plain = cipher.doFinal(data, 32, data.length - 64);
        return Arrays.copyOfRange(plain, plain.length - length, plain.length);
    }

    /** An item key wrapped with the master key: IV, AES-256-CBC, HMAC-SHA256 (keys from SHA-512 of the master key). */
    private byte[] wrapItemKey(byte[] itemKey) throws GeneralSecurityException {
        byte[] key = sha512(mMasterKey);
        byte[] iv = random(16);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 32, "AES"), new IvParameterSpec(iv));
        ByteBuffer out = ByteBuffer.allocate(16 + itemKey.length + 32);
        out.put(iv).put(cipher.doFinal(itemKey));
        out.put(hmacSha256(Arrays.copyOfRange(key, 32, 64), Arrays.copyOf(out.array(), 16 + itemKey.length)));
        return out.array();
    }

    private byte[] unwrapItemKey(byte[] wrapped) throws GeneralSecurityException {
        byte[] key = sha512(mMasterKey);
        byte[] mac = hmacSha256(Arrays.copyOfRange(key, 32, 64), Arrays.copyOf(wrapped, wrapped.length - 32));
        if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(wrapped, wrapped.length - 32, wrapped.length))) {
            throw new GeneralSecurityException("wrong item key hmac");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 32, "AES"), new IvParameterSpec(wrapped, 0, 16));
        return cipher.doFinal(wrapped, 16, wrapped.length - 48);
    }

    /** HMAC-SHA256 over the record's names and values in name order (booleans as 1/0, no hmac). */
    private byte[] hmac(JSONObject record) throws Exception {
        byte[] key = sha512(mOverviewKey);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, 32, 32, "HmacSHA256"));
        TreeMap<String, String> values = new TreeMap<>();
        for (Iterator<String> it = record.keys(); it.hasNext(); ) {
            String name = it.next();
            values.put(name, record.getString(name));
        }
        values.remove("hmac");
        for (Map.Entry<String, String> value : values.entrySet()) {
            String text = value.getValue();
            text = text.equalsIgnoreCase("true") ? "1" : text.equalsIgnoreCase("false") ? "0" : text;
            mac.update(value.getKey().getBytes(StandardCharsets.UTF_8));
            mac.update(text.getBytes(StandardCharsets.UTF_8));
        }
        return mac.doFinal();
    }

    private static byte[] hmacSha256(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    private static byte[] sha512(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-512").digest(data);
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    public static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] unb64(String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    private static String newUuid() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
