package com.landeria.onepassword.crypto;

import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class MyPBKDF2Engine {
	static final String KEY_ALGORITHM = "AES";

    static final int AES_MAX_KEY_SIZE_BITS = 256;
    
    final static byte[] SALT_CLAUSE = "Salted__".getBytes();

    public static byte[] copyArray( final byte[] src, final int fromPos, final int toPos ) {
    	final byte[] dest = new byte[toPos - fromPos]; 
    	System.arraycopy( src, fromPos, dest, 0, dest.length );
    	return dest;
    }

    static public boolean isSalted( byte[] crypt ) {
    	return "Salted__".equals( new String( copyArray( crypt, 0, 8 ) ) );
	}    
    
	/**
	 * Decrypts some data with PBKDF2 encryption key.
	 *
	 * @param crypt Encrypted data, optionally starting with the "Salted__" header and salt.
	 * @param password Password the key and IV are derived from.
	 * @param iterations Key derivation iterations.
	 * @return Unencrypted data.
	 * @throws Exception if decryption fails.
	 */
	public static byte[] decryptWithPBKDF2(byte[] crypt, String password, int iterations ) throws Exception {
		byte[] saltAndIV;
		if( isSalted( crypt) ) {
			saltAndIV = copyArray(crypt, 8, 16);
			crypt = copyArray(crypt, 16, crypt.length);
		} else
			saltAndIV = new byte[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		
		final byte[] passphraseAndIV = getGeneratedKey( saltAndIV, password, iterations);
		final SecretKeySpec skeySpec = new SecretKeySpec( Utils.copyOfRange( passphraseAndIV, 0, 16 ), KEY_ALGORITHM );
		
		final IvParameterSpec ivSpec = new IvParameterSpec( Utils.copyOfRange( passphraseAndIV, 16, passphraseAndIV.length ) );
		
		final Cipher ciph = Cipher.getInstance( "AES/CBC/PKCS7Padding" );
		ciph.init( Cipher.DECRYPT_MODE, skeySpec, ivSpec );
		
		try {
			return ciph.doFinal( crypt );
		} catch( final Exception e) {
			throw e;
		}
	}

	/**
         * Encrypts some data with PBKDF2 encryption key.
         *
         * @param clear Unencrypted data.
         * @param password Password the key and IV are derived from.
         * @param iterations Key derivation iterations. Higher number increases resistance
         *                 to brute-force attacks.
         * @return Encrypted data.
         * @throws Exception if encryption fails.
         */
        public static byte[] encryptWithPBKDF2(final byte[] clear, final String password, final int iterations) throws Exception {
            final byte[] salt = EncryptionUtils.generateRandomBytes(8);

            final byte[] passphraseAndIV = getGeneratedKey( salt, password, iterations);
            final byte[] key = Arrays.copyOfRange(passphraseAndIV, 0, 16);
            final byte[] iv = Arrays.copyOfRange(passphraseAndIV, 16, passphraseAndIV.length);

            final SecretKeySpec skeySpec = new SecretKeySpec(key, KEY_ALGORITHM );

            final IvParameterSpec ivSpec = new IvParameterSpec(iv, 0, iv.length);

            final Cipher ciph = Cipher.getInstance( "AES/CBC/PKCS7Padding" );
            ciph.init( Cipher.ENCRYPT_MODE, skeySpec, ivSpec);

            final byte[] ret = ciph.doFinal(clear);
            final byte[] result = new byte[ret.length + SALT_CLAUSE.length + salt.length];

            System.arraycopy(SALT_CLAUSE, 0, result, 0, SALT_CLAUSE.length);
            System.arraycopy(salt, 0, result, SALT_CLAUSE.length, salt.length);
            System.arraycopy(ret, 0, result, SALT_CLAUSE.length + salt.length, ret.length);

            return result;
        }


	public static byte[] getGeneratedKey(final byte[] salt, final String password, final int iterations) throws NoSuchAlgorithmException, InvalidKeySpecException {
		final PBEKeySpec keySpec = new PBEKeySpec( password.toCharArray(), salt, iterations, AES_MAX_KEY_SIZE_BITS );

		// Get the SecretKey from the spec via SecretKeyFactory and return its encoded bytes
		return SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA1" ).generateSecret( keySpec ).getEncoded();
	}
	
    /**
     * Returns a newly generated AES key.
     *
     * @param numBytes Size of the key in bytes.
     * @return Generated key.
     * @throws NoSuchAlgorithmException if key generation is not supported.
     */
    public static byte[] getGeneratedKey( final int numBytes ) throws NoSuchAlgorithmException {
        byte[] ret;
        final int numBits = numBytes * 8;

        final KeyGenerator keyGen = KeyGenerator.getInstance( KEY_ALGORITHM );
        if( numBits < AES_MAX_KEY_SIZE_BITS ) {
            keyGen.init( numBits );
            ret = keyGen.generateKey().getEncoded();
        } else {
            if( (numBits % AES_MAX_KEY_SIZE_BITS) != 0 ) {
                throw new NoSuchAlgorithmException( "Unsupported key size: " + numBytes + " bytes" );
            }

            // Larger keys are built by concatenating several 256-bit keys
            keyGen.init( AES_MAX_KEY_SIZE_BITS );

            final int secNeed = numBits / AES_MAX_KEY_SIZE_BITS;
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try {
            	int n = 0;
                while( n < secNeed ) {
                    byte b[] = keyGen.generateKey().getEncoded();
                    baos.write( b );
                    n++;
                }
            } catch( IOException e ) {
                throw new NoSuchAlgorithmException( e.getMessage() );
            }
            ret = baos.toByteArray();
        }

        return ret;
    }

	 /**
		 * Encrypts data with an OpenSSL-style key derived from the pass phrase. The result
		 * starts with the "Salted__" header followed by the salt and the cipher text.
		 * @throws Exception If anything goes wrong.
		 */
		public static byte[] encrypt(final byte[] clearFile, final byte[] passPhrase, final int iterations) throws Exception {
            final byte[] salt = EncryptionUtils.generateRandomBytes(8);
            final MessageDigest md5 = MessageDigest.getInstance("MD5");

            final byte[] saltedSum = new byte[passPhrase.length + salt.length];
            System.arraycopy(passPhrase, 0, saltedSum, 0, passPhrase.length);
            System.arraycopy(salt, 0, saltedSum, passPhrase.length, salt.length);

            md5.digest(saltedSum);

            final OpenSslKey key = new OpenSslKey(passPhrase, salt, iterations);

            final byte[] finalKey = key.getKey();
            final byte[] iv = key.getIv();

            final SecretKeySpec skeySpec = new SecretKeySpec(finalKey, KEY_ALGORITHM );

            final IvParameterSpec iv_spec = new IvParameterSpec(iv, 0, iv.length);

            final Cipher ciph = Cipher.getInstance("AES/CBC/PKCS7Padding");
            ciph.init(Cipher.ENCRYPT_MODE, skeySpec, iv_spec);
		    final byte[] clearFileAndSalt = ciph.doFinal(clearFile);

            final byte[] encResult = new byte[clearFileAndSalt.length + SALT_CLAUSE.length + salt.length ];
            System.arraycopy(SALT_CLAUSE, 0, encResult, 0, SALT_CLAUSE.length);
            System.arraycopy(salt, 0, encResult, SALT_CLAUSE.length, salt.length);
            System.arraycopy(clearFileAndSalt, 0, encResult, SALT_CLAUSE.length + salt.length, clearFileAndSalt.length);

	        // Return the encrypted stuff
			return encResult;
		}
	
	 public static byte[] decrypt( final byte[] encrypted, final byte[] passPhrase, final int iterations ) throws Exception {
	    	byte[] ret;
	    	
	    	// Check for Open SSL header and extract salt
	    	boolean usingOpenSSL = OpenSslKey.isSalted( encrypted );

	    	byte [] salt =  null;
	    	byte [] encryptedFileWithoutHeader = encrypted;

	    	// Salted
	    	if ( usingOpenSSL ) {
                salt = Utils.copyOfRange( encrypted, 8, 16 );
                encryptedFileWithoutHeader = Utils.copyOfRange( encrypted, 16, encrypted.length );
	    	}

	    	byte [] key = null;
	    	byte [] iv = null;

            OpenSslKey openSslKey;
	    	// Generate the appropriate key
            if (usingOpenSSL) {
                openSslKey = new OpenSslKey(passPhrase, salt, iterations);
                key = openSslKey.getKey();
                iv = openSslKey.getIv();
            } else {
                key = OpenSslKey.getMD5(passPhrase);
                iv = new byte[16];
            }

            // Create a key specification.
            final SecretKeySpec keySpec = new SecretKeySpec(key, KEY_ALGORITHM);

	    	try {
                final Cipher dcipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                dcipher.init(Cipher.DECRYPT_MODE, keySpec, iv != null && iv.length > 0 ? new IvParameterSpec(iv) : null);
	            ret = dcipher.doFinal( encryptedFileWithoutHeader );
	    	} catch(IllegalBlockSizeException e) {
                // Retry without padding
                final Cipher dcipher = Cipher.getInstance("AES/CBC/NoPadding");
	            dcipher.init(Cipher.DECRYPT_MODE, keySpec, iv != null && iv.length > 0 ? new IvParameterSpec(iv) : null);
	            ret = dcipher.doFinal( encryptedFileWithoutHeader );
	        }
	    	
	    	return ret;
	    }
}
