/*
 * Provides the shared behaviour of the main screen's list fragments. It inflates one layout
 * holding a list, an empty state, two pull-to-refresh wrappers and a sort panel, and routes the
 * list's clicks, long-clicks and scrolls back into itself. In a tablet landscape layout, selection
 * flows from selectItemFromHandler or onItemClick into sendReloadItemBroadcast, which tells the
 * item pane through a local broadcast which item and vault uuid to show. A long-click or the
 * context menu opens a contextual action bar whose callback switches the list to multiple choice,
 * derives menu state from the vault permissions of the checked items, and dispatches bulk actions.
 * The scope fields mVault, mIsAllVaults and mSelectedAccountUuid are shared, and a non-null or
 * true value passed to one setter clears the competing fields.
 */
package com.landeria.onepassword.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.landeria.onepassword.R;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.control.BulletinBanner;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.inapp.ItemActionHandler;
import com.landeria.onepassword.item.Folder;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.item.task.ArchiveItemTask;
import com.landeria.onepassword.itemsorting.ItemSortingAdapter;
import com.landeria.onepassword.itemsorting.ItemSortingFrag;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.RichIconCache;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.DropboxUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses supply the title and empty-state texts and may override canShowFAB, getEmptyViewImage
 * and canShowBulletinBanner. Runtime instanceof checks for ItemListFrag, FavoritesFrag,
 * FoldersFrag, CategoriesFrag, TagsFrag and SearchFrag change fast scroll, search menu visibility,
 * long-click handling, FAB rules and how the default item is picked.
 */
public abstract class RightFrag extends Fragment implements
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, ItemSortingAdapter.OnSortItemListener,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Bundle key under which onSaveInstanceState stores mFirstVisibleItem, so onCreateView can
     * restore the scroll position after the fragment is recreated.
     */
    private static final String BUNDLE_FIRST_VISIBLE_ITEM = "FIRST_VISIBLE_ITEM";

    protected ListView mListView;
    protected View mEmptyViewParent;
    protected View mEmptyViewContainer;
    protected TextView mEmptyViewActionLbl;
    protected TextView mEmptyViewStatusLbl;
    protected ImageView mEmptyViewIcon;
    protected View mEmptyViewAlternativeContainer;
    protected ImageView mEmptyViewAlternativeIcon;
    protected ImageView mEmptyViewAlternativeSuspendIcon;
    protected TextView mEmptyViewAlternativeLbl;
    /**
     * True when the list covers every vault. setAllVaults(true) clears mVault and
     * mSelectedAccountUuid, and a non-null account uuid resets this flag to false.
     */
    protected boolean mIsAllVaults;
    /**
     * Non-null only while the contextual action bar is open. showCABSelectAll checks it to allow a
     * single bar at a time, and onDestroyActionMode sets it back to null.
     */
    protected ActionMode mActionMode;
    protected BulletinBanner mBulletinBanner;
    /**
     * Holds the last bulk-action dialog shown for copy, move, archive or delete; dismissDialog
     * closes it on resume and on configuration change.
     */
    AlertDialog mDialog;
    /**
     * Index of the first visible row, overwritten on every scroll callback. -1 means nothing is
     * recorded, and refreshView scrolls to the index only when it is above 0.
     */
    protected int mFirstVisibleItem = -1;
    /**
     * True when the fragment is rebuilt from saved state or the INITIAL_DATA_LOAD argument is set.
     * When false on a phone layout, the list stays hidden behind the progress view until
     * onNavFragClosed.
     */
    protected boolean mInitialLoad;
    protected String mSelectedAccountUuid;
    /**
     * Vault the list is scoped to; null when the scope is all vaults or an account. setEmptyView
     * reads it to decide whether the suspended-vault empty view appears.
     */
    protected VaultB5 mVault;
    protected View mFooterView;
    protected ItemSortingFrag itemSortingFrag;
    protected View sortByContainer;
    /**
     * Orientation recorded in onActivityCreated and updated in onConfigurationChanged, so tablet
     * layouts only re-layout the pane when the orientation actually changes.
     */
    private int mOrientation;
    /**
     * Held weakly so the fragment does not keep the handler alive. getItemSelectionHandler returns
     * null before onActivityCreated sets it or once it has been collected.
     */
    private WeakReference<ItemSelectionHandler> mHandlerRef;
    private View mProgressView;
    private View mListContainer;
    /**
     * Two refresh wrappers exist because the list and its empty view are separate views and
     * ListView.setEmptyView switches between them, so both are started and stopped together.
     */
    private SwipeRefreshLayout mSwipeRefreshList;
    private SwipeRefreshLayout mSwipeRefreshEmpty;
    /**
     * Blank dialog created for copy and move and passed into getItemCopyMoveDialog; dismissDialog
     * closes it together with mDialog.
     */
    private AlertDialog mConfirmDialog;

    /**
     * Builds the view tree and wires listeners. The empty views are filled and the footer is added
     * before any adapter is set, and a saved scroll index is restored for refreshView to apply
     * later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        LogUtils.logMsg("onCreateView ( " + getClass().getSimpleName() + ")");
        // Inflated with attachToRoot false, since the fragment manager attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.right_frag, viewGroup, false);

        mProgressView = view.findViewById(R.id.progress_view);
        mListContainer = view.findViewById(R.id.list_container);

        mSwipeRefreshList = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout_list);
        mSwipeRefreshList.setColorSchemeResources(R.color.progress_color_1);
        mSwipeRefreshList.setProgressBackgroundColor(R.color.progress_bkg_color);
        // Both wrappers report to onRefresh, which either starts a sync or explains why it cannot.
        mSwipeRefreshList.setOnRefreshListener(this);

        mSwipeRefreshEmpty = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout_empty);
        mSwipeRefreshEmpty.setColorSchemeResources(R.color.progress_color_1);
        mSwipeRefreshEmpty.setProgressBackgroundColor(R.color.progress_bkg_color);
        mSwipeRefreshEmpty.setOnRefreshListener(this);

        // initialize empty views
        mEmptyViewParent = mListContainer.findViewById(R.id.empty_view);
        mEmptyViewContainer = mEmptyViewParent.findViewById(R.id.empty_view_no_items);
        mEmptyViewIcon = mEmptyViewContainer.findViewById(R.id.empty_view_icon);
        mEmptyViewStatusLbl = mEmptyViewContainer.findViewById(R.id.empty_view_text_status);
        mEmptyViewActionLbl = mEmptyViewContainer.findViewById(R.id.empty_view_text_action);
        mEmptyViewAlternativeContainer = mListContainer.findViewById(R.id.empty_view_alternative);
        mEmptyViewAlternativeIcon = mEmptyViewAlternativeContainer.findViewById(R.id.empty_view_alternative_icon);
        mEmptyViewAlternativeSuspendIcon = mEmptyViewAlternativeContainer.findViewById(R.id.empty_view_alternative_suspend);
        mEmptyViewAlternativeLbl = mEmptyViewAlternativeContainer.findViewById(R.id.empty_view_alternative_text);
        // Fills the empty view now. It reads mVault, so only a vault set before this call can
        // choose the suspended variant.
        setEmptyView();

        // initialize list view
        mListView = (ListView) mListContainer.findViewById(R.id.list_view);
        // Single choice lets the list keep one highlighted row matching the item in the detail
        // pane. The action mode callback switches to multiple choice and back.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnScrollListener(this);
        // The empty view is the refresh wrapper around the empty-state views, so pull-to-refresh
        // still works when the list has no rows.
        mListView.setEmptyView(mSwipeRefreshEmpty);
        // Fast scroll is only enabled for the item and favourites lists; every other subclass gets
        // a plain list.
        mListView.setFastScrollEnabled(this instanceof ItemListFrag || this instanceof FavoritesFrag);

        // Restores the scroll index; refreshView applies it once data has been loaded.
        if (savedInstanceState != null) {
            mFirstVisibleItem = savedInstanceState.getInt(BUNDLE_FIRST_VISIBLE_ITEM);
        }

        // The FAB footer is only added when canShowFAB is true. Passing false for isSelectable
        // keeps the footer from being clicked or checked.
        if (canShowFAB()) {
            mFooterView = inflater.inflate(R.layout.list_fab_footer, mListView, false);
            mListView.addFooterView(mFooterView, null, false);
        }

        // pan the window when the soft keyboard opens (single window layouts only)
        if (!OnePassApp.isUsingTabletLayout(getActivity())) {
            // Runs on every view creation for phone layouts and changes the host activity's
            // window, not just this fragment.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        MainActivity activity = (MainActivity) getActivity();
        // The sheet receives this fragment as its listener, so a choice made there calls back
        // onSortingItemClick.
        itemSortingFrag = new ItemSortingFrag(RightFrag.this);
        sortByContainer = view.findViewById(R.id.sort_by_container);
        // The sort panel is visible only for ItemListFrag while navigation is on CATEGORIES; the
        // click listener is attached in every case.
        sortByContainer.setVisibility(this instanceof ItemListFrag
                && activity.getCurrentNavItem() == NavMenuFrag.NavMenuItem.CATEGORIES
                ? View.VISIBLE : View.GONE);
        sortByContainer.setOnClickListener(view1 ->
                itemSortingFrag.show(getActivity().getSupportFragmentManager(),
                        "ItemSortingBottomSheet"));
        // Makes the panel show the stored sort type and direction as soon as the view exists.
        updateSortPanel();
        return view;
    }

    /**
     * Reads both settings from preferences on each call, so the panel reflects whatever
     * onSortingItemClick just saved. Descending shows the downward arrow and ascending shows the
     * upward one.
     */
    private void updateSortPanel() {
        Enumerations.SortingType sortingType = MyPreferencesMgr.getItemListSortingType(getContext());
        boolean isDescendingOrder = MyPreferencesMgr.isItemListOrderedDescending(getContext());
        ImageView sortingImage = sortByContainer.findViewById(R.id.ordering_icon);
        sortingImage.setImageResource(isDescendingOrder ? R.drawable.ic_arrow_downward : R.drawable.ic_arrow_up);
        TextView sortingTypeText = sortByContainer.findViewById(R.id.sorting_type_text);
        sortingTypeText.setText(getContext().getString(sortingType.getLabelResId()));
    }

    /**
     * Both values are saved before updateSortPanel runs, because that method reads them back from
     * preferences. Only the panel is refreshed here; the list is not reloaded by this method.
     */
    @Override
    public void onSortingItemClick(Enumerations.SortingType sortingType, boolean isDescending) {
        MyPreferencesMgr.setItemListSortingType(getContext(), sortingType);
        MyPreferencesMgr.setItemListOrderedDescending(getContext(), isDescending);
        updateSortPanel();
    }

    /**
     * Decides whether the list starts hidden, schedules the refresh indicator and adds the
     * bulletin banner. On tablets it sets the pane width instead of hiding the list.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LogUtils.logMsg(getClass().getSimpleName() + ".onViewCreated()  isSyncInProgress=" + OnePassApp.isSyncInProgress());

        Bundle arguments = getArguments();
        // Saved state or the INITIAL_DATA_LOAD argument counts as data already loaded; a missing
        // arguments bundle counts as false.
        mInitialLoad = savedInstanceState != null || (arguments != null && arguments.getBoolean("INITIAL_DATA_LOAD"));

        setHasOptionsMenu(true);
        // Schedules the delayed refresh indicator. startPTR checks the list count, so while no
        // adapter is set the empty wrapper is scheduled too.
        startPTR();

        if (OnePassApp.isUsingTabletLayout(getActivity())) {
            ActivityHelper.setRightFragWidthForTab(getActivity());
        } else if (!mInitialLoad && getView() != null) {
            // On phones without an initial load, the progress view replaces the list until
            // onNavFragClosed shows it again.
            setListShownNoAnimation(false);
        }

        super.onViewCreated(view, savedInstanceState);

        // The banner is inserted at index 0 of the root view, so it comes before the list
        // container in the layout order.
        mBulletinBanner = new BulletinBanner(requireContext());
        ((ViewGroup) view).addView(mBulletinBanner, 0);
    }

    /**
     * Sets the action bar title, registers the host as selection handler and records the
     * orientation. These steps need the activity, so they happen here rather than in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MainActivity activity = (MainActivity) getActivity();
        ActionBar ab = ActivityHelper.getSupportActionBar(this);
        ActivityHelper.displayUpNavigationEnabled(getActivity(), ab, false, ((MainActivity) getActivity()).getHomeIndicator());
        ab.setTitle(getTitle());

        // visual cleanup
        if (activity.hasToolbarColorChanged()) {
            activity.resetToolbarToDefault();
        }

        // Must come before selectItemFromHandler. Without a handler, that method falls back to the
        // first item and ignores the remembered selection.
        setItemSelectionHandler(activity);
        // Only tablet landscape shows the item pane beside the list, so only then is a row
        // selected and broadcast.
        if (ActivityHelper.isTabletLandscape(activity)) {
            selectItemFromHandler();
        }

        mOrientation = ActivityHelper.inLandscapeMode(activity)
                ? Configuration.ORIENTATION_LANDSCAPE
                : Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the latest index from onScroll so the position survives recreation.
        outState.putInt(BUNDLE_FIRST_VISIBLE_ITEM, mFirstVisibleItem);
    }

    /**
     * Refreshes the FAB, clears phone-layout selection and closes leftover dialogs and action bar
     * each time the fragment becomes visible.
     */
    @Override
    public void onResume() {
        super.onResume();

        MainActivity activity = (MainActivity) getActivity();

        // The FAB shows when the subclass allows it, unless a search is active. Folders and
        // categories keep it even during a search.
        if (canShowFAB() && (!activity.isSearchActive() || this instanceof FoldersFrag || this instanceof CategoriesFrag)) {
            activity.showFloatingActionButton();
        } else {
            activity.hideFloatingActionButton();
        }

        // Outside tablet landscape no pane shows the selection, so checked rows are cleared and a
        // layout pass is requested to redraw them unhighlighted.
        if (!ActivityHelper.isTabletLandscape(activity)) {
            mListView.clearChoices();
            mListView.requestLayout();
        }

        // Dialogs and the action bar from before the pause are closed so none of them act on a
        // list that may have changed.
        dismissDialog();
        dismissCAB();
        showBulletinBanner(true);
    }

    /**
     * Search is shown only for ItemListFrag and expanded right away for SearchFrag. The
     * launch-search entry is shown for the categories, favourites, folders and tags lists.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        if (searchItem != null) {
            if (isSearchAvail()) {
                searchItem.setVisible(true);
                if (this instanceof SearchFrag) {
                    searchItem.expandActionView();
                }
            } else {
                searchItem.setVisible(false);
            }
        }

        MenuItem launchSearchItem = menu.findItem(R.id.menu_launch_search);
        if (launchSearchItem != null) {
            launchSearchItem.setVisible(this instanceof CategoriesFrag || this instanceof FavoritesFrag || this instanceof FoldersFrag || this instanceof TagsFrag);
        }
    }

    /**
     * Builds the long-press menu for a row. Folders get the folder menu, and items get the item
     * menu with entries hidden or disabled by trash state, item properties and vault permissions.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // While an action bar is open the context menu stays empty, so two selection UIs never run
        // together.
        if (mActionMode != null) {
            return; // disallow multiple cabs
        }

        // info.position counts header rows, so the item is resolved through the list view instead
        // of the raw adapter.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Object item = mListView.getItemAtPosition(info.position);

        if (item instanceof Folder) {
            getActivity().getMenuInflater().inflate(R.menu.folder_context_menu, menu);
        } else if (item instanceof GenericItemBase) {
            final GenericItemBase selectedItem = (GenericItemBase) item;
            VaultB5 vault = selectedItem.getVaultB5();

            getActivity().getMenuInflater().inflate(R.menu.item_context_menu, menu);

            MenuItem favMi = menu.findItem(R.id.menu_favorite);
            MenuItem launchMi = menu.findItem(R.id.menu_browse);
            MenuItem copyMi = menu.findItem(R.id.menu_copy_clipboard);
            MenuItem archiveMi = menu.findItem(R.id.menu_archive);

            // A vault is usable only while its parent account is not frozen. Items with a null
            // vault skip these checks, and every entry stays enabled for them.
            boolean isVaultAvail = vault != null && !vault.getParent().isFrozen();

            // Any positive mIsTrashed value counts as trashed. Such items lose the favourite,
            // browse, copy and archive entries entirely.
            if (selectedItem.mIsTrashed > 0) {
                favMi.setVisible(false);
                launchMi.setVisible(false);
                copyMi.setVisible(false);
                archiveMi.setVisible(false);
            } else {
                // Browse appears only for web forms that have a non-empty primary URL.
                launchMi.setVisible(selectedItem.isWebForm() && !TextUtils.isEmpty(selectedItem.mPrimaryUrl));
                // Copy needs both something clippable and permission to reveal the password.
                copyMi.setVisible(selectedItem.hasClippableProperty() && selectedItem.hasRevealPasswordPermission());
                archiveMi.setEnabled(vault == null || (vault.canArchive() && isVaultAvail));

                favMi.setEnabled(vault == null || (vault.canUpdate() && isVaultAvail));
                // The same menu entry toggles between favourite and unfavourite depending on the
                // item's current state.
                int titleId = selectedItem.isFavorite() ? R.string.UnfavoriteMenu : R.string.FavoritesLbl;
                favMi.setTitle(titleId);

                // Browse's enabled state is only set when the entry is visible, so a hidden entry
                // keeps its default state.
                if (launchMi.isVisible()) {
                    launchMi.setEnabled(vault == null || isVaultAvail);
                }
            }
        }
    }

    /**
     * Each action except menu_select is passed to ActivityHelper.handleItemQA with the matching
     * ActionType. menu_select toggles the row in the contextual action bar instead.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        GenericItemBase selectedItem = (GenericItemBase) mListView.getItemAtPosition(info.position);

        switch (item.getItemId()) {
            case R.id.menu_archive:
                ActivityHelper.handleItemQA(this, CommonConstants.ActionType.ARCHIVE, selectedItem);
                return true;

            case R.id.menu_browse:
                ActivityHelper.handleItemQA(this, CommonConstants.ActionType.BROWSE, selectedItem);
                return true;

            case R.id.menu_copy_clipboard:
                ActivityHelper.handleItemQA(this, CommonConstants.ActionType.COPY, selectedItem);
                return true;

            case R.id.menu_favorite:
                ActivityHelper.handleItemQA(this, CommonConstants.ActionType.FAVORITE, selectedItem);
                return true;

            case R.id.menu_restore:
                ActivityHelper.handleItemQA(this, CommonConstants.ActionType.RESTORE, selectedItem);
                return true;

            case R.id.menu_select:
                cabSelectItemAtPosition(info.position);
                return true;

            default:
                return false;
        }
    }

    /**
     * Closes dialogs and the action bar on any configuration change. Tablet layouts then resize
     * the pane and redo the selection only when the orientation differs from mOrientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        dismissDialog();
        dismissCAB();

        if (OnePassApp.isUsingTabletLayout(getActivity()) && mOrientation != newConfig.orientation) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // On switching to landscape, the first eligible item is broadcast so the newly
                // shown item pane is not blank; selectItemFromHandler below then applies a
                // remembered item if there is one.
                sendReloadItemBroadcast(getListAdapter());
            }

            mOrientation = newConfig.orientation;
            ActivityHelper.setRightFragWidthForTab(getActivity());

            if (ActivityHelper.inLandscapeMode(getActivity())) {
                selectItemFromHandler();
            } else {
                // In portrait the item pane is not beside the list, so no row stays highlighted.
                mListView.clearChoices();
            }
        }
    }

    /**
     * Finishes the action bar and detaches the adapter before the view is destroyed.
     */
    @Override
    public void onDestroyView() {
        // Runs before the adapter is detached, because finishing the bar calls
        // onDestroyActionMode, which refreshes the list through its adapter.
        dismissCAB();
        setListAdapter(null);
        super.onDestroyView();
    }

    /**
     * Only tablet landscape reacts here, by broadcasting the tapped item for the item pane.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is read from the row view's tag stored under R.id.item_record, not from the
        // adapter position; position and id are not used.
        GenericItemBase selectedItem = (GenericItemBase) view.getTag(R.id.item_record);
        LogUtils.logMsg("sending broadcast for uuid:" + selectedItem.mUuId + " frag:" + getClass().getSimpleName());

        // when on tablet in landscape mode, broadcast the selected item so it gets shown
        if (OnePassApp.isUsingTabletLayout(getActivity()) && ActivityHelper.inLandscapeMode(getActivity())) {
            sendReloadItemBroadcast(selectedItem, true, selectedItem.isFavorite());
        }
    }

    /**
     * Starts or extends multi-selection unless the list is tags or categories, or a search is
     * active.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns false so the long-click is not consumed, and no action bar starts for tag or
        // category lists.
        if (this instanceof TagsFrag || this instanceof CategoriesFrag) {
            return false;
        }

        // During a search the long-click is still consumed but selects nothing, which keeps the
        // action bar closed while the search view is open.
        if (!((MainActivity) getActivity()).isSearchActive()) {
            cabSelectItemAtPosition(position);
        }

        return true;
    }

    /**
     * Re-syncs the view after its data changed. With no rows it forgets the scroll position and,
     * on tablet landscape, broadcasts a null item; otherwise it restores the scroll position,
     * optionally animates, restores or clears the selection, and closes an action bar left with
     * nothing checked. The FAB is updated in both cases.
     */
    protected void refreshView(final boolean animate, final boolean resetCacheAndReload) {
        final FragmentActivity activity = getActivity();
        ListAdapter adapter = getListAdapter();

        if (adapter == null || adapter.isEmpty()) {
            mFirstVisibleItem = -1;

            if (ActivityHelper.isTabletLandscape(activity)) {
                sendReloadItemBroadcast(null, false, false);
            }
        } else {
            ListView listView = getListView();

            // A value of 0 or -1 both lead to setSelectionAfterHeaderView, which lands on the
            // first row after any header instead of on the header itself.
            if (mFirstVisibleItem > 0) {
                listView.setSelection(mFirstVisibleItem);
            } else {
                listView.setSelectionAfterHeaderView();
            }

            if (animate) {
                listView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.list_layout_controller_refresh));
            }

            if (ActivityHelper.isTabletLandscape(activity)) {
                selectItemFromHandler();
            } else {
                mListView.clearChoices();
            }

            // An action bar left with no checked rows after the data changed is closed rather than
            // kept open with an empty selection.
            if (mActionMode != null && listView.getCheckedItemCount() == 0) {
                dismissCAB();
            }
        }

        // The FAB is re-evaluated here because a data change can alter what canShowFAB returns in
        // subclasses.
        if (canShowFAB()) {
            ((MainActivity) activity).showFloatingActionButton();
        } else {
            ((MainActivity) activity).hideFloatingActionButton();
        }
    }

    /**
     * Action text for the default empty view, read by setEmptyView.
     */
    abstract protected String getEmptyViewActionLbl();

    /**
     * Status text for the default empty view, read by setEmptyView.
     */
    abstract protected String getEmptyViewStatusLbl();

    /**
     * Used as the action bar title and as the key passed to getSelectedItemForCategory, so the
     * handler remembers one selection per list title.
     */
    abstract protected String getTitle();

    /**
     * Reveals the list that onViewCreated hid on phone layouts when no initial load had happened.
     */
    public void onNavFragClosed() {
        if (!mInitialLoad && getView() != null) {
            setListShownNoAnimation(true);
        }
    }

    /**
     * Implemented by the host activity, which onActivityCreated registers, to remember the
     * selected item uuid per list title across list fragments.
     */
    public interface ItemSelectionHandler {
        void onItemSelectedForCategory(String itemUuid, String listTitle);

        String getSelectedItemForCategory(String category);
    }

    /**
     * Records only the first visible index; the other counts are ignored.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mFirstVisibleItem = firstVisibleItem;
    }

    /**
     * Pauses icon loading during a fling and hides the keyboard whenever a phone-layout list
     * starts moving.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (view.getId() == R.id.list_view) {
            // Flinging pauses icon loading and any other state resumes it. The flag lives on
            // RichIconCache itself, so it applies beyond this list.
            RichIconCache.mIgnoreLoading = scrollState == SCROLL_STATE_FLING;

            if (scrollState != SCROLL_STATE_IDLE && !OnePassApp.isUsingTabletLayout(getActivity())) {
                ActivityHelper.hideKeyboard(getActivity());
            }
        }
    }

    /**
     * Pull-to-refresh handler. It either launches a full sync or stops the indicator and reports
     * why no sync started.
     */
    @Override
    public void onRefresh() {
        int errOrInfoMsg = ActivityHelper.canInitSyncAction((AbstractActivity) getActivity());

        // A sync launches when the check passes or when needsSyncB5 still asks for one. For
        // example, a failed check with needsSyncB5 false takes the first branch; a failed check
        // with needsSyncB5 true still syncs.
        boolean easyCase = errOrInfoMsg != ActivityHelper.SYNC_ACTION_OK && !ActivityHelper.needsSyncB5(getActivity());

        if (easyCase) {
            // no sync is started here, only report why
            stopPTR();
            // The toast is skipped only when the keychain is on KEYCHAIN_DROPBOX with no stored
            // credentials; every other location reports the message.
            if (MyPreferencesMgr.getKeychainFileLocationEnum(getContext()) != Enumerations.KeychainLocationEnum.KEYCHAIN_DROPBOX ||
                    DropboxUtils.hasDboxCredentials(getContext())) {
                ActivityHelper.showToast(getActivity(), errOrInfoMsg);
            }
        } else {
            ActivityHelper.launchForceSyncAll((AbstractActivity) getActivity());
        }
    }

    /**
     * Always schedules the list wrapper, and the empty wrapper only when the list has no rows,
     * since that wrapper is the visible one in that case.
     */
    public void startPTR() {
        startPTR(mSwipeRefreshList);
        if (mListView.getCount() == 0) {
            startPTR(mSwipeRefreshEmpty);
        }
    }

    /**
     * Stops both wrappers, because either one may be showing the indicator.
     */
    public void stopPTR() {
        mSwipeRefreshList.setRefreshing(false);
        mSwipeRefreshEmpty.setRefreshing(false);
    }

    /**
     * Only the list wrapper is toggled. onCreateActionMode disables it and onDestroyActionMode
     * enables it again.
     */
    public void setEnabledPTR(boolean enabled) {
        mSwipeRefreshList.setEnabled(enabled);
    }

    /**
     * A non-null vault clears the account scope but leaves mIsAllVaults as it is; passing null
     * changes only mVault.
     */
    public void setVault(VaultB5 newVault) {
        mVault = newVault;

        if (mVault != null) {
            mSelectedAccountUuid = null; // vault visibility has priority (vs account)
        }
    }

    /**
     * true clears the vault and account scope; false only lowers the flag and leaves the other two
     * fields untouched.
     */
    public void setAllVaults(boolean isAllVaults) {
        if (isAllVaults) {
            mVault = null;
            mSelectedAccountUuid = null;
        }

        mIsAllVaults = isAllVaults;
    }

    /**
     * A non-null account clears the vault and the all-vaults flag; passing null only clears the
     * account.
     */
    public void setSelectedAccountUuid(String accountUuid) {
        if (accountUuid != null) {
            mVault = null; // account visibility takes precedence (vs vault)
            mIsAllVaults = false;
        }

        mSelectedAccountUuid = accountUuid;
    }

    public VaultB5 getVault() {
        return mVault;
    }

    protected ListView getListView() {
        return mListView;
    }

    /**
     * Outside B5-only mode the result is always true. In that mode it scans accounts until one
     * owns a vault; for example, accounts with 0 and 2 vaults return true at the second, while no
     * accounts or all-empty accounts return false.
     */
    public boolean readyToShowFab() {
        // in B5-only mode at least one account needs to have a vault
        if (MyPreferencesMgr.isB5OnlyMode(getActivity())) {
            if (!AccountsCollection.hasAccounts()) {
                return false;
            }
            Iterator<Account> iterator = AccountsCollection.getAccounts().iterator();
            while (iterator.hasNext()) {
                if (!iterator.next().getVaults().isEmpty()) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Returns false at this level. Subclasses that want the FAB override it, and the result also
     * decides whether onCreateView adds the FAB footer.
     */
    public boolean canShowFAB() {
        return false;
    }

    /**
     * Returns the adapter as the ListView holds it. Once a header or footer exists this is the
     * platform's wrapper, so counts and positions include those rows.
     */
    protected ListAdapter getListAdapter() {
        return mListView.getAdapter();
    }

    /**
     * Clears the app's modified vault list on every adapter change, including the null set in
     * onDestroyView, and notifies a non-null adapter so it redraws at once.
     */
    protected void setListAdapter(BaseAdapter baseAdapter) {
        OnePassApp.clearModifiedVaultList();
        mListView.setAdapter(baseAdapter);
        if (baseAdapter != null) {
            baseAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The list container and the progress view are always set to opposite visibilities.
     */
    protected void setListShownNoAnimation(boolean shown) {
        LogUtils.logMsg("setListShownNoAnimation: frag:" + getClass().getSimpleName() + " shown:" + shown);

        mListContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
        mProgressView.setVisibility(shown ? View.GONE : View.VISIBLE);
    }

    /**
     * Inflated with a null parent; the caller attaches the returned TextView wherever it is
     * needed.
     */
    protected TextView buildListViewHeader() {
        return (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.item_list_header, null);
    }

    /**
     * Returns null once the fragment is detached or being removed, so callers have to handle null.
     * Otherwise the manager comes from the host AbstractActivity.
     */
    protected RecordMgrOpv getRecordMgr() {
        return isAdded() && !isRemoving()
                ? ((AbstractActivity) getActivity()).getRecordMgr()
                : null;
    }

    /**
     * Same rule as getRecordMgr: null when detached or being removed, otherwise the host's B5
     * record manager.
     */
    protected RecordMgrB5 getRecordMgrB5() {
        return isAdded() && !isRemoving()
                ? ((AbstractActivity) getActivity()).getRecordMgrB5()
                : null;
    }

    /**
     * Chooses between two empty states. A vault from a suspended account shows that vault's icon
     * and a message with its name; anything else shows the subclass's image and labels. Each
     * branch hides the other container, so only one is visible.
     */
    protected void setEmptyView() {
        if (B5Utils.isVaultFromSuspendedAccount(mVault)) {
            // display the suspended vault icon/message
            mEmptyViewContainer.setVisibility(View.GONE);
            // The alternative container and its suspend badge are shown only in this branch; the
            // default branch leaves the badge as it was but hides its container.
            mEmptyViewAlternativeContainer.setVisibility(View.VISIBLE);
            mEmptyViewAlternativeIcon.setImageBitmap(getVault().getRoundedIconWithBorder(getActivity()));
            mEmptyViewAlternativeLbl.setText(Utils.getStringWithParams(getString(R.string.vaultSuspendedMsg), getVault().getName()));
            mEmptyViewAlternativeSuspendIcon.setVisibility(View.VISIBLE);
        } else {
            // display the default empty view
            mEmptyViewAlternativeContainer.setVisibility(View.GONE);
            mEmptyViewContainer.setVisibility(View.VISIBLE);

            Drawable image = getEmptyViewImage();
            mEmptyViewIcon.setImageDrawable(image);
            mEmptyViewStatusLbl.setText(getEmptyViewStatusLbl());
            mEmptyViewActionLbl.setText(getEmptyViewActionLbl());
        }
    }

    /**
     * Default empty-state image, which subclasses can override.
     */
    protected Drawable getEmptyViewImage() {
        return ContextCompat.getDrawable(getActivity(), R.drawable.empty_state_items);
    }

    /**
     * No item was selected by the user, choose the first one in the list if possible.
     *
     * @param items the current list of items
     */
    protected void sendReloadItemBroadcast(ListAdapter items) {
        // CategoriesFrag sends the reload action with no extras, leaving the choice of item to the
        // receiver.
        if (this instanceof CategoriesFrag) {
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("_%BROADCAST_RELOAD_ITEM_FRAG%_"));
            LogUtils.logMsg("sendReloadItemBroadcast  frag:" + getClass().getSimpleName());

        } else if (items != null && !items.isEmpty()) {
            GenericItemBase firstItem = null;

            // select the first item by default
            if (this instanceof FoldersFrag) {
                // Folder lists skip folder rows. For example, rows [folder, folder, item] pick
                // index 2, and a list of only folders sends nothing.
                for (int i = 0; i < items.getCount(); i++) {
                    Object otherItem = items.getItem(i);

                    if (otherItem instanceof GenericItemBase && !((GenericItemBase) otherItem).isFolder()) {
                        firstItem = (GenericItemBase) otherItem;
                        break;
                    }
                }
            } else {
                // Other lists take row 0 only if it is an item, so a non-item object in the first
                // row means no broadcast is sent.
                final Object item = !items.isEmpty() ? items.getItem(0) : null;
                if (item != null && item instanceof GenericItemBase) {
                    firstItem = (GenericItemBase) item;
                }
            }

            if (firstItem != null) {
                sendReloadItemBroadcast(firstItem, false, firstItem.isFavorite());
            }
        }
    }

    /**
     * Send a broadcast to reload the item view with the item the user selected.
     *
     * @param selectedItem the item the user selected
     * @param isFavorite   true if the item is favorited, otherwise false
     */
    protected void sendReloadItemBroadcast(GenericItemBase selectedItem, boolean showNewItem, boolean isFavorite) {
        // A null selectedItem is allowed and gives null uuid and vault extras. refreshView uses
        // this when the list is empty and selectItem when no row matches.
        final VaultB5 itemVault = selectedItem == null ? null : selectedItem.getVaultB5();
        final String uuid = selectedItem == null ? null : selectedItem.mUuId;
        final String vaultUuid = itemVault == null ? null : itemVault.mUuid;
        final String accountUuid = itemVault == null ? null : itemVault.getParent().mUuid;

        LogUtils.logMsg("sendReloadItemBroadcast uuid:" + (!TextUtils.isEmpty(uuid) ? uuid : "NULL") + " frag:" + getClass().getSimpleName() + " reloadData:" + showNewItem);
        // Only the item uuid and the vault uuid are put into the intent, under the same action
        // string the CategoriesFrag branch uses.
        LocalBroadcastManager.getInstance(getActivity())
                .sendBroadcast(new Intent("_%BROADCAST_RELOAD_ITEM_FRAG%_")
                        .putExtra("SELECTED_ITEM_UUID", uuid)
                        .putExtra("VAULT_UUID", vaultUuid));
    }

    /*
     * Ensure the correct item is selected, even when the user navigates between list fragments.
     */
    protected void selectItemFromHandler() {
        // Without an adapter there are no positions to match, so nothing is checked or broadcast.
        if (getListAdapter() == null) {
            return;
        }

        ItemSelectionHandler selectionHandler = getItemSelectionHandler();
        String uuid = selectionHandler != null
                ? selectionHandler.getSelectedItemForCategory(getTitle()) : null;
        // A remembered uuid that is no longer in the list gives position -1, which selectItem
        // turns into a null item in the broadcast.
        selectItem(uuid == null ? positionForFirstItem() : positionForUuid(uuid));
    }

    protected void selectFirstItem() {
        selectItem(positionForFirstItem());
    }

    protected void selectItemForUuid(String uuid) {
        selectItem(positionForUuid(uuid));
    }

    /**
     * Null until onActivityCreated registers the handler, or after the referenced object has been
     * collected.
     */
    protected ItemSelectionHandler getItemSelectionHandler() {
        return mHandlerRef != null ? mHandlerRef.get() : null;
    }

    /**
     * Opens the bar if needed, then toggles the row and refreshes the title and menu, and closes
     * the bar when the last row is unchecked. showCABSelectAll comes first because creating the
     * bar switches the list to multiple choice and clears earlier choices.
     */
    protected void cabSelectItemAtPosition(int position) {
        showCABSelectAll(false);
        getListView().setItemChecked(position, !getListView().isItemChecked(position));
        updateCAB();
        if (getListView().getCheckedItemCount() == 0) {
            dismissCAB();
        }
    }

    /**
     * Does nothing when a bar already exists or a search is active. With checkAll true, every
     * GenericItemBase row is checked right after the bar opens.
     */
    protected void showCABSelectAll(boolean checkAll) {
        // allow only one CAB at a time
        if (mActionMode == null && !((MainActivity) getActivity()).isSearchActive()) {
            mActionMode = ((MainActivity) getActivity()).startSupportActionMode(mActionModeCallback);

            if (checkAll) {
                // some list adapters use placeholder objects for headers, only select actual items
                for (int i = 0; i < mListView.getCount(); i++) {
                    // Header rows and other non-item rows stay unchecked, so the checked count
                    // equals the number of real items.
                    if (mListView.getItemAtPosition(i) instanceof GenericItemBase) {
                        mListView.setItemChecked(i, true);
                    }
                }
            }

            updateCAB();
        }
    }

    /**
     * finish triggers onDestroyActionMode, which is where mActionMode is reset to null.
     */
    protected void dismissCAB() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Null before onViewCreated creates the banner, in which case the call does nothing. Otherwise
     * the banner is hidden when asked or when the subclass disallows it, and configure decides its
     * content.
     */
    protected void showBulletinBanner(boolean shown) {
        if (mBulletinBanner != null) {
            if (!shown || !canShowBulletinBanner()) {
                mBulletinBanner.setVisibility(View.GONE);
            } else {
                mBulletinBanner.configure(requireActivity(), true);
            }
        }
    }

    /**
     * Each dialog is dismissed only if it exists and is showing; the fields keep their references
     * afterwards.
     */
    protected void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        if (mConfirmDialog != null && mConfirmDialog.isShowing()) {
            mConfirmDialog.dismiss();
        }
    }

    /**
     * Each permission flag starts true and is ANDed across the checked items, so one item lacking
     * a permission greys that action for all. Favourite shows only when none of the items is a
     * favourite, unfavourite only when all are, and a mix hides both. Does nothing without an open
     * bar.
     */
    protected void updateCAB() {
        String title;
        if (mActionMode != null) {
            Menu menu = mActionMode.getMenu();
            MenuItem favoriteMi = menu.findItem(R.id.menu_favorite);
            MenuItem unfavoriteMi = menu.findItem(R.id.menu_unfavorite);
            MenuItem archiveMi = menu.findItem(R.id.menu_archive);
            MenuItem deleteMi = menu.findItem(R.id.menu_delete);
            MenuItem moveMi = menu.findItem(R.id.menu_moveItem);
            MenuItem copyMi = menu.findItem(R.id.menu_copyItem);
            MenuItem restoreMi = menu.findItem(R.id.menu_restore);

            int checkedCount = getListView().getCheckedItemCount();
            // Get all vaults on the device
            List<VaultB5> allVaults = ActivityHelper.getListOfAllVaultsOnDevice(getActivity());
            if (checkedCount > 0) {
                boolean canUpdate, canArchive, canDelete, canCopy, isFavorited, isUnfavorited, notFrozen = true;
                isFavorited = isUnfavorited = canUpdate = canDelete = canArchive = canCopy = true;
                SparseBooleanArray checkedPositions = getListView().getCheckedItemPositions();
                for (int i = 0; i < getListView().getCount(); i++) {
                    if (checkedPositions.get(i)) {
                        try {
                            GenericItemBase item = (GenericItemBase) mListView.getItemAtPosition(i);
                            isFavorited = isFavorited && item.isFavorite();
                            isUnfavorited = isUnfavorited && !item.isFavorite();
                            VaultB5 vaultFromCheckedItem = item.getVaultB5();

                            // B5 only: items of a frozen account can't be updated, archived or deleted
                            if (vaultFromCheckedItem != null) {
                                // Once a frozen account is seen, notFrozen stays false, and
                                // update, archive and delete stay false for the rest of the loop.
                                // Items with a null vault change no permission flag.
                                notFrozen = notFrozen && !vaultFromCheckedItem.getParent().isFrozen();
                                canCopy = canCopy && vaultFromCheckedItem.canCopyItems();
                                if (notFrozen) {
                                    canUpdate = canUpdate && vaultFromCheckedItem.canUpdate();
                                    canArchive = canArchive && vaultFromCheckedItem.canArchive();
                                    canDelete = canDelete && vaultFromCheckedItem.canDelete();
                                } else {
                                    canUpdate = canArchive = canDelete = false;
                                }
                            }

                            // remove vault from the "All Vaults" list if there is an item in it
                            if (allVaults.contains(vaultFromCheckedItem)) {
                                // Removing a vault only once is enough, since contains is checked
                                // before every removal.
                                allVaults.remove(vaultFromCheckedItem);
                            }
                        } catch (Exception ex) {
                            // A row that fails the cast or a vault lookup is logged and skipped,
                            // so the remaining rows still shape the menu.
                            LogUtils.logMsg("Error updating cab: " + Utils.getExceptionName(ex));
                        }
                    }
                }
                // Visibility and the enabled look are separate: a disallowed action stays visible
                // with a faded icon rather than disappearing.
                configureContextualMenuItem(favoriteMi, !isFavorited && isUnfavorited, canUpdate);
                configureContextualMenuItem(unfavoriteMi, isFavorited && !isUnfavorited, canUpdate);
                configureContextualMenuItem(archiveMi, true, canArchive);
                configureContextualMenuItem(deleteMi, true, canDelete);
                configureContextualMenuItem(moveMi, !allVaults.isEmpty(), canArchive);
                configureContextualMenuItem(copyMi, !allVaults.isEmpty(), canCopy);

                // Restore appears only in ItemListFrag. Elsewhere its visibility is left as the
                // menu resource defines it.
                if (this instanceof ItemListFrag) {
                    configureContextualMenuItem(restoreMi, true, canUpdate);
                }

                // The title is the first string of the plural resource for checkedCount.
                title = Utils.getQuantityArr(getActivity(), R.plurals.CABItemSelectedTitle, checkedCount)[0];
            } else {
                // With nothing checked every action is hidden and a prompt title is shown instead
                // of a count.
                favoriteMi.setVisible(false);
                unfavoriteMi.setVisible(false);
                moveMi.setVisible(false);
                archiveMi.setVisible(false);
                deleteMi.setVisible(false);
                copyMi.setVisible(false);
                restoreMi.setVisible(false);

                title = getString(R.string.CABSelectItemTitle);
            }
            mActionMode.setTitle(title);
        }
    }

    /**
     * Unwraps the header/footer wrapper first so those rows don't count; for example, a list
     * holding only the FAB footer and no data returns false.
     */
    protected boolean hasItems() {
        ListAdapter adapter = mListView.getAdapter();
        if (adapter != null && adapter instanceof WrapperListAdapter) {
            adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
        }

        return adapter != null && adapter.getCount() > 0;
    }

    /**
     * The reference is replaced on each call, so the latest activity wins.
     */
    private void setItemSelectionHandler(ItemSelectionHandler selectionHandler) {
        mHandlerRef = new WeakReference<>(selectionHandler);
    }

    /**
     * Search is offered only in ItemListFrag; onPrepareOptionsMenu hides it for all other lists.
     */
    private boolean isSearchAvail() {
        return this instanceof ItemListFrag;
    }

    /**
     * Checks the row so it stays highlighted in single choice and broadcasts it. A negative
     * position or a missing adapter gives a null item in the broadcast.
     */
    private void selectItem(int position) {
        ListAdapter adapter = getListAdapter();
        GenericItemBase item = (adapter == null || position < 0)
                ? null : (GenericItemBase) adapter.getItem(position);
        mListView.setItemChecked(position, true);
        sendReloadItemBroadcast(item, false, false);
    }

    /**
     * Returns the first row holding an item that is not a folder, or -1 when there is none or no
     * adapter.
     */
    private int positionForFirstItem() {
        int position = -1;
        ListAdapter adapter = getListAdapter();

        if (adapter != null) {
            for (int i = 0, n = adapter.getCount(); i < n; i++) {
                Object item = adapter.getItem(i);
                if (item instanceof GenericItemBase) {
                    GenericItemBase listItem = (GenericItemBase) item;
                    if (listItem != null && !listItem.isFolder()) {
                        position = i;
                        break;
                    }
                }
            }
        }
        return position;
    }

    /**
     * An empty or null uuid returns -1 at once. The scan does not stop at a match, so if a uuid
     * repeats, the last matching row wins.
     */
    private int positionForUuid(String uuid) {
        int position = -1;
        if (TextUtils.isEmpty(uuid)) {
            return position;
        }

        ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            for (int i = 0, n = adapter.getCount(); i < n; i++) {
                Object item = adapter.getItem(i);
                if (item instanceof GenericItemBase && uuid.equals(((GenericItemBase) item).mUuId)) {
                    position = i;
                }
            }
        }
        return position;
    }

    /**
     * A wrapper that is already refreshing is left alone. Otherwise the runnable checks the sync
     * flag after one second, so a sync that finishes sooner never shows the indicator.
     */
    private void startPTR(final SwipeRefreshLayout swipeRefreshLayout) {
        // show the refresh indicator after a delay, only if a sync is still running
        if (!swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (OnePassApp.isSyncInProgress()) {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Callback shared by every action bar this fragment starts. It owns the switch between single
     * and multiple choice, plus the refresh and status-bar changes that last while the bar is
     * open.
     */
    protected ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // Inflates the bulk menu, disables the list's pull-to-refresh, hides the item list's FAB,
        // tints the status bar, redraws rows and switches to multiple choice.
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.item_list_contextual_menu, menu);
            setEnabledPTR(false);
            MainActivity mainActivity = (MainActivity) getActivity();

            if (RightFrag.this instanceof ItemListFrag) {
                mainActivity.hideFloatingActionButton();
            }

            if (mainActivity != null) {
                mainActivity.setStatusBarColor(R.color.contextual_action_bar_background);
            }

            // redraw the rows for the selection mode
            ListAdapter la = mListView.getAdapter();
            // Rows are redrawn through the wrapped adapter, because the platform wrapper added
            // with a footer has no notifyDataSetChanged; the inner adapter is cast to BaseAdapter.
            if (la != null) {
                if (la instanceof WrapperListAdapter) {
                    la = ((WrapperListAdapter) la).getWrappedAdapter();
                }
                ((BaseAdapter) la).notifyDataSetChanged();
            }

            // Clearing before the switch drops the single-choice highlight so it is not carried
            // over as a checked row.
            mListView.clearChoices();
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed here; updateCAB edits
            // it directly instead.
            return false; // menu not updated
        }

        // Re-reads the checked rows and their vault permissions at click time, so the decision
        // matches the current selection rather than the state at the last updateCAB.
        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            SparseBooleanArray checked = getListView().getCheckedItemPositions();
            List<GenericItemBase> itemsToModify = new ArrayList<>();

            // vaults the user was already allowed to modify
            List<VaultB5> approvedVaults = new ArrayList<>();

            // Same AND-over-items rule as updateCAB. isB5Vault and isNotB5Vault record whether the
            // selection has items with a vault, items without one, or both.
            boolean canCopy = true;
            boolean isCopyCommand = item.getItemId() == R.id.menu_copyItem;
            boolean notFrozen = true;
            boolean canUpdate = true;
            boolean canArchive = true;
            boolean canDelete = true;
            boolean isB5Vault = false;
            boolean isNotB5Vault = false;

            for (int i = 0; i < getListView().getCount(); i++) {
                if (checked.get(i)) {
                    try {
                        final GenericItemBase itemBase = (GenericItemBase) mListView.getItemAtPosition(i);
                        final VaultB5 vault = itemBase.getVaultB5();

                        // collect the permissions of the item's vault
                        if (vault != null) {
                            // Frozen handling mirrors updateCAB: after the first frozen account,
                            // update, archive and delete stay false.
                            isB5Vault = true;
                            notFrozen = notFrozen && !vault.getParent().isFrozen();
                            canCopy = canCopy && vault.canCopyItems();
                            if (notFrozen) {
                                canUpdate = canUpdate && vault.canUpdate();
                                canArchive = canArchive && vault.canArchive();
                                canDelete = canDelete && vault.canDelete();
                            } else {
                                canUpdate = canArchive = canDelete = false;
                            }
                        } else {
                            isNotB5Vault = true;
                        }

                        // For every command except copy, each distinct vault goes through
                        // performActionIfAllowed once, and later items from an approved vault are
                        // added directly. Since the flag is read right after the call, only a
                        // runAction made during that call counts, and one refusal makes the whole
                        // click return false.
                        if (!isCopyCommand && !approvedVaults.contains(vault)) {
                            final boolean[] doActionResult = {false};
                            final ItemActionHandler itemPermissionHandler = new ItemActionHandler() {
                                @Override
                                public void runAction() {
                                    itemsToModify.add(itemBase);
                                    approvedVaults.add(vault);
                                    doActionResult[0] = true;
                                }
                            };
                            itemPermissionHandler.performActionIfAllowed((AbstractActivity) getActivity(), vault);

                            // if not allowed to modify this item, ignore the request
                            if (!doActionResult[0]) {
                                return false;
                            }
                        } else {
                            itemsToModify.add(itemBase);
                        }
                    } catch (Exception ex) {
                        // A row that fails here is logged and left out of itemsToModify, so the
                        // action proceeds with the remaining rows.
                        LogUtils.logMsg("Failed to add checked item to list " + Utils.getStacktraceString(ex));
                    }
                }
            }

            final int actionId = item.getItemId();
            ItemTaskCallback taskCallback = new ItemTaskCallback((AbstractActivity) getActivity());
            switch (actionId) {
                case R.id.menu_favorite:
                case R.id.menu_unfavorite:
                    // Favourite and unfavourite share one permission check; the action id chooses
                    // which ActionType the bulk update receives.
                    if (canUpdate) {
                        final CommonConstants.ActionType toFavorite = actionId == R.id.menu_favorite
                                ? CommonConstants.ActionType.FAVORITE : CommonConstants.ActionType.UNFAVORITE;
                        ActivityHelper.performFavoriteBulkUpdate(itemsToModify, taskCallback, toFavorite);
                    } else {
                        ActivityHelper.getAlertDialog(getActivity(),
                                R.string.missing_permission_title,
                                R.string.missing_update_permission_bulk).show();
                    }
                    break;

                case R.id.menu_moveItem:
                    // Move needs both copy and delete permission across every checked item. The
                    // blank confirm dialog is created first so getItemCopyMoveDialog can use it
                    // and dismissDialog can close it later.
                    if (!canCopy || !canDelete) {
                        ActivityHelper.getAlertDialog(getActivity(),
                                R.string.missing_permission_title,
                                R.string.missing_move_permission_bulk).show();
                    } else if (canCopy) {
                        mConfirmDialog = new AlertDialog.Builder(getActivity()).create();
                        mDialog = ActivityHelper.getItemCopyMoveDialog(getActivity(),
                                itemsToModify, taskCallback, true, mConfirmDialog);
                        // getItemCopyMoveDialog may return null, and in that case nothing is
                        // shown.
                        if (mDialog != null) {
                            mDialog.show();
                        }
                    } else {
                        ActivityHelper.getAlertDialog(getActivity(),
                                R.string.missing_permission_title,
                                R.string.missing_copy_permission_bulk).show();
                    }
                    break;

                case R.id.menu_archive:
                    if (canArchive) {
                        // The archive confirmation preference decides between showing a dialog and
                        // archiving at once.
                        boolean doConfirm = !MyPreferencesMgr.isArchiveConfirmationDisabled(getContext());

                        if (doConfirm) {
                            mDialog = ActivityHelper.getArchiveMultipleItemsDialog(getActivity(), itemsToModify, taskCallback);
                            mDialog.show();
                        } else {
                            // archive right away, without asking
                            ArchiveItemTask task = new ArchiveItemTask(taskCallback, itemsToModify);
                            // Runs on the thread-pool executor, so it does not wait behind other
                            // AsyncTasks on the default serial executor.
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        ActivityHelper.getAlertDialog(getActivity(),
                                R.string.missing_permission_title,
                                R.string.missing_archive_permission_bulk).show();
                    }
                    break;

                case R.id.menu_delete:
                    if (canDelete) {
                        // The two vault flags let the delete dialog know whether the selection
                        // holds items with a vault, without one, or a mix.
                        mDialog = ActivityHelper.getDeleteMultipleItemsDialog(getActivity(), itemsToModify, taskCallback, isB5Vault, isNotB5Vault);
                        mDialog.show();
                    } else {
                        ActivityHelper.getAlertDialog(getActivity(),
                                R.string.missing_permission_title,
                                R.string.missing_delete_permission_bulk).show();
                    }
                    break;

                case R.id.menu_copyItem:
                    if (canCopy) {
                        // Same dialog flow as move, with false asking getItemCopyMoveDialog for a
                        // copy; copy needs only canCopy.
                        mConfirmDialog = new AlertDialog.Builder(getActivity()).create();
                        mDialog = ActivityHelper.getItemCopyMoveDialog(getActivity(),
                                itemsToModify, taskCallback, false, mConfirmDialog);
                        if (mDialog != null) {
                            mDialog.show();
                        }
                    } else {
                        ActivityHelper.getAlertDialog(getActivity(),
                                R.string.missing_permission_title,
                                R.string.missing_copy_permission_bulk).show();
                    }
                    break;

                case R.id.menu_restore:
                    // Restore reuses the update permission, so frozen accounts or vaults without
                    // update rights get the permission dialog.
                    if (canUpdate) {
                        ActivityHelper.performBulkRestore(itemsToModify, taskCallback);
                    } else {
                        ActivityHelper.getAlertDialog(getActivity(),
                                R.string.missing_permission_title,
                                R.string.missing_update_permission_bulk).show();
                    }
                    break;
            }

            // Returns false for every action; the bar is not finished here and stays open after
            // the action starts.
            return false;
        }

        // Undoes onCreateActionMode: re-enables pull-to-refresh, restores the FAB and status bar,
        // refreshes the list, returns to single choice and resets mActionMode last.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            setEnabledPTR(true);
            MainActivity activity = (MainActivity) getActivity();

            if (RightFrag.this instanceof ItemListFrag) {
                if (canShowFAB()) {
                    activity.showFloatingActionButton();
                }
            }

            if (activity != null) {
                activity.setStatusBarColor(R.color.colorPrimary);
            }

            // Refreshes without animation so scroll position and the tablet selection come back
            // after the bulk mode ends.
            refreshView(false, false);

            mListView.clearChoices();
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mActionMode = null;
        }
    };

    /**
     * A disabled entry stays visible and clickable; only the icon alpha changes.
     * onActionItemClicked then shows the matching permission dialog instead of acting.
     */
    protected void configureContextualMenuItem(MenuItem menuItem, boolean isVisible, boolean isEnabled) {
        if (isVisible) {
            menuItem.setVisible(true);
            menuItem.getIcon().setAlpha(isEnabled ? CommonConstants.ENABLED_ICON_ALPHA : CommonConstants.DISABLED_ICON_ALPHA); // 76 == 30% of 255 (approximately)
        } else {
            menuItem.setVisible(false);
        }
    }

    /**
     * Returns true at this level; subclasses that must not show the bulletin banner override it.
     */
    protected boolean canShowBulletinBanner() {
        return true;
    }

    /**
     * Unwraps the header/footer wrapper before notifying, since the wrapper is not a BaseAdapter;
     * adapters of any other type are left alone.
     */
    public void notifyListAdapterDataSetChanged() {
        ListAdapter listAdapter = mListView.getAdapter();
        if (listAdapter instanceof WrapperListAdapter) {
            listAdapter = ((WrapperListAdapter) listAdapter).getWrappedAdapter();
        }

        if (listAdapter instanceof BaseAdapter) {
            ((BaseAdapter) listAdapter).notifyDataSetChanged();
        }
    }
}
