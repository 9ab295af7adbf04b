/*
 * Drives a single-choice folder browser: one level of folders, each with a checkbox, where tapping
 * a row opens its subfolders and checking a box records that folder's uuid for the activity to
 * read. The position is held in mCurrentFolderUuid, where empty means the top level, and
 * mParentUuid, the level goUp returns to. mCheckedFolderUuid is cleared by goUp() but kept by
 * goUp(true) and by opening a folder. onViewCreated opens at the level listing the item's folder
 * so its box shows checked. Every listing passes through ensureList, which drops saved searches
 * and switches between the list and the empty view.
 */
package com.landeria.onepassword.activity;

import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.item.Folder;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.support.LogUtils;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

public class SelectFolderFrag extends ListFragment implements CompoundButton.OnCheckedChangeListener {
	String        	mCurrentFolderUuid  = null;
	String        	mParentUuid 		= null;
	String			mCheckedFolderUuid = null;

	protected TextView 	mEmptyViewStatusLbl;
	protected TextView  mEmptyViewActionLbl;
	protected ImageView	mEmptyViewIcon;
	protected View    	mEmptyViewParent;



	/**
	 * Each call inflates a fresh row without reusing convertView; the second line fills the
	 * folder's child count into the NoOfFolders MessageFormat pattern.
	 */
	private class FoldersAdapter extends ArrayAdapter<Object> {
		protected LayoutInflater	mInflater;

		public FoldersAdapter(Context context, List lst) {
			super(context, R.layout.folder_record, lst);
			mInflater = LayoutInflater.from(getContext());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Folder folder = (Folder) getItem(position);

			View v = mInflater.inflate(R.layout.folder_record, null);

			(v.findViewById(R.id.quickBtn)).setVisibility(View.GONE);
			ImageView icon = (ImageView) v.findViewById(R.id.recordViewIcon);
			icon.setImageResource(R.drawable.folder_full);

			TextView titleColumn = (TextView) v.findViewById(R.id.recordLine1);
			titleColumn.setText(folder.getDisplayListStrLine1());

			TextView line2Column = (TextView) v.findViewById(R.id.recordLine2);
			line2Column.setText(MessageFormat.format(getResources().getString(R.string.NoOfFolders), folder.getNoOfChildren()));

			CheckBox chkBox = (CheckBox)v.findViewById(R.id.selectFolderCkbx);
			chkBox.setVisibility(View.VISIBLE);
			chkBox.setTag(folder.mUuId);

			// The box is checked before the listener is attached, so restoring the pick while
			// binding does not call onCheckedChanged.
			if (!TextUtils.isEmpty(mCheckedFolderUuid) && mCheckedFolderUuid.equals(folder.mUuId)) {
				chkBox.setChecked(true);
				LogUtils.logMsg("getView checked =true for folder uuid=" + folder.mUuId );
			}
			chkBox.setOnCheckedChangeListener(SelectFolderFrag.this);

			return v;
		}
	}

	/**
	 * Saved searches are removed from the list passed in, so the caller's list changes too.
	 * Emptiness is tested before that removal, so a list holding only saved searches becomes an
	 * empty adapter with the empty view hidden.
	 */
	private void ensureList(List lst) {
		if (lst==null || lst.isEmpty()) {
			setListAdapter(null);
			mEmptyViewParent.setVisibility(View.VISIBLE);
		}
		else {
			// remove saved searches from displaying.
			Iterator li = lst.iterator();
			while (li.hasNext()) {
				if (((Folder) li.next()).mTypeName.equals("system.folder.SavedSearch")) {
					li.remove();
				}
			}
			setListAdapter(new FoldersAdapter(getActivity(), lst));
			mEmptyViewParent.setVisibility(View.GONE);
		}
	}

	private RecordMgrOpv getItemMgr() {
		return ((AbstractActivity) getActivity()).getRecordMgr();
	}

	/**
	 * bypassCheck true keeps the current pick; it is used when restoring the initial view. The
	 * list goes through ensureList, like every other listing. If getFolder throws, the position is
	 * unchanged and the empty view is shown.
	 */
	private void goUp(boolean bypassCheck) {
		List<GenericItemBase> lst;

		// At the top level there is nothing above, so only the action bar is updated.
		if (!atRoot()) {
			List folders = null;
			if (!bypassCheck) {
				mCheckedFolderUuid = null;
			}
			LogUtils.logMsg("now parent:" + mParentUuid + " current: " + mCurrentFolderUuid);
			if (!TextUtils.isEmpty(mParentUuid)) {
				// Moving up lists the parent's children, then the parent becomes current and its
				// own parent the next target. Example: at C inside B inside A, B's children are
				// listed, current becomes B and parent becomes A.
				lst = getItemMgr().getChildren(mParentUuid, true);

				try {
					GenericItem parent = getItemMgr().getFolder(mParentUuid);
					mCurrentFolderUuid = mParentUuid;
					mParentUuid = parent.mParentUuid;
					LogUtils.logMsg("new parent:" + mParentUuid + " current: " + mCurrentFolderUuid);
					folders = lst;
				}
				catch (Exception e) {
					ActivityHelper.showErrorDialog(getActivity(), e, "cannot select item: " + mParentUuid);
				}
			}
			else {
				// An empty parent means the level above is the top, listed by getTopFolders.
				folders = getItemMgr().getTopFolders(true);
				mCurrentFolderUuid = null;
				LogUtils.logMsg("getting top folders parent:" + mParentUuid + " current: " + mCurrentFolderUuid);
			}
			ensureList(folders);
		}

		// On the tablet layout the up arrow and logo show only below the top level.
		if (OnePassApp.isUsingTabletLayout (getActivity())) {
			ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(!atRoot());
			actionBar.setDisplayUseLogoEnabled(!atRoot());
		}
	}

	private void setEmptyView() {
		mEmptyViewIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.empty_state_items));
		mEmptyViewStatusLbl.setText(getString(R.string.EmptyFragNoFolders));
		mEmptyViewActionLbl.setText(getString(R.string.EmptyFragNoFoldersToSet));
	}

	private void showFolder(GenericItem folder) {
		// Opening a folder moves one level down: its parent becomes the goUp target and its
		// children are listed.
		mParentUuid = folder.mParentUuid;
		mCurrentFolderUuid = folder.mUuId;
		ensureList(getItemMgr().getChildren(mCurrentFolderUuid, true));
	}

	public boolean atRoot() {
		return TextUtils.isEmpty(mCurrentFolderUuid);
	}
	public String getCheckedFolderUuid() { return mCheckedFolderUuid;}
	public void goUp() {
	  goUp(false);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			// Only visible positions have row views, so getChildAt returns null for the rest and
			// they are skipped. Unchecking the other boxes calls back here with false, which is
			// ignored, so only the newly checked box's tag is stored.
			for (int i=0; i<getListView().getCount(); i++) {
				View row = getListView().getChildAt(i);
				if (row != null) {
					CompoundButton chk = (CompoundButton)row.findViewById(R.id.selectFolderCkbx);
					if (chk == buttonView) {
						String newFolderUuid = (String)buttonView.getTag();
						LogUtils.logMsg("mCheckedFolderUuid =" + mCheckedFolderUuid + " new current=" + newFolderUuid );
						mCheckedFolderUuid = newFolderUuid;
					}
					else {
						chk.setChecked(false);
					}
				}
			}

		}
	}

	@Override
	public void onListItemClick(ListView parent, View view, int pos, long id) {
		if (pos < getListAdapter().getCount()) {
			Folder folder = (Folder) getListAdapter().getItem(pos);
			// Only a folder reporting isNotEmpty is opened; otherwise a toast says it has no
			// subfolders.
			if (folder.isNotEmpty()) {
				showFolder(folder);
			}
			else {
				ActivityHelper.showToast(getActivity(), R.string.NoSubfoldersMsg);
			}
		}
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Bundle currentItemBnd = getArguments();

		getListView().setItemsCanFocus(false);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// The empty view is looked up in the activity's layout, not in this fragment's view.
		mEmptyViewParent =  getActivity().findViewById(R.id.empty_view);
		mEmptyViewIcon = (ImageView) mEmptyViewParent.findViewById(R.id.empty_view_icon);
		mEmptyViewStatusLbl = (TextView) mEmptyViewParent.findViewById(R.id.empty_view_text_status);
		mEmptyViewActionLbl = (TextView) mEmptyViewParent.findViewById(R.id.empty_view_text_action);

		setEmptyView();

		if (currentItemBnd != null && currentItemBnd.containsKey("SELECTED_ITEM")) {
			GenericItem currentItem = (GenericItem) currentItemBnd.getSerializable("SELECTED_ITEM");
			LogUtils.logMsg("onViewCreated item:" + currentItem.mUuId + " parent=" + currentItem.mParentUuid);

			// Example: for an item in C, where C is inside B, showFolder(C) sets current C and
			// parent B; goUp(true) then lists B's children with C still checked. If C has no
			// parent, the code falls through to the top folders with C checked.
			if (!TextUtils.isEmpty(currentItem.mParentUuid)) {
				try {
					GenericItem parentFolder = getItemMgr().getFolder(currentItem.mParentUuid);
					if (parentFolder != null) {
						mCheckedFolderUuid = parentFolder.mUuId;
						if (!TextUtils.isEmpty(parentFolder.mParentUuid)) {
							showFolder(parentFolder);
							goUp(true);
							return;
						}
						else {
							LogUtils.logMsg("parentFolder.mUuid=" + parentFolder.mUuId + " setting to top folders");
						}
					}
				}
				catch (Exception e) {
					ActivityHelper.showErrorDialog(getActivity(), e, " cannot get item:" + currentItem.mParentUuid);
				}
			}
		}

		// Reached for an item without a folder, a top-level folder, a null folder or a failed
		// lookup.
		ensureList(getItemMgr().getTopFolders(true));
	}
}
