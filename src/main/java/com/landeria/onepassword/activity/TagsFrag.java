/*
 * List screen that shows the top level of the tag tree. refreshView loads items in the background
 * through LoadItemsTask for the current vault, account or all-vaults scope. The callback feeds
 * each item's tags into a new TagNode tree, shows the root's children through TagsAdapter, and
 * stores the root in the TagHelper singleton. Tapping a row appends that tag to TagHelper's path
 * and broadcasts its drill-down intent. onViewCreated clears the path before the first load, so
 * browsing always starts at the top.
 */
package com.landeria.onepassword.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landeria.onepassword.R;
import com.landeria.onepassword.adapter.TagsAdapter;
import com.landeria.onepassword.control.TagNode;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.TagHelper;

import java.util.ArrayList;
import java.util.List;

public class TagsFrag extends RightFrag {
    private TagHelper mTagHelper;
    private List<GenericItemBase> mItems; // Items to be shown on the list

    public TagsFrag() {
        super();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTagHelper = TagHelper.getInstance();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListShownNoAnimation(true);
        getListView().setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.list_layout_controller_load));
        mTagHelper.cleanTagPath();
        refreshView(false, true);
    }

    @Override
    protected Drawable getEmptyViewImage() {
        return ContextCompat.getDrawable(getActivity(), R.drawable.empty_state_tags);
    }

    @Override
    protected String getEmptyViewStatusLbl() {
        return getString(R.string.EmptyFragNoTags);
    }

    @Override
    protected String getEmptyViewActionLbl() {
        return getString(R.string.EmptyFragAddTags);
    }

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.LMenuTags);
    }

    @Override
    public void refreshView(final boolean loadAnimation, final boolean showLoadingWait) {
        super.refreshView(loadAnimation, showLoadingWait);
        // The empty view is refreshed before the attached check, so it updates even when no load
        // follows.
        setEmptyView(); //forcefully refresh empty view

        if (!isAdded() || this.isRemoving()) {
            return;
        }

        if (showLoadingWait) {
            setListShownNoAnimation(false); //block UI
        }
        // The empty view stays hidden while loading and is shown again only when the result has no
        // tags.
        mEmptyViewParent.setVisibility(View.GONE);
        new LoadItemsTask(this, null, new LoadItemsTask.Callback() {
            @Override
            public void onDataLoaded(List<GenericItemBase> items) {
                //Activity could be null here if Back button was pressed before the call completed
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                mItems = items;
                TagNode root = null;

                // Build tree of Tags
                if (mItems != null && !mItems.isEmpty()) {
                    root = new TagNode();
                    for (GenericItemBase currItem : mItems) {
                        if (currItem.hasTags()) {
                            for (String currTag : currItem.getTags()) {
                                // Each (item, tag) pair goes into the tree, so an item with three
                                // tags is processed three times.
                                root.processTag(currItem, currTag);
                            }
                        }
                    }

                    if (!root.getChildren().isEmpty()) {
                        LogUtils.logMsg("Created map for " + root.getChildren().size() + " tags.");
                    } else {
                        LogUtils.logMsg("No tags found");
                        root = null;
                    }
                }

                if (root != null) {
                    setListAdapter(new TagsAdapter(getActivity(), new ArrayList<>(root.getChildren().values())));
                } else {
                    setListAdapter(null);
                    mEmptyViewParent.setVisibility(View.VISIBLE);
                }
                mTagHelper.setRootTagNode(root);
                if (showLoadingWait) {
                    setListShownNoAnimation(true); //unblock UI
                }
                // The base refresh runs again with showLoadingWait false, so it does not block the
                // list that was just unblocked. TagsFrag.super is needed because this code sits
                // inside an anonymous class.
                TagsFrag.super.refreshView(loadAnimation, false); //refresh base class components
            }
        }, mVault)
                .setSelectedAccountUuid(mSelectedAccountUuid)
                .setAllVaults(mIsAllVaults)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View v, final int pos, final long id) {
        // Positions at or past the adapter count are ignored; for example, pos 3 with three tags
        // does nothing.
        if (pos >= getListAdapter().getCount() || getListAdapter().isEmpty()) {
            return;
        }

        TagNode tagNode = (TagNode) getListAdapter().getItem(pos);

        mTagHelper.addPathElement(tagNode.getTag());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(mTagHelper.getDrillDownIntent());
    }
}
