/*
 * Manages two vault settings: which vaults take part in the all-vaults view, and which vault new
 * items are saved to. The ListView shows a header row that opens a single-choice dialog for the
 * saving vault. Below it are vault rows: a legacy primary row when not in B5-only mode, then one
 * section per account. refreshAllVaultsSettings reads the preferences, rebuilds the list and sets
 * each row's checked state; it runs on resume and after a saving vault is chosen. Row taps flip
 * the in-memory exclusion set or the legacy flag and write it back at once.
 */
package com.landeria.onepassword.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.landeria.onepassword.R;
import com.landeria.onepassword.adapter.VaultSectionedAdapter;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.mgr.MyPreferencesMgr;

import java.util.Set;

/**
 * Provides a selector for which vault(s) are:
 *
 *  1. included in the search
 *  2. the default one to save new items to.
 */
public class SettingsVaultsFrag extends Fragment implements AdapterView.OnItemClickListener,
		View.OnClickListener, DialogInterface.OnClickListener
{
	private ListView				mListView;
	/**
	 * Rebuilt each time the saving-vault dialog opens; the dialog's click callback looks up the
	 * tapped position in this same adapter.
	 */
	private VaultSectionedAdapter	mSingleChoiceAdapter;
	private View                    mSaveVaultLayout;
	private TextView                mSaveVaultDetails;

	/**
	 * UUIDs of vaults left out of the all-vaults view; loaded on refresh and changed in place by
	 * row taps before being saved.
	 */
	private Set<String>				mAllVaultsExcludedUuids;
	private boolean					mIsPrimaryInAllVaults;


	/***********************************
	 * Fragment Lifecycle Methods
	 ***********************************/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.settings_vaults_frag, container, false);

		mListView = view.findViewById(R.id.list_view);
		// The header takes list position 0, so the vault rows start at position 1 in the ListView.
		mListView.addHeaderView(inflater.inflate(R.layout.settings_vaults_header_view, mListView, false));
		final View headerView = mListView.findViewById(R.id.save_vault_layout);
		mSaveVaultLayout = headerView;
		mSaveVaultDetails = headerView.findViewById(R.id.save_vault_details);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		mListView.setOnItemClickListener(this);
		mSaveVaultLayout.setOnClickListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		refreshAllVaultsSettings();
	}


	/******************************
	 * View.OnClickListener
	 ******************************/

	@Override
	public void onClick(View view)
	{
		if (view == mSaveVaultLayout)
		{
			FragmentActivity activity = getActivity();
			mSingleChoiceAdapter = new VaultSectionedAdapter(activity, true);
			// The legacy vault section is offered only when not in B5-only mode, so in B5-only
			// mode the dialog lists B5 vaults only.
			if (!MyPreferencesMgr.isB5OnlyMode(getActivity()))
				mSingleChoiceAdapter.addSection("",
						new VaultSectionedAdapter.VaultLegacyAdapter(activity, R.layout.settings_list_vault_single));
			if (AccountsCollection.hasAccounts())
			{
				for (Account account : AccountsCollection.getAccounts())
					mSingleChoiceAdapter.addSection(account.mAccountName,
							new VaultSectionedAdapter.VaultB5Adapter(activity, R.layout.settings_list_vault_single,
									AccountsCollection.getAccountVaultsSorted(account),
									true));
			}

			// Remember that the preferences may not be set, yet.
			int checkedIndex = -1;
			// Position of the legacy row, used as the checked row when no B5 vault matches the
			// saved UUID.
			int legacyIndex = -1;
			String preferenceSavingVaultUuid = MyPreferencesMgr.getSavingVaultUuid(activity);
			int count = mSingleChoiceAdapter.getCount();
			// For example, if the saved UUID is null or matches no vault, the legacy row is
			// checked; if there is no legacy row either, -1 leaves nothing checked.
			for (int i = 0; i < count; i++)
			{
				Object item = mSingleChoiceAdapter.getItem(i);
				if (item instanceof VaultSectionedAdapter.VaultLegacyAdapter.VaultLegacy)
					legacyIndex = i;
				if (item instanceof VaultB5)
				{
					final String vaultUuid = ((VaultB5)item).mUuid;
					if (vaultUuid.equals(preferenceSavingVaultUuid))
					{
						checkedIndex = i;
						break;
					}
				}
			}

			if (checkedIndex < 0)
				checkedIndex = legacyIndex;

			// Passing this as the listener sends each tap to onClick(DialogInterface, int) with
			// the adapter position.
			new AlertDialog.Builder(activity).
					setSingleChoiceItems(mSingleChoiceAdapter, checkedIndex, this).
					setTitle(R.string.settings_vault_for_saving).show();
		}
	}


	/******************************
	 * DialogInterface.OnClickListener implementation.
	 ******************************/

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		Object item = mSingleChoiceAdapter.getItem(which);
		// The legacy row stores a null UUID, which the dialog later maps back to the legacy row
		// through the fallback above.
		String selectedVaultUuid = (item instanceof VaultB5) ? ((VaultB5)item).mUuid : null;
		MyPreferencesMgr.setSavingVaultUuid(getActivity(), selectedVaultUuid);
		// Refreshing updates the header's vault name to the new choice before the dialog closes.
		refreshAllVaultsSettings();
		dialog.dismiss();
	}


	/******************************
	 * AdapterView.OnItemClickListener
	 ******************************/

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		FragmentActivity activity = getActivity();
		// The position counts the header row; the header's item matches neither type, so nothing
		// changes here and its own click listener handles it.
		Object item = parent.getItemAtPosition(position);
		if (item instanceof VaultB5)
		{
			VaultB5 vault = (VaultB5)item;
			final String vaultUuid = vault.mUuid;
			// A tap flips membership: an excluded vault is included again, and an included one is
			// excluded. The whole set is then saved.
			if (mAllVaultsExcludedUuids.contains(vaultUuid))
				mAllVaultsExcludedUuids.remove(vaultUuid);
			else
				mAllVaultsExcludedUuids.add(vaultUuid);
			MyPreferencesMgr.setAllVaultsExcludedUuids(activity, mAllVaultsExcludedUuids);
		}
		else if (item instanceof VaultSectionedAdapter.VaultLegacyAdapter.VaultLegacy)
			MyPreferencesMgr.setPrimaryInAllVaults(activity, mIsPrimaryInAllVaults = ! mIsPrimaryInAllVaults);
	}


	/******************************
	 * Helper methods
	 ******************************/

	private void refreshAllVaultsSettings()
	{
		final AbstractActivity activity = (AbstractActivity)getActivity();
		final String savingVaultUuid = MyPreferencesMgr.getSavingVaultUuid(activity);
		mIsPrimaryInAllVaults = MyPreferencesMgr.isPrimaryInAllVaults(activity);
		mAllVaultsExcludedUuids = MyPreferencesMgr.getAllVaultsExcludedUuids(activity);
		VaultSectionedAdapter adapter = new VaultSectionedAdapter(activity);
		if (! MyPreferencesMgr.isB5OnlyMode(getActivity()))
			adapter.addSection("", new VaultSectionedAdapter.VaultLegacyAdapter(activity));
		if (AccountsCollection.hasAccounts())
		{
			for (Account account : AccountsCollection.getAccounts())
				adapter.addSection(account.mAccountName, new VaultSectionedAdapter.VaultB5Adapter(activity, AccountsCollection.getAccountVaultsSorted(account)));
		}
		mListView.setAdapter(adapter);

		// Make sure the content of save vault selector and the checked state are in-sync
		String selectedName = null;
		// getAdapter returns the header-wrapping adapter, so index i matches ListView positions
		// and setItemChecked hits the correct row.
		ListAdapter listAdapter = mListView.getAdapter();
		int count = listAdapter.getCount();
		for (int i = 0; i < count; i++)
		{
			Object item = listAdapter.getItem(i);
			boolean isChecked = false;
			if (item instanceof VaultB5)
			{
				final VaultB5 vault = (VaultB5)item;
				// A checked row means the vault is included, that is, not in the exclusion set.
				isChecked = ! mAllVaultsExcludedUuids.contains(vault.mUuid);
				if (vault.mUuid.equals(savingVaultUuid))
					selectedName = vault.getName();
			}
			if (item instanceof VaultSectionedAdapter.VaultLegacyAdapter.VaultLegacy)
				isChecked |= mIsPrimaryInAllVaults;
			mListView.setItemChecked(i, isChecked);
		}
		// Fall back to the basic vault placeholder when no saving vault was found
		if (selectedName == null)
			selectedName = getString(R.string.navigation_vault_title);
		// Shows the saving vault's name, or the generic vault title when none is set.
		mSaveVaultDetails.setText(selectedName);
	}
}
