/*
 * Checks the app's encryption helpers against the JDK's own Cipher, Mac and SecretKeyFactory, not
 * against its own decrypt code, so a shared mistake in writer and reader would still fail. It
 * covers the opdata01 byte layout and its rejection of changed bytes, PBKDF2 key derivation and
 * key wrapping, the item hmac, and WiFi reply decryption with its error cases.
 */
package com.landeria.onepassword.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.wifi.encryption.EncryptionException;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;
import com.landeria.onepassword.wifi.sync.CommunicationException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The crypto rules every vault file and WiFi message rests on, checked against the format itself (with the
 * JDK's own AES, HMAC and PBKDF2), so a fault shared by the app's writer and reader can't hide: opdata01
 * layout and its HMAC rejection, the PBKDF2-HMAC-SHA512 key, the item hmac, and the WiFi reply rules.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptionUtilsTest {

    @Test
    public void opdata01IsTheFormatAndTamperingIsRejected() throws Exception {
        byte[] key = EncryptionUtils.generateRandomBytes(64);
        String text = "{\"title\":\"sixteen bytes ok\"}";
        // Runs once with the key used raw and once in the hashed form.
        for (boolean hashed : new boolean[]{false, true}) {
            byte[] data = EncryptionUtils.encryptData(text, key, hashed);
            // In hashed mode the key material is SHA-512 of the key, so it is 64 bytes either way:
            // the first 32 are the AES key, the last 32 the HMAC key.
            byte[] k = hashed ? MessageDigest.getInstance("SHA-512").digest(key) : key;
            // "opdata01", 8-byte little-endian length, IV, AES-256-CBC of random prefix + text, HMAC-SHA256
            assertEquals("opdata01", new String(data, 0, 8));
            byte[] plain = text.getBytes(CommonConstants.UTF_8);
            // Bytes 8 to 15 hold the plaintext length (28 for this text), not the padded length.
            assertEquals(plain.length, ByteBuffer.wrap(data, 8, 8).order(ByteOrder.LITTLE_ENDIAN).getLong());
            Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, 0, 32, "AES"), new IvParameterSpec(data, 16, 16));
            // The ciphertext starts after 8 magic bytes, 8 length bytes and a 16-byte IV (offset
            // 32) and ends before the 32-byte MAC, hence length minus 64.
            byte[] padded = aes.doFinal(data, 32, data.length - 64);
            // The random padding comes first, so the text is the tail of the decrypted block.
            assertArrayEquals(plain, Arrays.copyOfRange(padded, padded.length - plain.length, padded.length));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(k, 32, 32, "HmacSHA256"));
            // The MAC covers everything before it, header and IV included.
            mac.update(data, 0, data.length - 32);
            assertArrayEquals(mac.doFinal(), Arrays.copyOfRange(data, data.length - 32, data.length));
            // The hashed-key form is read as an overview and the raw-key form as secure data,
            // matching how the loop pairs them.
            assertEquals(text, hashed ? EncryptionUtils.decryptItemOverview(data, key) : EncryptionUtils.decryptItemSecureData(data, key));

            // Byte 40 lies inside the ciphertext (it starts at 32), so only the HMAC check can
            // catch the change, and it must throw EncryptionException.
            data[40] ^= 1;
            try {
                EncryptionUtils.decryptDataAsBa(data, key, hashed);
                fail("a changed byte was not noticed");
            } catch (EncryptionException expected) {
            }
        }
    }

    @Test
    public void passwordKeysArePbkdf2Sha512AndOnlyTheirPasswordOpensThem() throws Exception {
        byte[] salt = EncryptionUtils.generateRandomBytes(16);
        // The non-ASCII "ä" checks that the password is encoded as UTF-8 before PBKDF2; 512 bits
        // gives a 64-byte key.
        byte[] derived = EncryptionUtils.deriveKey(salt, "pässword", 1000, CommonConstants.UTF_8);
        byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512")
                .generateSecret(new PBEKeySpec("pässword".toCharArray(), salt, 1000, 512)).getEncoded();
        assertArrayEquals(expected, derived);

        byte[] vaultKey = EncryptionUtils.generateRandomBytes(256);
        byte[] wrapped = EncryptionUtils.encryptWithPBKDEF2(vaultKey, salt, "pässword", 1000);
        // Round trip: wrapping with the password and unwrapping with its derived key returns the
        // same 256 bytes.
        assertArrayEquals(vaultKey, EncryptionUtils.decryptWithPBKDEF2(wrapped, derived, salt, "pässword", 1000));
        try {
            // "password" differs from "pässword" by one character, so the derived key differs and
            // unwrapping must fail.
            EncryptionUtils.decryptWithPBKDEF2(wrapped, EncryptionUtils.deriveKey(salt, "password", 1000, CommonConstants.UTF_8), salt, "password", 1000);
            fail("a wrong password opened the key");
        } catch (EncryptionException expected2) {
        }
    }

    @Test
    public void itemHmacCoversEveryFieldWithBooleansAsDigits() throws Exception {
        byte[] overviewKey = EncryptionUtils.generateRandomBytes(64);
        // trashed is stored as the boolean true, to check how booleans enter the hmac.
        JSONObject item = new JSONObject().put("uuid", "A1").put("category", "001").put("tx", 1700000000L).put("trashed", true).put("o", "b3Y=");
        EncryptionUtils.setHmacAttr(item, overviewKey);
        // Swapping true for 1 still validates, so the hmac must encode booleans as the digits 1
        // and 0.
        EncryptionUtils.validateHmacAttr(new JSONObject(item.toString()).put("trashed", 1), overviewKey);
        // One change per case: the flag flipped to 0, tx moved by one second, and a different
        // overview; each must break the hmac.
        for (String[] change : new String[][]{{"trashed", "0"}, {"tx", "1700000001"}, {"o", "b3g="}}) {
            try {
                EncryptionUtils.validateHmacAttr(new JSONObject(item.toString()).put(change[0], change[1]), overviewKey);
                fail("hmac accepted a changed " + change[0]);
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void wifiRepliesAreOpenedOnlyWithTheSecretKeyAndServerErrorsSurface() throws Exception {
        byte[] key = EncryptionUtils.deriveKey(CommonConstants.WIFI_SYNC_KDF_SALT, "SEKRET", 1000, CommonConstants.UTF_8);
        // A request encrypted with the key must decrypt as a reply with the same key, unchanged.
        assertEquals("{\"request\":\"auth\"}", EncryptionUtils.decryptReply(EncryptionUtils.encryptRequest("{\"request\":\"auth\"}", key), key));
        try {
            // A reply that starts with "ERROR" must surface as CommunicationException instead of
            // being decrypted.
            EncryptionUtils.decryptReply("ERROR bad session", key);
            fail("a server error was not reported");
        } catch (CommunicationException expected) {
        }
        // The secret differs only in its last letter.
        byte[] otherKey = EncryptionUtils.deriveKey(CommonConstants.WIFI_SYNC_KDF_SALT, "SEKREX", 1000, CommonConstants.UTF_8);
        try {
            EncryptionUtils.decryptReply(EncryptionUtils.encryptRequest("{}", otherKey), key);
            fail("a reply under another secret was opened");
        } catch (CommunicationException unexpected) {
            fail("a wrong secret must not look like a server error");
        } catch (Exception expected) {
        }
    }
}
