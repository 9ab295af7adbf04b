/*
 * Preference screen with biometric unlock, autofill and accessibility switches.
 * onCreatePreferences inflates prefs_welcome, and onCreate registers this fragment as the change
 * listener. onResume syncs the switches with the device management policy, the biometric hardware,
 * the system autofill state and the accessibility state. onPreferenceChange intercepts user
 * toggles. Turning biometric unlock on starts authentication, and onBiometricAuthenticated then
 * stores the key material or reverts the switch. Autofill and accessibility changes are handed to
 * system dialogs instead of flipping the switch directly.
 */
package com.landeria.onepassword.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.autofill.AutofillManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.landeria.onepassword.R;
import com.landeria.onepassword.mgr.BiometricAuthMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.model.EncrKeyRec;
import com.landeria.onepassword.support.Utils;

import javax.crypto.Cipher;

/**
 * Settings fragment that shows the biometric auth, autofill and accessibility switches.
 */
public class WelcomeSettingsFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener, BiometricAuthMgr.AuthenticationCallback {

    private static final String AUTOFILL_PREF = "enable_autofill_pref";
    private static final String ACCESSIBILITY_PREF = "enable_accessibility_pref";
    private static final String USE_BIOMETRIC_AUTH_PREF = "useFingerprint";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // super.onCreate has already run onCreatePreferences, so the screen is populated here.
        // Only direct children of the screen get this listener.
        PreferenceScreen prefScreen = getPreferenceScreen();
        int preferenceCount = prefScreen.getPreferenceCount();
        for (int i = 0; i < preferenceCount; i++) {
            Preference pref = prefScreen.getPreference(i);
            pref.setOnPreferenceChangeListener(this);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.prefs_welcome);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setScrollbarFadingEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        final Activity activity = getActivity();

        SwitchPreference biometricAuth = (SwitchPreference) findPreference(USE_BIOMETRIC_AUTH_PREF);
        SwitchPreference autofillPref = (SwitchPreference) findPreference(AUTOFILL_PREF);
        SwitchPreference accessibilityPref = (SwitchPreference) findPreference(ACCESSIBILITY_PREF);

        //take into account MDM settings
        if (activity != null) {
            ActivityHelper.refreshMdmSettings(activity);
            // When policy forbids biometric unlock, the switch is forced off, made unclickable and
            // labelled with the admin message.
            if (!MyPreferencesMgr.isBiometricAuthAllowed(activity)) {
                if (biometricAuth != null) {
                    biometricAuth.setChecked(false);
                    biometricAuth.setEnabled(false);
                    biometricAuth.setSummaryOff(R.string.admin_disabled_message);
                }
            }
        }

        //hide Biometric Auth switch on devices that don't support
        if (biometricAuth != null) {
            biometricAuth.setVisible(BiometricAuthMgr.isHardwareDetected(activity));
        }

        //check checkbox only if OP autofill service is selected and AutofillManager is enabled
        if (autofillPref != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity != null) {
            AutofillManager afm = activity.getSystemService(AutofillManager.class);
            autofillPref.setChecked(afm.isEnabled() && afm.hasEnabledAutofillServices());
            autofillPref.setVisible(afm.isAutofillSupported());
        }

        //check checkbox if Accessibility Service is enabled
        if (accessibilityPref != null && this.getResources().getBoolean(R.bool.accessibility_service_enabled)
                && activity != null) {
            accessibilityPref.setChecked(Utils.isAccessibilityEnabled(activity));
            accessibilityPref.setVisible(true);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // A toggle to the value the switch already holds is accepted with no side effects.
        if ((preference instanceof SwitchPreference)
                && ((SwitchPreference) preference).isChecked() == ((Boolean) newValue).booleanValue()) {
            return true;
        }

        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        String prefKey = preference.getKey();

        // Without biometric hardware, this branch is skipped and the change is simply accepted.
        if (prefKey.equals(USE_BIOMETRIC_AUTH_PREF) && BiometricAuthMgr.isHardwareDetected(activity)) {
            //Intercept and defer this pref change until we've validated biometric auth

            boolean enableBiometricAuth = ((boolean) newValue);
            BiometricAuthMgr authMgr = BiometricAuthMgr.getSharedInstance(activity);
            if (enableBiometricAuth) {
                // With no enrolled biometrics, the dialog offers the system security settings.
                // Returning false keeps the switch off.
                if (!BiometricAuthMgr.hasEnrolledBiometrics(getActivity())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.biometric_auth_enroll_dialog_title);
                    builder.setMessage(R.string.biometric_auth_enroll_dialog_message);
                    builder.setPositiveButton(R.string.biometric_auth_enroll_btn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent enrollIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                            // The settings screen is started as a new task.
                            enrollIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(enrollIntent);
                        }
                    });
                    builder.setNeutralButton(R.string.Dismiss, null);
                    builder.show();
                    return false;
                }

                // Returning true after this block shows the switch as on before authentication
                // finishes. onBiometricAuthenticated unchecks it if authentication or storing
                // fails. If creating the key or starting the prompt throws, the switch stays off.
                try {
                    authMgr.createKeyForBiometricAuth();
                    authMgr.authenticateForEncryption(activity, this);
                } catch (Exception e) {
                    showBiometricAuthEnableErrorDialog(e.toString());
                    return false;
                }
            } else {
                // Turning the switch off clears the stored secrets, and the change is accepted.
                authMgr.clearSecrets();
            }

        } else if (prefKey.equals(AUTOFILL_PREF) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SwitchPreference pref = (SwitchPreference) preference;
            // isChecked still holds the old value, so checked means the user is turning autofill
            // off: the system autofill services are disabled and the change is accepted. Turning
            // it on only shows the dialog, and returning false keeps the switch off until onResume
            // reads the real state.
            if (pref.isChecked()) {
                getActivity().getSystemService(AutofillManager.class).disableAutofillServices();
                ((SwitchPreference) preference).setChecked(false);
            } else {
                //always leave unchecked and let the technical dialog handle autofill pref change
                ActivityHelper.showDialogAutofill(requireActivity());
                ((SwitchPreference) preference).setChecked(false);
                return false;
            }
        } else if (ACCESSIBILITY_PREF.equals(prefKey)) {
            //always leave unchecked and let the technical dialog handle accessibility pref change
            ActivityHelper.showDialogAccessibility(requireActivity());
            // Returning false keeps the switch unchanged; onResume later reflects whether the
            // service was actually enabled.
            return false;
        }

        return true;
    }

    private void showBiometricAuthEnableErrorDialog(CharSequence errStr) {
        // Appends the exception text to the generic error message in one alert.
        ActivityHelper.getAlertDialog(
                getActivity(),
                this.getString(R.string.biometric_auth_enable_error_title),
                this.getString(R.string.biometric_auth_enable_error_message) + ": " + errStr)
                .show();
    }

    @Override
    public void onBiometricAuthenticated(boolean isSuccessful, Cipher cipher, CharSequence errStr) {
        // After successful authentication, the master key is stored with the returned cipher,
        // followed by the master password and, for OPV records only, the overview key. Any
        // exception turns this into the failure path below.
        if (isSuccessful) {
            BiometricAuthMgr authMgr = BiometricAuthMgr.getSharedInstance(getActivity());

            //User accepted biometric auth dialog, so let's store secrets
            EncrKeyRec encrKeys = RecordMgr.getEncrKeyRec();
            try {
                authMgr.storeMasterKey(cipher, encrKeys.getMasterKeyBa());
                authMgr.storeMasterPassword(encrKeys.getMasterPwdAsBa());
                if (encrKeys.isOpv()) {
                    authMgr.storeOverviewKey(encrKeys.getMasterKeyBa(), encrKeys.getOverviewKeyBa());
                }
            } catch (Exception e) {
                isSuccessful = false;
                errStr = e.toString();
            }
        }

        // On failure, the switch is turned back off. The error dialog appears only when there is
        // message text, so a null or empty errStr reverts silently.
        if (!isSuccessful) {
            SwitchPreference biometricAuth = (SwitchPreference) findPreference(USE_BIOMETRIC_AUTH_PREF);
            biometricAuth.setChecked(false);
            if (!TextUtils.isEmpty(errStr))
                showBiometricAuthEnableErrorDialog(errStr);
        }
    }
}
