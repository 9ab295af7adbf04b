/*
 * Derives PBKDF2 keys and makes random salts for the iteration timing test.
 */
package com.landeria.onepassword.b5.test.iteration;

import com.landeria.onepassword.support.CommonConstants;

import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.jose4j.jwe.kdf.PasswordBasedKeyDerivationFunction2;

public class EncryptionUtils {

    public static final int KEY_DERIVATION_STANDARD = 1;
    /**
     * Any kdf value other than KEY_DERIVATION_STANDARD takes the jose4j path, not only this one.
     */
    public static final int KEY_DERIVATION_JOSE4J = 3;

    /****************************************************************************************
     * Derives a 256-bit key with PBKDF2, either through the standard SecretKeyFactory
     * (PBKDF2WithHmacSHA1 only) or through jose4j with the given HMAC algorithm.
     */
    public static byte[] deriveKey(byte[] salt, final String masterPwd, final int iterations, int kdf, String algorithm) throws Exception {

        // Fails before any work for every HMAC but HmacSHA1 on the standard path; a null algorithm
        // throws NullPointerException here.
        if (!algorithm.equals("HmacSHA1") && kdf == KEY_DERIVATION_STANDARD)
           throw new Exception("Wrong use, standard BC only supports PBKDF2WithHmacSHA1");

        if (kdf == KEY_DERIVATION_STANDARD) {
            // A 256-bit key length yields 32 bytes, the same length the jose4j path requests.
            PBEKeySpec keySpec = new PBEKeySpec(masterPwd.toCharArray(), salt, iterations, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            return factory.generateSecret(keySpec).getEncoded();
        }

        PasswordBasedKeyDerivationFunction2 pbkdf2 = new PasswordBasedKeyDerivationFunction2(algorithm);
        // jose4j receives the password as UTF-8 bytes, while the standard path passes its
        // characters through PBEKeySpec.
        return pbkdf2.derive(masterPwd.getBytes(CommonConstants.UTF_8), salt, iterations, 32);
    }

    public static byte[] getSalt() {
        // Eight bytes from a new SecureRandom on each call, so every derivation in the test gets
        // its own random salt.
        byte[] salt = new byte[8];
        SecureRandom random = new SecureRandom();
        random.nextBytes(salt);
        return salt;
    }
}
