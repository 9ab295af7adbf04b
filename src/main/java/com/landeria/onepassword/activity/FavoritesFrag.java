/*
 * Shows the favourite items of the current vault selection as a list fragment. Items load on a
 * background executor through LoadItemsTask, and the callback either installs an ItemListAdapter
 * or shows the empty state. Row icons load separately, and this fragment, as their callback,
 * redraws the list when they arrive. Clicks either update the contextual selection while an action
 * mode is active or open the item, in a detail pane in tablet landscape layout or on its own
 * screen otherwise.
 */
package com.landeria.onepassword.activity;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.landeria.onepassword.R;
import com.landeria.onepassword.adapter.ItemListAdapter;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.RichIconCache;

import java.util.List;

public class FavoritesFrag extends RightFrag implements RichIconCache.Callback {
    /**
     * Replaced by each completed load; null or empty means the empty state is showing.
     */
    List<GenericItemBase> mItems;

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Starts loading before the parent view setup runs.
        refreshView(false, true);

        super.onViewCreated(view, savedInstanceState);

        // Enables long-press context menus on the list rows.
        registerForContextMenu(getListView());
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Select and Select All are offered only when the list has items.
        menu.findItem(R.id.menu_select).setVisible(hasItems());
        menu.findItem(R.id.menu_selectAll).setVisible(hasItems());
    }

    @Override
    public void onItemClick(final AdapterView<?> l, final View v, final int position, final long id) {
        // In selection mode a click only changes the checked rows; unchecking the last one ends
        // the mode.
        if (mActionMode != null) {
            updateCAB();
            if (mListView.getCheckedItemCount() == 0) {
                mActionMode.finish();
            }
        } else {
            // Rows carry their item in a view tag; rows without one are ignored.
            final GenericItemBase item = (GenericItemBase) v.getTag(R.id.item_record);
            if (item != null) {
                final ItemSelectionHandler itemSelectionHandler = getItemSelectionHandler();
                if (itemSelectionHandler != null) {
                    itemSelectionHandler.onItemSelectedForCategory(item.mUuId, getTitle());
                }

                // Only tablet layout in landscape keeps the item in the parent's pane; otherwise
                // it opens in portrait mode.
                if (OnePassApp.isUsingTabletLayout(getActivity()) && ActivityHelper.inLandscapeMode(getActivity())) {
                    super.onItemClick(l, v, position, id);
                } else {
                    ActivityHelper.showItemInPortMode(item, getActivity(), l, v, position, id);
                }
            }
        }
    }

    @Override
    protected Drawable getEmptyViewImage() {
        return ContextCompat.getDrawable(getActivity(), R.drawable.empty_state_fav);
    }

    @Override
    protected String getEmptyViewStatusLbl() {
        return getString(R.string.EmptyFragNoFavorites);
    }

    @Override
    protected String getEmptyViewActionLbl() {
        return getString(R.string.EmptyFragAddFavorites);
    }

    @Override
    public void refreshView(final boolean includeAnimation, final boolean showChaseBand) {
        refreshViewInternal(includeAnimation, showChaseBand, true);
    }

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.LMenuFavorites);
    }

    /**
     * Every refresh passes fetchRichIcons as true, so each load also requests row icons.
     */
    private void refreshViewInternal(final boolean includeAnimation, final boolean showChaseBand, final boolean fetchRichIcons) {
        setEmptyView();

        // A suspended account's vault is never loaded; its list is cleared and the empty view
        // shown at once.
        if (B5Utils.isVaultFromSuspendedAccount(mVault)) {
            setListAdapter(null);
            mEmptyViewParent.setVisibility(View.VISIBLE);
        } else if (isAdded() && !isRemoving()) {
            // Runs when the background load finishes, which may be after the fragment has left its
            // activity.
            final LoadItemsTask.Callback callback = new LoadItemsTask.Callback() {
                @Override
                public void onDataLoaded(final List<GenericItemBase> items) {
                    final FragmentActivity activity = getActivity();
                    // A null activity means the fragment was detached during the load, so the
                    // result is dropped.
                    if (activity == null) {
                        return;
                    }

                    mItems = items;

                    if (mItems == null || mItems.isEmpty()) {
                        setListAdapter(null);
                        mEmptyViewParent.setVisibility(View.VISIBLE);
                    } else {
                        // Icons load asynchronously and arrive later through onRichIconsLoaded.
                        if (fetchRichIcons) {
                            ActivityHelper.loadRowImageBitmaps(getActivity(), mItems, FavoritesFrag.this);
                        }
                        setListAdapter(new ItemListAdapter(activity, mItems, false));
                    }
                    if (showChaseBand) {
                        setListShownNoAnimation(true);
                    }

                    // Passes false for the second flag because this class already handled list
                    // visibility above.
                    FavoritesFrag.super.refreshView(includeAnimation, false);
                }
            };

            // Hides the list while loading; the callback shows it again once data arrives.
            if (showChaseBand) {
                setListShownNoAnimation(false);
            }

            mEmptyViewParent.setVisibility(View.GONE);

            // The thread pool executor lets this load run alongside other async tasks instead of
            // waiting in the serial queue.
            new LoadItemsTask(this, callback, mVault)
                    .setSelectedAccountUuid(mSelectedAccountUuid).setAllVaults(mIsAllVaults)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onRichIconsLoaded() {
        LogUtils.logMsg("FavoritesFrag.onRichIconsLoaded(): refreshing view");
        // Icons can arrive after the fragment is removed, when the adapter must not be touched.
        if (isAdded()) {
            notifyListAdapterDataSetChanged();
        }
    }
}
