/*
 * Static helpers for an account's cryptography, covering six areas. The first derives a password
 * key-encryption key from email, password and account key with PBKDF2 and HKDF. The second unwraps
 * symmetric and RSA private keys stored as JSON Web Keys. The third wraps request and response
 * traffic in AES-256-GCM JSON envelopes, and the fourth computes request MACs and session hashes.
 * The fifth streams files through AES-GCM with progress reporting, and the sixth manages Android
 * Keystore keys for biometric and autofill-preview ciphers. The main unlock path is validatePwd,
 * which reads an encrypted symmetric-key envelope, picks a derivation with useModernKeyDerivation,
 * derives the key-encryption key, unwraps the symmetric key through getSymmetricKey, and may cache
 * a re-encrypted copy in preferences. Every GCM ciphertext here is carried as ciphertext followed
 * by its 16-byte tag, and the decrypt helpers split the last 16 bytes off as the tag.
 */
package com.landeria.onepassword.b5.crypto;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.AccountKey;
import com.landeria.onepassword.b5.dataobj.Keyset;
import com.landeria.onepassword.b5.document.EncryptedFileData;
import com.landeria.onepassword.b5.srp.SRP6Util;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.b5.utils.ProcessProgressIface;
import com.landeria.onepassword.b5.utils.ValidatePwdResult;
import com.landeria.onepassword.b5.vault.model.Jwe;
import com.landeria.onepassword.b5.vault.model.JweNoIv;
import com.landeria.onepassword.crypto.MyPBKDF2Engine;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.Base64;
import com.landeria.onepassword.support.BinTools;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.jose4j.base64url.Base64Url;
import org.jose4j.jca.ProviderContext;
import org.jose4j.jwe.AesGcmContentEncryptionAlgorithm;
import org.jose4j.jwe.ContentEncryptionParts;
import org.jose4j.jwe.kdf.PasswordBasedKeyDerivationFunction2;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.lang.JoseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class B5CryptoUtils {

    /**
     * Transformation used for RSA key wrapping; the OAEP digest and MGF1 hash actually applied
     * come from the OAEPParameterSpec passed at init, which decryptWithPublicKey and
     * encryptWithPublicKey choose from the key's alg.
     */
    public static final String ALG_PUBLIC_ENCR_CIPHER   = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    public static final String HMAC_SHA1                = "HmacSHA1";
    public static final String HMAC_MD5                 = "HmacMD5";

    /**
     * Keystore alias shared by createKeyInKeyStoreForAutofillPreview and removeAutofillPreviewKey,
     * so both act on the same entry.
     */
    public static final String AUTOFILL_PREVIEW_KEY_NAME                    = "AUTOFILL_PREVIEW_KEY_NAME";

    /**
     * Version tag used twice by calculateMAC: inside the blob that is MACed and as the first field
     * of the returned header.
     */
    private static final String MAC_VER                  = "v1";

    /**
     * GCM nonce length in bytes for every IV made by generateRandomIvec.
     */
    public static final int B5_IVEC_LENGTH               = 12;

    // alg header values
    static final String CTY                    = "b5+jwk+json"; // used in AES && RSA

    /**
     * Fixed message that calculateMAC HMACs under the session key to get the per-session MAC key.
     */
    private static final byte MAGIC_STRING_AS_BA[] = BinTools.hex2bin("4865206E657665722077656172732061204D61632C20696E2074686520706F7572696E67207261696E2E205665727920737472616E67652E");



    /**
     * A fresh random nonce per call; the encrypt helpers call this for every message, so two
     * envelopes made with the same key carry different IVs.
     */
    public static byte[] generateRandomIvec() throws NoSuchAlgorithmException {
        return EncryptionUtils.generateRandomBytes(B5_IVEC_LENGTH);
    }

    /**
     * The session id becomes the envelope's kid, and decryptTraffic requires that kid to match the
     * session id it is given.
     */
    public static String encryptTraffic(String strData, String sessionId, byte[] symmKey) throws B5EncryptionException {
        return encryptAes256Gcm(strData, symmKey, sessionId);
    }

    /**
     * Runs every envelope check before throwing once, so errDetails holds only the last failing
     * check. If both iv and cty are missing, the message reports cty. Malformed JSON arrives as
     * JSONException and is wrapped the same way as a failed decryption.
     */
    public static String decryptTraffic(String strData, String sessionId, byte[] symmKey) throws B5EncryptionException {
        try {
            boolean errFound = false;
            String errDetails = null;
            JSONObject jData = new JSONObject(strData);
            if(!jData.has("kid")){
                errFound = true;
                errDetails = "missing sessionId";
            } else if(!jData.getString("kid").equals(sessionId)){
                errFound = true;
                errDetails = "Invalid sessionId expected:" + sessionId + " got:" + jData.getString("kid");
            }

            if(!jData.has("data")){
                errFound = true;
                errDetails = "missing input data";
            }
            if(!jData.has("iv")){
                errFound = true;
                errDetails = "missing iv";
            }

            if(!jData.has("enc")){
                errFound = true;
                errDetails = "missing encryption algorithm";
            } else if(!jData.getString("enc").equals("A256GCM")){
                errFound = true;
                errDetails = "unsupported encryption algorithm:"  + jData.getString("enc");
            }

            if(!jData.has("cty")){
                errFound = true;
                errDetails = "missing cty";
            } else if(!jData.getString("cty").equals(CTY)){
                errFound = true;
                errDetails = "unsupported cty:"  + jData.getString("cty");
            }

            // A single throw after all checks keeps decryption from starting on a partly valid
            // envelope.
            if(errFound){
                throw  new  B5EncryptionException("ERROR: invalid server sersponse", errDetails);
            }

            byte[] encryptedData = Base64Url.decode(jData.getString("data"));
            byte[] iv = Base64Url.decode(jData.getString("iv"));
            // data holds ciphertext followed by the 16-byte GCM tag, in the layout
            // encryptAes256Gcm produces, so it must be at least 16 bytes long.
            byte[] tag = Arrays.copyOfRange(encryptedData, encryptedData.length - 16, encryptedData.length);
            byte[] decrypted = decryptAes256Gcm(Arrays.copyOfRange(encryptedData, 0, encryptedData.length - 16), tag, symmKey, iv);

            return new String(decrypted, CommonConstants.UTF_8);
        } catch (JoseException | JSONException e) {
            throw  new  B5EncryptionException("ERROR decryptingTraffic", Utils.getExceptionName(e));
        }
    }

    /**
     * Modern derivation in three steps. First, HKDF with p2s as key material, "PBES2g-HS256" as
     * info and the lowercased email as salt gives the PBKDF2 salt. Second, PBKDF2-HMAC-SHA256 over
     * the raw password for p2c iterations gives 32 bytes. Third, those bytes are XORed byte by
     * byte with the 32-byte HKDF of the account key, so both password and account key are needed
     * to get the same result.
     */
    public static byte[] deriveUsingPBES2g_HS256WithEnc(String email, String userPwd, byte[] p2s, int p2c, AccountKey aKey) throws B5EncryptionException {
        // Locale.US makes lowercasing independent of the device locale, so one email always yields
        // the same salt on every device.
        String ctx = email.toLowerCase(Locale.US);
        try {
            byte[] salt = doHKDFSha256(p2s, "PBES2g-HS256".getBytes(CommonConstants.UTF_8), ctx.getBytes(CommonConstants.UTF_8));
            PasswordBasedKeyDerivationFunction2 pbkdf = new PasswordBasedKeyDerivationFunction2("HmacSHA256");
            byte[] emk = pbkdf.derive(userPwd.getBytes(CommonConstants.UTF_8), salt, p2c, 32); // 256-bit derived key
            byte[] eca = calculateAcctKeySha256(aKey);

            byte[] res = new byte[32];
            // Both arrays are 32 bytes: PBKDF2 is asked for 32, and doHKDFSha256 returns a single
            // HMAC-SHA256 block. Each output byte is emk[i] ^ eca[i].
            for(int i=0; i<emk.length; i++){
                res[i] = (byte) (emk[i] ^ eca[i]);
            }
            return res;
        } catch (Exception e) {
            throw  new B5EncryptionException(" Error in getUserEncryptionKey", Utils.getExceptionName(e));
        }
    }

    /**
     * Legacy derivation: p2s is used directly as the PBKDF2 salt, and the PBKDF2 input is
     * "lowercased-email:password". validatePwd passes the SRP-prehashed password here rather than
     * the raw one. The result is XORed with the account-key hash exactly as in the modern variant.
     */
    public static byte[] deriveUsingPBES2_HS256WithEnc(String email, String userPwd, byte[] p2s, int p2c, AccountKey aKey) throws B5EncryptionException {
        try {
            String ctx = email.toLowerCase(Locale.US);
            // Only the email part is lowercased; the password is appended exactly as given.
            ctx += ":" + userPwd; //without salt
            PasswordBasedKeyDerivationFunction2 pbkdf = new PasswordBasedKeyDerivationFunction2("HmacSHA256");
            byte[] emk = pbkdf.derive(ctx.getBytes(CommonConstants.UTF_8), p2s, p2c, 32); // 256-bit derived key
            byte[] eca = calculateAcctKeySha256(aKey);

            byte[] res = new byte[32];
            for(int i=0; i<emk.length; i++){
            res[i] = (byte) (emk[i] ^ eca[i]);
        }
            return res;
        } catch (Exception e) {
            throw  new B5EncryptionException(" Error in getUserEncryptionKey", Utils.getExceptionName(e));
        }
    }










    // UTILS


    public static  byte[]   calculateAcctKeySha256(AccountKey acctKey) throws B5EncryptionException {
        // HKDF-SHA256 with the account key string as key material, its version as info and its id
        // as salt. The 32-byte result is the value XORed into both password derivations.
        return doHKDFSha256(acctKey.getKey().getBytes(CommonConstants.UTF_8), acctKey.getKeyVersion().getBytes(CommonConstants.UTF_8), acctKey.getKeyId().getBytes(CommonConstants.UTF_8));
    }


    /**
     * Returns SHA-256(SHA-256(keyId) || SHA-256(sessionKey)): two 32-byte hashes are joined into a
     * 64-byte input and hashed again. The result is encoded as URL-safe Base64 without padding.
     */
    public static String calculateClientHash(String sessionKey, AccountKey acctKey) throws AppInternalError {
        try {

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] kid_hash = null;

            digest.update(acctKey.getKeyId().getBytes(CommonConstants.UTF_8));
            kid_hash        = digest.digest();
            
            digest.reset();
            digest.update(sessionKey.getBytes(CommonConstants.UTF_8));
            byte[] inp_hash = digest.digest();
            byte[] input    = new byte[kid_hash.length + inp_hash.length];

             System.arraycopy(kid_hash, 0, input, 0, kid_hash.length);
            System.arraycopy(inp_hash, 0, input,  kid_hash.length , inp_hash.length);

            digest.reset();
            digest.update(input);
            byte[] res = digest.digest();

            return Base64.encodeBase64URLSafeString(res);
        } catch (Exception e) {
            throw  new AppInternalError("calculateClientHash:" + Utils.getExceptionName(e));
        }
    }

    /**
     * Same construction as calculateClientHash, with the session key first and pwRand second:
     * SHA-256(SHA-256(sessionKey) || SHA-256(pwRand)), URL-safe Base64.
     */
    public static String  calculateServerHash(String sessionKey, String pwRand) throws AppInternalError {
        try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] i_hash = null;

                digest.update(sessionKey.getBytes(CommonConstants.UTF_8));
                i_hash = digest.digest();

                digest.reset();
                digest.update(pwRand.getBytes(CommonConstants.UTF_8));
                byte[] j_hash = digest.digest();
                byte[] result = new byte[i_hash.length + j_hash.length];

                System.arraycopy(i_hash, 0, result, 0,             i_hash.length);
                System.arraycopy(j_hash, 0, result, i_hash.length, j_hash.length);

                digest.reset();
                digest.update(result); // write bytes to the digest
                byte[] resArr = digest.digest();

                return Base64.encodeBase64URLSafeString(resArr);

        } catch (Exception e) {
            throw  new AppInternalError("calculateServerHash:" + Utils.getExceptionName(e));
        }
    }





    /**
     * Returns the SHA-1 digest as 40 lowercase hex characters.
     */
    public static String sha1Hash( String toHash )throws B5EncryptionException {

        String hash = null;
        try {

            MessageDigest digest = MessageDigest.getInstance( "SHA1" );
            byte[] bytes = toHash.getBytes();
            digest.update( bytes, 0, bytes.length );
            bytes = digest.digest(); // sha1 hash here

            StringBuffer sb = new StringBuffer();
            for( byte b : bytes )
                sb.append( Integer.toString( (b & 0xff) + 0x100, 16).substring( 1 ) );

            hash = sb.toString();
        } catch( NoSuchAlgorithmException e ) {
            String errMsg = "Error generating sha1 hash:" + Utils.getExceptionName(e);
            throw new B5EncryptionException(errMsg, errMsg);
        }
        return hash;
    }

    /**
     * Decrypts a JWK JSON string that was AES-GCM encrypted under privKey and parses it into a key
     * object. validatePwd calls this with the password-derived key, so a wrong password fails
     * here. A parse failure is wrapped like a decryption failure.
     */
    public static JsonWebKey getSymmetricKey(byte[] privKey, byte[] encData, byte[] iv) throws B5EncryptionException {
        try {
            String strToken = decryptWithSymmetricKey(privKey, encData, iv);
            return newSymmKey(strToken);
        } catch (JoseException e) {
            String errMsg = "Error on getSymmetricKey:" + Utils.getExceptionName(e);
            throw new B5EncryptionException(errMsg, errMsg);
        }
    }


    /**
     * Same as decryptWithSymmetricKeyToBa, with the plaintext decoded as UTF-8.
     */
    public static String decryptWithSymmetricKey(byte[] symmKey, byte[] encData, byte[] iv) throws B5EncryptionException {
        try {
            return new String(decryptWithSymmetricKeyToBa(symmKey, encData, iv), CommonConstants.UTF_8);
        } catch (Exception ex) {
            throw new B5EncryptionException("Error on decryptWithSymmetricKey",  "ERROR decryptWithSymmetricKey:" + Utils.getExceptionName(ex));
        }
    }

    /**
     * Expects an item object with base64url "data" (ciphertext plus tag) and "iv" fields; a
     * missing field or bad encoding is wrapped in the same exception type.
     */
    public static String decryptItemEncrData(byte[] symmKey, JSONObject jItem) throws B5EncryptionException {
        try {
            byte[] encodedDataBytes = Base64Url.decode(jItem.getString("data"));
            byte[] iv = Base64Url.decode(jItem.getString("iv"));
            return decryptWithSymmetricKey(symmKey, encodedDataBytes, iv);
        } catch (Exception ex) {
            throw new B5EncryptionException("Error on decryptItemEncrData",  "ERROR decryptItemEncrData:" + Utils.getExceptionName(ex));
        }
    }

    /**
     * The last 16 bytes of encData are taken as the tag, and the rest as ciphertext. A tag
     * mismatch from a wrong key, wrong IV or altered data surfaces as B5EncryptionException.
     */
    public static byte[] decryptWithSymmetricKeyToBa(byte[] symmKey, byte[] encData, byte[] iv) throws B5EncryptionException {
        try {
            byte[] tag = Arrays.copyOfRange(encData, encData.length - 16, encData.length);
            return decryptAes256Gcm(Arrays.copyOfRange(encData, 0, encData.length - 16), tag, symmKey, iv);
        } catch (Exception ex) {
            throw new B5EncryptionException("Error on decryptWithSymmetricKey",  "ERROR decryptWithSymmetricKey:" + Utils.getExceptionName(ex));
        }
    }


    /**
     * RSA-OAEP counterpart of the symmetric overload: the wrapped key is decrypted with the
     * private part of pwKey and then parsed as a JWK.
     */
    public static JsonWebKey getSymmetricKey(PublicJsonWebKey pwKey, byte[] encData) throws B5EncryptionException {
        try {
            String strToken = decryptWithPublicKey(pwKey, encData);
            return newSymmKey(strToken);
        } catch (JoseException e) {
            String errMsg = "Error on getSymmetricKey:" + Utils.getExceptionName(e);
            throw new B5EncryptionException(errMsg, errMsg);
        }
    }

    /**
     * Decrypts an AES-GCM encrypted private key under p1p_keek_kk, splitting the trailing 16-byte
     * tag as elsewhere. The JSON is parsed into a PublicJsonWebKey, the type that also holds the
     * private part used by decryptWithPublicKey.
     */
    public static PublicJsonWebKey getPrivateKey(byte[] jwe, byte[] p1p_keek_kk, byte[] iv) throws B5EncryptionException {

        try {
            byte[] tag    = Arrays.copyOfRange(jwe, jwe.length - 16, jwe.length);
            byte[] pKey   = decryptAes256Gcm(Arrays.copyOfRange(jwe, 0, jwe.length - 16), tag, p1p_keek_kk, iv);

            String strJson =  new String(pKey, CommonConstants.UTF_8);

            return PublicJsonWebKey.Factory.newPublicJwk(strJson);
        }
        catch (Exception ex) {
            throw new B5EncryptionException("ERROR on getJsonWebKey", "ERROR getJsonWebKey:" + Utils.getExceptionName(ex));
        }
    }

    /**
     * Chooses the OAEP hash from the key's alg, case-insensitively: "RSA-OAEP-256" selects SHA-256
     * and "RSA-OAEP" selects SHA-1. An empty or other alg throws, and the exception is wrapped.
     */
    public static String decryptWithPublicKey(PublicJsonWebKey pKey, byte[] encData) throws B5EncryptionException {
        try {
            Cipher c = Cipher.getInstance(ALG_PUBLIC_ENCR_CIPHER);
            String strAlg = pKey.getAlgorithm();
            MGF1ParameterSpec oaepParam;
            if(TextUtils.isEmpty(strAlg)) {
                throw  new Exception("alg not provided in private key");
            } else if (strAlg.equalsIgnoreCase("RSA-OAEP-256")) {
                oaepParam = MGF1ParameterSpec.SHA256;
            } else if (strAlg.equalsIgnoreCase("RSA-OAEP")) {
                oaepParam = MGF1ParameterSpec.SHA1;
            } else {
                throw  new Exception("unknown public key algorithm:" + strAlg + " in" + pKey.getAlgorithm());
            }
            // The OAEP digest and the MGF1 hash come from the same spec, so they always match.
            // PSpecified.DEFAULT is the empty label.
            c.init(Cipher.DECRYPT_MODE, pKey.getPrivateKey(), new OAEPParameterSpec(oaepParam.getDigestAlgorithm(), "MGF1", oaepParam, PSource.PSpecified.DEFAULT));
            byte[] jsonBytes  = c.doFinal(encData);
            return new String(jsonBytes, CommonConstants.UTF_8);
        }
        catch (Exception ex) {
            throw new B5EncryptionException("ERROR decryptWithPublicKey", "ERROR decryptWithPublicKey:" + Utils.getExceptionName(ex));
        }
    }

    /**
     * Encrypts with the public half, choosing OAEP exactly as decryptWithPublicKey does, so the
     * two methods round-trip for the same key. The result carries CTY, the base64url ciphertext,
     * the alg and the key id, with no IV since RSA needs none.
     */
    public static JweNoIv encryptWithPublicKey(PublicJsonWebKey pKey, String encData) throws B5EncryptionException {
        try {
            Cipher c = Cipher.getInstance(ALG_PUBLIC_ENCR_CIPHER);
            String strAlg = pKey.getAlgorithm();
            MGF1ParameterSpec oaepParam;
            if(TextUtils.isEmpty(strAlg)) {
                throw  new Exception("alg not provided in private key");
            } else if (strAlg.equalsIgnoreCase("RSA-OAEP-256")) {
                oaepParam = MGF1ParameterSpec.SHA256;
            } else if (strAlg.equalsIgnoreCase("RSA-OAEP")) {
                oaepParam = MGF1ParameterSpec.SHA1;
            } else {
                throw  new Exception("unknown public key algorithm:" + strAlg + " in" + pKey.getAlgorithm());
            }
            c.init(Cipher.ENCRYPT_MODE, pKey.getPublicKey(), new OAEPParameterSpec(oaepParam.getDigestAlgorithm(), "MGF1", oaepParam, PSource.PSpecified.DEFAULT));
            byte[] encryptedKey = c.doFinal(encData.getBytes());
            String encodedKey = Base64Url.encode(encryptedKey);
            return new JweNoIv(B5CryptoUtils.CTY, encodedKey, strAlg, pKey.getKeyId());
        }
        catch (Exception ex) {
            throw new B5EncryptionException("ERROR decryptWithPublicKey", "ERROR decryptWithPublicKey:" + Utils.getExceptionName(ex));
        }
    }



    /**
     * jose4j AES-256-GCM decryption with no additional authenticated data; tag verification
     * failure raises JoseException. symmKey must be 32 bytes for the Aes256Gcm variant.
     */
    private static byte[] decryptAes256Gcm(byte[] encData, byte[] tag, byte[] symmKey, byte[] iv) throws JoseException {
        AesGcmContentEncryptionAlgorithm aesAlg = new AesGcmContentEncryptionAlgorithm.Aes256Gcm();
        ContentEncryptionParts cep = new ContentEncryptionParts(iv, encData, tag);
        return aesAlg.decrypt(cep, null, symmKey, null, new ProviderContext());
    }




    /**
     * HMAC-SHA256 of the UTF-8 string under encrKey, returned as URL-safe Base64; any key length
     * is accepted by HMAC.
     */
    public static String  getFileSignature(byte[] encrKey, String strInData) throws AppInternalError {
        String strSignature;
        try {
            Key hmacKey = new SecretKeySpec(encrKey, "HmacSHA256");
            Mac mac = Mac.getInstance(hmacKey.getAlgorithm());
            mac.init(hmacKey);
            byte[] macData = mac.doFinal( strInData.getBytes(CommonConstants.UTF_8));
            strSignature = Base64.encodeBase64URLSafeString(macData);

        } catch (Exception e) {
            throw new AppInternalError("getFileSignature(): signingKey: [" + Utils.getExceptionName(e) + "]");
        }
        return strSignature;
    }





    /**
     * Encrypts under a fresh random IV with no additional authenticated data and joins ciphertext
     * and tag into one buffer. It returns a JSON envelope whose fields data, cty, enc, iv and kid
     * are exactly the ones decryptTraffic checks.
     */
    public static String encryptAes256Gcm(String strToEncrypt, byte[] symmKey, String kid) throws B5EncryptionException {

        try {
            String strEncodedData;
            byte[] iv = generateRandomIvec();
            AesGcmContentEncryptionAlgorithm aesAlg = new AesGcmContentEncryptionAlgorithm.Aes256Gcm();
            ContentEncryptionParts cep = aesAlg.encrypt(strToEncrypt.getBytes(CommonConstants.UTF_8), null, symmKey, iv, null);

            byte buf[] = org.apache.commons.lang3.ArrayUtils.addAll(cep.getCiphertext(), cep.getAuthenticationTag());
            // URL-safe alphabet without padding or line breaks, so Base64Url.decode in
            // decryptTraffic reads it back.
            strEncodedData = android.util.Base64.encodeToString(buf, android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE);

            JSONObject jData = new JSONObject();
            jData.put("data",   strEncodedData);
            jData.put("cty",    CTY);
            jData.put("enc",    "A256GCM");
            jData.put("iv",     Base64Url.encode(iv));
            jData.put("kid",    kid);

            return jData.toString();
        } catch (JoseException | JSONException | NoSuchAlgorithmException e) {
                throw new B5EncryptionException("ERROR encryptTraffic", Utils.getExceptionName(e));
        }
    }

    /**
     * Same encryption as encryptAes256Gcm, returned as a Jwe object instead of a JSON string.
     */
    public static Jwe    encryptAes256GcmJwe(String strToEncrypt, byte[] symmKey, String kid) throws B5EncryptionException {

        try {
            String strEncodedData;
            byte[] iv = generateRandomIvec();
            AesGcmContentEncryptionAlgorithm aesAlg = new AesGcmContentEncryptionAlgorithm.Aes256Gcm();
            ContentEncryptionParts cep = aesAlg.encrypt(strToEncrypt.getBytes(CommonConstants.UTF_8), null, symmKey, iv, null);

            byte buf[] = org.apache.commons.lang3.ArrayUtils.addAll(cep.getCiphertext(), cep.getAuthenticationTag());
            strEncodedData = Base64Url.encode(buf);

            return new Jwe(CTY, strEncodedData, "A256GCM", Base64Url.encode(iv), kid);
        } catch (JoseException | NoSuchAlgorithmException e) {
            throw new B5EncryptionException("ERROR encryptTraffic", Utils.getExceptionName(e));
        }
    }


    /**
     * Argument order is (key material, info, salt). Extract computes PRK = HMAC(salt, key
     * material). A single expand step then computes HMAC(PRK, info || 0x01). The output is
     * therefore always exactly 32 bytes, one SHA-256 block.
     */
    public static  byte[]   doHKDFSha256(byte[] inputKeyMaterial, byte[] info, byte[] salt) throws B5EncryptionException {
        try {
            Key hmacKey = new SecretKeySpec(salt, "HmacSHA256");
            Mac mac = Mac.getInstance(hmacKey.getAlgorithm());
            mac.init(hmacKey);
            byte[] prk = mac.doFinal(inputKeyMaterial);

            mac.reset();
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            mac.update(info, 0, info.length);
            // Block counter 1 for the first and only expand block; no further blocks are produced.
            byte[] tmp  = new byte[] {1};  // single expand step counter
            return mac.doFinal(tmp);
        } catch (Exception e) {
            throw new B5EncryptionException("ERROR calculateAcctKeySha256", "ERROR calculateAcctKeySha256:" + Utils.getExceptionName(e));
        }
    }


    /**
     * Maps the envelope's alg case-insensitively: "PBES2g-HS256" returns true, meaning the
     * HKDF-salted derivation, and "PBES2-HS256" returns false, meaning the legacy derivation. An
     * empty value or any other value throws, so an unknown scheme never falls through to a
     * default.
     */
    public static boolean useModernKeyDerivation(String pbkdf2Algorithm) throws AppInternalError {
        boolean modernEcnr;

        if(TextUtils.isEmpty(pbkdf2Algorithm)) {
            throw  new AppInternalError("useModernKeyDerivation : pbkdf2Algorithm is null");
        } else if(pbkdf2Algorithm.equalsIgnoreCase("PBES2g-HS256")) {
            modernEcnr = true;
        } else if(pbkdf2Algorithm.equalsIgnoreCase("PBES2-HS256")) {
            modernEcnr = false;
        } else {
            throw  new AppInternalError("useModernKeyDerivation : Invalid alg (" +  pbkdf2Algorithm + ")");
        }
        return modernEcnr;
    }

    /**
     * Throws unless the envelope has an "enc" field that equals the key's alg, ignoring case.
     */
    public static void  ensureAlgCompatibility(JsonWebKey key, JSONObject objEcnryptedKey) throws B5EncryptionException {
        if (!objEcnryptedKey.has("enc")) {
            throw new B5EncryptionException("ERROR decrypting keysets", "ERROR agorithm enc algorithm not provided for privateKey ");
        } else {
            String encAlg = objEcnryptedKey.optString("enc");
            if (!key.getAlgorithm().equalsIgnoreCase(encAlg)) {
                throw new B5EncryptionException("ERROR decrypting keysets", "ERROR agorithm mismatch on decrypting Private key expected: " + encAlg + " got:" + key.getAlgorithm());
            }
        }
    }



    /**
     * Parses JWK JSON; jose4j picks the concrete key type from the kty field.
     */
    public static JsonWebKey newSymmKey(String strJson) throws JoseException {
        return JsonWebKey.Factory.newJwk(strJson);
    }

    /**
     * Builds an oct JWK with alg A256GCM, encrypt and decrypt key_ops, a short random kid and 32
     * freshly generated bytes as k. Any failure returns null instead of throwing, so callers must
     * check for null.
     */
    public static JsonWebKey generateA256GCMKey() throws JoseException {
        JsonWebKey a256GCMKey;
        try {
            JSONObject jKey = new JSONObject();
            jKey.put("alg", "A256GCM");
            jKey.put("ext", true);
            jKey.put("kty", "oct");
            JSONArray jOps = new JSONArray();
            jOps.put("encrypt");
            jOps.put("decrypt");
            jKey.put("key_ops", jOps);
            jKey.put("kid", Utils.getShortUuid());
            jKey.put("k", Base64.encodeBase64String(MyPBKDF2Engine.getGeneratedKey(32)));
            a256GCMKey = newSymmKey(jKey.toString());
        } catch (Exception e) {
            a256GCMKey = null;
        }
        return a256GCMKey;
    }

    /**
     * Checks arguments, then picks the encrypted symmetric-key envelope: the master keyset, or a
     * copy cached in preferences. It derives the key-encryption key with the envelope's alg, salt
     * and iteration count, and unwraps the symmetric JWK, which fails on a wrong password. It may
     * then store a copy re-encrypted with an iteration count tuned to this device. The returned
     * result holds the JWK, the derived key and a progress log.
     */
    public static ValidatePwdResult    validatePwd(Context ctx, Keyset ks, String pwd, String email,  AccountKey accKey, boolean isInputPwd) throws B5EncryptionException, AppInternalError {

        boolean isModernKeyDerivation;
        // Caching is considered only on the non-input path in B5-only mode; when isInputPwd is
        // true this is false.
        boolean bStorePwdResults = !isInputPwd && MyPreferencesMgr.isB5OnlyMode(ctx);
        String errMsg = null;

        String tag = "";
        if (TextUtils.isEmpty(pwd)) {
            errMsg = "ValidatePwd: master pwd isn't provided";
        } else if (TextUtils.isEmpty(email)) {
            errMsg = "ValidatePwd: userEmail isn't provided";
        } else if (accKey == null) {
            errMsg = "ValidatePwd: accountKey isn't provided";
        } else {
            // With accounts present, caching also requires that the account key and email match
            // the first account.
            if(bStorePwdResults && AccountsCollection.hasAccounts()) {
                // b5-only accountKey == first account
                Account defAcct = AccountsCollection.getAccounts().get(0);
                bStorePwdResults = accKey.equals(defAcct.getAccountKey());
                // &= keeps the flag false once the account-key check has failed.
                bStorePwdResults &= email.equals(defAcct.mEmail);
            }

            tag = "Validating password=> unlocking:" + (isInputPwd ? "T" : "F");
        }
        // A missing password, email or account key is reported before the keyset is read.
        if (!TextUtils.isEmpty(errMsg)) {
            throw  new AppInternalError(errMsg);
        } else {

            // when unlocking without a stored keyset, the master keyset gets stored
            boolean storeResults = true;

            try {
                JSONObject jMkEncrypted = new JSONObject(ks.mSymKeyEncr);

                if (isInputPwd) {
                    // check if there is a saved mp keySet
                    String strL1HackKeyset = MyPreferencesMgr.getSymmKeyB5OnlyMode(ctx);
                    // With nothing cached, the master envelope from the keyset is used unchanged.
                    if (TextUtils.isEmpty(strL1HackKeyset)) {
                        tag += "\nUsing master keyset.";
                    } else {

                        JSONObject jStored = new JSONObject(strL1HackKeyset);
                        // check accountKey
                        if (!jStored.has("acctKey")) {
                            throw new AppInternalError("stored json does not have acctKey");
                        } else if(!(new AccountKey(jStored.getString("acctKey")).equals(accKey))) {
                            throw new AppInternalError("stored json accountKey is different from accountKey");
                        } else if (!jStored.has("symmKeyEncr")) {
                            throw new AppInternalError("stored json does not have symmKey");
                        }
                        // The cached envelope replaces the master one, so its own p2s and p2c,
                        // possibly device-tuned, drive the derivation.
                        jMkEncrypted = new JSONObject(jStored.getString("symmKeyEncr")); // use already encr sym key for unlock operation

                        tag += "\nUsing stored symm key.";
                        // bStorePwdResults is always false on this input-password path, so a
                        // cached envelope is never rewritten here.
                        storeResults = bStorePwdResults;
                    }
                } else {
                    storeResults = bStorePwdResults;
                }

                // optString yields "" for a missing alg, which useModernKeyDerivation rejects with
                // an exception.
                String pbkdf2Algorithm  = jMkEncrypted.optString("alg");
                byte[] p2s              = Base64Url.decode(jMkEncrypted.getString("p2s"));
                int    p2c              = jMkEncrypted.getInt("p2c");  // iters
                byte[] data             = Base64Url.decode(jMkEncrypted.getString("data"));
                byte[] iv               = Base64Url.decode(jMkEncrypted.getString("iv"));

                // Only the derivation is timed; the duration sets the device iteration count
                // below.
                long startedAt      = System.currentTimeMillis();
                int  deviceP2c      = 0;

                byte[] pwdKek = null;

                isModernKeyDerivation   = useModernKeyDerivation(pbkdf2Algorithm);
                // The legacy scheme takes the SRP-prehashed password, and the modern one the raw
                // password.
                pwdKek = isModernKeyDerivation  ? deriveUsingPBES2g_HS256WithEnc(email, pwd, p2s,p2c, accKey)
                                                : deriveUsingPBES2_HS256WithEnc(email, SRP6Util.prehashPassword(pwd), p2s,p2c, accKey);
                long derivationTimeMs = System.currentTimeMillis() - startedAt;

                tag += "\nDerivedUserKey:" + pwdKek.length + " bytes ...";

                JsonWebKey jwk = getSymmetricKey(pwdKek, data, iv);
                tag += "\nPwd validated. Got symmKey : " + jwk.getKeyId() + " " + jwk.getKey().getEncoded().length + " bytes." +
                    " Iterations:" + (p2c / 1000) + "K.";

                if(storeResults) {

                    // Scales iterations so one derivation takes about one second here: p2c 650000
                    // taking 2600 ms gives 650000*1000/2600 = 250000. A derivation of at most 1000
                    // ms keeps p2c unchanged.
                    deviceP2c = derivationTimeMs > 1000 ? (int) (p2c * 1000.f / derivationTimeMs) : p2c;
                    // Clamped from below so a slow device never stores fewer than
                    // MIN_KDF2_ITERATIONS_ALLOWED.
                    deviceP2c = deviceP2c < CommonConstants.MIN_KDF2_ITERATIONS_ALLOWED ?  CommonConstants.MIN_KDF2_ITERATIONS_ALLOWED : deviceP2c;

                    tag += "\nSet Iterations:" + deviceP2c + " for device:" + Build.MODEL + " (" + Build.PRODUCT + ")";

                    // Reached when the derivation took at most 1000 ms or the clamp raised the
                    // count; the envelope is then cached as it is.
                    if(deviceP2c >= p2c) {
                        tag += "\nStoring mp keyset with " + (p2c / 1000) + "K iterations...";
                    } else {
                        tag += "\nRe-encrypting mp keyset with " + (deviceP2c / 1000) + "K iterations...";
                        // A new random salt of the same length as the original pairs with the new
                        // iteration count.
                        byte[] deviceP2s            = EncryptionUtils.generateRandomBytes(p2s.length);

                        byte[] pwdEncrKek = isModernKeyDerivation   ? deriveUsingPBES2g_HS256WithEnc(email, pwd, deviceP2s,deviceP2c, accKey)
                                                                    : deriveUsingPBES2_HS256WithEnc(email, SRP6Util.prehashPassword(pwd), deviceP2s,deviceP2c, accKey);

                        AesGcmContentEncryptionAlgorithm aesAlg = new AesGcmContentEncryptionAlgorithm.Aes256Gcm();
                        // The symmetric JWK's JSON is encrypted under the key derived with the new
                        // salt and count. Only p2s, p2c and data are replaced below; alg and the
                        // other fields stay as they were.
                        ContentEncryptionParts cep = aesAlg.encrypt(jwk.toJson().getBytes("UTF-8"), null, pwdEncrKek, iv, null);
                        byte buf[] = org.apache.commons.lang3.ArrayUtils.addAll(cep.getCiphertext(), cep.getAuthenticationTag());

                        jMkEncrypted.put("p2s", Base64Url.encode(deviceP2s));
                        jMkEncrypted.put("p2c", deviceP2c);
                        jMkEncrypted.put("data", Base64Url.encode(buf));
                    }
                    tag += " Storing...";
                    // Cached form {acctKey, symmKeyEncr}, which is the shape the isInputPwd branch
                    // reads back and checks.
                    JSONObject jStored = new JSONObject().put("acctKey", accKey.getKeyFull()).put("symmKeyEncr", jMkEncrypted);
                    MyPreferencesMgr.setSymmKeyB5OnlyMode(ctx, jStored.toString());

                    tag += "\nDone.";
                }

                // pwdKek comes from the envelope that was actually used, not from the re-encrypted
                // copy.
                return new ValidatePwdResult(jwk, pwdKek, tag);
            } catch (JoseException | JSONException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
                throw new AppInternalError("isInputPwd:" + Utils.getExceptionName(e));
            }
        }
    }

    // CRYPTO SESSION

    public static String calculateMAC(String method, byte[] hmac_sha256_key, String sessionId, long reqId, String inputUrl) throws AppInternalError {
        String macBlob;
        inputUrl = inputUrl.toLowerCase(Locale.US);

        if (inputUrl.startsWith("https://")) {
            inputUrl = inputUrl.replace("https://", "");
        }
        if (!inputUrl.contains("?")) {
            inputUrl += "?";
        }
        String reqUrl = method.toUpperCase(Locale.US) + "|" + inputUrl;

        // Example blob: "S1|GET|example.com/api/x?|v1|5" for session S1 and request id 5.
        macBlob = sessionId + "|" + reqUrl + "|" + MAC_VER + "|" + reqId;
        try {
            Key hmacKey = new SecretKeySpec(hmac_sha256_key, "HmacSHA256");
            Mac mac = Mac.getInstance(hmacKey.getAlgorithm());
            mac.init(hmacKey);
            // Two HMAC stages: the MAC key is HMAC(session key, fixed constant), and the tag is
            // HMAC(that key, blob).
            byte[] macData = mac.doFinal(MAGIC_STRING_AS_BA);
            mac.reset();
            mac.init(new SecretKeySpec(macData, "HmacSHA256"));
            byte[] tmp = mac.doFinal(macBlob.getBytes(CommonConstants.UTF_8));
            // The first 12 bytes encode to 16 URL-safe Base64 characters, so the header has the
            // form "v1|5|<16 chars>".
            macData = Arrays.copyOfRange(tmp, 0, 12); // trim mac to 12 bytes
            return MAC_VER + "|" + reqId + "|" + Base64.encodeBase64URLSafeString(macData);

        } catch (Exception e) {
            throw new AppInternalError("calculateMAC() reqId:" + reqId + " reqUrl:" + inputUrl + " sessionId:" + sessionId + " [" + Utils.getExceptionName(e) + "]");
        }
    }



    // FILE CRYPTO
    // in - inputStream
    // out - encr file
    // the encrypted bytes are hashed to create a signature


    private static final int BUFFER_SIZE = 1024 << 4;

    /**
     * Reads the stream to its end and AES-GCM encrypts it with the given key and IV into a file in
     * encrDir. It hashes every ciphertext byte written, including the final tag, with SHA-256. It
     * returns ciphertext size, plaintext size, digest and a timing log, and throws when the bytes
     * read differ from the size reported by available() at the start.
     */
    public static EncryptedFileData istreamToEncrFile(InputStream is, byte[] encrKey, byte []encrIvec, String encrDir, ProcessProgressIface processIface) throws AppInternalError {

        EncryptedFileData res = null;
        long totalBytesRead = 0;
        long totalEncrBytesWritten = 0;
        byte[] digestBytes;
        Cipher cipher = null;
        BufferedInputStream inputStream = null;
        RandomAccessFile rOutStream = null;
        String log = "";
        long startTs = System.currentTimeMillis();

        try {

            MessageDigest    digest = MessageDigest.getInstance("SHA-256");
            // The file name is fixed, so every call writes to the same file in encrDir.
            File encryptedFile = new File(encrDir, "file.1Pencr");
            rOutStream = new RandomAccessFile(encryptedFile,"rw");
            // Truncation keeps bytes from an earlier, longer file from being left past the new
            // ciphertext.
            rOutStream.setLength(0);

            cipher = getCipherForEncryptMode(encrKey, encrIvec);

            long startBlkTs;
            long expectedEncrSize;
            byte[] input;
            byte[] encrBytes;
            int count;
            int ctC;
            input = new byte[BUFFER_SIZE];
            encrBytes = new byte[BUFFER_SIZE];

            // available() is sampled once before reading and serves as both the progress total and
            // the expected size in the final check.
            expectedEncrSize = is.available();
            inputStream = new BufferedInputStream(is);

            int nextRepPct = 0;

            startBlkTs = System.currentTimeMillis();

            while (true) {
                if ((count = inputStream.read(input)) != -1) {
                    // encrypt this data and persist in file

                    totalBytesRead += count;

                    // update may emit fewer bytes than it consumed; only the ctC bytes produced
                    // are written and hashed, so file and digest stay in step.
                    ctC = cipher.update(input,0, count, encrBytes);
                    if(ctC > 0) {
                        totalEncrBytesWritten += ctC;
                        byte[]  trimmedEncrBuf = Arrays.copyOfRange(encrBytes, 0, ctC);
                        rOutStream.write(trimmedEncrBuf);
                        digest.update(trimmedEncrBuf, 0,trimmedEncrBuf.length);
                    }

                    // Progress is reported only for inputs of at least 1 MiB, at tens above the
                    // last reported value. getPercentCompleted floors 37% to 30, which is reported
                    // once.
                    int doneCount = getPercentCompleted(totalBytesRead, expectedEncrSize);
                    if(expectedEncrSize >= 1024 * 1024) {
                        if (doneCount > nextRepPct) {
                            if (doneCount % 10 == 0) {
                                if (processIface != null) {
                                    processIface.onProgressUpdate(doneCount);
                                }
                                log += (doneCount > 10 ? "\n" : "") + "Processed " + doneCount + "% [" + (System.currentTimeMillis() - startBlkTs) + " ms]";
                                startBlkTs = System.currentTimeMillis();
                            }
                            nextRepPct = doneCount;
                        }
                    }
                } else {
                    startBlkTs = System.currentTimeMillis();

                    ///1. write extra bytes
                    byte[] ct1 = cipher.doFinal();
                    ctC = (ct1 != null) ? ct1.length : 0;
                    log += "\nEncrypted stream  [" + (System.currentTimeMillis() - startBlkTs) + " ms]";
                    if (ctC > 0) {
                        startBlkTs = System.currentTimeMillis();
                        byte []bytesToWrite = Arrays.copyOfRange(ct1, 0, ctC);
                        digest.update(bytesToWrite, 0, bytesToWrite.length);
                        rOutStream.write(bytesToWrite);
                        totalEncrBytesWritten += ctC;
                        log += "\nWrote " + ctC + " extra bytes ["  + (System.currentTimeMillis() - startBlkTs)  + " ms]";
                    }
                    log += "\nCompleted";

                    /// 2. check sizes
                    digestBytes = digest.digest();
                    startBlkTs = System.currentTimeMillis();
                    if(totalBytesRead != expectedEncrSize) {
                        throw new AppInternalError("istreamToEncrFile: error reading bytes from stream=> read:" + totalBytesRead + " expected:" + expectedEncrSize );
                    }
                    log += "\nCheck=> total Encr/Read:" + totalEncrBytesWritten + "/" + totalBytesRead +   " digest:" + digestBytes.length + " bytes. "
                            + " [" + (System.currentTimeMillis() - startBlkTs)  + " ms]";
                    log += "\nDone saving ecnrypted file [" + (System.currentTimeMillis() - startTs) + " ms].";

                    res = new EncryptedFileData(totalEncrBytesWritten, totalBytesRead, digestBytes, log);
                    break;
                }
            }
        }  catch (Exception ex) {
            LogUtils.logB5DocMsg("\nistreamToEncrFile ERROR:" + log + ":" + Utils.getExceptionName(ex));
            // AppInternalError passes through unchanged, and any other exception is wrapped with
            // only its name; both are logged together with the log gathered so far.
            if(ex instanceof AppInternalError) {
                throw (AppInternalError)ex;
            } else {
                throw new AppInternalError(Utils.getExceptionName(ex));
            }
        }  finally {
            // A failure while closing throws AppInternalError, which in Java replaces any
            // exception already propagating from the try block.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (rOutStream != null) {
                    rOutStream.close();
                }
            } catch (IOException ex) {
                throw new AppInternalError("istreamToEncrFile() cannot close steam:" + Utils.getExceptionName(ex));
            }
        }
        return res;
    }

    /**
     * Decrypts an encrypted file in BUFFER_SIZE chunks into decrFileStr, creating the parent
     * directories and truncating the output. doFinal checks the GCM tag, and the total plaintext
     * must equal expectedLen or an AppInternalError is thrown.
     */
    public static void  encrFileToDecrFile(byte[] encrKey, byte[] encrIvec, String encrFileStr, String decrFileStr, long expectedLen, ProcessProgressIface processIface) throws AppInternalError {

        RandomAccessFile encrRandomFile = null;
        RandomAccessFile rOutStream = null;
        Cipher cipher;
        int         count;
        int         lastPrinted = 0;
        long        processed   = 0;
        int         updated;
        byte []     outputBytes;
        byte []     inputBytes;
        String      log = "encrFileToDecrFile()";

        try {
            encrRandomFile = new RandomAccessFile(new File(encrFileStr), "r");

            File outFile = new File(decrFileStr);
            File  outDir = new File(outFile.getParent());
            if(!outDir.exists()) {
                outDir.mkdirs();
            }

            rOutStream = new RandomAccessFile(new File(decrFileStr),"rw");
            rOutStream.setLength(0);

            cipher          = getCipherForDecryptMode(encrKey, encrIvec);
            outputBytes     = new byte[BUFFER_SIZE];
            inputBytes      = new byte[BUFFER_SIZE];
            count           = 0;

            // count advances by a full buffer each pass, and streamSize limits the last chunk to
            // the bytes left. A 40000-byte file is fed as 16384, 16384 and 7232 bytes.
            while (count < encrRandomFile.length()) {

                encrRandomFile.read(inputBytes);
                int streamSize = Math.min(BUFFER_SIZE, (int) (encrRandomFile.length() - count));

                // update may return fewer bytes than it consumed, even none. The remainder comes
                // from doFinal, so both amounts are added into the total.
                updated = cipher.update(inputBytes, 0, streamSize, outputBytes);
                if (updated > 0) {
                    processed += updated;
                    rOutStream.write(Arrays.copyOfRange(outputBytes, 0, updated));
                }
                // Skipping the percentage when expectedLen is 0 avoids the division in
                // getPercentCompleted.
                int completed = expectedLen > 0 ? getPercentCompleted(processed, expectedLen) : 0;
                if (expectedLen >= 1024 * 1024) {
                    if (completed > lastPrinted) {
                        if (completed % 10 == 0) {
                            if (processIface != null) {
                                processIface.onProgressUpdate(completed);
                            }
                            log += "\nProcessed " + completed + "%";
                            lastPrinted = completed;
                        }
                    }
                }
                count += BUFFER_SIZE;
            }

            // validate tag and remaining data
            log += "\nValidating tag...";

            // Tag verification happens here; a wrong key or IV, or a modified file, throws and is
            // rethrown as AppInternalError.
            byte[] outputBuf            = cipher.doFinal();
            int  lastDecrBufBytesCount  = ((outputBuf != null) ? outputBuf.length : 0);


            log += "\nValidated: have " + lastDecrBufBytesCount + " extra bytes in the buffer";
            rOutStream.write(Arrays.copyOfRange(outputBuf, 0, lastDecrBufBytesCount));
            long totalProcessed = processed + lastDecrBufBytesCount;
            log += "\nFinal check=> processed/expected:" + totalProcessed   + "/" +  expectedLen;
            // A size mismatch is reported only after the whole plaintext has been written.
            if(totalProcessed != expectedLen) {
                throw new AppInternalError("Error decrypting file: expected:" + expectedLen + " processed:" + processed + "+" + lastDecrBufBytesCount);
            }
            LogUtils.logB5DocMsg(log + "Done");
        } catch (Exception ex) {
            LogUtils.logB5DocMsg("encrFileToDecrFile:" + Utils.getExceptionName(ex));

            throw new AppInternalError("encrFileToDecrFile:" + Utils.getExceptionName(ex));

        } finally {
            try {
                if (encrRandomFile != null) {
                    encrRandomFile.close();
                }
                if (rOutStream != null) {
                    rOutStream.close();
                }
            } catch (IOException ex) {
                throw new AppInternalError("encrFileToDecrFile: cannot close stream:" + Utils.getExceptionName(ex));
            }
        }
    }

    /**
     * Reads the encrypted stream once and does three things with each chunk: saves it to
     * encrFileStr, hashes it with SHA-256 and decrypts it into decrFileStr. Both files are created
     * when needed and truncated. The call throws unless the bytes read equal expectedEncrSize and
     * the decrypted total equals expectedLen. It returns the digest of the encrypted bytes.
     */
    public static byte[]  encrIstreamToDecrFile(InputStream encrIS, byte[]  encrKey, byte[]  encrIvec, String encrFileStr, String decrFileStr, long expectedLen, long expectedEncrSize, ProcessProgressIface processIface) throws AppInternalError {

        RandomAccessFile encrRandomFile = null;
        RandomAccessFile rOutStream     = null;
        BufferedInputStream is = null;

        Cipher cipher;
        int         lastPrinted = 0;
        long        processed   = 0;

        int         updated;
        byte []     outputBytes;
        byte []     inputBytes;
        String      log         = "encrIstreamToDecrFile()";
        byte[] digestBytes = null;
        try {

            // hash of the encrypted input
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            File encrFile = new File(encrFileStr);
            File decrFile = new File(decrFileStr);

            // Creates the parent directories only for the encrypted file; the decrypted file's
            // directory is not created here.
            if(!encrFile.exists()) {
                encrFile.getParentFile().mkdirs();
                encrFile.createNewFile();
            }
            if(!decrFile.exists()) {
                decrFile.createNewFile();
            }

            encrRandomFile = new RandomAccessFile(encrFile, "rw");
            encrRandomFile.setLength(0);
            rOutStream      = new RandomAccessFile(decrFile,"rw");
            rOutStream.setLength(0);

            cipher      = getCipherForDecryptMode(encrKey, encrIvec);
            inputBytes  = new byte[BUFFER_SIZE]; // incl tag
            outputBytes = new byte[BUFFER_SIZE];


            log += "\nprocessing encr file len:" + expectedEncrSize + " expecting decrypted size:" + expectedLen;
            int batch = 0;
            int read;
            long encryptedRead =0;

            is = new BufferedInputStream(encrIS, BUFFER_SIZE);

            // A read of -1 at the end of the stream ends the loop; each read takes up to
            // BUFFER_SIZE bytes.
            while ((read = is.read(inputBytes, 0, BUFFER_SIZE)) > 0) {

                encryptedRead += read;
                batch++;
                log += "batch:" + batch + " read:" + read + " total read:" + encryptedRead;
                // The same bytes are hashed, saved and decrypted, so the returned digest describes
                // exactly what was written to encrFileStr.
                digest.update(inputBytes, 0,read);
                encrRandomFile.write(inputBytes,0,read);
                updated = cipher.update(inputBytes, 0, read, outputBytes);

                if (updated > 0) {

                    processed += updated;
                    log += " decrypted:" + updated + " decryptedTotal:" + processed;
                    rOutStream.write(outputBytes, 0, updated);
                } else {
                    log += " Decr bytes per batch " + batch + " is null";
                }
                int completed =  expectedLen > 0 ? getPercentCompleted(processed, expectedLen) : 0;
                if (expectedLen >= 1024*1024) {
                    if (completed > lastPrinted) {
                        if (completed % 10 == 0) {

                            if(processIface != null) {
                                processIface.onProgressUpdate(completed);
                            }
                            log += "\nProcessed " + completed + "%";
                            lastPrinted = completed;
                       }
                    }
                }
            }
            // validate tag and remaining data
            log += "\nValidating tag...";

            // Verifies the tag over all input and returns any plaintext still buffered; a failure
            // throws and no digest is returned.
            byte[] outputBuf = cipher.doFinal();
            int lastDecrBufBytesCount = ((outputBuf != null) ? outputBuf.length : 0);

            log += "\nValidated: have " + lastDecrBufBytesCount + " extra bytes in the buffer";

            rOutStream.write(outputBuf, 0, lastDecrBufBytesCount);

            long totalProcessed = processed + lastDecrBufBytesCount;
            log += "\nFinal check actual/expected =>read:" + encryptedRead + "/" + expectedEncrSize + " processed:"   + totalProcessed   + "/" +  expectedLen;
            if(encryptedRead != expectedEncrSize) {
                throw new AppInternalError("Error saving encrypted file expected:" + expectedEncrSize + " read:" + encryptedRead);
            }
            if(totalProcessed != expectedLen) {
                throw new AppInternalError("Error decrypting file: expected:" + expectedLen + " processed:" + processed + "+" + lastDecrBufBytesCount);
            }
            LogUtils.logB5DocMsg(log + "Done");
            // The digest is finished only after both size checks pass; any failure leaves this
            // method by exception.
            digestBytes = digest.digest();

        } catch (Exception ex) {
            LogUtils.logB5DocMsg("encrFileToDecrFile:" + Utils.getExceptionName(ex));

            throw new AppInternalError("encrFileToDecrFile:" + Utils.getExceptionName(ex));

        } finally {
            try {


                if (is != null) {
                    is.close();
                }
                if (encrRandomFile != null) {
                    encrRandomFile.close();
                }
                if (rOutStream != null) {
                    rOutStream.close();
                }
            } catch (IOException ex) {
                throw new AppInternalError("encrFileToDecrFile: cannot close stream:" + Utils.getExceptionName(ex));
            }
        }
        return digestBytes;
    }
    // Decrypt encr file
    //
    public static void  encrFileToDecrFile_NO_RANDOM_ACCESS_FILE(byte[]  encrKey, byte[]  encrIvec, String encrFileStr, String decrFileStr, long expectedLen) throws AppInternalError {

        // Same decryption as encrFileToDecrFile, using buffered file streams instead of
        // RandomAccessFile and without progress reporting.
        BufferedOutputStream rOutStream      = null;
        BufferedInputStream  encrInputStream = null;
        try {

            File encrFile = new File(encrFileStr);
            File decrFile = new File(decrFileStr);
            rOutStream      = new BufferedOutputStream(new FileOutputStream(decrFile));
            long encrFileSize = encrFile.length();

            encrInputStream = new BufferedInputStream(new FileInputStream(new File(encrFileStr)));

            Cipher cipher;
            long        processed   = 0;

            int         updated;
            byte []     outputBytes;
            byte []     inputBytes;
            String      log         = "encrFileToDecrFile_NO_RANDOM_ACCESS_FILE()";

            cipher      = getCipherForDecryptMode(encrKey, encrIvec);
            inputBytes  = new byte[BUFFER_SIZE]; // incl tag
            outputBytes = new byte[BUFFER_SIZE];


            long totalRead = 0;
            int read;

            while ((read = encrInputStream.read(inputBytes)) != -1) {
                totalRead += read;
                // streamSize is the number of bytes left after this read; it reaches 0 on the read
                // that ends the file. For a 40000-byte file the reads are 16384, 16384 and 7232
                // bytes, with streamSize 16384, 7232 and 0.
                int streamSize = Math.min(BUFFER_SIZE, (int) (encrFileSize - totalRead));
                log += "\nread:" + inputBytes.length + " total read:" + totalRead + " current chunk size:" + streamSize + "  encrFile size:" + encrFileSize + " count:" + read;

                if(streamSize == 0) {
                    // Runs only when streamSize is 0, so the array is cut to the bytes of this
                    // last read, 7232 in the example.
                    inputBytes = Arrays.copyOf(inputBytes, streamSize > 0 ? streamSize : read);
                }



                // Before the last read the whole array is passed; after trimming, its length
                // equals the final read.
                updated = cipher.update(inputBytes, 0, inputBytes.length, outputBytes);
                if (updated > 0) {
                    processed += updated;
                    log += "\ndecrypted:" + updated + " decryptedTotal:" + processed + " encr chunk size:" + streamSize;
                    rOutStream.write(Arrays.copyOfRange(outputBytes, 0, updated));
                } else {
                    log += "\nDecr bytes per batch " + read + " is null";
                }
            }

            // validate tag and remaining data
            log += "\nValidating tag... block size:" + cipher.getBlockSize();
            byte[] outputBuf = cipher.doFinal();

            int lastDecrBufBytesCount = ((outputBuf != null) ? outputBuf.length : 0);
            log += "\nValidated: have " + lastDecrBufBytesCount + " extra bytes in the buffer";
            rOutStream.write(Arrays.copyOfRange(outputBuf, 0, lastDecrBufBytesCount));

            // Closing here flushes the buffered output before the size check; the finally block
            // closes the stream again.
            rOutStream.close();

            long totalProcessed = processed + lastDecrBufBytesCount;
            log += "\nFinal check=> processed:"   + totalProcessed   + " expected:" +  expectedLen;
            if(totalProcessed != expectedLen) {
                throw new AppInternalError("Error decrypting file: expected:" + expectedLen + " processed:" + processed + "+" + lastDecrBufBytesCount);
            }
            LogUtils.logB5DocMsg(log + "Done");




        } catch (Exception ex) {
            LogUtils.logB5DocMsg("encrFileToDecrFile:" + Utils.getExceptionName(ex));
            throw new AppInternalError("encrFileToDecrFile:" + Utils.getExceptionName(ex));
        } finally {
            try {
                if (encrInputStream != null) {
                    encrInputStream.close();
                }
                if (rOutStream != null) {
                    rOutStream.close();
                }
            } catch (IOException ex) {
                throw new AppInternalError("encrFileToDecrFile: cannot close stream:" + Utils.getExceptionName(ex));
            }
        }
    }



    /**
     * Gives the percentage floored to a multiple of ten: 3,700,000 of 10,000,000 is 37 and becomes
     * 30. expectedLen must not be zero, since the long division would throw ArithmeticException.
     */
    public static int getPercentCompleted(long processed, long expectedLen) {
        int completedRaw = (int)((processed * 100)/expectedLen);
        completedRaw = (completedRaw / 10) * 10;

        return completedRaw;
    }


    /**
     * AES in GCM mode without padding; the key length picks AES-128, AES-192 or AES-256. The IV is
     * passed as an IvParameterSpec, so the tag length is the provider's default.
     */
    private static Cipher getCipherForEncryptMode(byte[] encrKey, byte[] encrIvec) throws NoSuchProviderException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher res = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKeySpec keySpec = new SecretKeySpec(encrKey, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(encrIvec);

        res.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec );
        return res;
    }

    /**
     * Decryption counterpart; the key and IV must be those used by getCipherForEncryptMode.
     */
    private static Cipher getCipherForDecryptMode(byte[] encrKey, byte[] encrIvec) throws NoSuchProviderException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher res = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKeySpec keySpec = new SecretKeySpec(encrKey, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(encrIvec);

        res.init(Cipher.DECRYPT_MODE, keySpec, ivSpec );
        return res;
    }

// Biometric Auth
    public static SecretKey createKeyInKeyStoreForAutofillPreview() throws Exception {
        // GCM key with no padding that needs no user authentication, so autofill preview can use
        // it without a prompt.
        return createKeyInKeyStore(AUTOFILL_PREVIEW_KEY_NAME, false, "GCM", "NoPadding");
    }


    public static SecretKey createKeyInKeyStoreForBiometricAuth() throws Exception {
        // CBC key with PKCS7 padding that requires user authentication, so a cipher built on it
        // works only after the user authenticates, for example with a fingerprint.
        return createKeyInKeyStore("fpKeyStore", true, "CBC", "PKCS7Padding");
    }

    /**
     * An existing entry under the alias is deleted first, so each call replaces the key, and data
     * encrypted with the old key can no longer be decrypted.
     */
    private static SecretKey       createKeyInKeyStore(String keyName, boolean authReq, String blockMode, String padding) throws Exception {

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, with a null parameter, before entries can be queried or
        // deleted.
        keyStore.load(null);

        if(keyStore.containsAlias(keyName)) {
            keyStore.deleteEntry(keyName);
        }
        KeyGenParameterSpec keyGenParameterSpec;
        KeyGenerator keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

        // Set the alias of the entry in Android KeyStore where the key will appear
        // and the constrains (purposes) in the constructor of the Builder
        keyGenParameterSpec =   (new KeyGenParameterSpec.Builder(keyName,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(blockMode)
                .setUserAuthenticationRequired(authReq)
                .setEncryptionPaddings(padding)).build();

        // Initialization of key generator with the parameters specified in this constructor
        keyGenerator.init(keyGenParameterSpec);
        // Generates the key and stores it under the name <keyName>
        // in the Android Keystore
        return  keyGenerator.generateKey();
    }

    /**
     * Generates a throwaway AES-GCM key under a test alias and asks its KeyInfo whether the key
     * lives in secure hardware. It deletes the key again and returns that answer. Any exception
     * yields false.
     */
    public static boolean          isKeyHardwareSecured() {
        boolean res;
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            String keyId = "testingKeyName";
            if(store.containsAlias(keyId)) {
                store.deleteEntry(keyId);
            }

            KeyGenerator keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder(keyId,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setUserAuthenticationRequired(false)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(false)
                    .build());
            SecretKey key = keyGenerator.generateKey();

            // KeyInfo is read through a SecretKeyFactory bound to AndroidKeyStore for the key's
            // algorithm.
            SecretKeyFactory factory = SecretKeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
            KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(key, KeyInfo.class);
            res = keyInfo.isInsideSecureHardware();

            if(store.containsAlias(keyId)) {
                store.deleteEntry(keyId);
            }
            return res ;
        } catch (Exception e) {
            res = false;
        }
        return res;
    }

    /**
     * Loads the key with a null password; KeyStore.getKey returns null when the alias has no
     * entry.
     */
    public static SecretKey getKeyFromKeystore(String alias) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        return (SecretKey) keyStore.getKey(alias, null);
    }

    /**
     * Never throws; returns either the report line from removeKeyFromKeystore or an error line.
     */
    public static String             removeAutofillPreviewKey() {
        try {
            return removeKeyFromKeystore(AUTOFILL_PREVIEW_KEY_NAME);
        } catch (Exception ex) {
            return "Error: failed to remove " + AUTOFILL_PREVIEW_KEY_NAME + " from keystore (" + Utils.getExceptionName(ex) + ")";
        }
    }

    /**
     * Returns a one-line report saying whether the alias existed and was deleted.
     */
    private static String          removeKeyFromKeystore(String alias) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {

        String reportLine = "Removing " + alias + " from AndroidKeyStore... ";
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(alias)) {
            keyStore.deleteEntry(alias);
            reportLine += "Key removed.";
        } else {
            reportLine += "Key doesn't exist.";
        }
        return reportLine;
    }

    // used for FP auth
    public static Cipher initCipherWithSecretKeyForBiometrics(SecretKey secKey, int cipherMode, byte ivSpec[]) throws Exception {
         // The transformation matches the CBC and PKCS7 settings of the "fpKeyStore" key; with a
         // different mode the key would be rejected at init.
         return initCipherWithSecretKey(secKey, cipherMode, "AES/CBC/PKCS7Padding", ivSpec);
    }

    public static Cipher initCipherWithSecretKeyForAutofillPreview(SecretKey secKey, int cipherMode, byte ivSpec[]) throws Exception {
        // The transformation matches the GCM and no-padding settings of the autofill preview key.
        return initCipherWithSecretKey(secKey, cipherMode, "AES/GCM/NoPadding", ivSpec);
    }


    /**
     * Parameters are built only for decryption with an IV: a 128-bit-tag GCMParameterSpec for GCM
     * and an IvParameterSpec for CBC. In encrypt mode null is passed, so the provider chooses the
     * IV, which must be read from the cipher and kept for later decryption.
     */
    private static Cipher initCipherWithSecretKey(SecretKey secKey, int cipherMode, String algStr, byte ivSpec[]) throws Exception {
        Cipher cipher;
        AlgorithmParameterSpec algParamSpec = null;

        cipher = Cipher.getInstance(algStr);
        if(cipherMode == Cipher.DECRYPT_MODE && ivSpec != null) {

            if (algStr.equals("AES/GCM/NoPadding")) {
                algParamSpec = new GCMParameterSpec(128, ivSpec);
            } else if (algStr.equals("AES/CBC/PKCS7Padding")) {
                algParamSpec = new IvParameterSpec(ivSpec);
            }
        }

        cipher.init(cipherMode, secKey, algParamSpec);
        return cipher;
    }
}
