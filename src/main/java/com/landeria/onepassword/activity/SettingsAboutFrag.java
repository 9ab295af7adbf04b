/*
 * Fills in the app information settings screen. onCreate writes the formatted app version into the
 * version entry's summary, and clicks on the other entries are routed by preference key to the
 * matching screen or outside link.
 */
package com.landeria.onepassword.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;

import com.landeria.onepassword.R;
import com.landeria.onepassword.support.Utils;

public class SettingsAboutFrag extends SettingsFrag {

    private static final String VERSION_PREF_KEY = "version";

    private static final String WHATS_NEW_PREF_KEY = "whatsNew";

    private static final String CONTACT_US_PREF_KEY = "contactUs";

    private static final String RECOMMEND_PREF_KEY = "recommend";

    private static final String LEGAL_INFO_PREF_KEY = "legalInfo";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Preference pref = findPreference(VERSION_PREF_KEY);
        // The app version name is put into the localized version message through
        // Utils.getStringWithParams.
        pref.setSummary(Utils.getStringWithParams(getString(R.string.AppVersionNoMsg), Utils.getAppVersionName()));

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final String key = preference.getKey();

        if (WHATS_NEW_PREF_KEY.equals(key)) {
            startActivity(new Intent(getContext(), WhatsNewActivity.class));

        } else if (CONTACT_US_PREF_KEY.equals(key)) {
            startActivity(HelpActivity.getStartActivityIntentWithDiagnostics(getActivity(), R.string.ContactUs, R.string.url_contact_page, /*goBackUrl*/null));

        } else if (RECOMMEND_PREF_KEY.equals(key)) {
            // The recommend link opens in whichever app handles the URL. The flags start it in its
            // own task, reset that task if needed, and clear any activities above an existing
            // instance.
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.recommend_appUrl)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 0);

        } else if (LEGAL_INFO_PREF_KEY.equals(key)) { // Legal information
            startActivity(HelpActivity.getStartActivityIntent(getActivity(), R.string.LegalInfo, R.string.legal_InfoUrl));
        }
        // Every click is reported as handled, including keys that match none of the branches
        // above.
        return true;
    }

    @Override
    protected int getPreferencesResId() {
        return R.xml.prefs_about;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Accepts every value change without checking it.
        return true;
    }
}
