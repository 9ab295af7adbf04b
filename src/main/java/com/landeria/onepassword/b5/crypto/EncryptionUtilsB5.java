/*
 * Wraps AES-256-GCM, RSA-OAEP and HMAC-SHA256 key derivation for the B5 protocol, converting
 * between JSON envelopes, raw byte keys and decrypted UTF-8 strings. User keys come from PBKDF2
 * over the password, XORed with an HKDF digest of the account key, and those 32-byte keys then
 * open wrapped symmetric or private keys. encryptAes256Gcm seals session traffic into a JSON
 * object with data, iv, kid, enc and cty fields, and decryptTraffic checks those fields before
 * opening it. GCM ciphertext here carries its 16-byte tag at the end, and each decrypting method
 * splits it off before calling the shared AES helper. All methods are static and keep no state
 * between calls.
 */
package com.landeria.onepassword.b5.crypto;

import android.text.TextUtils;

import com.landeria.onepassword.support.Utils;

import de.rtner.misc.BinTools;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;
import org.jose4j.base64url.Base64Url;
import org.jose4j.jca.ProviderContext;
import org.jose4j.jwe.AesGcmContentEncryptionAlgorithm;
import org.jose4j.jwe.ContentEncryptionParts;
import org.jose4j.jwe.kdf.PasswordBasedKeyDerivationFunction2;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.lang.JoseException;
import org.json.JSONException;
import org.json.JSONObject;

public class EncryptionUtilsB5
{
	/**
	 * Named PRNG algorithm, used only by generateRandomIvec.
	 */
	static final String ALG_RANDOM = "SHA1PRNG";
	/**
	 * Transformation name for RSA decryption; at init, decryptWithPublicKey passes explicit OAEP
	 * parameters that set the digest actually used.
	 */
	public static final String ALG_PUBLIC_ENCR_CIPHER = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
	/**
	 * Content type written into every outgoing envelope and required on every incoming one by
	 * decryptTraffic.
	 */
	static final String CTY = "b5+jwk+json";

	public static byte[] generateRandomIvec() throws NoSuchAlgorithmException
	{
		// Length comes from B5CryptoUtils; a fresh IV per message matters because reusing an IV
		// under the same GCM key breaks both confidentiality and integrity.
		byte[] ivec = new byte[B5CryptoUtils.B5_IVEC_LENGTH];
		SecureRandom.getInstance( ALG_RANDOM ).nextBytes( ivec );
		return ivec;
	}

	public static String encryptTraffic( String dataToEncrypt, String sessionId, byte[] rawKey ) throws B5EncryptionException
	{
		Utils.logEncryptionMsg( "encryptTraffic  with sessionId (" + sessionId + ")" );
		// The session id becomes the envelope's kid, which decryptTraffic compares against the
		// expected session id.
		return encryptAes256Gcm( dataToEncrypt, rawKey, sessionId );
	}

	public static String decryptTraffic( String dataToDecrypt, String sessionId, byte[] rawKey ) throws B5EncryptionException
	{
		try
		{
			JSONObject encryptedInputData = new JSONObject( dataToDecrypt );
			// All checks below run in turn and each failure overwrites errorMsg, so only the last
			// failing one in the order kid, data, iv, enc, cty is reported; an envelope missing
			// both iv and cty reports "missing cty".
			String errorMsg = null;
			boolean invalidServerResponse = false;
			if( !encryptedInputData.has( "kid" ) )
			{
				errorMsg = "missing sessionId";
				invalidServerResponse = true;
			}
			else if( !encryptedInputData.getString( "kid" ).equals( sessionId ) )
			{
				errorMsg = "Invalid sessionId expected:" + sessionId + " got:" + encryptedInputData.getString( "kid" );
				invalidServerResponse = true;
			}
			if( !encryptedInputData.has( "data" ) )
			{
				errorMsg = "missing input data";
				invalidServerResponse = true;
			}
			if( !encryptedInputData.has( "iv" ) )
			{
				errorMsg = "missing iv";
				invalidServerResponse = true;
			}
			if( !encryptedInputData.has( "enc" ) )
			{
				errorMsg = "missing encryption algorithm";
				invalidServerResponse = true;
			}
			else if( !encryptedInputData.getString( "enc" ).equals( "A256GCM" ) )
			{
				errorMsg = "unsupported encryption algorithm:" + encryptedInputData.getString( "enc" );
				invalidServerResponse = true;
			}

			if( !encryptedInputData.has( "cty" ) )
			{
				errorMsg = "missing cty";
				invalidServerResponse = true;
			}
			else if( !encryptedInputData.getString( "cty" ).equals( CTY ) )
			{
				errorMsg = "unsupported cty:" + encryptedInputData.getString( "cty" );
				invalidServerResponse = true;
			}

			if( invalidServerResponse == true )
			{
				throw new B5EncryptionException( "ERROR: invalid server sersponse", errorMsg );
			}
			// The data field holds the ciphertext followed by the 16-byte tag, the layout
			// encryptAes256Gcm writes.
			byte[] encryptedData = Base64Url.decode( encryptedInputData.getString( "data" ) );
			byte[] ivec = Base64Url.decode( encryptedInputData.getString( "iv" ) );
			// Decoded data must be at least 16 bytes; the last 16 become the tag, so 50 bytes give
			// 34 of ciphertext and bytes 34 to 49 as the tag.
			byte[] authTag = Arrays.copyOfRange( encryptedData, encryptedData.length - 16, encryptedData.length );
			byte[] decryptedTrafficBa = decryptAes256Gcm( Arrays
					.copyOfRange( encryptedData, 0, encryptedData.length - 16 ), authTag, rawKey, ivec );
			return new String( decryptedTrafficBa, "UTF-8" );
		}
		catch( JoseException ex )
		{
			throw new B5EncryptionException( "ERROR decryptingTraffic", "ERROR decryptTraffic: JoseException:"
																		+ ex.getMessage() );
		}
		catch( JSONException ex )
		{
			throw new B5EncryptionException( "ERROR decryptingTraffic", "ERROR decryptTraffic: Json Exception:"
																		+ ex.getMessage() );
		}
		catch( UnsupportedEncodingException ex )
		{
			throw new B5EncryptionException( "ERROR decryptingTraffic", "ERROR encryptTraffic: Unsupported encoding:"
																		+ ex.getMessage() );
		}
	}

	public static byte[] deriveUsingPBES2g_HS256WithEnc( String userEmail, String userPwd, byte[] salt, int iterations,
			String acctKey ) throws B5EncryptionException
	{
		// Locale.US keeps lowercasing independent of the device locale, so the same email always
		// yields the same bytes; a Turkish locale, for example, would map "I" to a dotless i.
		String s = userEmail.toLowerCase( Locale.US );

		try
		{

			Utils.logEncryptionMsg( "======getUserEncryptionKey==========" );
			String ALG_PWD_BASED2 = "PBES2g-HS256";
			// HKDF turns the stored salt into a 32-byte salt bound to this email: the salt is the
			// input key, the algorithm name is the info and the lowercased email is the HKDF salt.
			byte[] bigSalt = doHKDFSha256( salt, ALG_PWD_BASED2.getBytes( "UTF-8" ), s.getBytes( "UTF-8" ) );
			// PBKDF2-HMAC-SHA256 over the UTF-8 password yields 32 bytes, matching the 32-byte
			// account key digest so the two can be XORed byte for byte.
			byte[] pbkdf2Derived =
					new PasswordBasedKeyDerivationFunction2( "HmacSHA256" ).derive( userPwd.getBytes( "UTF-8" ), bigSalt,
							iterations, 32 );
			byte[] acctKeyEncrBa = calculateAcctKeySha256( acctKey );

			// Both inputs are exactly 32 bytes, so the result depends on both the password and the
			// account key; changing either one changes every affected byte.
			byte[] combinedKey = new byte[32]; // 256bit
			for( int i = 0; i < combinedKey.length; i++ )
			{
				combinedKey[i] = (byte) ( acctKeyEncrBa[i] ^ pbkdf2Derived[i] );
			}
			return combinedKey;
		}
		catch( Exception ex )
		{
			throw new B5EncryptionException( " Error in getUserEncryptionKey", ex.getMessage() );
		}
	}

	public static byte[] deriveUsingPBES2_HS256WithEnc( String userEmail, String pwd, byte[] salt, int iterations,
			String acctKey ) throws B5EncryptionException
	{
		Utils.logEncryptionMsg( "======Calculating user key==========" );

		try
		{
			// Unlike the PBES2g variant, email and password are joined with a colon into the
			// PBKDF2 password, and the salt is used as given without HKDF.
			String userInfo = userEmail.toLowerCase( Locale.US ) + ":" + pwd;
			byte[] pbkdf2Derived =
					new PasswordBasedKeyDerivationFunction2( "HmacSHA256" ).derive( userInfo.getBytes( "UTF-8" ), salt,
							iterations, 32 );

			byte[] accountKeyEncrBa = calculateAcctKeySha256( acctKey );

			byte[] combinedKey = new byte[32]; // 256bit

			for( int i = 0; i < combinedKey.length; i++ )
			{
				combinedKey[i] = (byte) ( accountKeyEncrBa[i] ^ pbkdf2Derived[i] );
			}
			return combinedKey;
		}
		catch( Exception ex )
		{
			throw new B5EncryptionException( " Error in getUserEncryptionKey", ex.getMessage() );
		}
	}

	public static byte[] calculateAcctKeySha256( String accountKey ) throws B5EncryptionException
	{
		// Uppercases the key and drops every character outside this 31-symbol alphabet, which
		// lacks 0, 1, I, O and U, so dashes and spaces vanish; for example "a3-xy2z9k-qrst"
		// becomes "A3XY2Z9KQRST".
		String s = accountKey.toUpperCase().replaceAll( "[^23456789ABCDEFGHJKLMNPQRSTVWXYZ]", "" );

		// The filtered string needs at least 8 characters or substring throws; in the example the
		// version is "A3", the key id "XY2Z9K" and the secret "QRST".
		String key = s.substring( 8 );
		String keyId = s.substring( 2, 8 );
		String keyVersion = s.substring( 0, 2 );

		Utils.logEncryptionMsg( "\n----calculateAcctKeySha256  -------\nkeyId:" + keyId
								+ "\nkeyVersion:" + keyVersion );
		try
		{
			// The secret part is the HKDF input key, the version is the info and the key id is the
			// salt, giving the 32-byte digest that gets XORed into user keys.
			return doHKDFSha256( key.getBytes( "UTF-8" ), keyVersion.getBytes( "UTF-8" ), keyId
					.getBytes( "UTF-8" ) );
		}
		catch( UnsupportedEncodingException ex )
		{
			throw new B5EncryptionException( "Error on calculateAcctKeySha256", ex.getMessage() );
		}
	}

	/**
	 * This overload opens a key wrapped with AES-GCM under the 32-byte user key; the two-argument
	 * overload unwraps it with an RSA private key instead.
	 */
	public static String getSymmetricKey( byte[] userKey, byte[] encryptedSymmKey, byte[] ivec )
			throws B5EncryptionException
	{
		Utils.logEncryptionMsg( "======decrypting symmetric key (A256GCM)==========" );
		return decryptWithSymmetricKey( userKey, encryptedSymmKey, ivec );
	}

	public static String decryptWithSymmetricKey( byte[] userKey, byte[] encryptedData, byte[] ivec )
			throws B5EncryptionException
	{
		try
		{
			// Same tail split as decryptTraffic; input shorter than 16 bytes makes copyOfRange
			// throw, and the catch below wraps that failure.
			byte[] authTag = Arrays.copyOfRange( encryptedData, encryptedData.length - 16, encryptedData.length );
			byte[] decryptedDataBa = decryptAes256Gcm( Arrays.copyOfRange( encryptedData, 0, encryptedData.length - 16 ),
					authTag, userKey, ivec );
			return new String( decryptedDataBa, "UTF-8" );
		}
		catch( Exception ex )
		{
			throw new B5EncryptionException( "Error on decryptWithSymmetricKey", "ERROR decryptWithSymmetricKey:"
																				+ ex.getMessage() );
		}
	}

	public static String getSymmetricKey( String privateKey, byte[] encryptedSymmKey ) throws B5EncryptionException
	{
		Utils.logEncryptionMsg( "======decrypting symmetric key ==========" );
		return decryptWithPublicKey( privateKey, encryptedSymmKey );
	}

	public static String getPrivateKey( byte[] encryptedPrivateKey, byte[] decryptedSimmKey, byte[] ivec )
			throws B5EncryptionException
	{
		try
		{
			Utils.logEncryptionMsg( "======decrypting private key (A256GCM)==========" );
			// The tag is split off as in decryptWithSymmetricKey, and the decrypted private key is
			// returned as a UTF-8 string.
			byte[] authTag =
					Arrays.copyOfRange( encryptedPrivateKey, encryptedPrivateKey.length - 16,
							encryptedPrivateKey.length );
			byte[] decryptedPrivateKey =
					decryptAes256Gcm( Arrays.copyOfRange( encryptedPrivateKey, 0, encryptedPrivateKey.length - 16 ),
							authTag, decryptedSimmKey, ivec );

			return new String( decryptedPrivateKey, "UTF-8" );
		}
		catch( Exception ex )
		{
			throw new B5EncryptionException( "ERROR on getPrivateKey", "ERROR getPrivateKey:" + ex.getMessage() );
		}
	}

	public static String decryptWithPublicKey( String privateKey, byte[] encryptedData ) throws B5EncryptionException
	{
		try
		{

			// privateKey is a JWK JSON string; jose4j parses it into a PrivateKey, and the same
			// string is parsed again below to read its alg member.
			PrivateKey privateKeyDecrypted =
					PublicJsonWebKey.Factory.newPublicJwk( privateKey ).getPrivateKey();
			Cipher cipher = Cipher.getInstance( ALG_PUBLIC_ENCR_CIPHER );

			String publicKeyAlgorithm = new JSONObject( privateKey ).optString( "alg" );
			MGF1ParameterSpec hashSpec;
			// The alg member picks the OAEP hash: "RSA-OAEP-256" uses SHA-256 and "RSA-OAEP" uses
			// SHA-1, for both the OAEP digest and MGF1; a missing or other alg throws and is
			// wrapped below.
			if( TextUtils.isEmpty( publicKeyAlgorithm ) )
			{
				throw new Exception( "alg not provied in private key" );
			}
			else if( publicKeyAlgorithm.equalsIgnoreCase( "RSA-OAEP-256" ) )
			{
				hashSpec = MGF1ParameterSpec.SHA256;
			}
			else if( publicKeyAlgorithm.equalsIgnoreCase( "RSA-OAEP" ) )
			{
				hashSpec = MGF1ParameterSpec.SHA1;
			}
			else
			{
				throw new Exception( "unknown public key algorithm:" + publicKeyAlgorithm );
			}
			Utils.logEncryptionMsg( "decryptWithPublicKey=> alg=" + publicKeyAlgorithm + " hash="
									+ hashSpec.getDigestAlgorithm() );
			// The explicit OAEPParameterSpec sets the digest, the MGF1 hash and an empty label, so
			// decryption follows alg rather than the transformation name.
			cipher.init( Cipher.DECRYPT_MODE, privateKeyDecrypted, new OAEPParameterSpec( hashSpec
					.getDigestAlgorithm(), "MGF1", hashSpec, PSource.PSpecified.DEFAULT ) );
			return new String( cipher.doFinal( encryptedData ), "UTF-8" );
		}
		catch( Exception ex )
		{
			throw new B5EncryptionException( "ERROR decryptWithPublicKey", "ERROR decryptWithPublicKey:"
																			+ ex.getMessage() );
		}
	}

	private static byte[] decryptAes256Gcm( byte[] encryptedData, byte[] authTag, byte[] userKey, byte[] ivec )
			throws JoseException
	{
		String keyHex = BinTools.bin2hex( userKey );
		// jose4j performs AES-256-GCM decryption with no associated data passed; a tag that does
		// not match the key, IV and ciphertext throws JoseException.
		return new AesGcmContentEncryptionAlgorithm.Aes256Gcm().decrypt( new ContentEncryptionParts(
				ivec, encryptedData, authTag ), null, userKey, null, new ProviderContext() );
	}

	public static String encryptAes256Gcm( String dataToEncrypt, byte[] userKey, String keyId )
			throws B5EncryptionException
	{

		try
		{
			// The IV goes base64url-encoded into the envelope's iv field so the receiver can
			// rebuild the cipher state.
			byte[] ivec = generateRandomIvec();
			ContentEncryptionParts parts =
					new AesGcmContentEncryptionAlgorithm.Aes256Gcm().encrypt( dataToEncrypt.getBytes( "UTF-8" ),
							null, userKey, ivec, null );
			// Ciphertext and tag are concatenated before encoding, the layout that the decrypting
			// methods split apart again.
			String data =
					Base64Url.encode( ArrayUtils.addAll( parts.getCiphertext(), parts.getAuthenticationTag() ) );
			JSONObject encryptedOutputData = new JSONObject();
			encryptedOutputData.put( "data", data );
			encryptedOutputData.put( "cty", CTY );
			encryptedOutputData.put( "enc", "A256GCM" );
			encryptedOutputData.put( "iv", Base64Url.encode( ivec ) );
			// kid carries the key id, which decryptTraffic compares with its expected session id.
			encryptedOutputData.put( "kid", keyId );
			Utils.logEncryptionMsg( "ivec=>" + BinTools.bin2hex( ivec )
									+ "\nsessionId=>" + keyId + "\nencryptTraffic output=>"
									+ encryptedOutputData.toString() );
			return encryptedOutputData.toString();
		}
		catch( UnsupportedEncodingException | JoseException e )
		{
			throw new B5EncryptionException( "ERROR encryptTraffic", "ERROR encryptTraffic: Unsupported encoding:"
																		+ e.getMessage() );
		}
		catch( JSONException ex )
		{
			throw new B5EncryptionException( "ERROR encryptTraffic", "ERROR encryptTraffic: Json Exception:"
																		+ ex.getMessage() );
		}
		catch( NoSuchAlgorithmException ex )
		{
			throw new B5EncryptionException( "ERROR encryptTraffic",
					"ERROR encryptTraffic: NoSuchAlgorithmException:" + ex.getMessage() );
		}
	}

	// HKDF-SHA256: extract with the salt, then the first expand block (info || 0x01)
	public static byte[] doHKDFSha256( byte[] ikm, byte[] info, byte[] salt ) throws B5EncryptionException
	{
		try
		{
			// An empty salt makes SecretKeySpec throw IllegalArgumentException, which the catch
			// below wraps.
			Key sk = new SecretKeySpec( salt, "HmacSHA256" );
			Mac mac = Mac.getInstance( sk.getAlgorithm() );
			mac.init( sk );
			byte[] result = mac.doFinal( ikm );

			mac.reset();
			// The extract result is an HMAC-SHA256 output, so the single expand block returned is
			// always 32 bytes, the length the XOR loops above depend on.
			mac.init( new SecretKeySpec( result, "HmacSHA256" ) );
			mac.update( info, 0, info.length );
			byte one[] =
			{ 1 };
			return mac.doFinal( one );
		}
		catch( Exception ex )
		{
			throw new B5EncryptionException( "ERROR calculateAcctKeySha256", "ERROR calculateAcctKeySha256:"
																				+ ex.getMessage() );
		}
	}

}
