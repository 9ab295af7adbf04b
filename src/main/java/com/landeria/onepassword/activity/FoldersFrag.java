/*
 * Shows a drill-down list of folders: at the top it lists the record manager's top folders with
 * saved-search folders filtered out, and tapping a folder replaces the list with that folder's
 * children. Navigation state is two uuids, the folder being shown and its parent; showFolder moves
 * down, goUp moves one level up using the stored parent, and atRoot treats an empty current uuid
 * as the top. Each list change goes through ensureList, which swaps the adapter and toggles the
 * empty view, and each move also updates the action bar title and up indicator. Tapping a
 * non-folder item opens it in a separate activity or, on a tablet in landscape, hands it to the
 * superclass click handler.
 */
package com.landeria.onepassword.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;

import com.landeria.onepassword.R;
import com.landeria.onepassword.adapter.FolderAdapter;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.item.Folder;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.util.Iterator;
import java.util.List;

public class FoldersFrag extends RightFrag {

  /**
   * Set once ensureList has run; onNavFragClosed checks it so the top folders are loaded only if
   * no list has been filled yet.
   */
  boolean mIsListEnsured;
  String mCurrentFolderUuid = null; // which folder are we viewing this record 'inside'?
  /**
   * Parent of the shown folder; goUp makes it the next current folder, and an empty value means
   * the level above is the top.
   */
  String mParentUuid = null; //null for top
  /**
   * Cached top folders, filled lazily by getTopFolders and dropped by refreshView so that the next
   * read reloads them.
   */
  List<Folder> mTopFolders;

  //region == Fragment ==
  @Override public void onViewCreated (View view, Bundle savedInstanceState) {
    super.onViewCreated (view, savedInstanceState);

    setListShownNoAnimation (true);

    final ActionBar actionBar = ActivityHelper.getSupportActionBar (this);
    ActivityHelper.displayUpNavigationEnabled (getActivity (), actionBar, !atRoot (), ((MainActivity)getActivity ()).getHomeIndicator ());
    // At the top, only tablet layouts fill the list here; other layouts go through refreshView,
    // which also clears the cache and runs the superclass refresh.
    if (atRoot ()) {
      if (OnePassApp.isUsingTabletLayout (getActivity ()))
        ensureList (getTopFolders ());
      else
        refreshView (false, false);
    }
    else {
      LogUtils.logMsg ("showing folder data: " + mCurrentFolderUuid);
      ensureList (getRecordMgr ().getChildren (mCurrentFolderUuid));
    }

    //enable long press contextual menu
    registerForContextMenu (getListView ());
    //turn off the long click on the list view itself, not on its cells
    mListView.setOnLongClickListener (null);
    mListView.setLongClickable (false);
  }

  @Override public void onActivityCreated (Bundle savedInstanceState) {
    super.onActivityCreated (savedInstanceState);
    final ActionBar actionBar = ActivityHelper.getSupportActionBar (this);
    ActivityHelper.displayUpNavigationEnabled (getActivity (), actionBar, !atRoot (), ((MainActivity)getActivity ()).getHomeIndicator ());
    if (!atRoot ()) {
      try {
        // Any failure looking up the item falls back to an empty title; the "" + turns a null line
        // into the text "null" instead of passing null.
        actionBar.setTitle ("" + getRecordMgr ().getItem (mCurrentFolderUuid).getDisplayListStrLine1());
      } catch (Exception e) {
        LogUtils.logMsg ("Error : cannot get name for item: " + mCurrentFolderUuid +":"+ Utils.getExceptionName (e));
        actionBar.setTitle ("");
      }
    }
  }
  //endregion

  public boolean atRoot () {
    // Null and empty uuids both count as the top level.
    return TextUtils.isEmpty (mCurrentFolderUuid);
  }

  @Override protected String getTitle () {
    return getResources ().getString (R.string.LMenuFolders);
  }

  @Override protected String getEmptyViewStatusLbl () {
    return getString (R.string.EmptyFragNoFolders);
  }

  @Override protected String getEmptyViewActionLbl () {
    return getString (R.string.EmptyFragAddFolders);
  }

  @Override public boolean canShowFAB () {
    return false;
  }

  @Override public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
    if (position >= getListAdapter ()
        .getCount () || getListAdapter ().isEmpty ())
      return;

    GenericItemBase tempItem = (GenericItemBase) (getListAdapter ().getItem (position));
    if (tempItem.isFolder ()) {
      showFolder (tempItem);
    }
    else {
      // The item opens in its own activity unless this is a tablet layout held in landscape; only
      // then is the record tagged on the view for the superclass handler.
      if (!OnePassApp.isUsingTabletLayout (getActivity ()) || !ActivityHelper.inLandscapeMode (getActivity ())) {
        // detail view is separate activity
        ActivityHelper.showItem (getActivity (), tempItem, false);
      }
      else {
        view.setTag (R.id.item_record, tempItem);
        super.onItemClick (parent, view, position, id);
      }
    }

    // Folders are reported with a null uuid, so a folder tap passes only the category title.
    RightFrag.ItemSelectionHandler callback = getItemSelectionHandler ();
    if (callback != null) {
      callback.onItemSelectedForCategory (tempItem.isFolder () ? null : tempItem.mUuId, getTitle ());
    }
  }

  /**
   * Moves one level up: from a second level or deeper it shows the parent's children, makes the
   * parent current and takes the grandparent uuid from the parent folder; when the parent uuid is
   * empty it shows the top folders. At the top nothing changes, and with no activity the adapter
   * is cleared.
   */
  public void goUp () {
    ActionBar actionBar = null;
    final FragmentActivity activity = getActivity ();
    if (activity == null) {
      setListAdapter (null);
    }
    else {
      FolderAdapter newAdaptor = null;
      actionBar = ActivityHelper.getSupportActionBar (this);
      if (!atRoot ()) {
        LogUtils.logMsg ("now parent:" + mParentUuid + " current: " + mCurrentFolderUuid);
        if (!TextUtils.isEmpty (mParentUuid)) {
          // not top level, second level and up: get the parent's children and the parent's parent uuid
          List<GenericItemBase> folderAndParent = getRecordMgr ().getChildren (mParentUuid);
          // State changes only after getFolder succeeds; on failure current and parent stay as
          // they were, an error dialog is shown and newAdaptor stays null, so the list is cleared
          // and the empty view appears.
          try {
            final GenericItem parentItem = getRecordMgr ().getFolder (mParentUuid);
            // Example: with current C and parent B, this step makes B current and B's own parent,
            // say A, the new parent, so the next goUp lists A's children.
            mCurrentFolderUuid = mParentUuid;
            mParentUuid = parentItem.mParentUuid;
            actionBar.setTitle (parentItem.getDisplayListStrLine1());
            newAdaptor = new FolderAdapter (activity, folderAndParent);
            LogUtils.logMsg ("new parent:" + mParentUuid + " current: " + mCurrentFolderUuid);
          } catch (Exception e) {
            ActivityHelper.showErrorDialog (activity, e, "cannot select item: " + mParentUuid);
          }
        }
        else {
          //back to top level
          newAdaptor = new FolderAdapter (activity, getTopFolders ());
          // mParentUuid is already empty here, so both uuids now mark the top.
          mCurrentFolderUuid = null;
          actionBar.setTitle (getTitle ());
          LogUtils.logMsg ("getting top folders parent:" + mParentUuid + " current: " + mCurrentFolderUuid);
        }
        mEmptyViewParent.setVisibility (newAdaptor == null || newAdaptor.getCount () == 0 ? View.VISIBLE : View.GONE);
        setListAdapter (newAdaptor);
        setListViewAnimation ();

        // On tablets in landscape the first row of the new list is selected.
        if (ActivityHelper.isTabletLandscape (activity))
          selectFirstItem ();
      }
    }
    // actionBar stays null while detached, so the up indicator is only updated when an activity is
    // present.
    if (actionBar != null)
      ActivityHelper.displayUpNavigationEnabled (getActivity (), actionBar, !atRoot (), ((MainActivity)getActivity ()).getHomeIndicator ());

  }

  @Override public void onNavFragClosed () {
    // Fills the list with the top folders only when the fragment is attached and no earlier call
    // has filled it.
    if (isAdded () && !isRemoving () && !mIsListEnsured)
      ensureList (getTopFolders ());

    super.onNavFragClosed ();
  }

  @Override public void refreshView (boolean animate, boolean resetList) {
    if (isAdded () && !isRemoving ()) {
      // Clearing the cache makes getTopFolders reload from the record manager.
      mTopFolders = null;
      //region reload the list for the folder currently shown
      if (!TextUtils.isEmpty (mCurrentFolderUuid)) {
        // if we are in a secondary folder, then only showing the children of the current folder
        List<GenericItemBase> children = getRecordMgr ().getChildren (mCurrentFolderUuid);
        ensureList (children);
      }
      else
      // top level
        ensureList (getTopFolders ());
      //endregion

      super.refreshView (animate, false);
    }
  }

  private void setListViewAnimation () {
    getListView ().setLayoutAnimation (AnimationUtils.loadLayoutAnimation (getActivity (), R.anim.list_layout_controller_load));
  }

  private void ensureList (List list) {
    // A null or empty list gets no adapter and shows the empty view instead.
    boolean listValid = list != null && !list.isEmpty ();
    FragmentActivity activity = getActivity ();
    // Without an activity the adapter is left as it was, but the empty view and the flag are still
    // updated.
    if (activity != null)
      setListAdapter (listValid && getActivity () != null ? new FolderAdapter (activity, list) : null);
    mEmptyViewParent.setVisibility (listValid ? View.GONE : View.VISIBLE);
    mIsListEnsured = true;
  }

  /**
   * Returns the cached list, loading it on first use, and removes saved-search folders from that
   * same list object; null is returned when the record manager gives null.
   */
  private List<Folder> getTopFolders () {
    if (mTopFolders == null)
      mTopFolders = getRecordMgr ().getTopFolders ();
    if (mTopFolders != null) {
      //remove any search folders
      Iterator<Folder> iterator = mTopFolders.iterator ();
      while (iterator.hasNext ()) {
        Folder folder = iterator.next ();
        if (folder.mTypeName.equals ("system.folder.SavedSearch"))
          iterator.remove ();
      }
    }
    return mTopFolders;
  }

  private void showFolder (GenericItemBase folderItem) {
    LogUtils.logMsg ("show folder:" + folderItem.mUuId + " (parent:" + (TextUtils.isEmpty (folderItem.mParentUuid) ? "NULL" : folderItem.mParentUuid) + ")");
    // The parent is taken from the tapped folder so a later goUp knows which level to return to.
    mParentUuid = folderItem.mParentUuid;
    mCurrentFolderUuid = folderItem.mUuId;
    List<GenericItemBase> children = getRecordMgr ().getChildren (mCurrentFolderUuid);
    final ActionBar actionBar = ActivityHelper.getSupportActionBar (FoldersFrag.this);
    ensureList (children);
    actionBar.setTitle (folderItem.getDisplayListStrLine1());
    ActivityHelper.displayUpNavigationEnabled (getActivity (), actionBar, !atRoot (), ((MainActivity)getActivity ()).getHomeIndicator ());
    setListViewAnimation ();

    if (ActivityHelper.isTabletLandscape (getActivity ()))
      selectFirstItem ();
  }
}
