/*
 * Base class for preference screens. Each subclass supplies the XML resource and the click and
 * change handlers. onCreatePreferences is called from the super.onCreate call, so the screen is
 * already filled in when onCreate attaches this fragment as the listener for the screen's direct
 * children. List preferences open their dialog through this class. It keeps a reference to the
 * dialog, so rotating to portrait in the tablet layout of MainActivity can dismiss it. It also
 * removes RecyclerView animations and hides the search and refresh menu items.
 */
package com.landeria.onepassword.activity;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.ListPreferenceDialogFragmentCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.app.OnePassApp;

public abstract class SettingsFrag extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener,
    Preference.OnPreferenceChangeListener {
  /**
   * Holds the open list dialog, if any. It is null after a non-list preference is shown.
   */
  private DialogFragment mDialogFragment = null;
  RecyclerView mRecyclerView;

  protected abstract int getPreferencesResId();

  public abstract boolean onPreferenceChange(Preference pref, Object newValue);

  public abstract boolean onPreferenceClick(Preference pref);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHasOptionsMenu(true);
    PreferenceScreen ps = getPreferenceScreen();
    int prefCount = ps.getPreferenceCount();
    Preference pref;
    // Only direct children of the screen get the listeners. Preferences nested inside a category
    // are not visited.
    for (int iPref = 0; iPref < prefCount; iPref++) {
      pref = ps.getPreference(iPref);
      pref.setOnPreferenceClickListener(this);
      pref.setOnPreferenceChangeListener(this);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    view.setBackgroundResource(R.color.list_item_bkg);

    return view;
  }

  @Override
  public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    mRecyclerView = super.onCreateRecyclerView(inflater, parent, savedInstanceState);

    //Ensure Recycler view will not animate anything anymore
    mRecyclerView.setAnimation(null);
    // All three animation hooks are cleared, so list changes and the first layout appear without
    // animation.
    mRecyclerView.setItemAnimator(null);
    mRecyclerView.setLayoutAnimation(null);

    return mRecyclerView;
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(getPreferencesResId());
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // The host's menu may not contain these items, hence the null checks.
    MenuItem item = menu.findItem(R.id.menu_search);
    if (item != null)
      item.setVisible(false);

    item = menu.findItem(R.id.menu_refresh);
    if (item != null)
      item.setVisible(false);
  }

  @Override
  public void onDisplayPreferenceDialog(final Preference preference) {
    // A ListPreference gets a dialog fragment kept in mDialogFragment. Any other type is left to
    // the library's default handling.
    if (preference instanceof ListPreference)
      mDialogFragment = ListPreferenceDialogFragmentCompat.newInstance(preference.getKey());
    else
      mDialogFragment = null;

    if (mDialogFragment != null) {
      // The target fragment lets the dialog write the selected value back to this fragment's
      // preference. The tag matches the one the preference library uses for its own dialogs.
      mDialogFragment.setTargetFragment(this, 0);
      if (getFragmentManager() != null)
        mDialogFragment.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
    } else
      super.onDisplayPreferenceDialog(preference);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Runs only when the tablet layout is in use inside MainActivity and the new orientation is
    // portrait.
    if (OnePassApp.isUsingTabletLayout(getActivity()) && getActivity() instanceof MainActivity &&
        newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      PreferenceScreen ps = getPreferenceScreen();
      int prefCount = ps.getPreferenceCount();
      for (int iPref = 0; iPref < prefCount; iPref++) {
        Preference pref = ps.getPreference(iPref);
        if (pref instanceof ListPreference) {
          if (mDialogFragment != null) {
            Dialog dialog = mDialogFragment.getDialog();
            // The showing check runs once for each list preference. After the first dismissal it
            // is false, so the dialog is dismissed at most once.
            if (dialog != null && dialog.isShowing())
              dialog.dismiss();
          }
        }
      }
    }
  }
}
