/*
 * Handles the Watchtower settings screen. Taps on keys starting with "watchtower_learn_more" open
 * HelpActivity with a help URL chosen by the key. Toggling "watchtower_compromised_pref" passes
 * the new on/off state to WatchtowerWorkManager.
 */
package com.landeria.onepassword.activity;

import android.content.Intent;

import androidx.preference.Preference;

import com.landeria.onepassword.R;
import com.landeria.onepassword.watchtower.worker.WatchtowerWorkManager;

public class SettingsWatchtowerFrag extends SettingsFrag
{
	/********************************
	 * Preference.OnPreferenceClickListener
	 ********************************/
	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		String prefKey = preference.getKey();
		if (prefKey.startsWith("watchtower_learn_more"))
		{
			String base = getString(R.string.url_watchtower_pref_learn_more);
			String url;
			// The vulnerable key gets its own query; every other learn-more key uses the
			// compromised-and-2FA query.
			if (prefKey.equals("watchtower_learn_more_vulnerable"))
				url = base + getString(R.string.url_query_watchtower_pref_learn_more_vulnerable);
			else
				url = base + getString(R.string.url_query_watchtower_pref_learn_more_compromised_and_2fa);
			Intent intent = HelpActivity.getStartActivityIntent(getActivity(),
					getString(R.string.settings_watchtower),
					url);
			startActivity(intent);
			return true;
		}

		// Returning false leaves taps on other preferences to their default handling.
		return false;
	}

	/********************************
	 * Preference.OnPreferenceChangeListener
	 ********************************/
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		if ("watchtower_compromised_pref".equals(preference.getKey())) {
			// The cast assumes this preference supplies a Boolean, as a switch or checkbox does.
			Boolean checked = (Boolean) newValue;
			WatchtowerWorkManager.INSTANCE.check(getContext(), checked);
		}

		// Returning true accepts and saves every change on this screen.
		return true;
	}

	@Override
	protected int getPreferencesResId()
	{
		return R.xml.prefs_watchtower;
	}
}
