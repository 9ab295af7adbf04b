package com.landeria.onepassword.filling;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.support.RichIconCache;
import com.landeria.onepassword.support.Utils;

import java.util.List;

/**
 * Base for the pickers that list the logins matching the requesting app or site, followed by the
 * action rows (search, one-time code from SMS, create a new login). Subclasses load the matches
 * with setMatchingLogins and show them with refreshUI, and receive the chosen item through
 * onItemSelected and the chosen action through onActionClicked.
 */
public abstract class FillingRetrieveActivity extends FillingBaseActivity implements RichIconCache.Callback,
        CredentialPickerAdapter.OnItemClickedListener, CredentialPickerAdapter.OnActionClickedListener {

    //UI
    private RecyclerView mRecyclerView;
    private View mEmptyLayout;
    private TextView mEmptyText;

    private CredentialPickerAdapter mAdapter;
    private List<GenericItemBase> mMatchingLogins;
    private boolean mShowSearch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_credential_activity);
        mEmptyLayout = findViewById(R.id.empty_layout);
        mEmptyText = (TextView) mEmptyLayout.findViewById(R.id.empty_text);
        mEmptyLayout.setVisibility(View.GONE);
        mRecyclerView = (RecyclerView) findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Searching happens in the search screen, reached through the search row.
        findViewById(R.id.search).setVisibility(View.GONE);
    }

    @Override
    public boolean shouldCancelOnTouchOutside() {
        return true;
    }

    /**
     * Shows the "search" row after the matching logins. Takes effect on the next refreshUI.
     */
    protected void setShowSearch(boolean showSearch) {
        mShowSearch = showSearch;
    }

    /**
     * Takes effect on the next refreshUI.
     */
    protected void setMatchingLogins(List<GenericItemBase> matchingLogins) {
        mMatchingLogins = matchingLogins;
    }

    /**
     * Rebuilds the list from the matching logins. With no match, the "no logins match" message
     * names the client app or site, and the action rows stay available.
     */
    protected void refreshUI() {
        mAdapter = new CredentialPickerAdapter(mMatchingLogins, this, this);
        mAdapter.setShowSearchRow(mShowSearch);
        mAdapter.setShowGetTotpFromSmsRow(canAutofillFromSms());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setVisibility(View.VISIBLE);

        if (mMatchingLogins == null || mMatchingLogins.isEmpty()) {
            mEmptyText.setText(Utils.getStringWithParams(getString(R.string.filling_service_no_matches), getClientAppName()));
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
        }
        onUserInteraction();
    }

    /**
     * Index of the first completely visible row, for restoring the position after a reload.
     */
    protected int getScrollPosition() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        return layoutManager.findFirstCompletelyVisibleItemPosition();
    }

    protected void setScrollPosition(int position) {
        if (position >= 0) {
            mRecyclerView.getLayoutManager().scrollToPosition(position);
        }
    }

    @Override
    public void onRichIconsLoaded() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Subclasses call this first, then return the item to their caller. The item's one-time
     * password goes to the clipboard when the settings ask for it. The item is null when it could
     * not be read.
     */
    public void onItemSelected(GenericItem item) {
        if (item != null) {
            FillingUtils.copyTotpToClipboardIfNeeded(this, item);
        }
    }

    /**
     * Subclasses return true to show the row for taking a one-time code from SMS.
     */
    protected boolean canAutofillFromSms() {
        return false;
    }
}
