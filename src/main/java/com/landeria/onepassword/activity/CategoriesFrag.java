/*
 * Shows the categories for the current selection (all vaults, one account, or one vault or the
 * primary store) as a list fragment. refreshView rebuilds everything: setCategoryList loads and
 * sorts the real categories, which are skipped for a suspended account's vault. ensureList then
 * adds archive and compromised-logins categories with their counts, and installs the adapter or
 * shows the empty view. Clicking a category broadcasts a request to replace this fragment with the
 * item list, except that the archive opens an info screen until its info has been shown.
 */
package com.landeria.onepassword.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landeria.onepassword.R;
import com.landeria.onepassword.adapter.CategoryAdapter;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.item.Category;
import com.landeria.onepassword.item.CategoryList;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.watchtower.WatchtowerHelper;

import java.util.Comparator;

import org.apache.commons.lang3.ArrayUtils;

//-------------------------------------------------------------------------------
public class CategoriesFrag extends RightFrag
{

	/**
	 * Rebuilt on every refresh; null means no categories were loaded, and ensureList may create it
	 * just to hold the archive or compromised-logins entries.
	 */
	private CategoryList mCategoryList;

	//-------------------------------------------------------------------------------
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Show initial list. Don't give focus to the list yet.
		refreshView(false, false);
		setListShownNoAnimation(true);

		// In tablet landscape layout a reload broadcast with a null item is sent straight away for
		// the integrated view.
		if(OnePassApp.isUsingTabletLayout(this.getActivity()) && ActivityHelper.inLandscapeMode(getActivity())) {
			sendReloadItemBroadcast(null); //load in integrated mode
		}
	}

	//-------------------------------------------------------------------------------
	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Guards against a position that is no longer valid for the current adapter.
		if (position < getListAdapter().getCount() && !getListAdapter().isEmpty())
		{
			// Get the item that was clicked
			Category category = (Category) getListAdapter().getItem(position);

			// Until the archive info has been displayed, the archive opens WhatsNewActivity with
			// the category instead of the item list.
			if (category.isArchive()) {
				if(!MyPreferencesMgr.isArchiveInfoDisplayed(getContext())) {
					startActivity(new Intent(getActivity(), WhatsNewActivity.class).putExtra("SELECTED_CATEGORY", category));
					return;
				}
			}

			// Show the item list
			Intent intentReplaceFrag = new Intent("_%BROADCAST_REPLACE_FRAGMENT%_");
			intentReplaceFrag.putExtra("FRAG_TO_SHOW", "ItemListFrag");
			intentReplaceFrag.putExtra("SELECTED_CATEGORY", category);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intentReplaceFrag);
		}
	}

	@Override
	public void onDestroyView()
	{
		// Detach the adapter before the list gets destroyed.
		setListAdapter(null);
		super.onDestroyView();
	}

	//-------------------------------------------------------------------------------
	protected String getEmptyViewStatusLbl() { return (getString(R.string.EmptyFragVaultEmpty)); }
	protected String getEmptyViewActionLbl() { return (getString(R.string.EmptyFragAddItem)); }

	//-------------------------------------------------------------------------------
	@Override
	public void refreshView(boolean sort, boolean animate)
	{
		setEmptyView();

		// Clearing the list is what makes setCategoryList reload, since it only loads when the
		// list is null.
		mCategoryList = null;  // recalc the list

		// A suspended account's vault gets no regular categories, but ensureList can still add the
		// archive and compromised-logins entries.
		if (!B5Utils.isVaultFromSuspendedAccount(mVault)) setCategoryList();

		ensureList();

		super.refreshView(sort, animate);
	}

	/*
	 * Adds Archive and Watchtower category to the list.
	 */
	private void ensureList() {
		int archivedCount = 0;
		int compromisedLoginsCount = 0;
		// Three scopes are checked in order. With all vaults and no account, the stored vault ids
		// and primary flag are used. A selected account uses its vault ids without the primary
		// store. Otherwise the single mVault is used, or the primary store when mVault is null.
		if ((mIsAllVaults && mSelectedAccountUuid == null)) {
			int[] vaultsIds = MyPreferencesMgr.getIdsForAllVaults(getActivity());
			boolean includePrimary = MyPreferencesMgr.isPrimaryInAllVaults(getActivity());
			archivedCount = ActivityHelper.getArchivedItemsCountAllVaults(getRecordMgr(), getRecordMgrB5(),
					vaultsIds, includePrimary);
			if(MyPreferencesMgr.checkWatchtowerCompromised(getContext())) {
				compromisedLoginsCount = WatchtowerHelper.getCompromisedItemsList(getContext(), vaultsIds, includePrimary).size();
			}
		} else if (mSelectedAccountUuid != null) {
			Account acct = AccountsCollection.getAccount(mSelectedAccountUuid);
			int[] vaultsIds = new int[0];
			if (acct != null) {
				for(VaultB5 vault : acct.getVaults()) {
					// ArrayUtils.add returns a new array each time; an account with vault ids 3
					// and 7 gives {3, 7}. An account that is not found gives an empty array.
					vaultsIds = ArrayUtils.add(vaultsIds, (int) vault.mId);
				}
			}
			archivedCount = ActivityHelper.getArchivedItemsCountAllVaults(getRecordMgr(), getRecordMgrB5(),
					vaultsIds, false);
			if(MyPreferencesMgr.checkWatchtowerCompromised(getContext())) {
				compromisedLoginsCount = WatchtowerHelper.getCompromisedItemsList(getContext(), vaultsIds, false).size();
			}
		} else {
			archivedCount = mVault != null ? getRecordMgrB5().getArchivedItemsCount(mVault) :
					getRecordMgr().getArchivedItemsCount();
			if(MyPreferencesMgr.checkWatchtowerCompromised(getContext())) {
				// A single vault passes its own id with includePrimary false; with no vault it
				// passes an empty array with includePrimary true.
				compromisedLoginsCount = WatchtowerHelper.getCompromisedItemsList(getContext(),
						mVault != null ? new int[]{(int) mVault.mId} : new int[]{}, mVault == null).size();
			}
		}
		// The archive is appended at the end and compromised logins are inserted at index 0. Both
		// are added after the sort in setCategoryList, so they keep these positions.
		if(archivedCount > 0) {
			if(mCategoryList == null) {
				mCategoryList = new CategoryList();
			}
			Category category = new Category(archivedCount);
			category.setArchive(getResources());
			mCategoryList.add(category);
		}
		if(compromisedLoginsCount > 0) {
			if(mCategoryList == null) {
				mCategoryList = new CategoryList();
			}
			Category category = new Category(compromisedLoginsCount);
			category.setCompromisedLogins(getResources());
			mCategoryList.add(0, category);
		}

		// The empty view shows only when neither real nor added categories exist.
		boolean showList = mCategoryList != null && !mCategoryList.isEmpty();

		setListAdapter(showList ? new CategoryAdapter(getActivity(),mCategoryList) : null);

		mEmptyViewParent.setVisibility(showList ? View.GONE : View.VISIBLE);
	}

	@Override
	protected String getTitle() {
		return getResources().getString(R.string.LMenuCategories);
	}

	@Override
	public boolean canShowFAB() {
		return readyToShowFab();
	}

	private void setCategoryList() {
		if (mCategoryList == null) {
			FragmentActivity activity = getActivity();
			try {
				if (mIsAllVaults && mSelectedAccountUuid == null) {
					int[] vaultsIds = MyPreferencesMgr.getIdsForAllVaults(activity);
					boolean includePrimary = MyPreferencesMgr.isPrimaryInAllVaults(activity);
					mCategoryList = ActivityHelper.getCategoriesAllVaults(getRecordMgr(), getRecordMgrB5(), vaultsIds, includePrimary);
				} else {
					if (mSelectedAccountUuid != null) {
						int[] vaultsIds = AccountsCollection.getAllVaultsIdsForAccount(mSelectedAccountUuid);
						mCategoryList = ActivityHelper.getCategoriesAllVaults(getRecordMgr(), getRecordMgrB5(), vaultsIds, false);
					} else {
						mCategoryList = mVault != null ? getRecordMgrB5().getCategories(mVault) : getRecordMgr().getCategories();
					}
				}

				// arrangeCategories runs before the sort, and the comparator simply delegates to
				// Category.compareTo.
				if (mCategoryList != null) {
					mCategoryList.arrangeCategories(getResources());
					Utils.doSort(mCategoryList, new Comparator<Category>() {
						public int compare(Category o1, Category o2)
						{
							return (o1.compareTo(o2));
						}});
				}
			} catch(Exception ex) {
				// A failure is reported in a dialog, and the list may stay null, in which case
				// only the archive or compromised-logins entries can be shown.
				ActivityHelper.showErrorDialog(activity, ex, "cannot get category list");
			}
		}
	}
}
