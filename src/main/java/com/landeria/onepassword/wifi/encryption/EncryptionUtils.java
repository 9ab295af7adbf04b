package com.landeria.onepassword.wifi.encryption;

import android.text.TextUtils;

import com.landeria.onepassword.support.Base64;
import com.landeria.onepassword.support.BinTools;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.wifi.sync.CommunicationException;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jose4j.jwe.kdf.PasswordBasedKeyDerivationFunction2;
import org.jose4j.lang.JoseException;
import org.json.JSONArray;
import org.json.JSONObject;

public class EncryptionUtils {
    public static final String CIPHER_ALGORITHM_NOPADDING = "AES/CBC/NoPadding";
    public static final String CIPHER_ALGORITHM_GCM_NOPADDING = "AES/GCM/NoPadding";
    public static final String CIPHER_ALGORITHM_PADDING = "AES/CBC/PKCS7Padding";
    // For our crypto use cases, we currently use fixed IV size of 16 bytes => 128 (block size of AES)
    public static final int BLOCK_SIZE = 16;

    /**
     * Encrypt a data stream with the given PBKDEF2 derived key
     * 1. Derive a 64-byte key from your password and salt
     * 2. "opdata01"
     * 3. 64-bit little endian length of the plaintext
     * 4. A random 16-byte IV (initialization vector)
     * 5. Ciphertext of the data padded to a multiple of 128 bits (prefixed with random bytes)
     * 6. HMAC_SHA256 of #2 to #5 with the second half of the key of #1
     *
     * @param data data to encrypt
     * @param salt salt to use for PBKDF2 derivation
     * @param password password to use for PBKDF2 derivation
     * @param numIterations number of iterations to apply for PBKDF2 derivation
     * @return the encrypted data
     * @throws EncryptionException if anything goes wrong
     */
    public static byte[] encryptWithPBKDEF2(byte[] data, byte[] salt, String password, int numIterations) throws EncryptionException {
        try {
            ByteArrayOutputStream cipherBa = new ByteArrayOutputStream();
            // Output layout is token (8) + length (8) + IV (16) + ciphertext + HMAC (32). A
            // 20-byte input gives 8 + 8 + 16 + 32 + 32 = 96 bytes.
            cipherBa.write("opdata01".getBytes());

            // Random IV of BLOCK_SIZE bytes => number of bits of AES block length
            byte[] ivBa = generateRandomBytes(BLOCK_SIZE);

            // Random bytes to prepend to the data so that its size is a multiple of BLOCK_SIZE bytes
            int sizeOfPlainData = data.length;
            // Always rounds up to the next whole block, even when the size is already aligned, so
            // the random prefix is 1 to 16 bytes. For example, 20 bytes gives 32 with a 12-byte
            // prefix, 32 gives 48 with a 16-byte prefix, and empty data gives a 16-byte prefix.
            int alignedSizeOfData = ((sizeOfPlainData / BLOCK_SIZE) + 1) * BLOCK_SIZE;

            // Write actual size of data + IV
            cipherBa.write(getSwappedBaFromInt(sizeOfPlainData));
            cipherBa.write(ivBa);

            // Encode the remaining of the data (as Encrypt then MAC, encrypt what will be MAC)
            byte[] derivedKey = deriveKey(salt, password, numIterations, CommonConstants.UTF_8);
            // Split the encryption and signature keys => first 32 bytes for encryption, remaining for signature
            byte[] encKeyBa = copyOfRange(derivedKey, 0, 32);
            // Encapsulate random and actual data and encrypt it
            ByteArrayOutputStream bufferToEncryptBa = new ByteArrayOutputStream();
            // The prefix goes before the data so the buffer is a whole number of AES blocks, which
            // NoPadding requires. Decryption strips exactly aligned minus size bytes from the
            // front.
            bufferToEncryptBa.write(generateRandomBytes(alignedSizeOfData - sizeOfPlainData));
            bufferToEncryptBa.write(data);

            Cipher ci = Cipher.getInstance(CIPHER_ALGORITHM_NOPADDING);
            SecretKeySpec sks = new SecretKeySpec(encKeyBa, CIPHER_ALGORITHM_NOPADDING);
            ci.init(Cipher.ENCRYPT_MODE, sks, new IvParameterSpec(ivBa, 0, ivBa.length));
            cipherBa.write(ci.doFinal(bufferToEncryptBa.toByteArray()));

            // Add HMAC-SHA256
            byte[] authKeyBa = copyOfRange(derivedKey, 32, derivedKey.length);
            // Snapshot taken before the HMAC is appended, so the MAC covers token, length, IV and
            // ciphertext. The validateHmacForDecryption call recomputes it over everything but the
            // last 32 bytes.
            byte[] dataToSignBa = cipherBa.toByteArray();
            byte[] hmacBa = calculateRFC2104HMAC256(dataToSignBa, authKeyBa);
            cipherBa.write(hmacBa);
            return cipherBa.toByteArray();
        } catch (Exception e) {
            throw new EncryptionException("decryptWithPBKDEF2 error (" + e.getClass().getSimpleName() + ") :" + Utils.getExceptionName(e));
        }
    }

    /**
     * Encrypt the item overview with the key derived from the vault
     */
    public static byte[] encryptItemOverview(String itemOverview, byte[] vaultKeyBa) throws Exception {
        return encryptData(itemOverview, vaultKeyBa, true);
    }

    /**
     * Encrypt the item secure data with the key derived from the vaultKey
     */
    public static byte[] encryptItemSecureData(String itemSecureData, byte[] itemKeyBa) throws Exception {
        return encryptData(itemSecureData, itemKeyBa, false);
    }
    /**
     * Derive a 64 bytes key (512 bits) from the salt and password
     */
    public static byte[] deriveKey(byte[] saltBa, String password, int passwordIterations, Charset charset) throws EncryptionException {
        // The 64-byte output is split by callers: bytes 0 to 32 as the AES-256 key and 32 to 64 as
        // the HMAC-SHA256 key.
        PasswordBasedKeyDerivationFunction2 pbkdf2 = new PasswordBasedKeyDerivationFunction2("HmacSHA512");
        try {
            return pbkdf2.derive(password.getBytes(charset), saltBa, passwordIterations, 64);
        } catch (JoseException e) {
            throw new EncryptionException(e.getMessage());
        }
    }

    /**
     * Decrypt a data stream with the given PBKDEF2 derived key
     *
     * @param data           stream to decrypt
     * @param key            key tried first, without derivation
     * @param salt           salt to use for PBKDF2 derivation
     * @param password       password to use for PBKDF2 derivation
     * @param numIterations  number of iterations to apply for PBKDF2 derivation
     * @return the decrypted data
     * @throws EncryptionException if anything goes wrong
     */
    public static byte[] decryptWithPBKDEF2(byte[] data, byte[] key, byte[] salt, String password, int numIterations)
            throws EncryptionException {
        // Must start with "opdata01" token
        checkFormat(data);

        int sizeOfData = geIntFromSwappedBa(copyOfRange(data, 8, 16));

        // Extract the IV
        int startIndex = 16;
        byte[] ivData = copyOfRange(data, startIndex, startIndex + BLOCK_SIZE);

        // Align data size (for padding reasons)
        int sizeOfDataAligned = ((sizeOfData / BLOCK_SIZE) + 1) * BLOCK_SIZE;

        // Encryption may have been done on the raw key without derivation, so that is tried first
        try {
            // Any EncryptionException from this attempt, including an HMAC mismatch, sends control
            // to the derived-key retry. The retry's own failure is what reaches the caller.
            return decryptWithPBKDEF2_Internal(data, key, ivData, sizeOfDataAligned, sizeOfData);
        } catch (EncryptionException e) {
            // If the first try fails, derive the key and try again
            byte[] derivedKey = deriveKey(salt, password, numIterations, CommonConstants.ISO_8859_1);
            return decryptWithPBKDEF2_Internal(data, derivedKey, ivData, sizeOfDataAligned, sizeOfData);
        }
    }

    private static byte[] decryptWithPBKDEF2_Internal(byte[] data, byte[] derivedKey, byte[] ivData, int sizeOfDataAligned, int sizeOfData) throws EncryptionException {
        int startIndex;
        // Extract key to decrypt the plain text
        byte[] encKeyBa = copyOfRange(derivedKey, 0, 32);

        try {
            Cipher ci = Cipher.getInstance(CIPHER_ALGORITHM_NOPADDING);
            SecretKeySpec sks = new SecretKeySpec(encKeyBa, CIPHER_ALGORITHM_NOPADDING);
            ci.init(Cipher.DECRYPT_MODE, sks, new IvParameterSpec(ivData, 0, ivData.length));
            startIndex = 16 + BLOCK_SIZE;

            // Ciphertext lies between the 32 bytes of token, length and IV and the trailing
            // 32-byte HMAC.
            byte[] cipherTextBa = copyOfRange(data, startIndex, data.length - 32);
            byte[] paddedPlainText = ci.doFinal(cipherTextBa);

            // Validate HMAC
            if (!validateHmacForDecryption(data, derivedKey)) {
                throw new EncryptionException("cannot validate HMAC");
            }

            // Drops the random prefix. With sizeOfData 20 the aligned size is 32, so the first 12
            // bytes are skipped.
            return copyOfRange(paddedPlainText, sizeOfDataAligned - sizeOfData, paddedPlainText.length);
        } catch (EncryptionException e) {
            throw e;
        } catch (Exception e) {
            throw new EncryptionException("decryptWithPBKDEF2 error (" + Utils.getExceptionName(e) + ")");
        }
    }

    /**
     * Reads the format written by encrypItemKey: IV in the first 16 bytes, then ciphertext, then a
     * 32-byte HMAC.
     */
    public static byte[] decrypItemKey(byte[] itemKey, byte[] vaultKey) throws EncryptionException {
        int sizeOfData = geIntFromSwappedBa(copyOfRange(itemKey, 8, 16));

        // Extract the IV
        byte[] ivData = copyOfRange(itemKey, 0, BLOCK_SIZE);

        int numBlocks = sizeOfData / BLOCK_SIZE;

        // First decrypt
        try {
            // Hashed key is used for HMAC
            byte[] hashedVaultKey = getHashSHA512(vaultKey);
            // SHA-512 of the vault key gives 64 bytes. The first 32 are the AES-256 key and the
            // last 32 the HMAC key, matching encrypItemKey.
            byte[] encKeyBa = copyOfRange(hashedVaultKey, 0, 32);

            Cipher ci = Cipher.getInstance(CIPHER_ALGORITHM_NOPADDING);
            SecretKeySpec sks = new SecretKeySpec(encKeyBa, CIPHER_ALGORITHM_NOPADDING);
            ci.init(Cipher.DECRYPT_MODE, sks, new IvParameterSpec(ivData, 0, ivData.length));

            byte[] cipherTextBa = copyOfRange(itemKey, ivData.length, itemKey.length - 32);
            byte[] paddedPlainText = ci.doFinal(cipherTextBa);

            // Validate HMAC
            if (!validateHmacForDecryption(itemKey, hashedVaultKey)) {
                throw new EncryptionException("cannot validate HMAC");
            }

            // Returned whole, since encrypItemKey adds no prefix to strip.
            return paddedPlainText;
        } catch (EncryptionException e) {
            throw e;
        } catch (Exception e) {
            throw new EncryptionException("decryptWithPBKDEF2 error (" + e.getClass().getSimpleName() + ") :" + Utils.getExceptionName(e));
        }
    }

    /**
     * Decrypt encrypted item overview
     */
    public static String decryptItemOverview(byte[] encryptedItemOverview, byte[] vaultKeyBa) throws EncryptionException {
        return decryptData(encryptedItemOverview, vaultKeyBa, true);
    }

    /**
     * Decrypt encrypted item secure data
     */
    public static String decryptItemSecureData(byte[] encryptedItemSecureData, byte[] itemKeyBa) throws EncryptionException {
        return decryptData(encryptedItemSecureData, itemKeyBa, false);
    }

    private static String decryptData(byte[] encryptedData, byte[] key, boolean hashKey) throws EncryptionException {
        return new String(decryptDataAsBa(encryptedData, key, hashKey), CommonConstants.UTF_8);
    }

    public static byte[] decryptDataAsBa(byte[] encryptedData, byte[] keyBa, boolean hashKey) throws EncryptionException {
        try {
            checkFormat(encryptedData);

            int sizeOfData = geIntFromSwappedBa(copyOfRange(encryptedData, 8, 16));

            // Extract the IV
            byte[] ivData = copyOfRange(encryptedData, 16, 32);

            // Align data size (for padding reasons)
            int sizeOfDataAligned = ((sizeOfData / BLOCK_SIZE) + 1) * BLOCK_SIZE;

            // Hash vault or item key first:
            byte[] hashedKey = keyBa;
            // With hashKey false the key is used as given and must hold 64 bytes, 32 for AES and
            // the rest for the HMAC. Overview calls pass true, and secure-data and request/reply
            // calls pass false.
            if (hashKey) {
                hashedKey = getHashSHA512(keyBa);
            }

            byte[] encKeyBa = copyOfRange(hashedKey, 0, 32);

            Cipher ci = Cipher.getInstance(CIPHER_ALGORITHM_NOPADDING);
            SecretKeySpec sks = new SecretKeySpec(encKeyBa, CIPHER_ALGORITHM_NOPADDING);
            ci.init(Cipher.DECRYPT_MODE, sks, new IvParameterSpec(ivData, 0, ivData.length));

            byte[] cipherTextBa = copyOfRange(encryptedData, 32, encryptedData.length - 32);

            // Validate HMAC
            if (!validateHmacForDecryption(encryptedData, hashedKey)) {
                throw new EncryptionException("cannot validate HMAC");
            }

            byte[] paddedPlainText = ci.doFinal(cipherTextBa);
            return copyOfRange(paddedPlainText, sizeOfDataAligned - sizeOfData, paddedPlainText.length);
        } catch (EncryptionException e) {
            throw e;
        } catch (Exception e) {
            throw new EncryptionException("decryptWithPBKDEF2 error (" + e.getClass().getSimpleName() + ") :" + Utils.getExceptionName(e));
        }
    }

    /**
     * Unlike Arrays.copyOfRange, bytes past the end of the source stay zero, so copyOfRange(10
     * bytes, 8, 16) copies 2 bytes and returns 6 zeros. A negative range throws
     * IllegalArgumentException, and from beyond the source length makes System.arraycopy throw.
     * This zero-fill is why checkFormat rejects short input with EncryptionException instead of an
     * index error.
     */
    public static byte[] copyOfRange(byte[] original, int from, int to) {
        int newLength = to - from;
        if (newLength < 0) {
            throw new IllegalArgumentException(from + " > " + to);
        }
        byte[] newBa = new byte[newLength];
        System.arraycopy(original, from, newBa, 0, Math.min(original.length - from, newLength));
        return newBa;
    }

    /**
     * @param pData hex encoded data to be checked
     * @return true if the data starts with the "opdata01" token, false otherwise
     */
    public static boolean isOpDataFormat(String pData) {
        // Any exception, including invalid hex, counts as not opdata.
        try {
            checkFormat(BinTools.hex2bin(pData));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Encrypt the item key with the vaultkey
     */
    public static byte[] encrypItemKey(byte[] itemKey, byte[] vaultKey) throws Exception {

        // This format has no token, no length field and no random prefix, so itemKey must be a
        // multiple of 16 bytes or doFinal throws. Output is IV (16) + ciphertext + HMAC (32), and
        // a 64-byte item key gives 112 bytes.
        ByteArrayOutputStream cipherBa = new ByteArrayOutputStream();
        // Random IV of BLOCK_SIZE bytes => number of bits of AES block length
        byte[] ivBa = generateRandomBytes(BLOCK_SIZE);
        cipherBa.write(ivBa);

        byte[] hashedVaultKey = getHashSHA512(vaultKey);
        byte[] encKeyBa = copyOfRange(hashedVaultKey, 0, 32);

        Cipher ci = Cipher.getInstance(CIPHER_ALGORITHM_NOPADDING);
        SecretKeySpec sks = new SecretKeySpec(encKeyBa, CIPHER_ALGORITHM_NOPADDING);
        ci.init(Cipher.ENCRYPT_MODE, sks, new IvParameterSpec(ivBa, 0, ivBa.length));
        byte[] cipherText = ci.doFinal(itemKey);
        cipherBa.write(cipherText);

        // Add HMAC-SHA256
        byte[] authKeyBa = copyOfRange(hashedVaultKey, 32, hashedVaultKey.length);
        byte[] dataToSignBa = cipherBa.toByteArray();
        byte[] hmacBa = calculateRFC2104HMAC256(dataToSignBa, authKeyBa);
        cipherBa.write(hmacBa);
        return cipherBa.toByteArray();
    }

    private static byte[] getHashSHA512(byte[] key) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-512");
        return md.digest(key);
    }

    /**
     * Compares the first 8 bytes with the token. Shorter input is zero-filled by copyOfRange and
     * so fails here.
     */
    public static void checkFormat(byte[] data) throws EncryptionException {
        // Must start with "opdata01" token
        if (!Arrays.equals("opdata01".getBytes(), copyOfRange(data, 0, 8))) {
            throw new EncryptionException("not opdata01 format !!!");
        }
    }

    /**
     * Reads only the low 4 bytes of the 8-byte little-endian length field. For example, 14 00 00
     * 00 00 00 00 00 gives 20, and the upper 4 bytes are ignored. Input longer than 8 bytes
     * overflows the buffer. The cast to Buffer below keeps the call bound to Buffer.position,
     * which exists on every runtime.
     */
    public static int geIntFromSwappedBa(byte[] swappedBa) {
        ByteBuffer bb = ByteBuffer.allocate(64 / Byte.SIZE);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(swappedBa);
        ((Buffer) bb).position(0);
        return bb.getInt();
    }

    /**
     * Inverse of geIntFromSwappedBa. The 8-byte field holds the int little-endian in its first 4
     * bytes and zeros after, so 20 becomes 14 00 00 00 00 00 00 00.
     */
    public static byte[] getSwappedBaFromInt(int length) {
        ByteBuffer bb = ByteBuffer.allocate(64 / Byte.SIZE);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(length);
        return bb.array();
    }

    /**
     * HMAC-SHA256 always yields 32 bytes, which is why every format reserves the trailing 32 bytes
     * for it.
     */
    private static byte[] calculateRFC2104HMAC256(byte[] baToAuthenticate, byte[] authKeyBa) throws SignatureException {
        try {
            SecretKeySpec signingKey = new SecretKeySpec(authKeyBa, "AES");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);
            return mac.doFinal(baToAuthenticate);
        } catch (Exception e) {
            throw new SignatureException("Failed to generate HMAC : " + Utils.getExceptionName(e));
        }
    }

    /**
     * The key half after byte 32 must match the one used when encrypting. Data shorter than 32
     * bytes gives a negative range and throws.
     */
    private static boolean validateHmacForDecryption(byte[] dataBa, byte[] derivedKey) throws SignatureException {
        byte[] computedBa = calculateRFC2104HMAC256(copyOfRange(dataBa, 0, dataBa.length - 32), copyOfRange(derivedKey, 32, derivedKey.length));
        String computedHexBa = BinTools.bin2hex(computedBa);
        String storedHexBa = BinTools.bin2hex(copyOfRange(dataBa, dataBa.length - 32, dataBa.length));
        return computedHexBa.equals(storedHexBa);
    }

    public static byte[] encryptData(String itemOverview, byte[] vaultKeyBa, boolean hashKey) throws Exception {
        byte[] itemOverviewBa = itemOverview.getBytes(CommonConstants.UTF_8);
        return encryptData(itemOverviewBa, vaultKeyBa, hashKey);
    }

    public static byte[] encryptData(byte[] dataBa, byte[] keyBa, boolean hashKey) throws Exception {

        ByteArrayOutputStream resultBa = new ByteArrayOutputStream();
        ByteArrayOutputStream bufferToEncryptBa = new ByteArrayOutputStream();
        resultBa.write("opdata01".getBytes());
        // Random IV of BLOCK_SIZE bytes => number of bits of AES block length
        byte[] ivBa = generateRandomBytes(BLOCK_SIZE);
        // Random bytes to prepend to the data so that its size is a multiple of BLOCK_SIZE bytes
        int sizeOfPlainData = dataBa.length;
        int alignedSizeOfData = ((sizeOfPlainData / BLOCK_SIZE) + 1) * BLOCK_SIZE;
        // Write actual size of data + IV
        resultBa.write(getSwappedBaFromInt(dataBa.length));
        resultBa.write(ivBa);

        bufferToEncryptBa.write(generateRandomBytes(alignedSizeOfData - sizeOfPlainData));
        bufferToEncryptBa.write(dataBa);
        byte[] encKeyBa;

        if (hashKey) {
            byte[] hashedKey = getHashSHA512(keyBa);
            encKeyBa = copyOfRange(hashedKey, 0, 32);
        } else {
            encKeyBa = copyOfRange(keyBa, 0, 32);
        }

        Cipher ci = Cipher.getInstance(CIPHER_ALGORITHM_NOPADDING);
        SecretKeySpec sks = new SecretKeySpec(encKeyBa, ci.getAlgorithm());
        ci.init(Cipher.ENCRYPT_MODE, sks, new IvParameterSpec(ivBa, 0, ivBa.length));
        byte[] encData = ci.doFinal(bufferToEncryptBa.toByteArray());
        resultBa.write(encData);

        // Add HMAC-SHA256
        byte[] authKeyBa;
        // Same SHA-512 digest as the encryption branch, so both halves come from one 64-byte hash.
        if (hashKey) {
            byte[] hashedVaultKey = getHashSHA512(keyBa);
            authKeyBa = copyOfRange(hashedVaultKey, 32, hashedVaultKey.length);
        } else {
            authKeyBa = copyOfRange(keyBa, 32, keyBa.length);
        }
        byte[] dataToSignBa = resultBa.toByteArray();
        byte[] hmacBa = calculateRFC2104HMAC256(dataToSignBa, authKeyBa);
        resultBa.write(hmacBa);
        return resultBa.toByteArray();
    }

    /**
     * An empty or absent hmac fails at once with the item uuid in the message. getString("uuid")
     * throws if uuid is absent.
     */
    public static void validateHmacAttr(JSONObject jsonAuditObj, byte[] hashedVaultOverviewKey) throws Exception {
        String hamcInLogs = jsonAuditObj.optString("hmac");
        if (TextUtils.isEmpty(hamcInLogs)) {
            throw new Exception("ERROR: corrupted item uuid=" + jsonAuditObj.getString("uuid") + " (hmac is missing !)");
        } else {
            byte[] hmacIntoBa = calculateHmac(jsonAuditObj, hashedVaultOverviewKey);
            byte[] hmacLogBa = Base64.decodeBase64(hamcInLogs);

            // Compares raw bytes after Base64-decoding the stored value.
            if (!Arrays.equals(hmacIntoBa, hmacLogBa)) {
                throw new Exception("ERROR: corrupted item uuid=" + jsonAuditObj.getString("uuid") + " (hmac is incorrect !)");
            }
        }
    }

    /**
     * Set the hmac attribute of jsonAuditObj to the HMAC-SHA-256 of all its attributes, following the rules:
     *     <ul>
     *         <li>order should be alphabetical on attribute name</li>
     *         <li>boolean values are written as 1 and 0</li>
     *         <li>do not include the one whose name is hmac</li>
     *     </ul>
     */
    public static void setHmacAttr(JSONObject jsonAuditObj, byte[] hashedVaultOverviewKey) throws Exception {
        byte[] hmacIntoBa = calculateHmac(jsonAuditObj, hashedVaultOverviewKey);
        jsonAuditObj.put("hmac", com.landeria.onepassword.support.Base64.encodeBase64String(hmacIntoBa));
    }

    /**
     * The HMAC key is the second half of SHA-512 of the already-hashed overview key. Names are
     * sorted in String order, so uppercase sorts before lowercase. Each name and value are fed
     * with no separator, and any value reading true or false in any case becomes 1 or 0.
     */
    private static byte[] calculateHmac(JSONObject jsonAuditObj, byte[] hashedVaultOverviewKey) throws Exception {
        byte[] hashedKey = getHashSHA512(hashedVaultOverviewKey);
        Mac mac256 = Mac.getInstance("HmacSHA256");
        SecretKeySpec signingKey = new SecretKeySpec(copyOfRange(hashedKey, 32, hashedKey.length), mac256.getAlgorithm());
        mac256.init(signingKey);
        JSONArray keys = jsonAuditObj.names();
        String[] s = new String[keys.length()];
        for (int i = 0; i < keys.length(); i++) {
            s[i] = keys.getString(i);
        }
        Arrays.sort(s);
        for (String key : s) {
            // Excluding hmac lets setHmacAttr overwrite a stored value and validateHmacAttr check
            // it against the same input.
            if (key.equals("hmac")) continue;
            String val = jsonAuditObj.getString(key);
            if (val.equalsIgnoreCase("true")) {
                val = "1";
            } else if (val.equalsIgnoreCase("false")) {
                val = "0";
            }
            mac256.update(key.getBytes(CommonConstants.UTF_8));
            mac256.update(val.getBytes(CommonConstants.UTF_8));
        }
        return mac256.doFinal();
    }
    
    /**
     * An empty reply is always an error. A reply starting with ERROR that is not opdata is
     * surfaced as CommunicationException with every ERROR occurrence removed.
     */
    public static String decryptReply(String message, byte[] hashedItemKeyBa) throws Exception {
        String resultStr = "";
        if (TextUtils.isEmpty(message)) {
            throw new Exception("ERROR: there is no reply from server");
        } else {
            try {
                // A plain reply starting with "ERROR" is an error sent by the server
                if (!isOpDataFormat(message) && message.startsWith("ERROR")) {
                    String errorMsg = message.replace("ERROR", "");
                    throw new CommunicationException(errorMsg);
                }
                // hashKey is false, so hashedItemKeyBa is used directly as the 64-byte AES+HMAC
                // key. encryptRequest must use the same key.
                resultStr = new String(decryptData(Base64.decodeBase64(message), hashedItemKeyBa, false));
            } catch (CommunicationException ce) {
                // Rethrown unchanged so callers can tell a server-reported error from a decryption
                // failure, which is wrapped below with the raw reply.
                throw ce;
            } catch (Exception e) {
                throw new Exception("ERROR decrypting communication msg (" + message + ") ex (" + Utils.getExceptionName(e) + ")");
            }
        }
        return resultStr;
    }

    public static String encryptRequest(String msg, byte[] hashedItemKeyBa) throws Exception {
        // Mirror of decryptReply: opdata bytes, Base64-encoded, with the key used unhashed.
        return Base64.encodeBase64String(encryptData(msg, hashedItemKeyBa, false));
    }

    public static byte[] generateRandomBytes(int nbrOfBytes) {
        byte[] result = new byte[nbrOfBytes];
        // A new SecureRandom per call. nbrOfBytes of 0 returns an empty array.
        SecureRandom random = new SecureRandom();
        random.nextBytes(result);
        return result;
    }
}
