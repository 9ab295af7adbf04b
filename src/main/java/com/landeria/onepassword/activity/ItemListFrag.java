/*
 * Shows the items of one category, or of the tag currently selected in the tag hierarchy, as a
 * sectioned list that can be filtered by a search query. onCreate takes the category from the
 * arguments, and every refresh reads the current tag node from the shared TagHelper path.
 * refreshView starts a LoadItemsTask. When tags must be updated, its callback first rebuilds the
 * tag tree from all loaded items, repairs the stored path, and then calls refreshView again so
 * that only the current node's items are loaded. Loaded items are kept in mItems, sorted in place
 * by the saved sorting preference, and passed with the node's child tags to a sectioned adapter.
 * Rich icons load separately and call back into onRichIconsLoaded to redraw the rows.
 */
package com.landeria.onepassword.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landeria.onepassword.R;
import com.landeria.onepassword.adapter.ItemSectionedAdapter;
import com.landeria.onepassword.adapter.TagSectionedAdapter;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.control.TagNode;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.inapp.ItemActionHandler;
import com.landeria.onepassword.item.Category;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.item.task.ItemTask;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.PasswordStrength;
import com.landeria.onepassword.support.RichIconCache;
import com.landeria.onepassword.support.TagHelper;
import com.landeria.onepassword.support.Utils;
import com.google.android.gms.common.util.ArrayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements RichIconCache.Callback so row icon loading can get a Context and can ask the list to
 * redraw when icons arrive.
 */
public class ItemListFrag extends RightFrag implements RichIconCache.Callback {
    /**
     * Null when the arguments carry no "SELECTED_CATEGORY"; getTitle then shows the all-items
     * label, and refreshView backs out when no tag is selected either.
     */
    private Category        mCategory;
    private TagHelper       mTagHelper;
    /**
     * The last node of the TagHelper path, or null when no tag is selected. It is recomputed on
     * every refreshView, and its children are shown as rows just after the header row.
     */
    private TagNode         mTagNode;
    /**
     * The last list delivered by LoadItemsTask, sorted in place; it stays null until the first
     * load completes.
     */
    private List<GenericItemBase> mItems;
    /**
     * The last query applied by showQueryResults; while it is non-empty, each reload filters again
     * with it instead of showing every item.
     */
    private String          mSearchQuery;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // start with no animation
        setListShownNoAnimation(true);

        final ListView lv = getListView();
        lv.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.list_layout_controller_load));

        registerForContextMenu(lv);
        refreshView(false, true);

        // In tablet landscape the detail pane is asked to reload for the adapter that is now set.
        if (OnePassApp.isUsingTabletLayout(getActivity()) && ActivityHelper.inLandscapeMode(getActivity())) {
            sendReloadItemBroadcast(getListAdapter());
        }

        Bundle args = getArguments();
        // The sort bar is visible when there are no arguments or a category was passed, and hidden
        // for arguments that carry no category.
        if (sortByContainer != null) {
            sortByContainer.setVisibility(args == null || args.containsKey("SELECTED_CATEGORY") ? View.VISIBLE : View.GONE);
        }
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mTagHelper = TagHelper.getInstance();

        if (this instanceof SearchFrag) {
            // No category is set for search fragment
            mCategory = new Category(0);
        } else {
            // Without the category argument mCategory stays null; the log line only dereferences
            // it inside this check.
            if (args != null && args.containsKey("SELECTED_CATEGORY")) {
                mCategory = (Category) args.getSerializable("SELECTED_CATEGORY");
                LogUtils.logMsg(getClass().getSimpleName() + ":onCreate  category: " + mCategory.getCategoryName() + " items:" + mCategory.getNoOfItems());
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Show the back arrow up navigation.
        ActivityHelper.displayUpNavigationEnabled(getActivity(), ActivityHelper.getSupportActionBar(this), true, ((MainActivity) getActivity()).getHomeIndicator());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);

        // Selection menus only make sense when rows exist, and tag editing only while a tag's
        // items are shown.
        menu.findItem(R.id.menu_select).setVisible(hasItems());
        menu.findItem(R.id.menu_selectAll).setVisible(hasItems());
        menu.findItem(R.id.menu_edit_tag).setVisible(mTagNode != null);

        // Sharing is hidden for archived items
        if (showingArchivedItems()) {
            menu.findItem(R.id.menu_share).setVisible(false);
            menu.findItem(R.id.menu_share_others).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_edit_tag: {
                // The checks run in order: all-vaults or account-wide mode, then a frozen account,
                // then missing update permission. Only when all of them pass is editTagName handed
                // to ItemActionHandler, which decides whether runAction is called.
                if (mIsAllVaults || mSelectedAccountUuid != null) {
                    ActivityHelper.showAllVaultsDialog(getActivity(), mIsAllVaults);
                } else if (mVault != null && mVault.getParent().isFrozen()) {
                    ActivityHelper.showAccountFrozenDialog(getActivity(), mVault.getParent());
                } else if (mVault != null && !mVault.canUpdate()) {
                    ActivityHelper.showPermissionsDialog(getActivity(), R.string.missing_update_permission_msg, mVault);
                } else {
                    ItemActionHandler handler = new ItemActionHandler() {
                        @Override
                        public void runAction() {
                            editTagName();
                        }
                    };
                    handler.performActionIfAllowed((AbstractActivity) getActivity(), mVault);
                }

                return true;
            }
            default: return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Handles a click on a row for both tablet and smartphone application modes.
     *
     * There are three cases to consider when clicking on an item in the list
     * 1. In multi selection mode (CAB)
     * 2. In drill down mode - going down one level into the tag hierarchy
     * 3. No tag related actions required
     *
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int pos, long id) {
        // Get the number of tags to allow for ignoring selection of tags
        int tagNodeCount = (mTagNode != null) ? mTagNode.getChildren().size() : 0;

        // Row layout: position 0 is the header, 1..tagNodeCount are child tags, and items follow.
        // For example, with 3 child tags, positions 1 to 3 are tags and position 4 is the first
        // item.
        if (mActionMode != null) {
            // Tag nodes are not selectable - disallow selection of tags
            if (tagNodeCount == 0 || pos > tagNodeCount) {
                // update the CAB for the selected item(s)
                updateCAB();

                // keep the CAB open until the last item has been unselected
                if (mListView.getCheckedItemCount() == 0) {
                    mActionMode.finish();
                }
            } else {
                // A tag row that the list just checked is unchecked again, so tags never take part
                // in a multi-selection.
                mListView.setItemChecked(pos, false);
            }
            return;
        } else if (mTagNode != null && pos <= tagNodeCount && pos > 0) {
            // If we've selected a tag while drilling down the tag hierarchy then
            // update our current tag position to this selected node
            ((MainActivity) getActivity()).setStatusBarColor(R.color.colorPrimary);

            // Subtract one to account for the header row
            TagNode nodeSelected = (TagNode) mTagNode.getChildren().values().toArray()[pos - 1];
            // The shared path grows by one tag, and the next refreshView takes its last node as
            // mTagNode.
            mTagHelper.addPathElement(nodeSelected.getTag());

            // Toggle what fragment is show if in drill down mode
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(mTagHelper.getDrillDownIntent());
        }

        // Control falls through after a tag click; this branch only runs when the clicked row view
        // carries an item record under R.id.item_record.
        GenericItemBase item = (GenericItemBase) view.getTag(R.id.item_record);
        if (item != null) {
            ItemSelectionHandler handler = getItemSelectionHandler();
            if (handler != null) {
                handler.onItemSelectedForCategory(item.mUuId, getTitle());
            }

            // Tablet landscape lets the base class show the item in the side pane; other layouts
            // open the item through ActivityHelper.
            if (OnePassApp.isUsingTabletLayout(getActivity()) && ActivityHelper.inLandscapeMode(getActivity())) {
                super.onItemClick(adapterView, view, pos, id);
            } else {
                ActivityHelper.showItemInPortMode(item, getActivity(), adapterView, view, pos, id);
            }
        }
    }

    /**
     * Long clicks on tags are ignored; long clicks on other rows go to the base class
     * @param l         The ListView where the click happened
     * @param v         The view that was clicked within the ListView
     * @param position  The position of the view in the list
     * @param id        The row id of the item that was clicked
     * @return false for tag rows, otherwise the result of the base class
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id){
        // Get the number of tags to allow for ignoring long clicks of tags
        int tagNodeCount = (mTagNode != null) ? mTagNode.getChildren().size() : 0;

        // Check to see if we have tags and the pos is less than the number of tags
        if (tagNodeCount == 0 || position > tagNodeCount) {
            return super.onItemLongClick(l, v, position, id);
        } else {
            return false;
        }
    }


    // -------------------------------------------------------------------------
    //  Methods related to tags
    // -------------------------------------------------------------------------
    private void editTagName() {
        // Collect the uuids of the listed items
        List<String> itemUuids = new ArrayList<>();
        // The uuids of every currently listed item go to the rename screen; in tag view these are
        // the items loaded for the current tag.
        if (mItems != null && mItems.size() > 0) {
            for (GenericItemBase item : mItems) {
                itemUuids.add(item.mUuId);
            }
        }

        String vaultUuid = mVault != null ? mVault.mUuid : null;
        // Relies on mTagNode being non-null; the edit-tag menu entry is only visible in that case.
        ActivityHelper.showTagRenameActitivty(getActivity(), mTagNode.getTag(), itemUuids, vaultUuid);
    }

    public void showQueryResults(String queryString, String selectedItemUuid) {
        // With nothing loaded, the empty view shows the "no items" text rather than "no results".
        if (mItems == null || mItems.isEmpty()) {
            showEmptyViewForSearch(false);
            return;
        }

        List<GenericItemBase> destItems = new ArrayList<>();
        // The filter always starts from the full loaded list, not from the adapter, so a shorter
        // query widens the results again.
        for (GenericItemBase item : mItems) {
            if (ActivityHelper.matchesSearchCriteria(item, queryString)) {
                destItems.add(item);
            }
        }

        setAdapterWithTags(destItems);
        // In tablet landscape the side pane needs a selection: the given uuid when there is one,
        // otherwise the first row.
        if (ActivityHelper.isTabletLandscape(getActivity())) {
            if (selectedItemUuid == null) {
                selectFirstItem();
            } else {
                selectItemForUuid(selectedItemUuid);
            }
        }

        // Stored so that refreshView re-applies the query after the next load.
        mSearchQuery = queryString;
        if (destItems.isEmpty()) {
            showEmptyViewForSearch(true);
        } else {
            mEmptyViewParent.setVisibility(View.GONE);
        }
    }

    private void setAdapterWithTags(List<GenericItemBase> items) {
        // The current node's child tags are always passed, so tag rows stay at the top even while
        // results are filtered.
        List<TagNode> tags = new ArrayList<>();
        if (mTagNode != null) {
            tags.addAll(mTagNode.getChildren().values());
        }

        Enumerations.SortingType sortingType = MyPreferencesMgr.getItemListSortingType(getContext());
        // Title sorting uses ItemSectionedAdapter. Every other sorting type uses
        // TagSectionedAdapter, whose last flag is true only when the CATEGORIES navigation entry
        // is current. items may be null when a tag has only subtags.
        if (sortingType == Enumerations.SortingType.TITLE) {
            setListAdapter(new ItemSectionedAdapter(getActivity(), items, tags));
        } else {
            boolean allItems = ((MainActivity) getActivity()).getCurrentNavItem() == NavMenuFrag.NavMenuItem.CATEGORIES;
            setListAdapter(new TagSectionedAdapter(getActivity(), items, tags, allItems));
        }
    }

    /**
     * hasItems is true when items exist but none matched (the "no results" text), and false when
     * there was nothing to search (the "no items" text).
     */
    protected void showEmptyViewForSearch(boolean hasItems) {
        mEmptyViewContainer.setVisibility(View.GONE);
        mEmptyViewAlternativeContainer.setVisibility(View.VISIBLE);
        mEmptyViewParent.setVisibility(View.VISIBLE);
        mEmptyViewAlternativeSuspendIcon.setVisibility(View.GONE);
        mEmptyViewAlternativeIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.empty_state_search));
        mEmptyViewAlternativeLbl.setText(getString(hasItems ? R.string.EmptyFragSearchNoResults : R.string.EmptyFragSearchNoItems));
    }

    @Override
    protected String getEmptyViewStatusLbl() {
        return getString(R.string.EmptyFragNoItems);
    }

    @Override
    protected String getEmptyViewActionLbl() {
        return getString(R.string.EmptyFragAddItem);
    }

    public List<GenericItemBase> getItems() {
        return mItems;
    }

    @Override
    public void refreshView(final boolean animate, final boolean showListAnimation) {
        // Tags are rebuilt only for an animated refresh while a tag is selected, so the call
        // refreshView(false, true) in onViewCreated never rebuilds them.
        refreshView(animate, showListAnimation, true, animate && mTagNode != null);
    }

    @Override
    public void onDetach() {
        // Leaving the compromised-logins list shows the bottom navigation bar again. The activity
        // check covers a detach that happens after the activity is gone.
        if (mCategory != null && mCategory.isCompromisedLogins() && getActivity() != null) {
            ((MainActivity) getActivity()).updatedBottomNavBarVisibility(true);
        }

        super.onDetach();
    }

    public void refreshView(final boolean animate, final boolean showListAnimation, final boolean syncRichIcons, final boolean updateTags) {
        // setEmptyView runs first so that the overrides just below can hide its container.
        setEmptyView();

        if (showingArchivedItems()) {
            // Don't show the empty view even if there are no archive items.
            mEmptyViewContainer.setVisibility(View.GONE);
        } else if (mCategory != null && mCategory.isCompromisedLogins()){
            // Don't show the empty view for watchtower items.
            mEmptyViewContainer.setVisibility(View.GONE);
        }

        // Dismiss any contextual action bar that might be active
        dismissCAB();

        // The shared path decides which tag is current, so tag changes made by other screens take
        // effect on the next refresh.
        if (mTagHelper.getTagPath().size() > 0) {
            // Current node in tag path..
            mTagNode = mTagHelper.getLastNodeInPath();

            // a tag is selected so update the action bar to use back navigation
            ActivityHelper.getSupportActionBar(this).setTitle(getTitle());
        } else {
            mTagNode = null;
        }

        // Set the adapter to be null if this is a suspended account but keep the fragment visible
        if (B5Utils.isVaultFromSuspendedAccount(mVault)) {
            setListAdapter(null);
            mEmptyViewParent.setVisibility(View.VISIBLE);
            return;
        }

        // If frag is already detached, don't try to reload from item provider
        if (!isAdded() || isRemoving()) {
            return;
        }

        // Nothing to show without a category or a tag
        if (mCategory == null && mTagNode == null) {
            getActivity().onBackPressed();
            return;
        }

        // The list is hidden while loading and shown again in the callback, or directly in the
        // subtags-only branch below.
        if (showListAnimation) {
            setListShownNoAnimation(false);
        }

        // The task is set up for this fragment's vault, selected account and all-vaults mode.
        // Which items it loads is narrowed further below.
        LoadItemsTask loadItemsTask = new LoadItemsTask(this, mCategory, new LoadItemsTask.Callback() {
            @Override
            public void onDataLoaded(List<GenericItemBase> items) {
                // The load finishes on the main thread after the background work; by then the
                // fragment may have lost its activity.
                if (getActivity() == null) {
                    return;
                }

                // First pass: the tag tree is built from every loaded item. One item with tags "a"
                // and "b" is processed once per tag name.
                if (updateTags) {
                    // Build the root TagNode from the tags of the loaded items
                    TagNode tagNode = new TagNode();
                    if (items != null && !items.isEmpty()) {
                        for (GenericItemBase record : items) {
                            if (record.hasTags()) {
                                for (String tagName : record.getTags()) {
                                    tagNode.processTag(record, tagName);
                                }
                            }
                        }

                        // When no loaded item has a tag, a broadcast asks the host to replace this
                        // fragment with TagsFrag.
                        if (tagNode.getChildren().isEmpty()) {
                            LogUtils.logMsg("No tags found");
                            Intent intent = new Intent("_%BROADCAST_REPLACE_FRAGMENT%_");
                            intent.putExtra("FRAG_TO_SHOW", "TagsFrag");
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            return;
                        }

                        LogUtils.logMsg("Created map for " + tagNode.getChildren().size() + " tags.");

                        // The new root replaces the old tree in TagHelper. The old path is then
                        // walked through it, and segments not found are skipped, so temp ends at
                        // the deepest node that still matches.
                        mTagHelper.setRootTagNode(tagNode);
                        TagNode temp = tagNode;
                        for (String tagPath : mTagHelper.getTagPath()) {
                            if (temp.getChildren().containsKey(tagPath)) {
                                temp = temp.getChild(tagPath);
                            }
                        }

                        // If the current path no longer leads to the current tag, find the
                        // tag's node by its items and rebuild the path from it
                        if (TextUtils.isEmpty(temp.getTag()) || !temp.getTag().equals(mTagNode.getTag())) {
                            TagNode updatedNode = mTagHelper.findNode(tagNode, mTagNode.getItemOpvList(), mTagNode.getItemB5List());
                            // No node holds those items any more, so the host is sent back to
                            // TagsFrag.
                            if (updatedNode == null) {
                                Intent intent = new Intent("_%BROADCAST_REPLACE_FRAGMENT%_");
                                intent.putExtra("FRAG_TO_SHOW", "TagsFrag");
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                                return;
                            }

                            ActivityHelper.getSupportActionBar(ItemListFrag.this).setTitle(getTitle());
                            ArrayList<String> pathList = new ArrayList<>();
                            pathList.add(updatedNode.getTag());
                            while (updatedNode.getParent() != null) {
                                updatedNode = updatedNode.getParent();
                                // Each ancestor is inserted at the front, so the path runs from
                                // the top level down to the found node.
                                pathList.add(0, updatedNode.getTag());
                            }

                            mTagHelper.setTagPath(pathList);
                        }

                        // Second pass with updateTags false: it loads only the current node's
                        // items, or shows only its subtags, and does not rebuild the tree.
                        refreshView(animate, showListAnimation, syncRichIcons, false);
                        return;
                    }
                }

                mItems = items;
                boolean updatedView = false;
                if (mItems == null || mItems.isEmpty()) {
                    setListAdapter(null);
                    mEmptyViewParent.setVisibility(View.VISIBLE);
                } else {
                    // The sort runs on mItems itself, so showQueryResults filters an already
                    // sorted list.
                    sortItems(MyPreferencesMgr.getItemListSortingType(getContext()));

                    if (syncRichIcons) {
                        ActivityHelper.loadRowImageBitmaps(getActivity(), mItems, ItemListFrag.this);
                    }

                    // An active query makes showQueryResults set the adapter with the filtered
                    // items, and updatedView stays false so the full list isn't set over it.
                    if (!TextUtils.isEmpty(mSearchQuery)) {
                        showQueryResults(mSearchQuery, null);
                    } else {
                        updatedView = true;
                    }

                    if (updatedView) {
                        setAdapterWithTags(mItems);
                    }

                    mEmptyViewParent.setVisibility(View.GONE);
                }

                if (showListAnimation) {
                    setListShownNoAnimation(true);
                }

                // The base refresh runs only after the adapter and empty view are settled.
                ItemListFrag.super.refreshView(animate, showListAnimation);
            }
        }, mVault).setSelectedAccountUuid(mSelectedAccountUuid).setAllVaults(mIsAllVaults);

        // The tree-building pass loads without item ids to select, so the callback sees every item
        // for the tag tree.
        if (updateTags) {
            loadItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (mTagNode != null
            && mTagNode.getItemB5Ids().length == 0 && mTagNode.getItemOpvIds().length == 0) {
            setAdapterWithTags(null);
            mEmptyViewParent.setVisibility(View.GONE);

            if (showListAnimation) {
                setListShownNoAnimation(true);
            }

            super.refreshView(animate, showListAnimation);
        } else {
            // Set the items we wish to be selected within the loader task
            if (mTagNode != null && mTagNode.getItemOpvIds().length > 0) {
                loadItemsTask.setOpvItemIdsToSelect(mTagNode.getItemOpvIds());
            }

            if (mTagNode != null && mTagNode.getItemB5Ids().length > 0) {
                loadItemsTask.setB5ItemIdsToSelect(mTagNode.getItemB5Ids());
            }

            loadItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected String getTitle() {
        // The last tag of the path wins over the category. A search fragment shows an empty title,
        // and a missing category shows the all-items label.
        int tagPathSize = mTagHelper.getTagPath().size();
        if (tagPathSize > 0) {
            return mTagHelper.getTagPath().get(tagPathSize - 1);
        } else {
            String title;
            if (this instanceof SearchFrag) {
                title = "";
            } else {
                if (mCategory == null) {
                    title = getResources().getString(R.string.AllItemsLbl);
                } else {
                    title = mCategory.setCategoryName(getResources()).getCategoryName();
                }
            }
            return title;
        }
    }

    /**
     * The FAB is hidden for archived and compromised items, for tag lists, for deleted or
     * read-only templates, and in all vaults mode when no saving vault is set and the
     * item can't be created there
     */
    @Override
    public boolean canShowFAB() {
        boolean canShow = false;

        if (showingArchivedItems()) {
            canShow = false;
        } else if (mCategory != null && mCategory.isCompromisedLogins()) {
            canShow = false;
        } else if (readyToShowFab()) {
            // Deleted and read-only templates never show the FAB. Otherwise it is hidden only in
            // all-vaults mode with no saving vault, when the category has no generic item or its
            // type id is in ITEM_TYPE_ID_B5.
            if (mCategory != null && mCategory.getTemplate() != null) {
                boolean noSavingVault = TextUtils.isEmpty(MyPreferencesMgr.getSavingVaultUuid(getActivity()));
                if (mCategory.getTemplate().isDeletedTemplate() || ArrayUtils.contains(CategoryEnum.READ_ONLY_ITEM_TYPE_IDS, mCategory.getItemTypeId())) {
                    LogUtils.logMsg("Hiding FAB for template " + mCategory.getTemplate().mUuid);
                } else {
                    canShow = !(mIsAllVaults && noSavingVault && (mCategory.getGenericItem() == null || ArrayUtils.contains(CategoryEnum.ITEM_TYPE_ID_B5, mCategory.getItemTypeId())));
                }
            } else if (mTagNode == null){
                canShow = true;
            }
        }

        return canShow;
    }

    // Begin for RichIconCache.Callback
    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public void onRichIconsLoaded() {
        LogUtils.logMsg("ItemListFrag.onRichIconsLoaded(): refreshing view");

        // Icons may arrive after the fragment is gone, and redrawing then would touch a list that
        // no longer exists.
        if (isAdded()) {
            notifyListAdapterDataSetChanged();
        }
    }

    /**
     * Returns true if the current fragment is showing items for the selected tag
     *
     * @return boolean indicating if the current tag node is showing items
     */
    public boolean shownItemsForTag() {
        return mTagNode != null;
    }

    private boolean showingArchivedItems() {
        return (mCategory != null && mCategory.isArchive());
    }

    @Override
    protected void configureContextualMenuItem(MenuItem menuItem, boolean hasSelection, boolean enabled) {
        if (menuItem == null) {
            return;
        }

        // In the archive only restore and delete are visible, with the icon alpha following
        // enabled. Outside the archive, restore is skipped here and left as it is, and all other
        // entries go to the base class.
        boolean showRestoreMenu = (menuItem.getItemId() == R.id.menu_restore);
        boolean showDeleteMenu = (menuItem.getItemId() == R.id.menu_delete);
        if (showingArchivedItems()) {
            if (showRestoreMenu || showDeleteMenu) {
                menuItem.setVisible(true);
                menuItem.getIcon().setAlpha(enabled ? CommonConstants.ENABLED_ICON_ALPHA : CommonConstants.DISABLED_ICON_ALPHA);
            } else {
                menuItem.setVisible(false);
            }
        } else if (!showRestoreMenu) {
            super.configureContextualMenuItem(menuItem, hasSelection, enabled);
        }
    }

    /**
     * Needs a non-null mTagNode; the edit-tag flow only reaches this method while a tag is shown.
     */
    public void updateTagName(String newName) {
        String oldname = mTagNode.getTag();

        // Don't do anything to update the tag if the names are the same
        if (newName.equals(oldname)) {
            return;
        }

        // Rename the tag on the affected items
        ArrayList<GenericItem> updated = new ArrayList<>();
        // The parent path is passed as both the old and new prefix because only the last segment
        // changes. Every changed item is collected into updated.
        String originalFullpath = mTagHelper.getParentTagName(mTagNode);
        mTagHelper.updateTagNames(mTagNode, newName, originalFullpath, originalFullpath, getRecordMgr(), getRecordMgrB5(), updated);

        //Add new tag to path
        mTagHelper.removeLastPathElement();
        mTagHelper.addPathElement(newName);

        ItemTaskCallback postEditCallback = new ItemTaskCallback((AbstractActivity) getActivity()) {
            @Override
            public void onItemTaskCompleted(String[] ignore, ItemTask.TaskType type) {
                super.onItemTaskCompleted(ignore, type);
                // When the bulk save completes, the view reloads with updateTags true so the tree
                // is rebuilt under the new name.
                refreshView(false, true, true, true);
            }
        };

        ActivityHelper.performBulkUpdate(updated, postEditCallback);
    }

    @Override
    public void onSortingItemClick(Enumerations.SortingType newSortType, boolean descending) {
        super.onSortingItemClick(newSortType, descending);
        // Reloading makes sortItems and setAdapterWithTags read the sorting preferences again.
        refreshView(false, true);
    }

    private void sortItems(Enumerations.SortingType sortingType) {
        boolean sortDescending = MyPreferencesMgr.isItemListOrderedDescending(getContext());
        // Title order is the base, and every other case wraps it as the tie-breaker.
        Comparator<GenericItemBase> comparator = Utils.getTitleComparator();

        switch (sortingType) {
            case TITLE:
                break;
            case CATEGORY:
                Comparator<GenericItemBase> previousTypeComparator = comparator;
                comparator = (t1, t2) -> {
                    // Orders by numeric type id; items of the same type fall back to title order.
                    int result = Integer.compare(t1.mTypeId, t2.mTypeId);
                    if (result == 0) {
                        result = previousTypeComparator.compare(t1, t2);
                    }
                    return result;
                };
                break;
            case WEBSITE:
                Comparator<GenericItemBase> previousUrlComparator = comparator;
                comparator = (t1, t2) -> {
                    int result;
                    String domain1 = t1.getPrimaryUrlHostForSorting();
                    String domain2 = t2.getPrimaryUrlHostForSorting();
                    // Items without a host will be at the bottom of the list
                    if (TextUtils.isEmpty(domain1) && !TextUtils.isEmpty(domain2)) {
                        result = 1;
                    } else if (!TextUtils.isEmpty(domain1) && TextUtils.isEmpty(domain2)) {
                        result = -1;
                    } else if (TextUtils.isEmpty(domain1) && TextUtils.isEmpty(domain2)) {
                        result = 0;
                    } else {
                        result = OnePassApp.getCollatorPrimary().compare(domain1, domain2);
                    }
                    if (result == 0) {
                        result = previousUrlComparator.compare(t1, t2);
                    }
                    return result;
                };
                break;
            case FAVORITE:
                Comparator<GenericItemBase> previousFavoriteComparator = comparator;
                comparator = (t1, t2) -> {
                    // Boolean.compare sorts false before true, so ascending lists non-favorites
                    // first. Ties pass t2 and t1 swapped, which gives reverse title order within
                    // each group.
                    int result = Boolean.compare(t1.isFavorite(), t2.isFavorite());
                    if (result == 0) {
                        result = previousFavoriteComparator.compare(t2, t1);
                    }
                    return result;
                };
                break;
            case DATE_MODIFIED:
                Comparator<GenericItemBase> previousUpdateDateComparator = comparator;
                comparator = (t1, t2) -> {
                    // The oldest modification comes first in ascending order, and equal timestamps
                    // fall back to title order.
                    int result = Long.compare(t1.mUpdatedDate, t2.mUpdatedDate);
                    if (result == 0) {
                        result = previousUpdateDateComparator.compare(t1, t2);
                    }
                    return result;
                };
                break;
            case DATE_CREATED:
                Comparator<GenericItemBase> previousCreateDateComparator = comparator;
                comparator = (t1, t2) -> {
                    // Same as above, but by creation time.
                    int result = Long.compare(t1.mCreatedDate, t2.mCreatedDate);
                    if (result == 0) {
                        result = previousCreateDateComparator.compare(t1, t2);
                    }
                    return result;
                };
                break;
            case PASSWORD_STRENGTH:
                Comparator<GenericItemBase> previousPasswordStrengthComparator = comparator;
                comparator = (t1, t2) -> {
                    // ps1 is read from t2 and ps2 from t1, so the compare below is t1's strength
                    // against t2's, ascending, with a missing strength counted as 0. For example,
                    // 40 against 70 puts t1 first.
                    PasswordStrength ps1 = t2.getPasswordStrength();
                    PasswordStrength ps2 = t1.getPasswordStrength();
                    int result = Integer.compare(ps2 == null ? 0 : ps2.getStrength(),
                                                 ps1 == null ? 0 : ps1.getStrength());
                    if (result == 0) {
                        result = previousPasswordStrengthComparator.compare(t1, t2);
                    }
                    return result;
                };
                break;
            default:
                // A null comparator makes Collections.sort use natural ordering, and
                // Collections.reverseOrder(null) gives the reverse natural order.
                comparator = null;
                break;
        }
        // Descending reverses the whole chain, tie-breakers included. For example, in descending
        // CATEGORY order, items of one type also run from Z to A.
        Collections.sort(mItems, sortDescending ? Collections.reverseOrder(comparator) : comparator);
    }
}
