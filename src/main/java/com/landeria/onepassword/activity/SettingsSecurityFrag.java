/*
 * Drives the security settings screen: it keeps the PIN and biometric unlock switches from both
 * being on, shows summaries for the autolock and clipboard interval lists, and shows the
 * master-password timeout list only while one of those unlock methods is on. Turning biometrics on
 * takes two steps: onPreferenceChange creates a key and starts a prompt, then
 * onBiometricAuthenticated stores the secrets and flips the switch, while
 * isEnableBiometricAuthInProgress refuses a second attempt in between. PIN setup goes through
 * ChooseLockActivity and is checked in onActivityResult. onResume reapplies device-management
 * limits, which can disable either switch or the timeout list.
 */
package com.landeria.onepassword.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.landeria.onepassword.R;
import com.landeria.onepassword.mgr.BiometricAuthMgr;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.model.EncrKeyRec;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import javax.crypto.Cipher;

public class SettingsSecurityFrag extends SettingsFrag implements BiometricAuthMgr.AuthenticationCallback {

    /**
     * CHANGE_PWD_PREF and CHANGE_MP_PREF hold the same key, so either name matches the
     * change-password row.
     */
    private static final String CHANGE_PWD_PREF = "changePwdWindow";
    private static final String AUTOLOCK_PREF = "autolockInterval";
    private static final String CLIPBOARD_PREF = "clearClipboardInterval";
    private static final String CHANGE_MP_PREF = "changePwdWindow";
    private static final String CHANGE_PIN_PREF = "usePinProtectionWindow";
    private static final String MP_TIMEOUT_PREF = "masterPasswordTimeout";
    /**
     * Value read for the master-password timeout when the shared preference is unset.
     */
    private static final String MP_TIMEOUT_DEFAULT = "0";
    private static final String USE_BIOMETRIC_AUTH_PREF = "useFingerprint";
    private static final String USE_PIN_PREF = "usePinProtection";

    private SwitchPreference useBiometricAuthPref;
    private SwitchPreference usePinProtectionPref;
    private ListPreference mpTimeoutPref;
    /**
     * Set while a biometric enable attempt is pending. It stays set from the tap until the prompt
     * result, the enroll dialog's dismissal or a setup exception, and any switch change during
     * that time is refused.
     */
    private boolean isEnableBiometricAuthInProgress = false;
    /**
     * Handle to the pending prompt, kept so a configuration change can cancel it; it is cleared
     * when a result arrives.
     */
    private BiometricAuthMgr.BiometricPromptCompat mBiometricPromptCompat;

    @Override
    protected int getPreferencesResId() {
        return R.xml.prefs_security;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        useBiometricAuthPref = (SwitchPreference) findPreference(USE_BIOMETRIC_AUTH_PREF);
        usePinProtectionPref = (SwitchPreference) findPreference(USE_PIN_PREF);
        mpTimeoutPref = (ListPreference) findPreference(MP_TIMEOUT_PREF);

        // The PIN switch may be stored as on although no PIN was saved. It is shown as on only
        // when PIN protection is set and a PIN exists.
        if (!MyPreferencesMgr.pinProtected(activity) || TextUtils.isEmpty(MyPreferencesMgr.getPin(activity))) {
            usePinProtectionPref.setChecked(false);
        }

        if (useBiometricAuthPref != null) {
            // Without biometric hardware the switch is disabled, and its summary gives the OS text
            // before Android M or the unavailable text otherwise.
            if (!BiometricAuthMgr.isHardwareDetected(activity)) {
                useBiometricAuthPref.setEnabled(false);

                String errorMessage = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? activity.getString(R.string.biometric_auth_unsupported_os_summary_message) :
                        activity.getString(R.string.biometric_auth_unavailable_summary_message);
                useBiometricAuthPref.setSummary(errorMessage);
            } else {
                // Biometrics show as off when nothing is enrolled or the PIN switch is on. If
                // biometrics still show as on, the PIN switch is turned off, so at most one of the
                // two is checked.
                if (!BiometricAuthMgr.hasEnrolledBiometrics(activity) || usePinProtectionPref.isChecked()) {
                    useBiometricAuthPref.setChecked(false);
                }

                if (useBiometricAuthPref.isChecked()) {
                    usePinProtectionPref.setChecked(false);
                }
            }
        }

        Preference changePwdPref = findPreference(CHANGE_MP_PREF);
        // The change-password row is made visible only outside B5-only mode.
        if (changePwdPref != null && !MyPreferencesMgr.isB5OnlyMode(activity)) {
            changePwdPref.setVisible(true);
        }

        Preference autolockPref = findPreference(AUTOLOCK_PREF);
        // "-999" is the default here, so an unset interval is summarised as never.
        updateListPrefSummary(autolockPref, autolockPref.getSharedPreferences().getString(autolockPref.getKey(), "-999"), R.string.AutolockIntervalSummary, R.array.AutolockIntervalValuesMin, R.array.AutolockIntervalEntriesMin);

        Preference clipboardPref = findPreference(CLIPBOARD_PREF);
        updateListPrefSummary(clipboardPref, clipboardPref.getSharedPreferences().getString(clipboardPref.getKey(), "-999"),
                R.string.ClearClipboardIntervalSummary,
                R.array.ClipboardIntervalValuesSec, R.array.ClipboardIntervalEntriesSec);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A pending prompt is cancelled and dropped on rotation or any other configuration change.
        if (mBiometricPromptCompat != null) {
            mBiometricPromptCompat.cancel();
            mBiometricPromptCompat = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume so that device-management changes made while the screen was away are
        // reflected.
        checkMdmRelatedPrefs();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reached after ChooseLockActivity returns. If PIN protection is set but no PIN was saved,
        // the user is told to set one, the switch goes off and protection falls back to the master
        // password. With a PIN saved, the PIN switch goes on and biometrics goes off.
        if (MyPreferencesMgr.pinProtected(getActivity())) {
            //setting pin complete, check if valid
            if (TextUtils.isEmpty(MyPreferencesMgr.getPin(getActivity()))) {
                ActivityHelper.showToast(getActivity(), R.string.SetPinMsg);
                usePinProtectionPref.setChecked(false);
                MyPreferencesMgr.setMasterPwdProtected(getActivity());
            } else {
                usePinProtectionPref.setChecked(true);

                if (useBiometricAuthPref != null) {
                    useBiometricAuthPref.setChecked(false);
                }
            }
        } else if (!MyPreferencesMgr.pinProtected(getActivity())) {
            usePinProtectionPref.setChecked(false);
        }

        // The timeout list's visibility and summary depend on the two switches just updated.
        updateMpTimeoutPreference(mpTimeoutPref.getSharedPreferences().getString(mpTimeoutPref.getKey(), MP_TIMEOUT_DEFAULT));
    }

    @Override
    public void onBiometricAuthenticated(boolean success, Cipher cipher, CharSequence errString) {
        // The prompt has finished either way, so there is nothing left to cancel.
        mBiometricPromptCompat = null;
        if (success) {
            BiometricAuthMgr biometricAuthMgr = BiometricAuthMgr.getSharedInstance(getContext());
            EncrKeyRec encrKeyRec = RecordMgr.getEncrKeyRec();
            // After a successful prompt, the returned cipher stores the master key, then the
            // master password, and also the overview key when isOpv is true. Any exception turns
            // the result into a failure whose message is the stack trace, and the exception is
            // logged.
            try {
                biometricAuthMgr.storeMasterKey(cipher, encrKeyRec.getMasterKeyBa());
                biometricAuthMgr.storeMasterPassword(encrKeyRec.getMasterPwdAsBa());
                if (encrKeyRec.isOpv()) {
                    biometricAuthMgr.storeOverviewKey(encrKeyRec.getMasterKeyBa(), encrKeyRec.getOverviewKeyBa());
                }
            } catch (Exception e) {
                success = false;
                errString = Utils.getStacktraceString(e);
                Utils.saveBiometricAuthExceptionToAppLog(getActivity(), e);
            }
        }

        // The switch follows the final outcome, because onPreferenceChange returned false and left
        // it unchanged. A failure with an empty error string shows no dialog.
        useBiometricAuthPref.setChecked(success);
        if (success) {
            usePinProtectionPref.setChecked(false);
        } else if (!TextUtils.isEmpty(errString)) {
            showBiometricAuthEnableErrorDialog(errString);
        }
        updateMpTimeoutPreference(mpTimeoutPref.getSharedPreferences().getString(mpTimeoutPref.getKey(), MP_TIMEOUT_DEFAULT));

        // Cleared last, so a new attempt is accepted only after the switch and the timeout list
        // are settled.
        isEnableBiometricAuthInProgress = false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String prefKey = preference.getKey();

        // Both change rows open ChooseLockActivity with password verification required, and the
        // change-password row also asks for alpha mode. Request code 0 brings the result back to
        // onActivityResult.
        if (prefKey.equals(CHANGE_PIN_PREF) || prefKey.equals(CHANGE_PWD_PREF)) {
            Bundle extars = new Bundle();
            extars.putBoolean("com.landeria.onepassword.requirepwdverification", true);

            Intent ihChooseLock = new Intent(getActivity(), ChooseLockActivity.class);
            if (prefKey.equals(CHANGE_PWD_PREF))
                extars.putBoolean("com.landeria.onepassword.usealphamode", true);

            ihChooseLock.putExtras(extars);
            startActivityForResult(ihChooseLock, 0);
        }
        // Refreshed on every click, including clicks on other rows.
        updateMpTimeoutPreference(mpTimeoutPref.getSharedPreferences().getString(mpTimeoutPref.getKey(), MP_TIMEOUT_DEFAULT));

        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // A switch set to the value it already holds needs no side effects, so the change is
        // accepted at once.
        if ((preference instanceof SwitchPreference) &&
                ((SwitchPreference) preference).isChecked() == (boolean) newValue) {
            return true;
        }

        FragmentActivity activity = getActivity();
        String key = preference.getKey();

        if (key.equals(AUTOLOCK_PREF)) {
            updateListPrefSummary(preference, "" + newValue, R.string.AutolockIntervalSummary, R.array.AutolockIntervalValuesMin, R.array.AutolockIntervalEntriesMin);
            // The value is parsed as minutes. "-999" clears the autolock, and any other value sets
            // it.
            LockMgr.setAutolockIntervalMin(Integer.valueOf("" + newValue));

            if (("" + newValue).equals("-999")) {
                LockMgr.clearAutolock(activity);
            } else {
                LockMgr.setAutolock(activity);
            }
        } else if (key.equals(CLIPBOARD_PREF)) {
            updateListPrefSummary(preference, "" + newValue, R.string.ClearClipboardIntervalSummary, R.array.ClipboardIntervalValuesSec, R.array.ClipboardIntervalEntriesSec);

            // Choosing never for the clipboard fires an empty-clipboard event through
            // ActivityHelper.
            if (newValue.equals("-999")) {
                LogUtils.logMsg("clearClipboard set to Never, fire empty event");
                ActivityHelper.clearClipboardFireEmptyEvent(activity);
            }
        } else if (key.equals(MP_TIMEOUT_PREF)) {
            updateMpTimeoutPreference("" + newValue);
        } else if (key.equals(USE_PIN_PREF)) {
            // Turning the PIN on opens ChooseLockActivity, and the outcome is settled in
            // onActivityResult. Turning it off clears the stored PIN.
            if ((Boolean) newValue) {
                startActivityForResult(new Intent(activity, ChooseLockActivity.class), 0);
            } else {
                MyPreferencesMgr.setPin(activity, null);
            }
        } else if (key.equals(USE_BIOMETRIC_AUTH_PREF) && BiometricAuthMgr.isHardwareDetected(getActivity())) {
            // Returning false rejects this change while an enable attempt is pending.
            if (isEnableBiometricAuthInProgress) {
                return false;
            }

            boolean usePwdBiometric = (boolean) newValue;
            BiometricAuthMgr biometricAuthMgr = BiometricAuthMgr.getSharedInstance(activity);
            if (usePwdBiometric) {
                isEnableBiometricAuthInProgress = true;
                // With biometrics enrolled, a fresh key is created and an encryption prompt is
                // started, and its result arrives in onBiometricAuthenticated. If either step
                // throws, the in-progress flag is reset, the error is shown and the exception is
                // logged.
                if (BiometricAuthMgr.hasEnrolledBiometrics(activity)) {
                    try {
                        biometricAuthMgr.createKeyForBiometricAuth();
                        mBiometricPromptCompat = biometricAuthMgr.authenticateForEncryption((AppCompatActivity) activity, this);
                    } catch (Exception e) {
                        isEnableBiometricAuthInProgress = false;
                        showBiometricAuthEnableErrorDialog(e.toString());
                        Utils.saveBiometricAuthExceptionToAppLog(activity, e);
                    }
                } else {
                    // Without enrolled biometrics, a dialog offers the system security settings,
                    // and the in-progress flag is reset when the dialog is dismissed.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.biometric_auth_enroll_dialog_title);
                    builder.setMessage(R.string.biometric_auth_enroll_dialog_message);
                    builder.setOnDismissListener(dialog -> isEnableBiometricAuthInProgress = false);
                    builder.setPositiveButton(R.string.biometric_auth_enroll_btn, (dialog, which) -> {
                        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    });
                    builder.setNeutralButton(R.string.Dismiss, null);
                    builder.show();
                }

                // Enabling always returns false, so the switch stays off until
                // onBiometricAuthenticated sets it.
                return false;
            } else {
                // Turning biometrics off clears the stored secrets, and the change is accepted.
                biometricAuthMgr.clearSecrets();
            }
        }

        return true;
    }


    /**
     * Looks up the position of the value in the values array and fills the summary template with
     * the entry at the same position, so a match at index i uses entry i. A value not in the array
     * leaves the summary empty, and "-999" gives the never text.
     */
    private void updateListPrefSummary(Preference preference, String value, int summaryStringId, int prefValuesArrayId, int prefEntriesArrayId) {
        String[] prefValues;
        String[] prefEntries;
        String summary = "";

        if (!value.equals("-999")) {

            prefValues = getActivity().getResources().getStringArray(prefValuesArrayId);
            prefEntries = getActivity().getResources().getStringArray(prefEntriesArrayId);
            for (int i = 0; i < prefValues.length; i++) {
                if (value.equals(prefValues[i])) {
                    summary = Utils.getStringWithParams(getString(summaryStringId), prefEntries[i]);
                    break;
                }
            }
        } else {
            summary = getString(R.string.IntervalSummaryNever); //This setting .equals("-999");
        }

        preference.setSummary(summary);
    }

    /**
     * Hides the timeout list unless PIN or biometrics is checked. Otherwise the summary uses the
     * biometric template when biometrics is on and the PIN template if not, filled with the
     * matching entry. For a value not in the values array, it falls back to a plural string chosen
     * by the value parsed as an int, so "7" gives the plural form for 7 with "7" filled in.
     */
    private void updateMpTimeoutPreference(String mpTimeoutValue) {
        String[] prefValues = getResources().getStringArray(R.array.MasterPasswordTimeoutValues);
        String[] prefEntries = getResources().getStringArray(R.array.MasterPasswordTimeoutEntries);
        boolean isAnyUnlockMethodUsed = usePinProtectionPref.isChecked() || useBiometricAuthPref.isChecked();

        String summary = "";
        if (isAnyUnlockMethodUsed) {
            for (int i = 0; i < prefValues.length; i++) {
                if (mpTimeoutValue.equals(prefValues[i])) {
                    String summaryTemplate = useBiometricAuthPref.isChecked() ? getString(R.string.MasterPasswordTimeoutIntervalBiometrySummary) : getString(R.string.MasterPasswordTimeoutIntervalPINSummary);
                    summary = Utils.getStringWithParams(summaryTemplate, prefEntries[i]);
                    break;
                }
            }

            if (TextUtils.isEmpty(summary)) {
                int intValue = Integer.parseInt(mpTimeoutValue);
                summary = Utils.getStringWithParams(getResources().getQuantityString(R.plurals.MasterPasswordTimeoutIntervalDefaultSummary, intValue), mpTimeoutValue);
            }

            mpTimeoutPref.setSummary(summary);

            // Showing is delayed by the medium animation time on the main looper, while hiding is
            // immediate.
            new Handler(Looper.getMainLooper()).postDelayed(() -> mpTimeoutPref.setVisible(true), getResources().getInteger(android.R.integer.config_mediumAnimTime));
        } else {
            mpTimeoutPref.setVisible(false);
        }
    }

    /**
     * Refreshes the device-management settings. Each switch the admin forbids is unchecked,
     * disabled and given the admin summary; each allowed switch is re-enabled and its summary
     * cleared.
     */
    void checkMdmRelatedPrefs() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ActivityHelper.refreshMdmSettings(activity);
            if (useBiometricAuthPref != null) {
                if (!MyPreferencesMgr.isBiometricAuthAllowed(activity)) {
                    useBiometricAuthPref.setChecked(false);
                    useBiometricAuthPref.setEnabled(false);
                    useBiometricAuthPref.setSummary(R.string.admin_disabled_message);
                } else {
                    useBiometricAuthPref.setEnabled(true);
                    useBiometricAuthPref.setSummary(null);
                }
            }
            if (usePinProtectionPref != null) {
                if (!MyPreferencesMgr.isPinProtectionAllowed(activity)) {
                    usePinProtectionPref.setChecked(false);
                    usePinProtectionPref.setEnabled(false);
                    usePinProtectionPref.setSummary(R.string.admin_disabled_message);
                } else {
                    usePinProtectionPref.setEnabled(true);
                    usePinProtectionPref.setSummary(null);
                }
            }
            if (mpTimeoutPref != null) {
                // A positive admin timeout disables the list. Otherwise the list is re-enabled and
                // its selection moved to the stored minutes if they match an entry; if none
                // matches, the selection is left unchanged.
                if (MyPreferencesMgr.getMasterpasswordTimeoutMdm(activity) > 0) {
                    mpTimeoutPref.setEnabled(false);
                } else {
                    mpTimeoutPref.setEnabled(true);
                    String mpTimeoutValue = String.valueOf(MyPreferencesMgr.getMasterpasswordTimeoutMinutes(getContext()));
                    if (!mpTimeoutPref.getValue().equals(mpTimeoutValue)) {

                        final String[] valuesArray = getContext().getResources().getStringArray(R.array.MasterPasswordTimeoutValues);
                        for (int i = 0; i < valuesArray.length; i++) {
                            if (mpTimeoutValue.equals(valuesArray[i])) {
                                mpTimeoutPref.setValueIndex(i);
                                break;
                            }
                        }
                    }
                }

                // Recomputed last because the switches above may have just been unchecked.
                updateMpTimeoutPreference(mpTimeoutPref.getSharedPreferences().getString(mpTimeoutPref.getKey(), MP_TIMEOUT_DEFAULT));
            }
        }
    }

    private void showBiometricAuthEnableErrorDialog(CharSequence errString) {
        // The dialog is shown only while the fragment is visible, and the message appends the
        // error text after a colon.
        if (isVisible()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.biometric_auth_enable_error_title);
            builder.setMessage(getString(R.string.biometric_auth_enable_error_message) + ": " + errString);
            builder.setPositiveButton(R.string.Dismiss, null);
            builder.show();
        }
    }
}
