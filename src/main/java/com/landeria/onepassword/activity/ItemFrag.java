/*
 * Shows one vault item's details, either in ItemActivity or embedded in MainActivity. The item and
 * launch mode live in an ItemDetailsViewModel shared with the host activity. onResume fetches the
 * item, either through ItemActivity or by the SELECTED_ITEM_UUID/VAULT_UUID arguments via
 * RecordMgr or RecordMgrB5; loadItem then binds its properties to the panel and setItemHeader
 * fills the icon, title and toolbar. Menu actions first pass frozen-account and vault permission
 * checks, and most then run through ItemActionHandler. onPause and onStop stop TOTP countdowns,
 * conceal passwords, unregister the extended-fields receiver and cancel Watchtower requests, and
 * onResume restarts the countdowns.
 */
package com.landeria.onepassword.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.viewmodel.ItemDetailsViewModel;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.files.FileAttributes;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.control.AbstractNode;
import com.landeria.onepassword.control.EditNodeEmail;
import com.landeria.onepassword.control.EditNodePwd;
import com.landeria.onepassword.control.EditNodeTotp;
import com.landeria.onepassword.control.PasswordHistoryPanel;
import com.landeria.onepassword.core.XplatformUtils;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.enums.CcardEnum;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.inapp.ItemActionHandler;
import com.landeria.onepassword.item.DocumentB5;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemB5;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.item.ItemProperty;
import com.landeria.onepassword.item.WebForm;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.RichIconCache;
import com.landeria.onepassword.support.RoundedDrawable;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.watchtower.WatchtowerView;
import com.landeria.onepassword.watchtower.worker.VolleyHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as click listener for the toolbar items set up in setItemHeader when embedded in
 * MainActivity, and as RichIconCache callback so onRichIconsLoaded can swap in a downloaded icon.
 */
public class ItemFrag extends Fragment implements MenuItem.OnMenuItemClickListener, RichIconCache.Callback {
	/**
	 * Created and registered in onResume only for WebForm items, then unregistered and set back to
	 * null in onStop; the null check in onResume keeps it from being registered twice.
	 */
	private BroadcastReceiver mReceiver = null;


	/**
	 * Set in onResume only when the host is an ItemActivity and stays null when embedded in
	 * MainActivity, so many branches use null here to mean the embedded case.
	 */
	ItemActivity 	mItemActivity;
	private boolean         mLaunchedFromMainActivity;
	/**
	 * Keeps reloadItem(true) from showing the item-updated dialog more than once; it is cleared
	 * only by resetIsUpdateItemDialogShown.
	 */
	private boolean         mIsUpdateItemDialogShown;
	/**
	 * Set at the end of every loadItem call; onResume uses it to choose between a full fetch and
	 * bind and a header-only refresh.
	 */
	private boolean         mIsItemLoaded = false;

	private WatchtowerView mWatchtowerView;
	private RecordMgr mRecordMgr;
	private RecordMgrB5     mRecordMgrB5;

	/**
	 * Nodes returned by bindRecordToUI; null until the first loadItem, which is why every
	 * lifecycle loop checks it before reaching TOTP, password or email nodes.
	 */
	private List<AbstractNode> mPropertyControlList;

	/**
	 * Obtained from the activity's scope in onCreateView, so the host activity and this fragment
	 * see the same item, title and launch type.
	 */
	ItemDetailsViewModel mViewModel;

	/**
	 * The title's original key listener, saved once because VIEW mode replaces it with null; ADD
	 * and EDIT modes put it back so the title can be typed into again.
	 */
	private KeyListener mItemTitleKeyListener;
	private MenuItem mEditMenuItem;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		mViewModel = ViewModelProviders.of(requireActivity()).get(ItemDetailsViewModel.class);
		// Embedded in MainActivity the item is only viewed, so the launch type is forced to VIEW.
		mLaunchedFromMainActivity = getActivity() instanceof MainActivity ? true : false;
		if (mLaunchedFromMainActivity) {
			mViewModel.setLaunchType(Enumerations.LaunchTypeEnum.VIEW);
		}

		View view = inflater.inflate(R.layout.item_frag, null);
		mWatchtowerView = (WatchtowerView) view.findViewById(R.id.watchtower_view);

		return view;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Archived items offer only restore and delete, and only in view mode; every other action
		// is hidden.
		if (mViewModel.isShowingItemFromArchive()) {
			menu.findItem(R.id.menu_restore).setVisible(mViewModel.isLaunchTypeInViewMode());
			menu.findItem(R.id.menu_delete).setVisible(mViewModel.isLaunchTypeInViewMode());
			menu.findItem(R.id.menu_archive).setVisible(false);
			menu.findItem(R.id.menu_moveItem).setVisible(false);
			menu.findItem(R.id.menu_copyItem).setVisible(false);
			menu.findItem(R.id.menu_favorite).setVisible(false);
			menu.findItem(R.id.menu_share).setVisible(false);
			menu.findItem(R.id.menu_share_others).setVisible(false);
		}

		// Items without a B5 vault cannot be shared. For B5 items, sharing with others needs both
		// send and reveal permission plus view mode; menu_share is left as the menu defines it.
		VaultB5 vaultB5 = mViewModel.getVaultB5();
		if (vaultB5 == null) {
			menu.findItem(R.id.menu_share).setVisible(false);
			menu.findItem(R.id.menu_share_others).setVisible(false);
		} else {
			menu.findItem(R.id.menu_share_others).setVisible(vaultB5.canSendItem() && vaultB5.canRevealPwd() && mViewModel.isLaunchTypeInViewMode());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item1) {
		boolean result = true;
		VaultB5 vaultB5 = mViewModel.getVaultB5();
		int itemId = item1.getItemId();
		// Ends false when a frozen account or missing permission blocks the action; the method
		// then returns true without acting.
		boolean isPermissionChecked = true;
		if (vaultB5 != null) {
			// -999 means no message chosen; a dialog is shown only for a positive resource id. The
			// frozen case shows its own dialog, and a delete with no parent account is blocked
			// without any dialog.
			int errorMsgResId = -999;
			// The frozen check comes first, so a frozen account gets the frozen dialog even when a
			// permission is also missing.
			if (vaultB5.getParent().isFrozen() &&
				(itemId == R.id.menu_edit || itemId == R.id.menu_favorite || itemId == R.id.menu_archive || itemId == R.id.menu_delete)) {
				isPermissionChecked = false;
				ActivityHelper.showAccountFrozenDialog(getActivity(), vaultB5.getParent());
			} else if (!vaultB5.canUpdate() && (itemId == R.id.menu_edit || itemId == R.id.menu_favorite)) {
				errorMsgResId = R.string.missing_update_permission_msg;
				isPermissionChecked = false;
			} else if (!vaultB5.canDelete() && itemId == R.id.menu_delete) {
				Account parent = vaultB5.getParent();
				if (parent != null) {
					errorMsgResId = (parent.isFamilyAccount() ? R.string.missing_delete_permission_family_msg : R.string.missing_delete_permission_teams_msg);
				}
				isPermissionChecked = false;
			} else if (!vaultB5.canArchive() && itemId == R.id.menu_archive) {
				errorMsgResId = R.string.missing_archive_permission_msg;
				isPermissionChecked = false;
			} else if (!vaultB5.canRevealPwd() && itemId == R.id.menu_edit) {
				errorMsgResId = R.string.missing_reveal_pwd_permission_msg;
				isPermissionChecked = false;
			}
			if (errorMsgResId > 0) {
				ActivityHelper.showPermissionsDialog(getActivity(), errorMsgResId, vaultB5);
			}
		}

		if (!isPermissionChecked) {
			return result;
		}

		final GenericItem item = mViewModel.getItem();
		switch (itemId) {
			case android.R.id.home:
				if (mItemActivity != null) {
					mItemActivity.finish();
				}
				break;

			case R.id.menu_lock:
				LogUtils.logLockMsg("R.id.menu_lock EXPLICIT LOCKING " + this.getClass().getSimpleName());
				ActivityHelper.lockApplication(getActivity());
				break;

			case R.id.menu_exit:
				if (mItemActivity != null) {
					ActivityHelper.createDialog(getActivity(), R.id.dialog_exit_app);
				}
				break;

			case R.id.menu_share: {
				if (vaultB5 != null) {
					Account account = vaultB5.getParent();

					// The link is built from the account, vault and item uuids and the account
					// server, then offered as plain text through the system chooser.
					String sharingUrl = XplatformUtils.INSTANCE.generateItemSharingLink(account.mUuid, vaultB5.mUuid, item.mUuId, account.mServer);

					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.putExtra(Intent.EXTRA_TEXT, sharingUrl);
					shareIntent.setType("text/plain");
					startActivity(Intent.createChooser(shareIntent, getString(R.string.ShareTitle)));
				}
				break;
			}

			case R.id.menu_share_others: {
				if (vaultB5 == null || item == null) break;

				// Connectivity is checked before the share dialog opens; offline the user only
				// gets a toast.
				if (Utils.isNetworkAvailable(requireActivity())) {
					Account account = vaultB5.getParent();

					// The share dialog gets the account, vault and item uuids as string arguments
					// under these keys.
					ItemShareFrag frag = new ItemShareFrag();

					Bundle bundle = new Bundle();
					bundle.putString("ACCOUNT_UUID", account.mUuid);
					bundle.putString("VAULT_UUID", vaultB5.mUuid);
					bundle.putString("itemUuid", item.mUuId);
					frag.setArguments(bundle);

					frag.show(requireActivity().getSupportFragmentManager(), "ItemShareFrag");
				} else {
					ActivityHelper.showToast(requireActivity(), R.string.ConnectionFailedMsg);
				}
				break;
			}

			case R.id.menu_restore:
				// Decides which record manager restores the item: RecordMgrB5 for vault items, the
				// RecordMgrOpv cast of mRecordMgr otherwise.
				final boolean isB5Item = mViewModel.getVaultB5() != null;

				if (isB5Item && !mViewModel.getVaultB5().canUpdate()) {
					ActivityHelper.showPermissionsDialog(getActivity(), R.string.missing_update_permission_msg, item.getVaultB5());
				} else {
					// On restore it syncs, closes the activity, broadcasts a view refresh and
					// shows a toast; any exception is only logged, so the screen stays open.
					new ItemActionHandler() {
						public void runAction() {
							final List<GenericItem> itemList = new ArrayList<GenericItem>();
							itemList.add(item);

							try {
								if (isB5Item) {
									ActivityHelper.restoreItemsInBulkB5( mRecordMgrB5, itemList );
								} else {
									ActivityHelper.restoreItemsInBulk( (RecordMgrOpv) mRecordMgr, itemList );
								}
								ActivityHelper.launchSyncAll( getActivity());
								getActivity().finish();

								LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("_%BROADCAST_REFRESH_VIEW%_"));
								ActivityHelper.showToast(getActivity(), R.string.RestoredMsg);
							} catch (Exception e) {
								LogUtils.logMsg("Cannot restore an item " + item.mUuId + ":" + Utils.getExceptionName(e));
							}
						}
					}.performActionIfAllowed((AbstractActivity) getActivity(), vaultB5);
					break;
				}
				break;

			case R.id.menu_archive:
				// When the legacy store is not in OPVault format and the item has no B5 vault, the
				// user is sent to the upgrade screen instead of archiving.
				if (!OnePassApp.isOpvFormat() && vaultB5 == null)  {
					ActivityHelper.launchOPVaultUpgradeActivity(getActivity());
				} else if (mItemActivity != null && item != null) {
					// A preference can skip the confirmation dialog; both paths end in
					// archiveOnClick.
					if (MyPreferencesMgr.isArchiveConfirmationDisabled(getContext())) {
						archiveOnClick(item);
					} else {
						ActivityHelper.getArchiveSingleItemDialog(mItemActivity, item.getDisplayListStrLine1(), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								archiveOnClick(item);
							}
						}).show();
					}
				}
				break;

			case R.id.menu_copyItem:
			case R.id.menu_moveItem: {
				// Moving is refused for items of a frozen account, while copying is still offered;
				// the last argument tells the dialog whether to move.
				if (itemId == R.id.menu_moveItem && (item.getVaultB5() != null && item.getVaultB5().getParent().isFrozen())) {
					ActivityHelper.showAccountFrozenDialog(getActivity(), item.getVaultB5().getParent());
				} else {
					ActivityHelper.showItemCopyMoveDialog(getActivity(), item, new ItemTaskCallback((AbstractActivity)getActivity()), (itemId == R.id.menu_moveItem));
				}
				break;
			}

			case R.id.menu_delete:
				if (mItemActivity != null && item != null) {
					// Deletion runs only from the confirmation dialog, which also receives the
					// item's display name and whether it belongs to a B5 vault.
					ActivityHelper.getDeleteSingleItemDialog(mItemActivity, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String itemUuid = item.mUuId;
							// The uuid is read before deleteItem runs, and that saved value is
							// what refreshCategoryLMenu gets.
							mViewModel.deleteItem(mItemActivity);
							ActivityHelper.refreshCategoryLMenu(mItemActivity, itemUuid);
						}
					}, item.getDisplayListStrLine1(), item.getVaultB5() != null).show();
				}
				break;

			case R.id.menu_edit:
			case R.id.menu_favorite: {
				if (item != null) {
					new ItemActionHandler() {
						public void runAction() {
							// Edit applies only when the item type is editable: ItemActivity
							// switches to EDIT, loadItem(false) rebinds without refilling
							// properties, and usage is recorded with afterFill true.
							if (itemId == R.id.menu_edit && mViewModel.canEditItemType()) {
								if (mItemActivity != null) {
									mItemActivity.setLaunchType(Enumerations.LaunchTypeEnum.EDIT);
									loadItem(false);

									ActivityHelper.showKeyboard(mItemActivity);
									saveItemUsage(true);
								}
							} else if (itemId == R.id.menu_favorite) {
								ActivityHelper.doMakeFavorite((AbstractActivity) getActivity(), item, item1);
							}
						}
					}.performActionIfAllowed((AbstractActivity) getActivity(), vaultB5);
				}
				break;
			}

			default:
				break;
		}
		return result;
	}

	/**
	 * Archives the item held by the view model. The uuid of the item passed in goes to
	 * refreshCategoryLMenu so the category menu can be updated.
	 */
	void archiveOnClick(GenericItemBase item) {
		final String itemUuid = item.mUuId;
		mViewModel.archiveItem(mItemActivity);
		ActivityHelper.refreshCategoryLMenu(mItemActivity, itemUuid);
	}

	/**
	 * Handles the edit and favorite toolbar items of MainActivity. The vault comes from the item
	 * itself, and a frozen account stops here before the permission check.
	 */
	public boolean onMenuItemClick(MenuItem item1) {
		final GenericItem item = mViewModel.getItem();

		VaultB5 vaultB5 = item.getVaultB5();
		if (vaultB5 != null && vaultB5.getParent().isFrozen()) {
			ActivityHelper.showAccountFrozenDialog(getActivity(), vaultB5.getParent());
			return true;
		}

		if (vaultB5 != null && !vaultB5.canUpdate()) {
			ActivityHelper.showPermissionsDialog(getActivity(), R.string.missing_update_permission_msg, vaultB5);
		} else {
			new ItemActionHandler() {
				@Override
				public void runAction() {
					int itemId = item1.getItemId();
					switch (itemId) {
						// No break here: edit opens the item through showItem, then falls into the
						// favorite case, whose inner check keeps the favorite code from running
						// for edit.
						case R.id.menu_edit:
							ActivityHelper.showItem(ItemFrag.this.getActivity(), item, true);
						case R.id.menu_favorite:
							if (itemId == R.id.menu_favorite) {
								ActivityHelper.doMakeFavorite((AbstractActivity) getActivity(), item, null);
								// The icon is swapped to filled or outlined to match the new
								// state, and tinted when search is active like the other toolbar
								// icons.
								item1.setIcon(item.isFavorite() ? R.drawable.ic_favourite_filled : R.drawable.ic_favourite);
								if (mLaunchedFromMainActivity
									&& ((MainActivity) getActivity()).isSearchActive()) {
									item1.getIcon().setColorFilter(ContextCompat.getColor(getActivity(), R.color.search_button_color), PorterDuff.Mode.MULTIPLY);
								}
							}
							break;
						default:
							break;
					}

					// Runs after both edit and favorite, but only inside ItemActivity; embedded in
					// MainActivity mItemActivity is null and this is skipped.
					if (mItemActivity != null) {
						mItemActivity.setLaunchType(Enumerations.LaunchTypeEnum.EDIT);
						loadItem(false);
						ActivityHelper.showKeyboard(mItemActivity);
					}
				}
			}.performActionIfAllowed((AbstractActivity) getActivity(), vaultB5);
		}
        return true;
    }

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
		ActivityHelper.ensureActivityIsAvail( ItemFrag.this );
	}

	@Override
	public void onPause() {
		super.onPause();
		// Countdowns are stopped while paused; onResume restarts them when the item is already
		// loaded.
		final GenericItem item = mViewModel.getItem();
		if (item != null && mPropertyControlList != null) {
			for (AbstractNode controlNode : mPropertyControlList) {
				if (controlNode instanceof EditNodeTotp) {
					((EditNodeTotp) controlNode).stopTotpCountdown();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		FragmentActivity fragActivity = getActivity();
		// Record managers are re-read from the host on every resume; the cast requires the host to
		// be an AbstractActivity.
		mRecordMgr = ((AbstractActivity)fragActivity).getRecordMgr();
		mRecordMgrB5 = ((AbstractActivity)fragActivity).getRecordMgrB5();
		boolean isItemActivity = fragActivity instanceof ItemActivity;
		if (isItemActivity) {
			mItemActivity = (ItemActivity) fragActivity;
		}
		// While an app lock is pending, nothing is loaded and only the keyboard is hidden.
		if (!LockMgr.isAppLockRequested()) {
			if (mItemActivity != null) {
				// The keyboard follows the mode: hidden for viewing, shown for adding or editing.
				if (mViewModel.isLaunchTypeInViewMode()) {
					ActivityHelper.hideKeyboard(getActivity());
				} else {
					ActivityHelper.showKeyboard(getActivity());
				}
			}

			final GenericItem item = mViewModel.getItem();
			// A full fetch and bind happens when no item is held or none has been loaded yet;
			// otherwise the else branch only refreshes.
			if ( item == null || !mIsItemLoaded) {
				if (mItemActivity != null) {
					// The return value is ignored and the view model is checked next; if it still
					// holds no item, a toast is shown and the resume stops.
					mItemActivity.getItem();
					if (mViewModel.getItem() == null) {
						ActivityHelper.showToast(mItemActivity, getString(R.string.CannotPerformOperationOnItemMsg));
						return;
					}
				} else {
					Bundle args = getArguments();
					// Embedded case: an empty VAULT_UUID means the legacy store, searched
					// including deleted items; otherwise the B5 store of that vault. A failed
					// lookup is only logged and no item is set.
					if (args != null && args.containsKey("SELECTED_ITEM_UUID")) {
						String itemUuid = args.getString("SELECTED_ITEM_UUID");
						String vaultUuid = args.getString("VAULT_UUID");

						VaultB5 vaultB5 = null;
						try {
							if (!TextUtils.isEmpty(vaultUuid)) {
								vaultB5 = AccountsCollection.getVaultB5(vaultUuid);
							}

							GenericItem gitem;
							if (vaultB5 == null) {
								gitem = mRecordMgr.getItemInclDeleted(itemUuid);
							} else {
								gitem = mRecordMgrB5.getItem(itemUuid, vaultB5);
							}

							// Items from the legacy store need preparePropertyList before their
							// property list is used.
							if (gitem.getVaultB5() == null) {
								gitem.preparePropertyList();
							}
							mViewModel.setItem(gitem);
							LogUtils.logMsg("got item uuid=" + itemUuid + " from DB with propsList size=" + gitem.getPropertiesList().size());
						} catch (Exception e) {
							LogUtils.logMsg("cannot get item uuid=" + itemUuid + " from DB: ("+Utils.getStacktraceString(e)+")");
						}
					}
				}
			} else {
				// item is already shown: only refresh the header and restart the TOTP countdowns
				setItemHeader();
				if (mPropertyControlList != null) {
					for (AbstractNode controlNode : mPropertyControlList) {
						if (controlNode instanceof EditNodeTotp) {
							((EditNodeTotp) controlNode).startTotpCountdown();
						}
					}
				}
				// Returning here skips the options-menu setup and receiver registration below.
				return;
			}

			// Only ItemActivity uses the options menu; embedded, the MainActivity toolbar items
			// are set up in setItemHeader instead.
			this.setHasOptionsMenu(!mLaunchedFromMainActivity);

			if (mViewModel.getItem() != null) {
				// loadItem(true) refills properties before binding. afterFill is true only when
				// ItemActivity was launched in EDIT mode.
				loadItem(true);
				saveItemUsage(isItemActivity && ((ItemActivity) fragActivity).getLaunchType() == Enumerations.LaunchTypeEnum.EDIT);

				// Web forms listen for the show-extended-fields broadcast to toggle their
				// read-only property nodes.
				if (mViewModel.getItem() instanceof WebForm) {
					if (mReceiver == null) {
						mReceiver = new BroadcastReceiver() {
							@Override
							public void onReceive(Context context, Intent intent) {
								if (getView() != null) {
									ViewGroup viewGroup = (LinearLayout) getView().findViewById(R.id.propertyPanel);

									// Each read-only node is disabled, then shown only if the flag
									// is set and it was hidden: flag true and GONE becomes
									// VISIBLE, flag true and VISIBLE becomes GONE, flag false
									// always GONE. Every child of the panel is cast to
									// AbstractNode.
									boolean isExtended = intent.getExtras().getBoolean("SHOW_EXTENDED_FIELDS");
									for (int i = 0; i < viewGroup.getChildCount(); i++) {
										AbstractNode controlNode = (AbstractNode) viewGroup.getChildAt(i);
										ItemProperty itemProp = controlNode.getItemProperty();
										if (itemProp != null && itemProp.isReadOnly()) {
											controlNode.setEnabled(false);
											controlNode.setVisibility(isExtended && controlNode.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
										}
									}
								}
							}
						};
						LogUtils.logMsg("ItemFrag.onResume() Registered receiver SHOW_EXTENDED_FIELDS");
						LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("_%BROADCAST_SHOW_EXTENDED_FLDS%_"));
					}
				}
			}
		} else {
			ActivityHelper.hideKeyboard(getActivity());
		}
	}


	/**
	 * Conceals passwords and closes large-type dialogs when the conceal preference is on, drops
	 * the receiver, and hides Watchtower while cancelling its Volley requests tagged WtRequestTag.
	 */
	public void onStop() {
		super.onStop();
		final GenericItem item = mViewModel.getItem();
		if (item != null) {
			if (mPropertyControlList != null) {
				if (MyPreferencesMgr.concealPasswords(getActivity())) {
					for (AbstractNode controlNode : mPropertyControlList) {
						if (controlNode instanceof EditNodePwd) {
							EditNodePwd editNodePwd = (EditNodePwd) controlNode;
							editNodePwd.concealPassword();
							editNodePwd.dismissLargeTypeDialog();
						} else
							if (controlNode instanceof EditNodeEmail) {
							((EditNodeEmail) controlNode).dismissLargeTypeDialog();
						}
					}
				}
			}
		}

		if (mReceiver != null ) {
			LogUtils.logMsg("ItemFrag.onStop() Unregistered receiver SHOW_EXTENDED_FIELDS");
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
			mReceiver = null;
		}

		if (mWatchtowerView != null) {
			mWatchtowerView.setVisibility(View.GONE);

			VolleyHelper volleyHelper = VolleyHelper.getInstance(getActivity());
			volleyHelper.cancelRequests("WtRequestTag");
		}
	}

	public GenericItem getCurrentItem(){
		return this.mViewModel.getItem();
	}

	/**
	 * In view mode, or with updateFirst false, the item is fetched again and rebound. In add or
	 * edit mode with updateFirst true, the item-updated dialog is shown once instead of replacing
	 * the item being edited.
	 */
	public void reloadItem( boolean updateFirst ) {
		if (mViewModel.isLaunchTypeInViewMode() || !updateFirst) {
			GenericItem gitem = null;
			// In ItemActivity, tags are refreshed through handleRemoteUpdateForTags(false) before
			// the item is read from it again.
			if (mItemActivity != null && mItemActivity.getItem() != null) {
				if (requireActivity() instanceof ItemActivity) {
					mItemActivity.handleRemoteUpdateForTags(false);
				}

				gitem = mItemActivity.getItem();

				if (gitem == null) {
					ActivityHelper.showToast( mItemActivity, getString( R.string.CannotPerformOperationOnItemMsg ) );

					return;
				}
			} else {
				Bundle args = getArguments();

				// Same uuid lookup as in onResume: the legacy store including deleted items when
				// there is no vault uuid, the B5 store otherwise.
				if (args.containsKey("SELECTED_ITEM_UUID")) {
					String itemUuid = args.getString("SELECTED_ITEM_UUID");
					String vaultUuid = args.getString("VAULT_UUID");

					try {
						VaultB5 vaultB5 = null;
						if (!TextUtils.isEmpty(vaultUuid)) {
							vaultB5 = AccountsCollection.getVaultB5(vaultUuid);
						}

						if (vaultB5 == null) {
							gitem = mRecordMgr.getItemInclDeleted(itemUuid);
						} else {
							gitem = mRecordMgrB5.getItem(itemUuid, vaultB5);
						}

						if (gitem.getVaultB5() == null) {
							gitem.preparePropertyList();
						}
						LogUtils.logMsg("got item uuid=" + itemUuid + " from DB with propsList size=" + gitem.getPropertiesList().size());
					} catch (Exception e) {
						LogUtils.logMsg("cannot get item uuid=" + itemUuid + " from DB: ("+Utils.getStacktraceString(e)+")");
					}
				}
			}

			// The view model is only replaced and rebound when a fetch succeeded; on failure the
			// current item stays on screen.
			if ( gitem != null ) {
				mViewModel.setItem(gitem);
				loadItem(true);
			}
		} else if (updateFirst) {
			if (updateFirst) {
				if (!mIsUpdateItemDialogShown) {
					ActivityHelper.showItemUpdatedDialog(this);
					mIsUpdateItemDialogShown = true;
				}
			} else {
				reloadItem(false);
			}
		}
	}

	public void resetIsUpdateItemDialogShown() {
		mIsUpdateItemDialogShown = false;
	}

	/**
	 * With loadProperties true, values are filled from the item before binding; false rebinds the
	 * values already held, as when switching to edit. Embedded in MainActivity the binding always
	 * uses VIEW, and only B5 items get a B5 record manager.
	 */
	public void loadItem(boolean loadProperties) {
		try {
			GenericItem item = mViewModel.getItem();
			if (item != null) {
				LinearLayout itemPanel = (LinearLayout) getView().findViewById(R.id.itemPanel);
				if (itemPanel != null) {
					if (loadProperties) {
						item.fillProperties(getActivity());
					}

					mPropertyControlList = item.bindRecordToUI(
						itemPanel,
						mItemActivity != null ? mItemActivity.getLaunchType() : Enumerations.LaunchTypeEnum.VIEW, item.getVaultB5() != null ? ((AbstractActivity) getActivity()).getRecordMgrB5() : null);
				}

				setItemHeader();

				FragmentActivity activity = getActivity();

				View accountLayout = itemPanel.findViewById(R.id.account_layout);
				ImageView vaultIcon = (ImageView) itemPanel.findViewById(R.id.vault_icon);
				TextView vaultName = (TextView) itemPanel.findViewById(R.id.vault_name);

				VaultB5 vaultB5 = item.getVaultB5();
				// Saturation 0 turns the vault and account icons grayscale.
				ColorMatrix matrix = new ColorMatrix();
				matrix.setSaturation(0);
				ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
				vaultIcon.setColorFilter(filter);
				// B5 items show the account row with avatar and name; legacy items hide it and
				// show the default vault icon with the primary vault name.
				if (vaultB5 != null) {
					accountLayout.setVisibility(View.VISIBLE);

					vaultIcon.setImageBitmap(vaultB5.getRoundedIconWithBorder(activity));
					vaultName.setText(vaultB5.getName());

					Account account = vaultB5.getParent();
					ImageView accountIcon = (ImageView) itemPanel.findViewById(R.id.account_icon);
					Bitmap bitmap = account.getTeamAvatarBitmap();
					accountIcon.setImageBitmap(B5Utils.getAccountAvatarWithBorder(bitmap, activity));
					accountIcon.setColorFilter(filter);

					TextView accountName = (TextView) accountLayout.findViewById(R.id.account_name);
					accountName.setText(account.mAccountName);
				} else {
					accountLayout.setVisibility(View.GONE);

					vaultIcon.setImageBitmap(B5Utils.getDefaultVaultBitmap(activity));
					vaultName.setText(R.string.item_details_primary_vault_name);
				}

				TextView createdAt = (TextView) itemPanel.findViewById(R.id.createdAt);
				TextView updatedAt = (TextView) itemPanel.findViewById(R.id.updatedAt);
				// Dates are hidden while adding. Stored times are seconds, multiplied by 1000 for
				// milliseconds: 1600000000 becomes 1600000000000.
				if (mViewModel.isLaunchTypeInAddMode()) {
					createdAt.setVisibility(View.GONE);
					updatedAt.setVisibility(View.GONE);
				} else {
					createdAt.setText(B5Utils.getFormattedString(getActivity(), R.string.itemDetail_createdAt, Utils.getSystemLocaleFormattedDateTime(item.mCreatedDate * 1000L)));
					createdAt.setVisibility(View.VISIBLE);

					updatedAt.setText(B5Utils.getFormattedString(getActivity(), R.string.itemDetail_updatedAt, Utils.getSystemLocaleFormattedDateTime(item.mUpdatedDate * 1000L)));
					updatedAt.setVisibility(View.VISIBLE);
				}

				View vaultPanel = itemPanel.findViewById(R.id.accountVaultPanel);
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) vaultPanel.getLayoutParams();
				// The vault panel is indented only in add or edit mode and flush left when
				// viewing.
				layoutParams.leftMargin = mViewModel.isLaunchTypeInAddOrEditMode() ? getActivity().getResources().getDimensionPixelSize(R.dimen.item_detail_edit_account_vault_info_margin) : 0;
				vaultPanel.setLayoutParams(layoutParams);

				// Secure notes get a property panel that is full width with height wrapping its
				// content.
				if (item.isSecureNote()) {
					View propertyPanel = getActivity().findViewById(R.id.propertyPanel);
					if (propertyPanel != null) {
						propertyPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					}
				} else if (item instanceof DocumentB5) {
					// Once the encrypted document is stored locally (not pending upload, file
					// exists and is non-empty), a visible document label switches to its view-only
					// text.
					FileAttributes attributes = ((DocumentB5) item).getDocumentAttributes();
					if (attributes != null && !attributes.isPendingUpload()) {
						File f = new File(attributes.getEncryptedDocumentPath(getActivity(), item));
						if (f.exists() && f.length() > 0) {
							View documentLabel = getActivity().findViewById(R.id.documentLabel);
							if (documentLabel != null && documentLabel.getVisibility() == View.VISIBLE) {
								((TextView) documentLabel).setText(R.string.DocumentNameViewOnlyNodeLbl);
							}
						}
					}
				}

				//Load and display password history
				PasswordHistoryPanel pwdHistoryPanel = (PasswordHistoryPanel) getView().findViewById(R.id.pwdHistoryPanel);

				// Password history appears only in view mode and only when the item has at least
				// one history entry.
				if (mViewModel.isLaunchTypeInViewMode() && (item.mPasswordHistoryList != null && !item.mPasswordHistoryList.isEmpty())) {
					pwdHistoryPanel.setVisibility(View.VISIBLE);

					pwdHistoryPanel.setPwdHistoryList(item, mRecordMgrB5);
				} else {
					pwdHistoryPanel.setVisibility(View.GONE);
				}
			}
		} catch (AppInternalError e) {
			// An AppInternalError during filling or binding is shown as an error dialog;
			// mIsItemLoaded is still set afterwards, as it is when no item is held.
			ActivityHelper.showErrorDialog(getActivity(), e, "internal error: cannot fill properties");
		}

		mIsItemLoaded = true;
	}

	/**
	 * Fills the header: type icon, frozen marker, rich web icon, title text and editability, and
	 * in tablet landscape the MainActivity toolbar items, then runs the Watchtower check.
	 */
	private void setItemHeader() {
		Resources resources = getResources();
		Enumerations.LaunchTypeEnum launchType = mViewModel.getLaunchType();
		View currentView = getView();
		GenericItem item = mViewModel.getItem();

		// -999 means no card icon found. A CCARD property value is matched case-insensitively
		// against CcardEnum values; the break leaves only the inner loop, so a later CCARD
		// property can override the icon.
		int iconResId = -999;
		// credit cards: use the icon of the card type entered in the item
		if (item != null && item.mTypeId == CategoryEnum.ITEM_TYPE_ID_CCARD) {
			for (ItemProperty prop : item.getPropertiesList()) {
				if (prop.getType() == Enumerations.ItemPropertyTypeEnum.CCARD) {
					String subjectValue = prop.getValue();
					if (!TextUtils.isEmpty(subjectValue)) {
						List<CcardEnum> ccTypes = CcardEnum.getValues();
						for (CcardEnum ccard : ccTypes) {
							if (subjectValue.equalsIgnoreCase((String) ccard.getEnumValue())) {
								iconResId = ccard.getIconResId();
								break;
							}
						}
					}
				}
			}
		}

		// Without a card match, the item's own icon resource is used; the getItemNameResId result
		// here is discarded.
		if (iconResId < 0) {
			item.getItemNameResId();
			iconResId = item.getIconResId();
		}
		ImageView itemIcon = (ImageView) currentView.findViewById(R.id.itemIcon);
		// Template items prefer the template bitmap, then a positive icon resource, then the
		// generic template drawable.
		if (item.getTemplate() != null) {
			Bitmap iconBitmap = item.getTemplate().getIconBitmap();
			if (iconBitmap != null) {
				itemIcon.setImageBitmap(iconBitmap);
			} else if (iconResId > 0) {
				itemIcon.setImageResource(iconResId);
			} else {
				itemIcon.setImageResource(R.drawable.generic_template);
			}
		} else {
			itemIcon.setImageResource(iconResId);
		}

		// The snowflake marks a frozen account; this method only ever makes it visible.
		if (item.getVaultB5() != null && item.getVaultB5().getParent().isFrozen()) {
			currentView.findViewById(R.id.snowflakeIcon).setVisibility(View.VISIBLE);
		}

		// show server-provided icon in the Item Details if available
		if (item.isWebForm() && !TextUtils.isEmpty(item.mPrimaryUrl) && MyPreferencesMgr.useRichIcons(getActivity())) {
			RichIconCache richIconcache = RichIconCache.getInstance(getActivity());
			if (richIconcache != null) {
				RoundedDrawable d = richIconcache.getDrawableFromCache(item.mPrimaryUrl, false);
				if (d != null) {
					itemIcon.setImageDrawable(d);
				} else {
					List<GenericItem> unfilteredGItemLst = new ArrayList<GenericItem>();
					unfilteredGItemLst.add(item);
					ActivityHelper.loadRowImageBitmaps(getActivity(), unfilteredGItemLst, this);
				}
			}
		}

		// The singular type name is the default title in ADD mode; B5 items prefer the template
		// name, and a template-less GenericItemB5 gets the generic item label.
		String itemTypeNameStr;
		if (item.getVaultB5() != null) {
			itemTypeNameStr = item.getTemplate() != null ? item.getTemplate().getSingularNamei18()
				: item instanceof GenericItemB5 ? resources.getString(R.string.genericItemLbl) : resources.getQuantityString(item.getItemNameResId(), 1, 1);
		} else {
			if (item instanceof GenericItemB5 && item.getTemplate() != null) {
				itemTypeNameStr = item.getTemplate().getSingularNamei18();
			} else {
				itemTypeNameStr = resources.getQuantityString(item.getItemNameResId(), 1, 1);
			}
		}


		final EditText itemTitle = (EditText) currentView.findViewById(R.id.itemTitle);
		final View itemDelim = currentView.findViewById(R.id.itemTitleDelim);
		// Every title change is copied into the view model, which the title branch below reads
		// back the next time the header is rebuilt.
		itemTitle.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mViewModel.setItemTitle(s.toString());
			}
		});
		itemTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Utils.highlightDelimForTextView(getActivity(), itemTitle, itemDelim, hasFocus);
			}
		});
		// Captured only while still null, so the saved listener is never the null that VIEW mode
		// sets.
		if (mItemTitleKeyListener == null) {
			mItemTitleKeyListener = itemTitle.getKeyListener();
		}

		switch (launchType) {
			case ADD:
			case EDIT:
				itemTitle.setEnabled(true);
				itemTitle.setKeyListener(mItemTitleKeyListener);

				// A title already held in the view model wins, so text typed before a rebind
				// survives; otherwise EDIT shows the item's display name and ADD shows the type
				// name.
				if (mViewModel.getItemTitle() != null) {
					itemTitle.setText(mViewModel.getItemTitle());
				} else {
					itemTitle.setText(launchType == Enumerations.LaunchTypeEnum.EDIT ? item.getDisplayListStrLine1() : itemTypeNameStr);
				}
				// The whole title is selected and focused, so typing replaces it at once.
				itemTitle.selectAll();
				itemTitle.requestFocus();
				Utils.highlightDelimForTextView(getActivity(), itemTitle, itemDelim, true);
				break;

			case VIEW:
				Utils.highlightDelimForTextView(getActivity(), itemTitle, itemDelim, false);
				// In VIEW mode the title is disabled and has no key listener, so it cannot be
				// typed into.
				itemTitle.setEnabled(false);
				itemTitle.setKeyListener(null);
				itemTitle.setText(item.getDisplayListStrLine1());
				// Toolbar items are managed here only for MainActivity in tablet landscape;
				// ItemActivity relies on the options menu.
				if (OnePassApp.isUsingTabletLayout(getActivity())) {
					if (mLaunchedFromMainActivity && ActivityHelper.inLandscapeMode(getActivity())) {
						MainActivity mainActivity = (MainActivity) getActivity();
						Toolbar toolbar = mainActivity.getToolbar();
						MenuItem editMenuItem = toolbar.getMenu().findItem(R.id.menu_edit);
						MenuItem favoriteMenuItem = toolbar.getMenu().findItem(R.id.menu_favorite);
						MenuItem editTagMenuItem = toolbar.getMenu().findItem(R.id.menu_edit_tag);
						MenuItem shareMenuItem = toolbar.getMenu().findItem(R.id.menu_share);
						MenuItem shareOtherItem = toolbar.getMenu().findItem(R.id.menu_share_others);
						// The edit, favorite, tag and share items must all exist; the
						// share-with-others item is handled separately below.
						if ((editMenuItem != null) && (favoriteMenuItem != null) && (editTagMenuItem != null) && (shareMenuItem != null)) {
							if (mViewModel.isShowingItemFromArchive()) {
								editMenuItem.setVisible(mViewModel.canEditItemType());
								editMenuItem.setOnMenuItemClickListener(this);

								favoriteMenuItem.setVisible(false);
								editTagMenuItem.setVisible(false);
							} else {
								editMenuItem.setVisible(mViewModel.canEditItemType());
								editMenuItem.setOnMenuItemClickListener(this);

								favoriteMenuItem.setVisible(true);
								favoriteMenuItem.setOnMenuItemClickListener(this);
								favoriteMenuItem.setIcon(item.isFavorite() ? R.drawable.ic_favourite_filled : R.drawable.ic_favourite);

								if (mainActivity.isSearchActive()) {
									int color = ContextCompat.getColor(mainActivity, R.color.search_button_color);
									editMenuItem.getIcon().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
									favoriteMenuItem.getIcon().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
									editTagMenuItem.getIcon().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
								}
							}
						}

						VaultB5 vaultB5 = item.getVaultB5();
						if (shareMenuItem != null) {
							// Plain sharing is visible for B5 items or archived items; sharing
							// with others needs a B5 vault with both reveal and send permission.
							shareMenuItem.setVisible((vaultB5 != null || mViewModel.isShowingItemFromArchive()));
						}

						if (shareOtherItem != null) {
							shareOtherItem.setVisible(vaultB5 != null && vaultB5.canRevealPwd() && vaultB5.canSendItem());
						}
					}
				}
				break;

			default:
				break;
		}

		mWatchtowerView.check(launchType, item);
	}

	/**
	 * Records usage only for B5 items that have a uuid and auditable properties. With afterFill
	 * true it saves only when passwords are concealed, with false only when they are not: with
	 * concealing on, opening in view mode skips saving, while switching to edit saves.
	 */
	private void saveItemUsage( boolean afterFill )
	{
		AbstractActivity activity = (AbstractActivity) getActivity();
		GenericItem currentItem = mViewModel.getItem();
		if ( !TextUtils.isEmpty( currentItem.mUuId ) && currentItem.getVaultB5() != null
				&& currentItem.hasAuditableProperties() ) {
			boolean concealPasswords = MyPreferencesMgr.concealPasswords( activity );
			if ( afterFill ? concealPasswords : !concealPasswords ) {
				try {
					activity.getRecordMgrB5().saveItemUsage( currentItem );
				} catch ( AppInternalError e ) {
					LogUtils.logB5Msg( "Cannot save item " + currentItem.mUuId + " usage :" + Utils.getExceptionName( e ) );
				}
			}
		}
	}

	/**
	 * Moves focus to the tag input, if the item panel and tag view exist.
	 */
	public void requestTagControlFocus()
	{
		LinearLayout itemPanel = (LinearLayout) getView().findViewById(R.id.itemPanel);
		if (itemPanel != null) {
			View addTagView = itemPanel.findViewById(R.id.addTagView);
			if (addTagView != null) {
				// make the tag view focusable only long enough to take focus
				addTagView.setFocusable(true);
				addTagView.setFocusableInTouchMode(true);
				addTagView.requestFocus();
				addTagView.setFocusable(false);
				addTagView.setFocusableInTouchMode(false);
			}
		}
	}

	/**
	 * Ignored once the fragment is detached; otherwise the cache is read again for the current
	 * item's URL, and the icon is set only if a drawable is found and the view still exists.
	 */
	public void onRichIconsLoaded()
	{
		if (!isAdded()){
			return;
		}

		RichIconCache richIconcache = RichIconCache.getInstance(getActivity());
		if (richIconcache != null) {
			GenericItem item = mViewModel.getItem();
			if (item == null) {
				return;
			}

			final View currentView = getView();
			RoundedDrawable d = richIconcache.getDrawableFromCache(mViewModel.getItem().mPrimaryUrl, false);
			if (d != null && currentView != null) {
				((ImageView) currentView.findViewById(R.id.itemIcon)).setImageDrawable(d);
			}
		}
	}
}
