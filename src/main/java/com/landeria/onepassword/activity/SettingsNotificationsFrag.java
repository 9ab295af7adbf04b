/*
 * Mirrors the enabled state of three notification channels into switches and opens the system
 * settings page for a channel when its switch is tapped. The Watchtower switch may instead create
 * its channel and raise a compromised-items prompt. Whether that prompt is still pending is kept
 * in shouldShowCompromisedDialog. The flag is saved in the instance state and checked on resume,
 * so the prompt reappears after pause or recreation until one of its listeners clears it.
 */
package com.landeria.onepassword.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.landeria.onepassword.R;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.CommonConstants;

public class SettingsNotificationsFrag extends SettingsFrag {
	private static final String SHOULD_SHOW_COMPROMISED_DIALOG = "shouldShowCompromisedDialog";

	private static final String WATCHTOWER_NOTIF_PREF = "watchtower_notif";
	private static final String TOTP_NOTIF_PREF = "totp_notif";
	private static final String VAULTS_NOTIF_PREF = "vaults_notif";

	private AlertDialog compromisedDialog = null;
	/**
	 * Set true whenever the prompt is shown and cleared only by the dialog's listeners.
	 */
	boolean shouldShowCompromisedDialog = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The saved flag is restored after updatePreferences; onResume then uses it to show the
		// prompt again.
		updatePreferences();

		if (savedInstanceState != null) {
			shouldShowCompromisedDialog = savedInstanceState.getBoolean(SHOULD_SHOW_COMPROMISED_DIALOG);
		}
	}

    @Override
    public void onResume() {
        super.onResume();
		updatePreferences();

		if (shouldShowCompromisedDialog) {
			displayWatchtowerPrompt();
		}
    }

	@Override
	public void onPause() {
		super.onPause();
		// The flag is kept, so onResume shows the prompt again.
		if (compromisedDialog != null && compromisedDialog.isShowing()) {
			compromisedDialog.dismiss();
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SHOULD_SHOW_COMPROMISED_DIALOG, shouldShowCompromisedDialog);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Activity activity = getActivity();

			String prefKey = preference.getKey();
			if (activity != null) {
				// requestCode stays 0 for the TOTP and vaults channels. Only Watchtower uses a
				// code that onActivityResult reacts to.
				int requestCode = 0;
				String channelId = null;

				if (WATCHTOWER_NOTIF_PREF.equals(prefKey)) {
					requestCode = CommonConstants.REQUEST_CODE_WATCHTOWER_NOTIFICATION;
					String watchtowerChannelId = getString(R.string.watchtower_notification_channel_id);
					NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
					SwitchPreference watchtowerPref = (SwitchPreference)preference;
					// The channel settings page opens when the manager is missing, the switch is
					// unchecked, or the channel already exists. Only a checked switch with no
					// channel goes the other way: the channel is created with high importance and
					// the prompt may show, without opening settings.
					if (notificationManager == null || !watchtowerPref.isChecked() || notificationManager.getNotificationChannel(watchtowerChannelId) != null) {
						channelId = watchtowerChannelId;
					}
					else {
						ActivityHelper.createNotificationChannel(activity, notificationManager, watchtowerChannelId,
								R.string.notification_channel_watchtower_name,
								NotificationManager.IMPORTANCE_HIGH,
								R.string.notification_channel_watchtower_desc);
						if (ActivityHelper.shouldPromptWatchtowerCompromised(getActivity())) {
							displayWatchtowerPrompt();
						}
					}
				}
				else if (TOTP_NOTIF_PREF.equals(prefKey)) {
					channelId = getString(R.string.totp_notification_channel_id);
				}
				else if (VAULTS_NOTIF_PREF.equals(prefKey)) {
					channelId = getString(R.string.account_activity_notification_channel_id);
				}

				if (channelId != null) {
					Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
					intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
					intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
					startActivityForResult(intent, requestCode);
				}
			}
		}
		else {
			// Below Android O there are no channels, so any click here only checks whether to show
			// the prompt.
			if (ActivityHelper.shouldPromptWatchtowerCompromised(getActivity())) {
				displayWatchtowerPrompt();
			}
		}

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// After returning from Watchtower channel settings the prompt check runs again.
			case CommonConstants.REQUEST_CODE_WATCHTOWER_NOTIFICATION: {
				if (ActivityHelper.shouldPromptWatchtowerCompromised(getActivity())) {
					displayWatchtowerPrompt();
				}
			}
			break;
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Accepts every change; the switches' real state comes from the channels, reread by
		// updatePreferences.
		return true;
	}

	@Override
	protected int getPreferencesResId() {
		return R.xml.prefs_notifications;
	}

	private void displayWatchtowerPrompt() {
		// The flag is set before the dialog is built, so a pause at any point still brings it back
		// on resume.
		shouldShowCompromisedDialog = true;
		// A new dialog is built only when none is showing, so repeated triggers do not stack
		// dialogs.
		if (compromisedDialog == null || !compromisedDialog.isShowing()) {
			compromisedDialog = ActivityHelper.getWatchtowerCompromisedDialog(getActivity(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							shouldShowCompromisedDialog = false;
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Only this second click listener also enables Watchtower compromised
							// checks, using the application context rather than the fragment's.
							MyPreferencesMgr.setCheckWatchtowerCompromisedEnabled(OnePassApp.getAppContext());
							shouldShowCompromisedDialog = false;
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							dialogInterface.dismiss();
							shouldShowCompromisedDialog = false;
						}
					}
			);
			compromisedDialog.show();
		}
	}

	private void updatePreferences() {
		// Below O the switches keep the values from the preference XML.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			FragmentActivity activity = getActivity();
			SwitchPreference watchtowerNotifPref = (SwitchPreference)findPreference(WATCHTOWER_NOTIF_PREF);
			SwitchPreference totpNotifPref = (SwitchPreference)findPreference(TOTP_NOTIF_PREF);
			SwitchPreference vaultsNotifPref = (SwitchPreference)findPreference(VAULTS_NOTIF_PREF);

			if (watchtowerNotifPref != null) {
				watchtowerNotifPref.setChecked(
						ActivityHelper.isNotificationChannelEnabled(activity, getString(R.string.watchtower_notification_channel_id))
				);
			}
			if (totpNotifPref != null) {
				totpNotifPref.setChecked(
						ActivityHelper.isNotificationChannelEnabled(activity, getString(R.string.totp_notification_channel_id))
				);
			}
			if (vaultsNotifPref != null) {
				vaultsNotifPref.setChecked(
						ActivityHelper.isNotificationChannelEnabled(activity, getString(R.string.account_activity_notification_channel_id))
				);
			}
		}
	}
}
