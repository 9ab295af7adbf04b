package com.landeria.onepassword.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * OpenSSL EVP_BytesToKey derivation with MD5 and one round, as "openssl enc -md md5" does for a "Salted__"
 * file: D_1 = MD5(pass + salt), D_i = MD5(D_(i-1) + pass + salt), concatenated until there are enough
 * bytes for the AES-128 key (16 bytes) followed by the CBC IV (16 bytes).
 */
public class OpenSslKey {
    private static final String SALT_HEADER = "Salted__";
    private static final int KEY_LEN = 16;
    private static final int IV_LEN = 16;

    private final byte[] mKey;
    private final byte[] mIv;

    /**
     * @param pass pass phrase bytes
     * @param salt 8-byte salt taken from the "Salted__" header (null for none)
     * @param iter the caller's key length hint; the derivation always takes one MD5 round
     */
    public OpenSslKey(byte[] pass, byte[] salt, int iter) throws NoSuchAlgorithmException {
        final MessageDigest md5 = MessageDigest.getInstance("MD5");
        final byte[] keyAndIv = new byte[KEY_LEN + IV_LEN];

        byte[] block = null;
        int filled = 0;
        while (filled < keyAndIv.length) {
            md5.reset();
            if (block != null) {
                md5.update(block);
            }
            md5.update(pass);
            if (salt != null) {
                md5.update(salt);
            }
            block = md5.digest();
            int len = Math.min(block.length, keyAndIv.length - filled);
            System.arraycopy(block, 0, keyAndIv, filled, len);
            filled += len;
        }

        mKey = Arrays.copyOfRange(keyAndIv, 0, KEY_LEN);
        mIv = Arrays.copyOfRange(keyAndIv, KEY_LEN, KEY_LEN + IV_LEN);
    }

    public byte[] getKey() {
        return mKey;
    }

    public byte[] getIv() {
        return mIv;
    }

    /**
     * True when the data starts with the OpenSSL "Salted__" header (followed by the 8-byte salt).
     */
    public static boolean isSalted(byte[] data) {
        if (data == null || data.length < SALT_HEADER.length()) {
            return false;
        }
        for (int i = 0; i < SALT_HEADER.length(); i++) {
            if (data[i] != (byte) SALT_HEADER.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * MD5 digest (16 bytes) of the data: the key for unsalted data.
     */
    public static byte[] getMD5(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5").digest(data);
    }
}
