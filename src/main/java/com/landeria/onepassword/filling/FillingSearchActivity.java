/*
 * An abstract activity that lists saved logins and lets the user search them while filling. On
 * resume, unless the app is locked, it loads every login, starts loading row icons with itself as
 * the callback, and sorts the list by title. Each change to the query filters that cached list and
 * swaps in a new adapter. After a sync that asks for a list refresh, it reloads with the current
 * query and scrolls back to the row that was showing. Subclasses decide what happens when an item
 * is selected and can turn on the SMS TOTP row by overriding canAutofillFromSms.
 */
package com.landeria.onepassword.filling;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.filling.autofill.AutofillUtils;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.support.RichIconCache;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.result.SyncResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class FillingSearchActivity extends FillingBaseActivity implements RichIconCache.Callback,
    CredentialPickerAdapter.OnItemClickedListener, CredentialPickerAdapter.OnActionClickedListener {

  //UI
  private RecyclerView mRecyclerView;
  private View mEmptyLayout;
  private TextView mEmptyText;
  private SearchView mSearchView;

  private CredentialPickerAdapter mAdapter;
  /**
   * Sorted list from the last load. Filtering reads it but never changes it, so clearing the query
   * shows all entries again without a reload; it can be null if the loader returns null.
   */
  private List<GenericItemBase> mAllLogins;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.search_credential_activity);
    mEmptyLayout = findViewById(R.id.empty_layout);
    mEmptyText = (TextView) mEmptyLayout.findViewById(R.id.empty_text);
    mRecyclerView = (RecyclerView) findViewById(R.id.list);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    mSearchView = (SearchView) findViewById(R.id.search);
    mSearchView.setVisibility(View.VISIBLE);
    // Expanding the field right away lets the user start typing without tapping the search icon
    // first.
    mSearchView.setIconified(false);
    mSearchView.setQueryHint(getString(R.string.autofill_search_prompt));
    mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling, since the list is
        // already filtered on every keystroke.
        return false;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        updateMatchingLoginsForQuery(newText);
        return true;
      }
    });
    mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
      @Override
      public boolean onClose() {
        // Consuming the close event keeps the search field open.
        return true;
      }
    });
  }

  @Override public boolean shouldCancelOnTouchOutside() { return true; }

  @Override public void onResume() {
    super.onResume();
    // While locked, the list is not reloaded, so whatever list was last set stays on screen.
    if (!FillingUtils.isAppLocked()) {
      loadMatchingLoginsForQuery("");
    }
  }

  @Override protected void onSyncCompleted(SyncResult result) {
    if (result.refreshListView()) {
      //save the scroll position
      final LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
      // Replacing the adapter resets scrolling, so the position is saved first; if row 12 was the
      // first fully visible row, the list returns to row 12 after the reload.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      String query = mSearchView.getQuery() != null ? mSearchView.getQuery().toString() : "";
      loadMatchingLoginsForQuery(query);
      //restore the scroll position
      layoutManager.scrollToPosition(position);
    }
  }

  @Override
  public void onRichIconsLoaded() {
    // Icons can arrive after the rows are bound, so every row is redrawn to show them.
    mAdapter.notifyDataSetChanged();;
  }

  private void loadMatchingLoginsForQuery(String query) {
    mAllLogins = AutofillUtils.getAllLogins(this);
    if (mAllLogins != null) {
      ActivityHelper.loadRowImageBitmaps(this, mAllLogins, this);
      Collections.sort(mAllLogins, Utils.getTitleComparator());
    }
    updateMatchingLoginsForQuery(query);
  }

  private void updateMatchingLoginsForQuery(String query) {
    List<GenericItemBase> filteredLogins = mAllLogins;
    // An empty query or a null list passes the same list instance through; otherwise a new list
    // keeps only the matches, still in title order.
    if (mAllLogins != null && !TextUtils.isEmpty(query)) {
      filteredLogins = new ArrayList<>();
      for (GenericItemBase rec : mAllLogins) {
        if (ActivityHelper.matchesSearchCriteria(rec, query)) {
          filteredLogins.add(rec);
        }
      }
    }
    setMatchingLogins(filteredLogins);
    onUserInteraction();
  }

  private void setMatchingLogins(List<GenericItemBase> logins) {
    mEmptyLayout.setVisibility(View.GONE);
    mRecyclerView.setVisibility(View.VISIBLE);
    // Each filter change builds a new adapter instead of updating the old one; the adapter's own
    // search row is hidden because this screen has its own SearchView.
    mAdapter = new CredentialPickerAdapter(logins, this, this);
    mAdapter.setShowSearchRow(false);
    mAdapter.setShowGetTotpFromSmsRow(canAutofillFromSms());
    mRecyclerView.setAdapter(mAdapter);
  }

  /**
   * The default of false hides the get-TOTP-from-SMS row; subclasses override this to show it.
   */
  protected boolean canAutofillFromSms() {
    return false;
  }

  public abstract void onItemSelected(GenericItem item);
}
