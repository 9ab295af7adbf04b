/*
 * Provides fingerprint unlock by keeping an AES key in the Android KeyStore that works only after
 * the user authenticates, and by using that key's cipher to protect the master key. Values are
 * saved as hex strings in the default shared preferences: the CBC IV, the master key encrypted
 * with the KeyStore cipher, the master password bytes, and the overview key encrypted with the
 * master key. Before Android Q the prompt is a FingerprintAuthDialogFrag; from Q on it is a
 * BiometricPrompt. Both hand the cipher back through AuthenticationCallback. The intended order is
 * createKeyForFingerprint, then authenticateForEncryption and storeMasterKey, and only later
 * authenticateForDecryption and retrieveMasterKey, because decryption needs the saved IV and
 * ciphertext.
 */
package com.landeria.onepassword.mgr;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.FingerprintAuthDialogFrag;
import com.landeria.onepassword.support.BinTools;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;
import com.google.android.gms.tasks.TaskExecutors;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class FingerprintAuthMgr {
    /**
     * Process-wide instance created lazily by getSharedInstance; its mContext is replaced on every
     * call to that method.
     */
    private static FingerprintAuthMgr sSharedInstance;

    /**
     * Fragment tag used when showing the legacy dialog, shared by the encryption and decryption
     * flows.
     */
    private static final String AUTH_DIALOG = "fpAuthDialog";

    /**
     * Alias of the AES entry in the AndroidKeyStore; createKeyForFingerprint writes it and
     * initFingerprintCipher reads it.
     */
    private static final String KEY_NAME = "fpKeyStore";

    private static final String IV_PREF = "fpInitVector";
    private static final String ENCR_MASTER_KEY = "fpEncrMasterKey";
    private static final String ENCR_MASTER_PWD = "fpEncrMasterPwd";
    private static final String ENCR_OVERVIEW_KEY = "fpEncrOverviewKey";
    /**
     * Pattern in milliseconds: no delay, vibrate 30, pause 100, vibrate 30.
     */
    private static final long[] FP_ERROR_VIBRATE_PATTERN = new long[]{0, 30 /* on */, 100, 30};
    private static final long[] FP_SUCCESS_VIBRATE_PATTERN = new long[]{30};
    /**
     * Application context used for preferences and string lookups; it is null until
     * getSharedInstance has run once.
     */
    private Context mContext;

    private FingerprintAuthMgr() {
    }

    /**
     * Creates the authentication dialog
     */
    private FingerprintAuthDialogFrag authenticationDialog(int dialogMode, FingerprintAuthDialogFrag.Callback cb)
            throws Exception {
        // Builds the cipher before the dialog exists, so a missing key or a bad IV throws here and
        // no dialog is shown.
        Cipher cipher = initFingerprintCipher(dialogMode);
        FingerprintAuthDialogFrag dialogFrag = new FingerprintAuthDialogFrag();
        dialogFrag.setCipher(cipher);
        dialogFrag.setCallback(cb);
        return dialogFrag;
    }

    /**
     * @param context Call context (eg. Activity, Service, Receiver)
     * @return an Int status indicating whether authentication can succeed
     */
    private static int canAuthenticateBiometrics(Context context) {
        BiometricManager biometricManager = BiometricManager.from(context);
        return biometricManager.canAuthenticate();
    }

    /**
     * Reads a preference written by setBytePref and turns the hex back into bytes; an absent key
     * gives null rather than an empty array.
     */
    private byte[] getBytePref(String pref) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String val = prefs.getString(pref, null);

        return val != null ? BinTools.hex2bin(val) : null;
    }

    private static FingerprintManager getFingerprintManager(Context context) {
        return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public static FingerprintAuthMgr getSharedInstance(Context context) {
        if (sSharedInstance == null) {
            sSharedInstance = new FingerprintAuthMgr();
        }
        // Storing the application context keeps the singleton from holding on to the Activity or
        // Service that asked for it.
        sSharedInstance.mContext = context.getApplicationContext();
        return sSharedInstance;
    }

    /**
     * @param context Call context (eg. Activity, Service, Receiver)
     * @return true if one or more fingerprints are enrolled
     */
    public static boolean hasEnrolledFingerprints(Context context) {
        // Below M there is no fingerprint API, so this reports false. From M to P it asks
        // FingerprintManager, which may be null. From Q on it uses the BiometricManager status,
        // where only BIOMETRIC_ERROR_NONE_ENROLLED gives false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            FingerprintManager fpManager = getFingerprintManager(context);
            return fpManager != null && fpManager.hasEnrolledFingerprints();
        } else {
            return canAuthenticateBiometrics(context) != BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;

        }
    }

    /**
     * @param context Call context (eg. Activity, Service, Receiver)
     * @return true if fingerprint authentication can be used
     */
    public static boolean isFingerprintAvailable(Context context) {
        // Before Q, both hardware and an enrolled fingerprint are required. From Q on, a single
        // BIOMETRIC_SUCCESS status covers both.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return isHardwareDetected(context) && hasEnrolledFingerprints(context);
        else {
            return canAuthenticateBiometrics(context) == BiometricManager.BIOMETRIC_SUCCESS;
        }
    }

    /**
     * @param context Call context (eg. Activity)
     * @return true if fingerprint hardware installed
     */
    public static boolean isHardwareDetected(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            FingerprintManager fpManager = getFingerprintManager(context);
            return fpManager != null && fpManager.isHardwareDetected();
        } else {
            return canAuthenticateBiometrics(context) != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
        }
    }

    /**
     * A null value removes the key, so clearSecrets and createKeyForFingerprint can erase entries
     * with this same call. commit writes synchronously, so the value is on disk before this
     * returns.
     */
    private void setBytePref(String pref, byte[] byteVal) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        if (byteVal == null) {
            edit.remove(pref);
        } else {
            edit.putString(pref, BinTools.bin2hex(byteVal));
        }
        edit.commit();
    }

    /**
     * Refreshes the stored master password from the current record only while biometric auth is
     * enabled in the preferences. Nothing is written otherwise.
     */
    public static void updateMasterPwdFromEncrKeyRec(Context context) {
        // Store the master password if "Use Fingerprint" is active
        if (MyPreferencesMgr.useBiometricAuth(context)) {
            getSharedInstance(context).storeMasterPassword(RecordMgr.getEncrKeyRec().getMasterPwdAsBa());
        }
    }

    /**
     * @param context Call context (eg. Service)
     */
    public static void vibrateFingerprintError(Context context) {
        // A repeat index of -1 plays the pattern once.
        context.getSystemService(Vibrator.class).vibrate(
                FP_ERROR_VIBRATE_PATTERN, -1);
    }

    public static void vibrateFingerprintSuccess(Context context) {
        context.getSystemService(Vibrator.class).vibrate(
                FP_SUCCESS_VIBRATE_PATTERN, -1);
    }

    /**
     * Starts the unlock prompt with a decrypt-mode cipher. Success delivers the authenticated
     * cipher through callback, which retrieveMasterKey can then use. The returned wrapper lets the
     * caller cancel either prompt type.
     */
    public BiometricPromptCompat authenticateForDecryption(final AppCompatActivity activity, final AuthenticationCallback callback) throws Exception {
        BiometricPromptCompat biometricPromptCompat;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Legacy path: the dialog fragment runs the fingerprint scan itself and only relays
            // its result to the shared callback.
            FingerprintAuthDialogFrag dlgFragment = authenticationDialog(Cipher.DECRYPT_MODE, new FingerprintAuthDialogFrag.Callback() {
                @Override
                public void onFingerprintAuthenticated(boolean fpAuthenticated, Cipher cipher, CharSequence errString) {
                    callback.onBiometricAuthenticated(fpAuthenticated, cipher, errString);
                }
            });
            biometricPromptCompat = new BiometricPromptCompat(dlgFragment);
            dlgFragment.setDialogTitle(R.string.fingerprint_dialog_title);
            // The negative button offers master-password entry as the alternative to a
            // fingerprint.
            dlgFragment.setCancelButtonTitle(R.string.fingerprint_enter_master_pwd);
            dlgFragment.show(activity.getSupportFragmentManager(), AUTH_DIALOG);
        } else {
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(mContext.getString(R.string.fingerprint_dialog_title))
                    .setNegativeButtonText(mContext.getString(R.string.fingerprint_enter_master_pwd))
                    .build();

            BiometricPrompt biometricPrompt =
                    new BiometricPrompt(activity, TaskExecutors.MAIN_THREAD,
                            new BiometricPrompt.AuthenticationCallback() {
                                @Override
                                public void onAuthenticationError(int errorCode, CharSequence errString) {
                                    // Cancellations (by the user, by the negative button, or by
                                    // the system) reach the caller as false with a null message. A
                                    // real error keeps its text, so the caller can tell the two
                                    // apart.
                                    if(errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                                            errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                                            errorCode == BiometricPrompt.ERROR_CANCELED)
                                        errString = null;
                                    callback.onBiometricAuthenticated(false, null, errString);
                                }

                                @Override
                                public void onAuthenticationSucceeded(
                                        @NonNull BiometricPrompt.AuthenticationResult result) {
                                    // The CryptoObject returned here wraps the cipher passed to
                                    // authenticate below, and that cipher is now unlocked for one
                                    // operation.
                                    callback.onBiometricAuthenticated(true,
                                            result.getCryptoObject().getCipher(),
                                            null);
                                }


                            });
            // The cipher must exist before authenticate is called, because the prompt binds the
            // authentication to this CryptoObject.
            Cipher cipher = initFingerprintCipher(Cipher.DECRYPT_MODE);
            biometricPrompt.authenticate(promptInfo,
                    new BiometricPrompt.CryptoObject(cipher));
            biometricPromptCompat = new BiometricPromptCompat(biometricPrompt);
        }
        return biometricPromptCompat;
    }

    /**
     * Mirrors authenticateForDecryption but uses an encrypt-mode cipher and setup wording. The
     * cipher it returns is meant for storeMasterKey.
     */
    public BiometricPromptCompat authenticateForEncryption(final AppCompatActivity activity, final AuthenticationCallback callback)
            throws Exception {
        BiometricPromptCompat biometricPromptCompat;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            FingerprintAuthDialogFrag dlgFragment = authenticationDialog(Cipher.ENCRYPT_MODE, new FingerprintAuthDialogFrag.Callback() {
                @Override
                public void onFingerprintAuthenticated(boolean fpAuthenticated, Cipher cipher, CharSequence errString) {
                    callback.onBiometricAuthenticated(fpAuthenticated, cipher, errString);
                }
            });
            biometricPromptCompat = new BiometricPromptCompat(dlgFragment);
            dlgFragment.setDialogTitle(R.string.fingerprint_dialog_setup_title);
            // During setup the negative button simply cancels, since there is nothing else to fall
            // back to.
            dlgFragment.setCancelButtonTitle(R.string.CancelBtn);
            dlgFragment.show(activity.getSupportFragmentManager(), AUTH_DIALOG);
        } else {
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(mContext.getString(R.string.fingerprint_dialog_setup_title))
                    .setNegativeButtonText(mContext.getString(R.string.CancelBtn))
                    .build();

            BiometricPrompt biometricPrompt =
                    new BiometricPrompt(activity, TaskExecutors.MAIN_THREAD,
                            new BiometricPrompt.AuthenticationCallback() {
                                @Override
                                public void onAuthenticationError(int errorCode, CharSequence errString) {
                                    // Same cancellation handling as in the decryption prompt: a
                                    // cancel gives false with a null message.
                                    if(errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                                            errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                                            errorCode == BiometricPrompt.ERROR_CANCELED)
                                        errString = null;
                                    callback.onBiometricAuthenticated(false, null, errString);
                                }

                                @Override
                                public void onAuthenticationSucceeded(
                                        @NonNull BiometricPrompt.AuthenticationResult result) {
                                    callback.onBiometricAuthenticated(true,
                                            result.getCryptoObject().getCipher(),
                                            null);
                                }


                            });
            // In encrypt mode with no saved IV, this call also creates and saves the IV that later
            // decryption depends on.
            Cipher cipher = initFingerprintCipher(Cipher.ENCRYPT_MODE);
            biometricPrompt.authenticate(promptInfo,
                    new BiometricPrompt.CryptoObject(cipher));
            biometricPromptCompat = new BiometricPromptCompat(biometricPrompt);
        }
        return biometricPromptCompat;
    }

    /**
     * Removes the encrypted master key and the stored password. The IV, the overview key and the
     * KeyStore entry stay in place.
     */
    public void clearSecrets() {
        setBytePref(ENCR_MASTER_KEY, null);
        setBytePref(ENCR_MASTER_PWD, null);
    }

    /**
     * Below M the method returns without creating a key, and initFingerprintCipher would then find
     * no key under the alias.
     */
    public void createKeyForFingerprint() throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        // The old IV is cleared so that the first cipher built for the new key gets a fresh IV.
        // Data encrypted with a previous key under this alias cannot be decrypted with the new
        // key.
        setBytePref(IV_PREF, null);

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

        // Set the alias of the entry in Android KeyStore where the key will appear
        // and the constrains (purposes) in the constructor of the Builder
        KeyGenParameterSpec.Builder keyGenBuilder = new KeyGenParameterSpec.Builder(KEY_NAME,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
        // Requiring user authentication means the key only works through a prompt that unlocks its
        // cipher. The CBC and PKCS7 settings must match the transformation string in
        // initFingerprintCipher, or init fails.
        keyGenBuilder.setBlockModes(KeyProperties.BLOCK_MODE_CBC).
                setUserAuthenticationRequired(true)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
        keyGen.init(keyGenBuilder.build());
        keyGen.generateKey();
    }

    /**
     * Builds an AES/CBC/PKCS7 cipher from the KeyStore key. With no saved IV, it lets the provider
     * pick one and saves it, for example on the first encrypt after createKeyForFingerprint. With
     * a saved IV, it reuses that IV, which decrypt mode needs to reverse the earlier encryption.
     */
    public Cipher initFingerprintCipher(int mode) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
        Cipher cipher = Cipher.getInstance(
                KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        byte[] bytesIV = getBytePref(IV_PREF);
        // Key for encrypting master key or master password with user's finger print.
        if (bytesIV == null) {
            cipher.init(mode, key);
            // Saved right after init, while the cipher still holds the IV it just generated.
            setBytePref(IV_PREF, cipher.getIV());
        } else {
            IvParameterSpec ivSpec = new IvParameterSpec(bytesIV);
            cipher.init(mode, key, ivSpec);
        }
        return cipher;
    }

    /**
     * Expects a decrypt-mode cipher unlocked by authenticateForDecryption. It reverses
     * storeMasterKey using the saved ciphertext and IV.
     */
    public byte[] retrieveMasterKey(Cipher cipher) throws Exception{
        return cipher.doFinal(getBytePref(ENCR_MASTER_KEY));
    }

    /**
     * Returns the bytes exactly as storeMasterPassword saved them, decoded from hex, or null if
     * nothing was stored.
     */
    public byte[] retrieveMasterPassword() {
        return getBytePref(ENCR_MASTER_PWD);
    }

    /**
     * The overview key is protected by the master key rather than by the KeyStore cipher, so it
     * can be read only once retrieveMasterKey has succeeded.
     */
    public byte[] retrieveOverviewKey(byte[] pMasterKey) throws Exception {
        return EncryptionUtils.decrypItemKey(getBytePref(ENCR_OVERVIEW_KEY), pMasterKey);
    }

    /**
     * Expects the encrypt-mode cipher returned through authenticateForEncryption. doFinal
     * completes the encryption, and the ciphertext is stored as hex.
     */
    public void storeMasterKey(Cipher cipher, byte[] masterKey) throws Exception {
        setBytePref(ENCR_MASTER_KEY, cipher.doFinal(masterKey));
    }

    /**
     * A null argument removes the entry, because setBytePref treats null as a delete.
     */
    public void storeMasterPassword(final byte[] masterPwdAsByte) {
        setBytePref(ENCR_MASTER_PWD, masterPwdAsByte);
    }

    /**
     * Encrypts the overview key with the master key through EncryptionUtils. retrieveOverviewKey
     * reverses this with the same master key.
     */
    public void storeOverviewKey(byte[] pMasterKey, byte[] overviewKey) throws Exception {
        setBytePref(ENCR_OVERVIEW_KEY,
                EncryptionUtils.encrypItemKey(overviewKey, pMasterKey));
    }

    /**
     * Called once per prompt result. On success the cipher is the unlocked one; on failure the
     * cipher is null and errString is null when the prompt was cancelled.
     */
    public interface AuthenticationCallback {
        void onBiometricAuthenticated(boolean authenticated, Cipher cipher, CharSequence errString);
    }

    /**
     * Holds whichever prompt type was shown; each constructor sets only one of the two fields, so
     * the other stays null.
     */
    public class BiometricPromptCompat {
        private FingerprintAuthDialogFrag mDialogFrag;
        private BiometricPrompt mBiometricPrompt;

        public BiometricPromptCompat(FingerprintAuthDialogFrag f) {
            mDialogFrag = f;
        }

        public BiometricPromptCompat(BiometricPrompt b) {
            mBiometricPrompt = b;
        }

        /**
         * Dismisses the legacy dialog or cancels the BiometricPrompt, whichever one this wrapper
         * holds.
         */
        public void cancel() {
            if (mDialogFrag != null)
                mDialogFrag.dismiss();
            if (mBiometricPrompt != null)
                mBiometricPrompt.cancelAuthentication();

        }
    }

}
