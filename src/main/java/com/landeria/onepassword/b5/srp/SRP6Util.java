/*
 * Static helpers for the SRP login: password prehashing, two derivations of the private value x
 * from password, salt and account key, and the hashing, random and validation steps that
 * SRP6Client and the verifier generator call. Both x derivations run PBKDF2-HMAC-SHA256 and XOR
 * its output with the account key hash. They differ in the salt given to PBKDF2 and in what is
 * done after the XOR. B5EncryptionException is logged and rethrown, and library exceptions are
 * wrapped in it.
 */
package com.landeria.onepassword.b5.srp;

import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.dataobj.AccountKey;
import com.landeria.onepassword.support.BinTools;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.util.BigIntegers;
import org.jose4j.base64url.Base64;
import org.jose4j.jwe.kdf.PasswordBasedKeyDerivationFunction2;
import org.jose4j.lang.JoseException;

public class SRP6Util {
    private static BigInteger ZERO = BigInteger.valueOf(0);
    private static BigInteger ONE = BigInteger.valueOf(1);

    public static String prehashPassword(String password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // A null password is hashed as if it were empty, and surrounding whitespace is removed
        // before hashing.
        password = password != null ? password.trim() : "";

        MessageDigest mDigest = MessageDigest.getInstance("SHA-256");
        byte[] result = mDigest.digest(password.getBytes(CommonConstants.UTF_8));

        // The replacements below turn standard Base64 into unpadded base64url. The 32-byte digest
        // encodes to 44 characters ending in one '=', which leaves 43. Line breaks are stripped in
        // case the encoder wraps its output.
        String passwordBase64URLEncoded = Base64.encode(result);
        passwordBase64URLEncoded = passwordBase64URLEncoded.replaceAll("=*$", "");
        passwordBase64URLEncoded = passwordBase64URLEncoded.replace("+", "-");
        passwordBase64URLEncoded = passwordBase64URLEncoded.replace("/", "_");
        passwordBase64URLEncoded = passwordBase64URLEncoded.replace("\n", "");
        passwordBase64URLEncoded = passwordBase64URLEncoded.replace("\r", "");

        return passwordBase64URLEncoded;
    }

    public static BigInteger computeXForPBES2g_HS256WithMethod(String versionMethod, byte[] salt, String prehashedPassword, int iterations, AccountKey akey, String un) throws B5EncryptionException {
        try {
            // Apply PBES2g with HS256 scheme.
            byte[] inputKeyingMaterial = versionMethod.getBytes(CommonConstants.UTF_8);
            // The method string is the HKDF input keying material and the username is the info, so
            // the same password and salt yield a different PBKDF2 salt for each method and user.
            byte[] info = un.getBytes(CommonConstants.UTF_8);

            // The HKDF output becomes the PBKDF2 salt in place of the raw salt.
            byte[] PBE_Prime = B5CryptoUtils.doHKDFSha256(salt, inputKeyingMaterial, info);

            PasswordBasedKeyDerivationFunction2 p = new PasswordBasedKeyDerivationFunction2("HmacSHA256");
            // Produces 32 bytes, matching the account-key hash length that the XOR below relies
            // on.
            byte[] PBE_Hmac = p.derive(prehashedPassword.getBytes(CommonConstants.UTF_8), PBE_Prime, iterations, 32);

            // Derive the SHA-256 hash of the Account Key.
            byte[] AU = B5CryptoUtils.calculateAcctKeySha256(akey);

            // Derive the value x = kPBE ^ hash of the Account Key.
            byte[] Ay = new byte[32];
            // Reads both arrays up to index 31, so the account-key hash must be at least 32 bytes
            // long.
            for (int ii = 0; ii < 32; ++ii)
                Ay[ii] = (byte)(PBE_Hmac[ii] ^ AU[ii]);

            // Parsed from hex in radix 16, so x is never negative, even when the first byte has
            // its top bit set.
            return new BigInteger(BinTools.bin2hex(Ay), 16);
        } catch (B5EncryptionException e1) {
            LogUtils.logB5Msg("Got exception on calculateX=" + Utils.getExceptionName(e1));
            throw e1;
        } catch (JoseException e) {
            throw new B5EncryptionException("error in computeXForPBES2g_HS256WithMethod", Utils.getExceptionName(e));
        }
    }

    public static BigInteger computeXForPBES2_HS256WithIterations(byte[] saltBytes, String prehashedPassword, int pbes2Iterations, AccountKey accountKey, String emLow) throws B5EncryptionException {
        try {
            PasswordBasedKeyDerivationFunction2 p = new PasswordBasedKeyDerivationFunction2("HmacSHA256");
            // Unlike the HKDF-based derivation, this one passes the raw salt straight to PBKDF2.
            byte[] PBE_Hmac = p.derive(prehashedPassword.getBytes(), saltBytes, pbes2Iterations, 32);

            // Derive the SHA-256 hash of the Account Key.
            byte[] Ay = B5CryptoUtils.calculateAcctKeySha256(accountKey);

            // XOR of kPBE and the Account Key hash.
            byte[] AU = new byte[32];
            for (int ii = 0; ii < 32; ++ii)
                AU[ii] = (byte)(PBE_Hmac[ii] ^ Ay[ii]);
            String xorString = BinTools.bin2hex(AU);

            // x = SHA-1( salt | SHA-1( email | ":" | hex(xor) ) )
            xorString = emLow + ":" + xorString.toLowerCase(Locale.US);
            // An inner SHA-1 runs over "email:hexXor", then an outer SHA-1 runs over the salt
            // followed by the 20-byte inner digest; the 20-byte result becomes x.
            byte[] bData = xorString.getBytes(CommonConstants.UTF_8);
            MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
            mDigest.update(bData);
            byte[] innerHash = mDigest.digest();
            mDigest.reset();
            mDigest.update(saltBytes);
            mDigest.update(innerHash);
            byte[] outerHash = mDigest.digest();

            return new BigInteger(BinTools.bin2hex(outerHash), 16);
        } catch (B5EncryptionException e1) {
            LogUtils.logB5Msg("Got exception on calculateX=" + Utils.getExceptionName(e1));
            throw e1;
        } catch (JoseException | NoSuchAlgorithmException e2) {
            throw new B5EncryptionException("error in computeXForPBES2_HS256WithIterations", Utils.getExceptionName(e2));
        }
    }

    public static BigInteger calculateU(BigInteger N, BigInteger A, BigInteger B) throws Exception {
        MessageDigest mDigest = MessageDigest.getInstance("SHA-256");
        // Hashes the ASCII of A's hex followed by B's hex. toString(16) gives lowercase digits
        // with no leading zeros, so neither value is padded to the length of N.
        byte[] hashBytes = mDigest.digest((A.toString(16).replaceAll("/^(0x)?[0]*/", "") + B.toString(16).replaceAll("/^(0x)?[0]*/", "")).getBytes());
        return new BigInteger(BinTools.bin2hex(hashBytes), 16);
    }

    public static BigInteger calculateRawKey(BigInteger S) throws Exception {
        MessageDigest mDigest = MessageDigest.getInstance("SHA-256");
        // Hashes the hex text of S rather than its bytes, giving a key of at most 256 bits.
        byte[] hashBytes = mDigest.digest(S.toString(16).getBytes());
        return new BigInteger( BinTools.bin2hex(hashBytes), 16);
    }

    public static BigInteger generatePrivateValue(int size) {
        byte[] randomBytes = EncryptionUtils.generateRandomBytes(size);
        // Signum 1 reads the bytes as a non-negative magnitude; 32 bytes give a value below 2^256,
        // with fewer bits when the leading bytes are zero.
        return new BigInteger(1, randomBytes);
    }

    public static BigInteger validatePublicValue(BigInteger N, BigInteger b) throws CryptoException {
        // The mod checks run first, so a b equal to N is reported as zero and N+1 as one, rather
        // than as too large.
        BigInteger val = b.mod(N);
        if (val.equals(ZERO)) {
            throw new CryptoException("SRP B value is zero");
        }

        if (val.equals(ONE)) {
            throw new CryptoException("SRP B value is one");
        }

        if (b.compareTo(N) >= 0) {
            throw new CryptoException("SRP B value is greater or equal to N");
        }

        // When all checks pass, b is already below N, so val equals b.
        return val;
    }

    public static BigInteger calculateM1(BigInteger N, BigInteger a, BigInteger b, BigInteger s) throws Exception {
        return hashPaddedTriplet(N, a, b, s);
    }

    public static BigInteger calculateM2(BigInteger N, BigInteger a, BigInteger m1, BigInteger s) throws Exception {
        return hashPaddedTriplet(N, a, m1, s);
    }

    private static BigInteger hashPaddedTriplet(BigInteger N, BigInteger n1, BigInteger n2, BigInteger n3) throws Exception {
        // The byte length of N rounded up, for example 256 for a 2048-bit N. Every input is
        // left-padded to this length, so the hash does not depend on leading zeros.
        final int padLength = (N.bitLength() + 7) / 8;

        byte[] n1_bytes = getPadded(n1, padLength);
        byte[] n2_bytes = getPadded(n2, padLength);
        byte[] n3_bytes = getPadded(n3, padLength);


        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(n1_bytes, 0, n1_bytes.length);
        digest.update(n2_bytes, 0, n2_bytes.length);
        digest.update(n3_bytes, 0, n3_bytes.length);


        byte[] output = digest.digest();
        // The 20-byte digest is read as a positive integer of at most 160 bits.
        return new BigInteger(1, output);
    }

    private static byte[] getPadded(BigInteger n, int length) {
        byte[] bytes = BigIntegers.asUnsignedByteArray(n);
        // An input longer than the pad length is returned neither padded nor trimmed, so it is
        // hashed at its full size.
        if (bytes.length < length) {
            byte[] tmp = new byte[length];
            // Copies the bytes to the end of the zeroed array; for example, 3 bytes into a length
            // of 5 fill indexes 2 to 4.
            System.arraycopy(bytes, 0, tmp, length -
                    bytes.length, bytes.length);
            bytes = tmp;
        }
        return bytes;
    }
}
