package com.landeria.onepassword.mgr;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Vibrator;
import android.security.keystore.KeyInfo;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricPrompt.PromptInfo;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.FingerprintAuthDialogFrag;
import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;
import com.google.android.gms.tasks.TaskExecutors;

import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * This class implements the Biometric Authentication.
 *
 */
public class BiometricAuthMgr {
    // Static variables
    public static final String KEY_NAME = "fpKeyStore";

    // Static private variables
    private static final long[] FP_ERROR_VIBRATE_PATTERN = { 0, 30, 100, 30 };
    private static final long[] FP_SUCCESS_VIBRATE_PATTERN = { 30 };
    private static final String IV_PREF = "fpInitVector";
    private static final String ENCR_MASTER_KEY = "fpEncrMasterKey";
    private static final String ENCR_OVERVIEW_KEY = "fpEncrOverviewKey";
    private static final String ENCR_MASTER_PWD = "fpEncrMasterPwd";
    private static final String AUTH_DIALOG = "fpAuthDialog";

    private Context         mContext;

    public interface AuthenticationCallback {
        /**
         * Called when a biometric (e.g. fingerprint, face, etc.) is recognized.
         *
         * @param success indicates success of the biometric authentication
         * @param cipher initialized cipher which was used for a CryptoObject
         * @param error if not null, displays the authentication error
         */
        void onBiometricAuthenticated(final boolean success,
                                      @Nullable final Cipher cipher,
                                      @Nullable final CharSequence error);
    }

    /**
     * Wraps whichever UI was shown. Each constructor sets only one field, so cancel() acts on that
     * one and skips the null one.
     */
    public class BiometricPromptCompat {
        private FingerprintAuthDialogFrag mDialogFrag;
        private BiometricPrompt           mBiometricPrompt;

        public BiometricPromptCompat(final FingerprintAuthDialogFrag dialogFrag) {
            mDialogFrag = dialogFrag;
        }

        public BiometricPromptCompat(final BiometricPrompt biometricPrompt) {
            mBiometricPrompt = biometricPrompt;
        }

        public void cancel() {
            // Cancel dialog if shown.
            if (mDialogFrag != null) {
                mDialogFrag.dismiss();
            }
            // Cancel biometric prompt if shown.
            if (mBiometricPrompt != null) {
                mBiometricPrompt.cancelAuthentication();
            }
        }
    }

    /**
     * Returns true if some form of biometric authentication is available and the user had enrolled its biometric for
     * this purpose.
     *
     * @param context The context used
     */
    public static boolean isBiometricAuthAvailable(final Context context) {
        boolean result = false;
        // Below Android 6 no biometric API is used and the result is always false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Below Android 10 both checks go through FingerprintManager, so only fingerprints
                // count here.
                result =  (isHardwareDetected(context) && hasEnrolledBiometrics(context));
            }
            else {  // On Android 10+ use the BiometricManager (androidx wrapper).
                // Only BIOMETRIC_SUCCESS counts, so missing hardware, missing enrollment and any
                // other error all give false.
                result = (canAuthenticateBiometrics(context) == BiometricManager.BIOMETRIC_SUCCESS);
            }
        }
        return result;
    }

    /**
     * Returns true if some form of biometric authentication hardware is available.
     *
     * @param context The context used
     */
    public static boolean isHardwareDetected(final Context context) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                final FingerprintManager fingerprintMgr = getFingerprintManager(context);
                result = (fingerprintMgr != null && fingerprintMgr.isHardwareDetected());
            }
            else {  // On Android 10+ use the BiometricManager (androidx wrapper).
                // Every result other than BIOMETRIC_ERROR_NO_HARDWARE, including no enrollment,
                // counts as hardware present.
                result = (canAuthenticateBiometrics(context) != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE);
            }
        }
        return result;
    }

    /**
     * Returns true if user had enrolled for a biometric factor.
     *
     * @param context The context used
     */
    public static boolean hasEnrolledBiometrics(final Context context) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                final FingerprintManager fingerprintMgr = getFingerprintManager(context);
                result = (fingerprintMgr != null && fingerprintMgr.hasEnrolledFingerprints());
            }
            else {  // On Android 10+ use the BiometricManager (androidx wrapper).
                // Every result other than BIOMETRIC_ERROR_NONE_ENROLLED counts as enrolled, so on
                // its own this can be true without hardware. isBiometricAuthAvailable asks for
                // BIOMETRIC_SUCCESS instead.
                result = (canAuthenticateBiometrics(context) != BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
            }
        }
        return result;
    }

    /**
     * @param context The context used
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static int canAuthenticateBiometrics(final Context context) {
        return BiometricManager.from(context).canAuthenticate();
    }

    /**
     * @return True if device supports Face Unlock biometric authentication; otherwise False
     *
     * @param context The context used
     */
    public static boolean hasFaceUnlock(final Context context) {
        boolean result = false;
        // FEATURE_FACE is only queried from Android 10 on; earlier versions always report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final PackageManager pkgMgr = context.getPackageManager();
            result = pkgMgr.hasSystemFeature(PackageManager.FEATURE_FACE);
        }
        return result;
    }

    /**
     * If biometric auth is enabled, then store master pwd.
     *
     * @param context Used context
     */
    public static void updateMasterPwdFromEncrKeyRec(final Context context) {
        // Writes only while biometric auth is enabled, so a disabled feature never gets a stored
        // password.
        if (MyPreferencesMgr.useBiometricAuth(context)) {
            final BiometricAuthMgr fpMgr = getSharedInstance(context);
            fpMgr.storeMasterPassword(RecordMgr.getEncrKeyRec().getMasterPwdAsBa());
        }
    }

    public static void vibrateFingerprintError(final Context context) {
        final Vibrator v = context.getSystemService(Vibrator.class);
        // Pattern timings are in milliseconds: wait 0, vibrate 30, pause 100, vibrate 30. A repeat
        // index of -1 plays it once.
        v.vibrate(FP_ERROR_VIBRATE_PATTERN, -1);
    }

    public static void vibrateFingerprintSuccess(final Context context) {
        final Vibrator v = context.getSystemService(Vibrator.class);
        v.vibrate(FP_SUCCESS_VIBRATE_PATTERN, -1);
    }

    private static BiometricAuthMgr sSharedInstance;
    public static BiometricAuthMgr getSharedInstance(final Context context) {
        if (sSharedInstance == null) {
            sSharedInstance = new BiometricAuthMgr();
        }
        // The context is replaced on every call, so the shared instance always works with the
        // application context of the most recent caller for its preferences.
        sSharedInstance.mContext = context.getApplicationContext();
        return sSharedInstance;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void createKeyForBiometricAuth() throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return; // OS version does not supports biometric authentication.
        }

        // Clear the stored init vector; a new one is saved with the next cipher of the new key.
        {
            // Clearing the IV must happen before the new key exists, so that
            // initBiometricAuthCipher treats the next cipher as the first one for the new key and
            // saves its IV.
            MyPreferencesMgr.setBytePref(mContext, IV_PREF, null);
        }
        B5CryptoUtils.createKeyInKeyStoreForBiometricAuth();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public BiometricPromptCompat authenticateForEncryption(final AppCompatActivity activity,
                                                           final AuthenticationCallback userCallback)
            throws Exception {
        BiometricPromptCompat result = null;

        // .. if below Q(29)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            // Display the FingerprintDialogFragment to authenticate the user (used for encryption).
            final FingerprintAuthDialogFrag authDialogFragment = authenticationDialog(
                    Cipher.ENCRYPT_MODE,
                    new FingerprintAuthDialogFrag.Callback() {
                        @Override
                        public void onFingerprintAuthenticated(final boolean success,
                                                               @Nullable Cipher cipher,
                                                               @Nullable CharSequence error) {
                            userCallback.onBiometricAuthenticated(success, cipher, error);
                        }
                    }
            );
            result = new BiometricPromptCompat(authDialogFragment);
            authDialogFragment.setDialogTitle(R.string.biometric_auth_dialog_setup_title);
            authDialogFragment.setCancelButtonTitle(R.string.CancelBtn);

            // The tag lets the fragment manager keep track of the dialog. The decryption dialog
            // uses the same tag.
            authDialogFragment.show(activity.getSupportFragmentManager(), AUTH_DIALOG);
        }
        else  {  // Otherwise use the BiometricPrompt.
            final PromptInfo.Builder promptBuilder =
                    new PromptInfo.Builder()
                            .setTitle(mContext.getString(R.string.biometric_auth_dialog_setup_title))
                            .setNegativeButtonText(mContext.getString(R.string.CancelBtn))
                            .setConfirmationRequired(false);
            final BiometricPrompt biometricPrompt =
                    new BiometricPrompt(activity,
                            TaskExecutors.MAIN_THREAD,
                            new BiometricPrompt.AuthenticationCallback() {
                                @Override
                                public void onAuthenticationError(int errorCode, CharSequence errString) {
                                    // All three cancellation codes report a null error, so the
                                    // caller can tell a deliberate cancel, including the negative
                                    // button, from a real failure that it should display.
                                    switch (errorCode) {
                                        case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                                        case BiometricPrompt.ERROR_USER_CANCELED:
                                        case BiometricPrompt.ERROR_CANCELED: {
                                            errString = null;
                                            break;
                                        }
                                    }
                                    userCallback.onBiometricAuthenticated(false, null, errString);
                                }

                                @Override
                                public void onAuthenticationSucceeded(final BiometricPrompt.AuthenticationResult result) {
                                    // The cipher returned is the one passed in the CryptoObject,
                                    // now usable because the biometric check passed. It is what
                                    // storeMasterKey expects as encrCipher.
                                    userCallback.onBiometricAuthenticated(true,
                                                                          result.getCryptoObject().getCipher(),
                                                                          null);
                                }
                            }
                    );

            // Create request (forces the biometric factor (e.g. fingerprint or face) check.
            final Cipher cipher = initBiometricAuthCipher(Cipher.ENCRYPT_MODE);
            biometricPrompt.authenticate(promptBuilder.build(), new BiometricPrompt.CryptoObject(cipher));
            result = new BiometricPromptCompat(biometricPrompt);
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public BiometricPromptCompat authenticateForDecryption(final AppCompatActivity activity,
                                                           final AuthenticationCallback userCallback)
            throws Exception {
        BiometricPromptCompat result = null;

        // .. if below Q(29)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Display the FingerprintDialogFragment to authenticate the user (used for decryption).
            final FingerprintAuthDialogFrag authDialogFragment = authenticationDialog(
                    Cipher.DECRYPT_MODE,
                    new FingerprintAuthDialogFrag.Callback() {
                        @Override
                        public void onFingerprintAuthenticated(final boolean success,
                                                               @Nullable Cipher cipher,
                                                               @Nullable CharSequence error) {
                            userCallback.onBiometricAuthenticated(success, cipher, error);
                        }
                    }
            );
            result = new BiometricPromptCompat(authDialogFragment);
            authDialogFragment.setDialogTitle(R.string.biometric_auth_dialog_title);
            // The cancel button of the pre-Android 10 dialog is labelled as the master password
            // fallback, matching the negative button of the prompt below.
            authDialogFragment.setCancelButtonTitle(R.string.biometric_auth_enter_master_pwd);

            authDialogFragment.show(activity.getSupportFragmentManager(), AUTH_DIALOG);
        }
        else  {  // Otherwise use the BiometricPrompt.
            final PromptInfo.Builder promptBuilder =
                    new PromptInfo.Builder()
                            .setTitle(mContext.getString(R.string.biometric_auth_dialog_title))
                            .setNegativeButtonText(mContext.getString(R.string.biometric_auth_enter_master_pwd))
                            .setConfirmationRequired(false);
            final BiometricPrompt biometricPrompt =
                    new BiometricPrompt(activity,
                            TaskExecutors.MAIN_THREAD,
                            new BiometricPrompt.AuthenticationCallback() {
                                @Override
                                public void onAuthenticationError(int errorCode, CharSequence errString) {
                                    // Here the negative button means the user chose to enter the
                                    // master password, so it gets a null error like the other
                                    // cancellations and the caller can fall back to the password.
                                    switch (errorCode) {
                                        case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                                        case BiometricPrompt.ERROR_USER_CANCELED:
                                        case BiometricPrompt.ERROR_CANCELED: {
                                            errString = null;
                                            break;
                                        }
                                    }
                                    userCallback.onBiometricAuthenticated(false, null, errString);
                                }

                                @Override
                                public void onAuthenticationSucceeded(final BiometricPrompt.AuthenticationResult result) {
                                    userCallback.onBiometricAuthenticated(true,
                                            result.getCryptoObject().getCipher(),
                                            null);
                                }
                            }
                    );

            // Create request (forces the biometric factor (e.g. fingerprint or face) check.
            final Cipher cipher = initBiometricAuthCipher(Cipher.DECRYPT_MODE);
            biometricPrompt.authenticate(promptBuilder.build(), new BiometricPrompt.CryptoObject(cipher));
            result = new BiometricPromptCompat(biometricPrompt);
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void storeMasterKey(final Cipher encrCipher, final byte[] masterKey)
            throws Exception {
        // encrCipher must be an ENCRYPT_MODE cipher from a successful authentication. The keystore
        // key needs user authentication, so a cipher that never went through the prompt is
        // refused.
        final byte[] encrMasterKey = encrCipher.doFinal(masterKey);
        MyPreferencesMgr.setBytePref(mContext, ENCR_MASTER_KEY, encrMasterKey);
        MyPreferencesMgr.setBytePref(mContext, IV_PREF, encrCipher.getIV());
    }

    /**
     * Retrieve master key in decrypted form.
     *
     * @param decryptCipher Decryption cipher used to decrypt the stored encrypted master key
     * @return Master key in decrypted form
     * @throws Exception
     */
    @TargetApi(Build.VERSION_CODES.M)
    public byte[] retrieveMasterKey(final Cipher decryptCipher) throws Exception {
        final byte[] encrMasterKey = MyPreferencesMgr.getBytePref(mContext, ENCR_MASTER_KEY);
        // The cipher must be a DECRYPT_MODE cipher built with the same stored IV that encrypted
        // this value.
        final byte[] masterKey =  decryptCipher.doFinal(encrMasterKey);
        return masterKey;
    }

    public void storeOverviewKey(final byte[] masterKey, final byte[] overviewKey) throws Exception {
        // The overview key is wrapped in software with the master key, not with the keystore key.
        // Reading it back therefore needs retrieveMasterKey to succeed first.
        final byte[] encrOverviewKey = EncryptionUtils.encrypItemKey(overviewKey, masterKey);
        MyPreferencesMgr.setBytePref(mContext, ENCR_OVERVIEW_KEY, encrOverviewKey);
    }

    public byte[] retrieveOverviewKey(final byte[] masterKey) throws Exception {
        final byte[] encrOverviewKey = MyPreferencesMgr.getBytePref(mContext, ENCR_OVERVIEW_KEY);
        final byte[] overviewKey =  EncryptionUtils.decrypItemKey(encrOverviewKey, masterKey);
        return overviewKey;
    }

    public void storeMasterPassword(final byte[] masterPwd) {
        MyPreferencesMgr.setBytePref(mContext, ENCR_MASTER_PWD, masterPwd);
    }

    public byte[] retrieveMasterPassword() {
        return MyPreferencesMgr.getBytePref(mContext, ENCR_MASTER_PWD);
    }

    public void clearSecrets() {
        // Only the master key and password are removed. The stored overview key and IV stay, but
        // the overview key cannot be read without the master key.
        MyPreferencesMgr.setBytePref(mContext, ENCR_MASTER_KEY, null);
        MyPreferencesMgr.setBytePref(mContext, ENCR_MASTER_PWD, null);
    }

    public void clearSecretsAndSettings() {
        // The flag is turned off before the secrets are removed, so updateMasterPwdFromEncrKeyRec
        // will not write the password back afterwards.
        MyPreferencesMgr.setUseBiometricAuth(mContext, false);
        clearSecrets();
    }

    /**
     * Initializes a cipher with the biometric key from the Android Keystore.
     *
     * @param opmode Cipher operation mode (encryption or decryption)
     * @return The initialized cipher
     * @throws Exception
     */
    @TargetApi(Build.VERSION_CODES.M)
    public Cipher initBiometricAuthCipher(final int opmode) throws Exception {
        final byte[] initializationVector = MyPreferencesMgr.getBytePref(mContext, IV_PREF);

        // KEY_NAME is the alias under which the biometric key is looked up in the Android
        // Keystore.
        final SecretKey key = B5CryptoUtils.getKeyFromKeystore(KEY_NAME);

        // Check if user authentication is required (was given on key creation).
        final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(key.getAlgorithm(),
                                                                               "AndroidKeyStore");
        KeyInfo keyInfo = (KeyInfo) secretKeyFactory.getKeySpec(key, KeyInfo.class);
        // A key not bound to user authentication would work without any biometric check, so it is
        // refused here instead of producing a cipher.
        if (!keyInfo.isUserAuthenticationRequired()) {
            throw new InvalidKeyException("User authentication needs to be required for biometric factors");
        }

        Cipher cipher = B5CryptoUtils.initCipherWithSecretKeyForBiometrics(key,
                                                                           opmode,
                                                                           opmode == Cipher.ENCRYPT_MODE
                                                                                   ? null : initializationVector);
        // Every encryption cipher picks a fresh IV, which storeMasterKey saves together with the
        // encrypted master key; decryption ciphers reuse the stored IV. The stored master key can
        // only be decrypted with the IV in force when it was encrypted.
        if (initializationVector == null) {
            // Store the init vector of the new cipher obj.
            MyPreferencesMgr.setBytePref(mContext, IV_PREF, cipher.getIV());
        }
        return cipher;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private FingerprintAuthDialogFrag authenticationDialog(final int opmode,
                                                           final FingerprintAuthDialogFrag.Callback callback)
            throws Exception {

        // Set up the crypto object for later (used with FingerprintManager).
        final Cipher cipher = initBiometricAuthCipher(opmode);

        // Create the dialog fragment with the cipher and callback.
        final FingerprintAuthDialogFrag fpAuthDialogFragment = new FingerprintAuthDialogFrag();
        fpAuthDialogFragment.setCipher(cipher);
        fpAuthDialogFragment.setCallback(callback);
        return fpAuthDialogFragment;
    }

    /**
     * Helper accessor to the fingerprint manager (if it exists on API 23+).
     *
     * @param context The calling context (necessary to access system services)
     * @return Returns an instance of FingerprintManager from the android.os package (if API 23 or up)
     */
    @Nullable
    private static FingerprintManager getFingerprintManager(final Context context) {
        return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }


    ////////////////
    // Constructors
    private BiometricAuthMgr() {
    }
}
