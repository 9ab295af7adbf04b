/*
 * Keeps the filling settings screen in step with the system autofill service and the accessibility
 * service, and stores the related app options. updatePreferences reads the live service state on
 * create and on every resume, so changes made in system settings show up on return. It then calls
 * updatePrefsForFillingServices, which enables the dependent switches only while a filling service
 * is on. Clicks either switch a service off directly, open a dialog to turn it on, or enable or
 * tear down autofill preview.
 */
package com.landeria.onepassword.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.autofill.AutofillManager;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.autofillpreview.AutofillPreviewPreferenceMgr;
import com.landeria.onepassword.b5.autofillpreview.EnableAutofillPreviewProgressDialog;
import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.Utils;

public class SettingsFillingFrag extends SettingsFrag {
	private static final String AUTOFILL_PREF = "enable_autofill_pref";
	private static final String ACCESSIBILITY_PREF = "enable_accessibility_pref";
	private static final String AUTOCOPY_TOTP_PREF = "enable_autocopy_totp";
	private static final String ENABLE_AUTOFILL_PREVIEW = "enable_autofill_preview";
	private static final String SHOW_AUTOFILL_SUGGESTIONS_IN_DROPDOWN = "show_autofill_suggestions_in_dropdown";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updatePreferences();
	}

    @Override
    public void onResume() {
        super.onResume();
		updatePreferences();
    }

	@Override
	public boolean onPreferenceClick(Preference preference) {
		final String key = preference.getKey();

		// The autofill branch runs only on Android O and above, where AutofillManager exists.
		// Below O a click on this key falls through the remaining key checks and does nothing.
		if (AUTOFILL_PREF.equals(key) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final SwitchPreference autofillPref = (SwitchPreference)preference;
			// A checked switch means autofill is on, so the click turns the service off at once
			// and refreshes the dependents. An unchecked switch opens a dialog instead of changing
			// anything here.
			if (autofillPref.isChecked()) {
				final AutofillManager autofilManager = requireContext().getSystemService(AutofillManager.class);
				autofilManager.disableAutofillServices();
				autofillPref.setChecked(false);
				SwitchPreference accessibilityPref = (SwitchPreference)findPreference(ACCESSIBILITY_PREF);
				updatePrefsForFillingServices(autofillPref, accessibilityPref);
			}
			else {
				ActivityHelper.showDialogAutofill(this.requireActivity());
			}
		}
		else if (ACCESSIBILITY_PREF.equals(key)) {
			ActivityHelper.showDialogAccessibility(this.requireActivity());
		}
		else if (ENABLE_AUTOFILL_PREVIEW.equals(key)) {
			SwitchPreference enableAutofillPreviewPref = (SwitchPreference)preference;
			if (!enableAutofillPreviewPref.isChecked()) {
				// Turning preview on is handed to a progress dialog that receives the switch
				// itself.
				new EnableAutofillPreviewProgressDialog(requireContext(), enableAutofillPreviewPref).show();
			}
			else {
				// Turning preview off deletes the stored preview records and its key-store key,
				// saves the preference as off, then writes a timestamped summary to the app log.
				DbAdapter.getDbAdapter(requireContext()).getRecordMgrAutofillPreview().wipeOutData();
				B5CryptoUtils.removeAutofillPreviewKey();

				String msg = "Disabling autofill feature...";
				String tmpLog = msg + "\nWiped out autofill preview data.";
				tmpLog += "\nRemoved security key from the key store.";
				AutofillPreviewPreferenceMgr.saveAutofillPreviewPref(requireContext(), false);

				tmpLog += "\nAutofillPreview feature is disabled";
				Utils.saveAppLogToFile(requireContext(), "\n" + Utils.mDateFormatHHMMSS_DR.format(System.currentTimeMillis()) + tmpLog);
				enableAutofillPreviewPref.setChecked(false);
			}
		}
		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Only these two keys are saved and accepted with true. Every other key returns false,
		// which refuses the change.
		switch (preference.getKey()) {
			case AUTOCOPY_TOTP_PREF:
				MyPreferencesMgr.setAutoCopyTotpAfterFilling(requireContext(), (boolean)newValue);
				return true;

			case SHOW_AUTOFILL_SUGGESTIONS_IN_DROPDOWN:
				MyPreferencesMgr.setShowAutofillSuggestionsInDropdown(requireContext(), (boolean)newValue);
				return true;
		}
		return false;
	}

	/**
	 * Assumes the preference screen is already inflated; each findPreference may return null when
	 * a key is absent, and every use below checks for that.
	 */
	private void updatePreferences() {
		Activity activity = getActivity();

		SwitchPreference autofillPref = (SwitchPreference)findPreference(AUTOFILL_PREF);
		SwitchPreference showSuggestionsPref = (SwitchPreference)findPreference(SHOW_AUTOFILL_SUGGESTIONS_IN_DROPDOWN);

		if (autofillPref != null) {
			// The switch is usable only where the device supports autofill. It shows checked only
			// when autofill is enabled and a service is selected. Below O, or while detached, it
			// is disabled.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity != null) {
				final AutofillManager autofilManager = activity.getSystemService(AutofillManager.class);
				autofillPref.setEnabled(autofilManager.isAutofillSupported());
				autofillPref.setChecked(autofilManager.isEnabled() && autofilManager.hasEnabledAutofillServices());
			}
			else {
				autofillPref.setEnabled(false);
			}
		}

		if (showSuggestionsPref != null) {
			// The dropdown option is visible only above API 29 (Q).
			showSuggestionsPref.setVisible(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q);
		}

		SwitchPreference accessibilityPref = (SwitchPreference)findPreference(ACCESSIBILITY_PREF);
		if (accessibilityPref != null) {
			// The accessibility switch is shown only when the resource flag is true and the
			// fragment is attached; otherwise it is hidden.
			if (getResources().getBoolean(R.bool.accessibility_service_enabled) && activity != null) {
				accessibilityPref.setChecked(Utils.isAccessibilityEnabled(activity));
				accessibilityPref.setVisible(true);
			}
			else {
				accessibilityPref.setVisible(false);
			}
		}

		updatePrefsForFillingServices(autofillPref, accessibilityPref);
	}

	private void updatePrefsForFillingServices(SwitchPreference autofillPref, SwitchPreference accessibilityPref) {

		SwitchPreference autocopyTotpPref = (SwitchPreference)findPreference(AUTOCOPY_TOTP_PREF);
		SwitchPreference enableAutofillPreviewPref = (SwitchPreference)findPreference(ENABLE_AUTOFILL_PREVIEW);
		SwitchPreference showSuggestions = (SwitchPreference)findPreference(SHOW_AUTOFILL_SUGGESTIONS_IN_DROPDOWN);

		if (enableAutofillPreviewPref != null) {
			// An unsupported preview feature is removed from the screen. Later calls then find
			// null for it and skip it.
			if (!AutofillPreviewPreferenceMgr.isAutofillPreviewFeatureSupported(getContext())) {
				this.getPreferenceScreen().removePreference(enableAutofillPreviewPref);
				enableAutofillPreviewPref = null;
			}
		}

		boolean isAutofillEnabled = (autofillPref != null && autofillPref.isChecked());
		boolean isAccessibilityEnabled = (accessibilityPref != null && accessibilityPref.isChecked());

		// Dependents follow either service. The dropdown switch is stricter: it is enabled only
		// while autofill itself is on, since accessibility alone is not enough.
		if (isAutofillEnabled || isAccessibilityEnabled) {
			if (autocopyTotpPref != null) {
				autocopyTotpPref.setEnabled(true);
				autocopyTotpPref.setChecked(MyPreferencesMgr.autocopyTotpAfterFilling(this.getActivity()));
			}

			if (enableAutofillPreviewPref != null) {
				enableAutofillPreviewPref.setEnabled(true);
				enableAutofillPreviewPref.setChecked(MyPreferencesMgr.isAutofillPreviewEnabled(this.getActivity()));
			}

			if (showSuggestions != null) {
				showSuggestions.setEnabled(isAutofillEnabled);
				showSuggestions.setChecked(MyPreferencesMgr.shouldShowAutofillSuggestionsInDropdown(requireContext()));
			}
		}
		else {
			// With both services off, the dependents are only disabled; their checked state is
			// left as it was.
			if (autocopyTotpPref != null) {
				autocopyTotpPref.setEnabled(false);
			}
			if (enableAutofillPreviewPref != null) {
				enableAutofillPreviewPref.setEnabled(false);
			}
			if (showSuggestions != null) {
				showSuggestions.setEnabled(false);
			}
		}
	}

	@Override
	protected int getPreferencesResId() {
		return R.xml.prefs_filling;
	}
}
