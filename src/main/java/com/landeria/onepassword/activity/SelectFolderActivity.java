/*
 * Lets the user pick a folder for one item passed in the launching intent, hosting a
 * SelectFolderFrag that does the browsing and checkbox tracking. The action bar's set button reads
 * the fragment's checked folder uuid and, if present, stores it on the item, starts a vault sync,
 * sets the result and broadcasts a refresh; cancel just finishes. Back and home walk the fragment
 * up one level until the top, then close.
 */
package com.landeria.onepassword.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.LogUtils;

public class SelectFolderActivity extends AbstractActivity {
	GenericItem mSelectedItem;

	private void prepareActionBar() {
		ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		// Only the custom-view flag is turned on; the home flag is in the mask, so it is turned
		// off.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM
																| ActionBar.DISPLAY_SHOW_HOME);
		LayoutInflater lim = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View customActionBarView = lim.inflate(R.layout.editor_custom_action_bar, null);

		//noinspection ConstantConditions
		View saveItemView = customActionBarView.findViewById(R.id.save_menu_item);
		((TextView) saveItemView.findViewById(R.id.save_btn)).setText(R.string.SetFolderLbl);
		saveItemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String selectedFolderId = getFragment().getCheckedFolderUuid();
					// With nothing checked the button only closes the activity, leaving the item's
					// folder unchanged.
					if (!TextUtils.isEmpty(selectedFolderId)) {
						setFolderUuId(selectedFolderId);
					}
					else {
						LogUtils.logMsg("selectedFolderId=null. ignored, finishing....");
					}
					finish();
				}
				catch (Exception e) {
					ActivityHelper.showErrorDialog(SelectFolderActivity.this, e, "cannot set folderId for item" + mSelectedItem.mTitle);
				}
			}
		});

		//noinspection ConstantConditions
		customActionBarView.findViewById(R.id.cancel_menu_item).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		actionBar.setCustomView(customActionBarView);
	}

	private SelectFolderFrag getFragment() {
		return ((SelectFolderFrag) getFragmentManager().findFragmentById(R.id.foldersFrag));
	}

	/**
	 * removeFromFolder passes a null uuid here to detach the item from its folder. The result code
	 * and the local broadcast let the caller and open list views reload after the change.
	 */
	private void setFolderUuId(String uuId) throws Exception {
		LogUtils.logMsg("set folder id " + uuId + " for item:" + mSelectedItem.mUuId);
		getRecordMgr().setFolderId(mSelectedItem, uuId);

		// upload the changes....
		ActivityHelper.launchSyncPrimaryVault(this);

		setResult(R.id.refresh_result_set);
		LocalBroadcastManager broadCastMgr = LocalBroadcastManager.getInstance(this);
		broadCastMgr.sendBroadcast(new Intent("_%BROADCAST_REFRESH_VIEW%_"));
	}

	protected boolean registerExistReceiver() {
		return false;
	}

	@Override
	public void onBackPressed() {
		SelectFolderFrag ff = getFragment();
		// At the top level back closes the activity; inside a folder it shows the level above
		// instead.
		if (ff.atRoot()) {
			finish();
		}
		else {
			ff.goUp();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// FLAG_SECURE keeps the window out of screenshots and screen recordings unless the user
		// has allowed them.
		if (!MyPreferencesMgr.isScreenshotEnabled(this)) {
			getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
		}

		mSelectedItem = (GenericItem) getIntent().getSerializableExtra("SELECTED_ITEM");
		// Without an item there is nothing to assign, so no layout or fragment is created.
		if (mSelectedItem == null) {
			ActivityHelper.showToast(this, "internal error: selected item is null");
			finish();
		}
		else {
			setContentView(R.layout.select_folder_activity);
			prepareActionBar();

			// The fragment receives the same item under the same key so it can open at, and
			// pre-check, the item's current folder.
			Fragment listFrag = new SelectFolderFrag();
			Bundle selectedItem = new Bundle();
			selectedItem.putSerializable("SELECTED_ITEM", mSelectedItem);
			listFrag.setArguments(selectedItem);

			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.foldersFrag, listFrag);
			ft.commit();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			onBackPressed();
		}
		return false;
	}

	public void removeFromFolder(@SuppressWarnings("UnusedParameters") View v) {
		try {
			// An item with no parent folder is already outside any folder, so the activity just
			// closes.
			if (!TextUtils.isEmpty(mSelectedItem.mParentUuid)) {
				setFolderUuId(null);
			}
			finish();
		}
		catch (Exception e) {
			ActivityHelper.showToast(this, "cannot remove item " + mSelectedItem.mTitle + " from folder");
		}
	}

}
