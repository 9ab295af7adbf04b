/*
 * Shows the top-level settings list and routes a tap on a row to the matching settings fragment. A
 * tapped row's preference key is mapped to a fragment name, and that name is passed to the host
 * activity, which implements SettingsFragSelectionHandler and is held through a weak reference. In
 * tablet landscape the row is highlighted and a local broadcast asks the other pane to load that
 * fragment. Otherwise SettingsActivity is started with the name as an extra. On create and on
 * every resume the vaults and sync rows are added or removed, and a bulletin banner sits above the
 * list.
 */
package com.landeria.onepassword.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.landeria.onepassword.R;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.control.BulletinBanner;
import com.landeria.onepassword.mgr.MyPreferencesMgr;

import java.lang.ref.WeakReference;

/**
 * This fragment shows the top level preferences for the app.  In a two-pane layout
 * this Fragment will be shown in the left side of the screen.
 */
public class SettingsTopFrag extends SettingsFrag implements DialogInterface.OnDismissListener
{
	/**
	 * Created in onViewCreated and configured on every resume, so showBulletinBanner relies on the
	 * view already existing.
	 */
	protected BulletinBanner mBulletinBanner;
	/**
	 * Dismissed when the device rotates into tablet landscape, and reset to null by onDismiss so
	 * no closed dialog is kept.
	 */
	private Dialog mPremiumDialog;

	/**
	 * Implemented by the host activity so the chosen fragment name is kept outside this fragment
	 * and can be read back after resume or rotation.
	 */
	public interface SettingsFragSelectionHandler
	{
		void onSettingsFragSelected(String fragName);
		String getSelectedSettingsFrag();
	}


	/********************************
	 * Fragment LifeCycle methods
	 ********************************/
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Also runs on every resume, so changes to vault count or B5-only mode made elsewhere
		// appear when the user returns.
		updatePreferences();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Assumes the host is MainActivity, which is then registered as the selection handler.
		final MainActivity activity = (MainActivity)getActivity();
		setSettingsFragSelectionHandler(activity);

		final ActionBar actionBar = activity.getSupportActionBar();
		// Up navigation is turned off because this is the top of the settings hierarchy.
		ActivityHelper.displayUpNavigationEnabled(getActivity(), actionBar, false, activity.getHomeIndicator());
		actionBar.setTitle(R.string.LMenuSettings);
		if (activity.hasToolbarColorChanged())
			activity.resetToolbarToDefault();
		activity.hideFloatingActionButton();
		if (OnePassApp.isUsingTabletLayout(getActivity()))
			ActivityHelper.setRightFragWidthForTab(activity);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Inserted at child index 0 so the banner appears above the preference list; this requires
		// the root view to be a ViewGroup.
		mBulletinBanner = new BulletinBanner(requireContext());
		((ViewGroup)view).addView(mBulletinBanner, 0);
	}
	@Override
	public void onResume()
	{
		super.onResume();
		// In tablet landscape both panes are visible, so the remembered fragment is highlighted
		// and reloaded; in any other layout the list fills the screen and no row stays
		// highlighted.
		if (ActivityHelper.isTabletLandscape(getActivity()))
			selectSettingsFromHandler();
		else
			clearListItems();
		updatePreferences();
		showBulletinBanner();
	}

	protected void showBulletinBanner() {
		mBulletinBanner.configure(requireActivity(), false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		final FragmentActivity activity = getActivity();
		// Only tablet layouts change pane width and highlighting on rotation; phones keep the list
		// alone.
		if (OnePassApp.isUsingTabletLayout(getActivity()))
		{
			ActivityHelper.setRightFragWidthForTab(activity);
			if (ActivityHelper.inLandscapeMode(activity))
			{
				selectSettingsFromHandler();
				if (mPremiumDialog != null)
					mPremiumDialog.dismiss();
			}
			else
				clearListItems();
		}
	}

	/********************************
	 * Input methods
	 ********************************/
	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		final AbstractActivity activity = (AbstractActivity)getActivity();
		// For example, the security key yields "SettingsSecurityFrag", and a null or unknown key
		// yields "SettingsVaultsFrag".
		final String settingsFragToSelect = getFragNameForPrefKey(preference.getKey());
		final SettingsFragSelectionHandler handler = getSettingsFragSelectionHandler();
		// The handler is told first so the selection is remembered even when a separate
		// SettingsActivity is launched.
		if (handler != null)
			handler.onSettingsFragSelected(settingsFragToSelect);

		if (ActivityHelper.isTabletLandscape(activity))
		{
			selectListItem(indexForFragName(settingsFragToSelect));
			sendLoadSettingsBroadcast(settingsFragToSelect);
		}
		else
		{
			clearListItems();
			startActivity(new Intent(activity, SettingsActivity.class).putExtra("SettingsFragName", settingsFragToSelect));
		}
		// Returning true marks the click as handled.
		return true;
	}

	/********************************
	 * DialogInterface.OnDismissListener
	 ********************************/
	@Override
	public void onDismiss(DialogInterface dialogInterface)
	{
		mPremiumDialog = null;
	}

	private void updatePreferences()
	{
		FragmentActivity activity = getActivity();
		Preference vaultsPrefs = findPreference(getString(R.string.vaults_pref_key));
		PreferenceScreen screen = getPreferenceScreen();
		// The vaults row is shown only when more than one vault exists; besides being added back,
		// it is made visible in case it was hidden.
		if (vaultsPrefs != null && ! B5Utils.hasMultipleVaults(activity))
			screen.removePreference(vaultsPrefs);
		else if (vaultsPrefs != null && B5Utils.hasMultipleVaults(activity)) {
			screen.addPreference(vaultsPrefs);
			vaultsPrefs.setVisible(true);
		}
		Preference syncPrefs = findPreference(getString(R.string.sync_pref_key));
		if (syncPrefs != null)
		{
			// The sync row is removed in B5-only mode and shown otherwise.
			if (! MyPreferencesMgr.isB5OnlyMode(activity)) {
				screen.addPreference(syncPrefs);
				syncPrefs.setVisible(true);
			} else
				screen.removePreference(syncPrefs);
		}
	}


	/**
	 * Initializes the currently-selected list item to be shown as the "checked" item UI.
	 */

	private void selectListItem(int index)
	{
		// Clearing first leaves at most one row selected; if the index is at or past the child
		// count, no row is selected.
		clearListItems();
		if (mRecyclerView.getChildCount() > index)
			mRecyclerView.getChildAt(index).setSelected(true);
	}

	// TODO: Need to determine if this still works and it is surfaced as a 'check' on the item, or something else.
	private void clearListItems()
	{
		// Works on the RecyclerView's current child views, so only rows that currently have views
		// are touched.
		for (int i = 0; i < mRecyclerView.getChildCount(); i++)
			mRecyclerView.getChildAt(i).setSelected(false);
	}


	/**
	 * Handling storing & retrieving the selected fragment for the parent activity.
	 */
	private void setSettingsFragSelectionHandler(@NonNull SettingsFragSelectionHandler selectionHandler)
	{
		// A weak reference keeps this fragment from holding the activity in memory after the
		// activity is gone.
		mHandlerRef = new WeakReference<>(selectionHandler);
	}
	private WeakReference<SettingsFragSelectionHandler> mHandlerRef;

	@Nullable
	private SettingsFragSelectionHandler getSettingsFragSelectionHandler()
	{
		// Returns null before onActivityCreated has run, or once the activity has been collected.
		return (mHandlerRef != null) ? mHandlerRef.get() : null;
	}

	private void selectSettingsFromHandler()
	{
		SettingsFragSelectionHandler handler = getSettingsFragSelectionHandler();
		// Without a handler, "SettingsFrag" is used; it matches no case in prefKeyForFragName, so
		// it falls back to the vaults row.
		String settingsFragToShow = (handler != null) ? handler.getSelectedSettingsFrag() : "SettingsFrag";
		selectListItem(indexForFragName(settingsFragToShow));
		sendLoadSettingsBroadcast(settingsFragToShow);
	}

	private void sendLoadSettingsBroadcast(String settingsFragToShow)
	{
		// A local broadcast carries the fragment name under "FRAG_TO_SHOW", so the detail pane's
		// receiver can load it without holding a reference to this fragment.
		LocalBroadcastManager.getInstance(getActivity())
							 .sendBroadcast(new Intent("_%BROADCAST_LOAD_SETTINGS_FRAG%_").putExtra("FRAG_TO_SHOW", settingsFragToShow));
	}

	private int indexForFragName(String fragName)
	{
		// For example, "SettingsSyncFrag" becomes the sync key and then that row's position on the
		// screen.
		return indexForPrefKey(prefKeyForFragName(fragName));
	}

	private int indexForPrefKey(String prefKey)
	{
		// Stays 0 when no key matches; if several match, the last one wins.
		int result = 0;
		PreferenceScreen screen = getPreferenceScreen();
		int count = screen.getPreferenceCount();
		for (int i = 0; i < count; i++)
		{
			if (screen.getPreference(i).getKey().equals(prefKey))
				result = i;
		}
		return result;
	}

	private String prefKeyForFragName(String fragName)
	{
		int prefKeyId;
		// Null and unrecognised names both map to the vaults key, so the first-row fallback is
		// used.
		if (fragName == null)
			prefKeyId = R.string.vaults_pref_key;
		else if (fragName.equals("SettingsSecurityFrag"))
			prefKeyId = R.string.security_pref_key;
		else if (fragName.equals("SettingsSyncFrag"))
			prefKeyId = R.string.sync_pref_key;
		else if (fragName.equals("SettingsDisplayFrag"))
			prefKeyId = R.string.display_pref_key;
		else if (fragName.equals("SettingsFillingFrag"))
			prefKeyId = R.string.filling_pref_key;
		else if (fragName.equals("SettingsB5AccountFrag"))
			prefKeyId = R.string.teams_pref_key;
		else if (fragName.equals("SettingsAdvancedFrag"))
			prefKeyId = R.string.advanced_pref_key;
		else if (fragName.equals("SettingsAboutFrag"))
			prefKeyId = R.string.about_pref_key;
		else if (fragName.equals("SettingsWatchtowerFrag"))
			prefKeyId = R.string.watchtower_pref_key;
		else if (fragName.equals("SettingsNotificationsFrag"))
			prefKeyId = R.string.notifications_pref_key;
		else
			prefKeyId = R.string.vaults_pref_key;
		return getString(prefKeyId);
	}

	private String getFragNameForPrefKey(String prefKey)
	{
		// Reverse of prefKeyForFragName; a null or unknown key returns the vaults fragment name.
		if (prefKey != null)
		{
			if (prefKey.equals(getString(R.string.security_pref_key)))
				return "SettingsSecurityFrag";
			else if (prefKey.equals(getString(R.string.sync_pref_key)))
				return "SettingsSyncFrag";
			else if (prefKey.equals(getString(R.string.display_pref_key)))
				return "SettingsDisplayFrag";
			else if (prefKey.equals(getString(R.string.filling_pref_key)))
				return "SettingsFillingFrag";
			else if (prefKey.equals(getString(R.string.teams_pref_key)))
				return "SettingsB5AccountFrag";
			else if (prefKey.equals(getString(R.string.advanced_pref_key)))
				return "SettingsAdvancedFrag";
			else if (prefKey.equals(getString(R.string.about_pref_key)))
				return "SettingsAboutFrag";
			else if (prefKey.equals(getString(R.string.watchtower_pref_key)))
				return "SettingsWatchtowerFrag";
			else if (prefKey.equals(getString(R.string.notifications_pref_key)))
				return "SettingsNotificationsFrag";
		}
		return "SettingsVaultsFrag";
	}

	@Override
	protected int getPreferencesResId()
	{
		return R.xml.prefs_top;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// Returning false rejects every change, so no value on this screen is saved through this
		// listener.
		return false;
	}
}
