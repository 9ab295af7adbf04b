/*
 * Handles the display settings screen loaded from prefs_display. The base fragment registers this
 * class as the click and change listener. Changing the theme applies a night mode, maps
 * unsupported choices to battery-based mode on older systems, saves it and recreates the activity.
 * Turning rich icons off deletes the stored icons and clears their cache. The stickers switch
 * either queues the indexing work or clears the indexed stickers.
 */
package com.landeria.onepassword.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.landeria.onepassword.R;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.stickers.StickerIndexingService;
import com.landeria.onepassword.stickers.StickerIndexingUtil;
import com.landeria.onepassword.support.RichIconCache;
import com.google.firebase.appindexing.FirebaseAppIndex;

public class SettingsDisplayFrag extends SettingsFrag {

  private static final String THEME_PREF_KEY = "chooseTheme";
  private static final String RICH_ICONS_PREF_KEY = "useRichIcons";
  private static final String STICKERS_ENABLED_PREF_KEY = "stickers_enabled_pref";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ListPreference themePref = (ListPreference) findPreference(THEME_PREF_KEY);
    if (themePref != null) {
      // Samsung devices on Android P get the alternative entries array for the theme list. The
      // same device check appears in onPreferenceChange.
      if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P && "samsung".equalsIgnoreCase(Build.MANUFACTURER))
        themePref.setEntries(R.array.ChooseThemeEntriesSystem);

      // Shows the chosen theme's label as the summary when the screen is created.
      themePref.setSummary(themePref.getEntry());
    }
  }

  @Override
  protected int getPreferencesResId() {
    return R.xml.prefs_display;
  }

  @Override
  public boolean onPreferenceClick(Preference pref) {
    // Acts only when the rich icons switch reads unchecked, so turning it on does nothing here.
    if (pref.getKey().equals(RICH_ICONS_PREF_KEY) && !((SwitchPreference) pref).isChecked()) {
      //We turned off rich icons, so delete all of them.
      ActivityHelper.deleteRichIconsDir(getActivity());
      RichIconCache.invalidateCache();
      ActivityHelper.showToast(getActivity(), R.string.RichIconDirectoryClearedMsg);
    }
    return true;
  }

  @Override
  public boolean onPreferenceChange(Preference pref, Object newValue) {
    String prefKey = pref.getKey();
    Activity activity = getActivity();
    if (prefKey.equals(THEME_PREF_KEY)) {
      // The list stores AppCompatDelegate night-mode values as strings. For example, picking -1
      // (follow system) on API 27 becomes 3 (auto battery), while on API 29, or on a Samsung
      // device on API 28, it stays -1. Light (1) and dark (2) always pass through unchanged.
      int pickedThemeValue = Integer.parseInt(newValue.toString());
      int value = pickedThemeValue;
      // Up to P (except Samsung on P), anything other than light or dark falls back to battery-based mode
      if (pickedThemeValue != AppCompatDelegate.MODE_NIGHT_NO && pickedThemeValue != AppCompatDelegate.MODE_NIGHT_YES
          && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
          && (Build.VERSION.SDK_INT != Build.VERSION_CODES.P || !"samsung".equalsIgnoreCase(Build.MANUFACTURER))) {
        value = AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY;
      }
      AppCompatDelegate.setDefaultNightMode(value);
      MyPreferencesMgr.saveThemePreferences(activity, value);
      // Recreating the activity applies the new mode right away. It is skipped when the fragment
      // has no activity.
      if (activity != null)
        activity.recreate();
    } else if (prefKey.equals(STICKERS_ENABLED_PREF_KEY)) {
      boolean isPrefStickersEnabled = (Boolean) newValue;
      if (isPrefStickersEnabled)
        StickerIndexingService.enqueueWork(activity);
      else
        StickerIndexingUtil.clearStickers(activity, FirebaseAppIndex.getInstance());
    }
    // Returning true lets the new value be saved for every key.
    return true;
  }
}
