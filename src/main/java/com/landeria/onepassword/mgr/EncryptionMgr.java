/*
 * Creates, re-wraps and checks encrypted master-key records and unlocks external key records with
 * a password. A random master key is stored twice: once encrypted under the password through
 * PBKDF2, and once encrypted under itself as a validation value. A password is correct when the
 * key it decrypts also decrypts that validation value back to the same bytes. On success the plain
 * key is written back into the passed record through its setters, so callers read the unlocked key
 * from the record they passed in. When the current password fails on an updated record,
 * validatePassword tries the newer external key and, if that works, re-saves the record under the
 * entered password.
 */
package com.landeria.onepassword.mgr;

import android.content.Context;

import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.AccountKey;
import com.landeria.onepassword.b5.dataobj.Keyset;
import com.landeria.onepassword.b5.utils.ValidatePwdResult;
import com.landeria.onepassword.crypto.MyPBKDF2Engine;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.model.EncrKeyRec;
import com.landeria.onepassword.model.ExternalKeyRec;
import com.landeria.onepassword.support.Base64;
import com.landeria.onepassword.support.BinTools;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

public class EncryptionMgr {
	/**
	 * The constants are related: ENCR_KEY_LEN_SHORT_BYTES is 128, and MASTER_KEY_LEN is 2048, the
	 * value passed to the key generator.
	 */
	public static final int ENCR_KEY_LEN_BYTES = 256;
	public static final int ENCR_KEY_LEN_SHORT_BYTES = ENCR_KEY_LEN_BYTES / 2;
	public static final int MASTER_KEY_LEN = ENCR_KEY_LEN_BYTES * 8;

	public static EncrKeyRec createEncrKeyRec(String pwd) throws Exception {
		EncrKeyRec encrKeyRec = new EncrKeyRec();
		// A fresh random key is made here, so every record from this method gets its own master
		// key.
		byte[] masterKey = getGeneratedKey();
		return setEncrKeyRecProperties(pwd, encrKeyRec, masterKey);
	}

	public static EncrKeyRec updateEncrKeyRec(String pwd, EncrKeyRec encrKeyRec) throws Exception {
		// Reuses the record's existing master key and only re-encrypts it under the new password,
		// so data already encrypted with that key stays readable.
		return setEncrKeyRecProperties(pwd, encrKeyRec, encrKeyRec.getMasterKeyBa());
	}

	public static boolean verifyExternalKey(ExternalKeyRec externalKeyRec, ExternalKeyRec temp,
	                                        byte[] shortExternalKey) {
		// Records with one security level use the full 256 key length and all others use 128.
		int keyLen = externalKeyRec.hasOneSecurityLevel() ? ENCR_KEY_LEN_BYTES : ENCR_KEY_LEN_SHORT_BYTES;
		boolean res = false;
		try {
			// Both levels are decrypted from the temporary record, but they are checked against
			// the validation strings of the target record.
			byte[] masterKeySl3 = decrypt(BinTools.hex2bin(temp.mEncrDataSL3), shortExternalKey);
			byte[] masterKeySl5 = decrypt(BinTools.hex2bin(temp.mEncrDataSL5), shortExternalKey);
			// SL5 is checked first and SL3 only if SL5 passes. Both keys are stored only when both
			// pass; any exception gives false.
			res = verifyKey(externalKeyRec.getEncrValidationSL5(), masterKeySl5, keyLen);
			if (res)
				res = verifyKey(externalKeyRec.getEncrValidationSL3(), masterKeySl3, keyLen);
			if (res) {
				externalKeyRec.setEncrKeyArraySL3(masterKeySl3);
				externalKeyRec.setEncrKeyArraySL5(masterKeySl5);
			}
		} catch (Exception ex) {
			res = false;
		}
		return res;
	}

	private static boolean verifyKey(String encrValidation, byte[] masterKey, int keyLen) {
		try {
			byte[] decryptedValidationIn = MyPBKDF2Engine.decrypt(Base64.decodeBase64(encrValidation), masterKey, keyLen);
			// The validation value is the master key encrypted under itself, so a correct key
			// decrypts it back to its own bytes.
			return Arrays.equals(decryptedValidationIn, masterKey);
		} catch (Exception ex) {
			return false;
		}
	}

	public static boolean validateExternalKey(ExternalKeyRec externalKeyRec, String password) {
		int keyLen = externalKeyRec.hasOneSecurityLevel() ? EncryptionMgr.ENCR_KEY_LEN_BYTES : EncryptionMgr.ENCR_KEY_LEN_SHORT_BYTES;
		boolean res = false;
		// Records that fail isValid are rejected without trying the password.
		if (externalKeyRec.isValid()) {
			try {
				byte[] externalMasterKeySl5 = MyPBKDF2Engine.decryptWithPBKDF2(Base64.decodeBase64(externalKeyRec.mEncrDataSL5),
						password, externalKeyRec.getIterationsSL5());
				if (externalMasterKeySl5 != null && externalMasterKeySl5.length > 0) {
					// A trailing "0000" is removed from the SL5 validation string before Base64
					// decoding; the SL3 string is decoded as is.
					byte[] encrValidationSl5Bin = Base64.decodeBase64(externalKeyRec.getEncrValidationSL5().replaceAll("0000$", ""));
					byte[] decryptedValidationIn = MyPBKDF2Engine.decrypt(encrValidationSl5Bin, externalMasterKeySl5, keyLen);

					res = Arrays.equals(decryptedValidationIn, externalMasterKeySl5);
					if (res) {
						externalKeyRec.setEncrKeyArraySL5(externalMasterKeySl5);
						// With one security level the SL5 key serves both levels, and no SL3 data
						// is decrypted.
						if (externalKeyRec.hasOneSecurityLevel()) {
							externalKeyRec.setEncrKeyArraySL3(externalMasterKeySl5);
						} else {
							// With two levels, SL3 is decrypted with its own iteration count and
							// checked against its own validation value.
							byte[] externalMasterKeySl3 = MyPBKDF2Engine.decryptWithPBKDF2(Base64.decodeBase64(externalKeyRec.mEncrDataSL3),
									password, externalKeyRec.getIterationsSL3());
							decryptedValidationIn = MyPBKDF2Engine.decrypt(Base64.decodeBase64(externalKeyRec.getEncrValidationSL3()), externalMasterKeySl3, keyLen);
							res = Arrays.equals(decryptedValidationIn, externalMasterKeySl3);
							if (res) {
								externalKeyRec.setEncrKeyArraySL3(externalMasterKeySl3);
							}
						}
					}
				}
			} catch (Exception e) {
				LogUtils.logMsg("Failed pwd validation: " + Utils.getExceptionName(e));
			}
		}

		return res;
	}

	public static Enumerations.ValidationResultEnum validatePasswordB5OnlyMode(final Account account, final EncrKeyRec encrKeyRec,
			String password, Context context, StringBuffer unlockingTrace) {

		final Enumerations.ValidationResultEnum res = Enumerations.ValidationResultEnum.VALIDATION_FAILED;
		final long startTime = System.currentTimeMillis();
		LogUtils.logB5Msg("Validating password");
		try {
			// The first keyset whose mEncrBy is "mp" is used; if none matches, null is passed to
			// validatePwd.
			Keyset mpKeyset = null;
			for (Keyset keyset : account.getKeysets()) {
				if (keyset.mEncrBy.equals("mp")) {
					mpKeyset = keyset;
					break;
				}
			}

			// An account read from the database has no Secret Key until its login is decrypted with the
			// key unlocked here; the stored unlock record names it.
			AccountKey accountKey = account.getAccountKey() != null ? account.getAccountKey()
					: new AccountKey(new JSONObject(MyPreferencesMgr.getSymmKeyB5OnlyMode(context)).optString("acctKey"));
			// Any exception from validation or from reading the symmetric key falls through to the
			// catch, and the method returns VALIDATION_FAILED.
			ValidatePwdResult vpResult = B5CryptoUtils.validatePwd(context, mpKeyset, password, account.mEmail, accountKey, true);
			if (unlockingTrace != null){
				unlockingTrace.append("\n" + vpResult.getUnlockingTrace());
			}
			// On success only the encoded bytes of the symmetric key are stored in the record's
			// short array.
			encrKeyRec.setShortArr(vpResult.getSymmKey().getKey().getEncoded());
			LogUtils.logB5Msg("Validated OK. Duration:" + (new Date().getTime() - startTime) + " ms.");
			return Enumerations.ValidationResultEnum.VALIDATION_OK;
		} catch (Exception e) {
			LogUtils.logB5Msg("validatePassword: FAIL:" + Utils.getExceptionName(e));
		}

		return res;
	}

	public static Enumerations.ValidationResultEnum validatePassword(final EncrKeyRec encrKeyRec, String password, Context context) {
		Enumerations.ValidationResultEnum res = Enumerations.ValidationResultEnum.VALIDATION_FAILED;

		final long startTime = System.currentTimeMillis();

		// If the record is not ready, this first attempt is skipped and only the fallback below
		// can apply.
		if (encrKeyRec.isReadyForValidation(context)) {
			try {
				byte[] decryptedMasterPwd;
				byte[] masterKeyOvBytes = null;
				// The OP data format derives a key from the stored salt, password and iteration
				// count, and also decrypts the overview key. The other format uses the fixed
				// master-key iteration count and has no overview key.
				if (EncryptionUtils.isOpDataFormat(encrKeyRec.getData())) {
					byte[] salt = Base64.decodeBase64(encrKeyRec.getSalt());
					byte[] externalKey = EncryptionUtils.deriveKey(salt, password, (int) encrKeyRec.mIterations, CommonConstants.UTF_8);
					decryptedMasterPwd = EncryptionUtils
							.decryptWithPBKDEF2(BinTools.hex2bin(encrKeyRec.getData()), externalKey, salt, password, (int) encrKeyRec.mIterations);
					masterKeyOvBytes = EncryptionUtils
							.decryptWithPBKDEF2(BinTools.hex2bin(encrKeyRec.getOverviewKey()), externalKey, salt, password, (int) encrKeyRec.mIterations);
				} else {
					decryptedMasterPwd = decryptWithPBKDEF2(BinTools.hex2bin(encrKeyRec.getData()), password);
				}
				if (decryptedMasterPwd != null && decryptedMasterPwd.length > 0) {
					// Records that are not Opv are validated against their self-encrypted value.
					// Opv records count as valid as soon as decryption returns data.
					if (!encrKeyRec.isOpv()) {
						byte[] decryptedValidationIn = decrypt(BinTools.hex2bin(encrKeyRec.getValidation()), decryptedMasterPwd);
						if (decryptedValidationIn != null && decryptedValidationIn.length > 0 && Arrays.equals(decryptedValidationIn, decryptedMasterPwd)) {
							res = Enumerations.ValidationResultEnum.VALIDATION_OK;
						} else {
							res = Enumerations.ValidationResultEnum.VALIDATION_FAILED;
						}
						// The entered password is kept encrypted under the decrypted master key.
						encrKeyRec.setMasterPwd(encrypt(password.getBytes(), decryptedMasterPwd));
					} else {
						encrKeyRec.setMasterPwd(EncryptionUtils.encryptItemSecureData(password, decryptedMasterPwd)); // save it temp. crypted
						encrKeyRec.setShortArrOv(masterKeyOvBytes);
						res = Enumerations.ValidationResultEnum.VALIDATION_OK;
					}
					encrKeyRec.setShortArr(decryptedMasterPwd);

				}
			} catch (Exception e) {
				LogUtils.logMsg("Failed pwd validation: " + Utils.getExceptionName(e));
			}
		}
		// The fallback runs only when the first attempt failed and the record is ready and marked
		// as updated, meaning it carries a newer external key, iteration count and validation
		// value.
		if (res == Enumerations.ValidationResultEnum.VALIDATION_FAILED && encrKeyRec.isReadyForValidation(context) && encrKeyRec.isUpdated()) {
			long fallbackStartTime = System.currentTimeMillis();
			byte[] decryptedMasterPwdExternal;
			try {
				decryptedMasterPwdExternal = MyPBKDF2Engine.decryptWithPBKDF2(BinTools.hex2bin(encrKeyRec.mNewExternalKey), password,
						(int) encrKeyRec.mNewIterations);
				LogUtils.logMsg("=====>just tried for " + (System.currentTimeMillis() - fallbackStartTime)
						+ " externalKey length=" + ((decryptedMasterPwdExternal == null) ? "null" : decryptedMasterPwdExternal.length + ""));
				if (decryptedMasterPwdExternal != null && decryptedMasterPwdExternal.length > 0) {
					byte[] decryptedValidationIn = decrypt(BinTools.hex2bin(encrKeyRec.mNewValidation), decryptedMasterPwdExternal);
					if (decryptedValidationIn != null && decryptedValidationIn.length > 0 && Arrays.equals(decryptedValidationIn, decryptedMasterPwdExternal)) {
						// PWD_CHANGED means the entered password opens the newer external key, not
						// the one stored in the record.
						res = Enumerations.ValidationResultEnum.PWD_CHANGED;
					} else {
						res = Enumerations.ValidationResultEnum.VALIDATION_FAILED;
					}
					if (res == Enumerations.ValidationResultEnum.PWD_CHANGED) {
						try {
							final RecordMgr recordMgr = DbAdapter.getDbAdapter(context).getRecordMgr();
							ExternalKeyRec extKey = recordMgr.getExtKeyRecFromDb();
							if (extKey != null) {
								// The stored external key record holds the master key encrypted
								// under the newer external key. Decrypting it restores the plain
								// master key, and saveEncrKeyRec then re-encrypts it under the
								// entered password.
								encrKeyRec.setShortArr(decrypt(BinTools.hex2bin(extKey.mMasterKeyEncr), decryptedMasterPwdExternal));    // decrypt and store
								recordMgr.saveEncrKeyRec(password, null); // encrypt with standard master pwd form new shortArr
								return Enumerations.ValidationResultEnum.PWD_CHANGED;
							}
						} catch (Exception e) {
							LogUtils.logMsg("internal error: cannot decrypt stored master key with externalMasterKeySL5" +
									Utils.getStacktraceString(e));
						}
					}
				}
			} catch (Exception e) {
				LogUtils.logMsg("Failed pwd validation:" + Utils.getExceptionName(e));
			}
		}

		return res;
	}

	static public String decrypt(String encrDataString, byte[] keyBa) throws Exception {
		byte[] encrData = Base64.decodeBase64(encrDataString);
		// The key length argument is the key's byte count divided by 8; for example a 256-byte key
		// gives 32.
		byte[] decrData = MyPBKDF2Engine.decrypt(encrData, keyBa, keyBa.length / 8);
		// The bytes are turned into a String with the platform default charset, while
		// encrypt(String, byte[]) uses getBytes() with the same default.
		return new String(decrData);
	}

	static public byte[] decrypt(byte[] encrData, byte[] keyBa) throws Exception {
		byte[] decrData = MyPBKDF2Engine.decrypt(encrData, keyBa, keyBa.length / 8);
		if (decrData == null) {
			return null;
		}
		return decrData;
	}

	static public byte[] encrypt(byte[] openData, byte[] keyBa) throws Exception {
		byte[] encrData = MyPBKDF2Engine.encrypt(openData, keyBa, keyBa.length / 8);
		return encrData;
	}

	static public String encrypt(String strValue, byte[] keyBa) throws Exception {
		byte[] encrData = MyPBKDF2Engine.encrypt(strValue.getBytes(), keyBa, keyBa.length / 8);
		return Base64.encodeBase64String(encrData);
	}

	static public byte[] decryptWithPBKDEF2(byte[] data, String pwd) throws Exception {
		// The iteration count is fixed, so data from encryptWithPBKDEF2 can only be read back with
		// this method.
		byte[] decrData = MyPBKDF2Engine.decryptWithPBKDF2(data, pwd, CommonConstants.NO_OF_ITERATIONS_MASTER_KEY);
		if (decrData == null) {
			return null;
		}
		return decrData;
	}

	static public byte[] encryptWithPBKDEF2(byte[] openData, String pwd) throws Exception {
		byte[] encrData = MyPBKDF2Engine.encryptWithPBKDF2(openData, pwd, CommonConstants.NO_OF_ITERATIONS_MASTER_KEY);
		return encrData;
	}

	static public byte[] getGeneratedKey() throws NoSuchAlgorithmException, NoSuchProviderException {
		return MyPBKDF2Engine.getGeneratedKey(MASTER_KEY_LEN);
	}

	static public byte[] getGeneratedKeyShort() throws NoSuchAlgorithmException, NoSuchProviderException {
		return MyPBKDF2Engine.getGeneratedKey(MASTER_KEY_LEN / 2);
	}

	private static EncrKeyRec setEncrKeyRecProperties(String pwd, EncrKeyRec encrKeyRec, byte[] masterKey) throws Exception {
		// The validation value is the master key encrypted under itself, which is what
		// validatePassword and verifyKey compare against.
		byte[] encrMasterKeyPwdBa = encryptWithPBKDEF2(masterKey, pwd);
		byte[] encrValidationBa = encrypt(masterKey, masterKey);

		encrKeyRec.mEncrData = BinTools.bin2hex(encrMasterKeyPwdBa);
		encrKeyRec.mValidationString = BinTools.bin2hex(encrValidationBa);
		encrKeyRec.mTimeStamp = System.currentTimeMillis();
		// The plain key stays in the record as its short array, so the record is usable right away
		// without a validatePassword call.
		encrKeyRec.setShortArr(masterKey);
		return encrKeyRec;
	}

}
