/*
 * Shows a side navigation panel that, on tablets, switches between a fixed list of navigation
 * items and a sectioned list of accounts and their vaults, and on phones always shows the account
 * and vault list. The selection lives in four fields (item ordinal, vault UUID, all-vaults flag,
 * account UUID); they are saved to and restored from the instance state bundle and decide which
 * list row is checked. refresh rebuilds the account adapter from AccountsCollection, picks a
 * default element and passes it through selectNavDrawerElement, which updates the fields and the
 * tablet header and notifies the NavDrawerListener. The host calls setUp to attach this fragment
 * as listener of its DrawerLayout or SlidingPaneLayout. Sliding-pane offsets then resize the
 * tablet header between its minimized and full sizes.
 */
package com.landeria.onepassword.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.landeria.onepassword.R;
import com.landeria.onepassword.adapter.SectionedAdapter;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Navigation drawer fragment that lists the navigation items, accounts and vaults.
 */

public class NavDrawerFrag extends Fragment implements AdapterView.OnItemClickListener,
                                                       DrawerLayout.DrawerListener,
                                                       SlidingPaneLayout.PanelSlideListener {
    /**
     * Bundle keys for the four selection fields, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String STATE_SELECTED_ITEM_ORDINAL = "selected_item_position";
    private static final String STATE_SELECTED_VAULT_UUID = "selected_vault_uuid";
    private static final String STATE_SELECTED_ALL_VAULTS = "selected_all_vaults";
    private static final String STATE_SELECTED_ACCOUNT_UUID = "selected_account_uuid";
    /**
     * Rows of the tablet item list, in display order. FOLDERS is not in it, so
     * positionForNavDrawerItem returns -1 for that item.
     */
    private static final NavDrawerItem[] NAV_DRAWER_ITEMS_B5_OPV = {NavDrawerItem.FAVORITES,
            NavDrawerItem.CATEGORIES, NavDrawerItem.TAGS, NavDrawerItem.SETTINGS };

    private ListView mDrawerListView;
    private View mFragmentContainerView;
    private DrawerLayout mDrawerLayout;
    private SlidingPaneLayout mSlidingLayout;
    /**
     * Optional receiver of selection and close events; every notification checks it for null
     * first.
     */
    private NavDrawerListener mListener;
    /**
     * Created in onCreate only for the tablet layout. On phones it stays null, so item lookups
     * return -1 and item selection does nothing.
     */
    private NavDrawerItemAdapter mItemAdapter;
    /**
     * Replaced with a new instance on every refresh and null until the first refresh; context
     * menus, element lookups and element selection all read from it.
     */
    private NavDrawerAccountAdapter mAccountAdapter;
    private View mListSpacer;
    private View mVaultSelector;
    private View mHeaderLayout;
    private View mHeaderDivider;
    private ImageView mHeaderIcon;
    private ImageView mSnowflakeIcon;
    private ImageView mVaultIndicator;
    private TextView mAccountTitle;
    private TextView mVaultTitle;
    private View mIconFrame;
    private TextView mTitle;
    private NavDrawerItem mSelectedNavDrawerItem;
    /**
     * Enum ordinal of the selected NavDrawerItem, not a list position; positionForItemOrdinal
     * turns it into a row index.
     */
    private int mSelectedItemOrdinal = 0;
    private boolean mIsAllVaultsSelected = false;
    /**
     * Set when an account header row is chosen. selectNavDrawerElement clears it on a vault pick
     * and clears the vault UUID on an account pick, so only one of the two is set after a pick.
     */
    private String mSelectedAccountUuid = null;
    private String mSelectedVaultUuid = null;
    /**
     * True while the list shows the account and vault adapter instead of the item adapter.
     */
    private boolean mShowingVaults = false;
    /**
     * Set by requestRefresh and cleared when refresh starts, so a refresh asked for while paused
     * runs in the next onResume.
     */
    private boolean mNeedsRefresh = false;
    private boolean mIsForeground = false;
    /**
     * Built in onCreateView but attached to the header only by showVaultIndicator, when the tablet
     * layout has more than one vault.
     */
    private View.OnClickListener mHeaderClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a restart the saved selection wins over the defaults chosen below.
        if (savedInstanceState != null) {
            mSelectedItemOrdinal = savedInstanceState.getInt(STATE_SELECTED_ITEM_ORDINAL);
            mSelectedVaultUuid = savedInstanceState.getString(STATE_SELECTED_VAULT_UUID);
            mIsAllVaultsSelected = savedInstanceState.getBoolean(STATE_SELECTED_ALL_VAULTS);
            mSelectedAccountUuid = savedInstanceState.getString(STATE_SELECTED_ACCOUNT_UUID);
        }
        else {
            FragmentActivity activity = getActivity();
            // On a fresh start, All Vaults is selected exactly when the user has more than one
            // vault.
            mIsAllVaultsSelected = B5Utils.hasMultipleVaults(activity);

            if (!mIsAllVaultsSelected && MyPreferencesMgr.isB5OnlyMode(activity)) {
                // With a single vault in B5-only mode, select the personal vault
                VaultB5 personalVault = AccountsCollection.getMasterAccountPersonalVault();

                // Without a personal vault the UUID stays null, and refresh later picks its own
                // default.
                if (personalVault != null) {
                    mSelectedVaultUuid = personalVault.mUuid;
                }
            }
        }
        // Only the tablet gets the item list; the phone drawer lists accounts and vaults alone.
        if (OnePassApp.isUsingTabletLayout(getActivity())) {
            mItemAdapter = new NavDrawerItemAdapter(getActivity(), NAV_DRAWER_ITEMS_B5_OPV);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.nav_drawer_frag, container, false);
        mDrawerListView = rootView.findViewById(R.id.navigation_list);
        mDrawerListView.setOnItemClickListener(this);
        // Single choice lets setItemChecked mark exactly one row as the current selection.
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Long-press menus are requested for every row, but onCreateContextMenu inflates one only
        // for deletable vault rows.
        registerForContextMenu(mDrawerListView);

        mHeaderLayout = rootView.findViewById(R.id.header_layout);
        mHeaderDivider = rootView.findViewById(R.id.header_divider);
        mListSpacer = rootView.findViewById(R.id.list_spacer);
        mHeaderIcon = rootView.findViewById(R.id.header_icon);
        mSnowflakeIcon = rootView.findViewById(R.id.snowflake_icon);
        mVaultSelector = rootView.findViewById(R.id.vault_selector);
        mVaultIndicator = rootView.findViewById(R.id.vault_indicator);
        mVaultTitle = rootView.findViewById(R.id.vault_title);
        mAccountTitle = rootView.findViewById(R.id.account_title);
        mIconFrame = rootView.findViewById(R.id.icon_frame);
        mTitle = rootView.findViewById(R.id.title);
        mHeaderClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The layout is checked again when tapped; on other layouts a tap on the header
                // does nothing.
                if (OnePassApp.isUsingTabletLayout(getActivity())) {
                    showVaultsList(!mShowingVaults);
                }
            }
        };

        if (OnePassApp.isUsingTabletLayout(getActivity())) {
            mVaultSelector.setVisibility(View.VISIBLE);
            mIconFrame.setVisibility(View.VISIBLE);
            mTitle.setVisibility(View.GONE);
            // Starts the header collapsed (offset 0) to match a closed sliding pane; onPanelSlide
            // grows it as the pane opens.
            adjustVaultHeaderForSlideOffset(0.0f);
        }
        else {
            mVaultSelector.setVisibility(View.GONE);
            mIconFrame.setVisibility(View.GONE);
            mTitle.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the ordinal is stored; mSelectedNavDrawerItem itself is not saved.
        outState.putInt(STATE_SELECTED_ITEM_ORDINAL, mSelectedItemOrdinal);
        outState.putString(STATE_SELECTED_VAULT_UUID, mSelectedVaultUuid);
        outState.putBoolean(STATE_SELECTED_ALL_VAULTS, mIsAllVaultsSelected);
        outState.putString(STATE_SELECTED_ACCOUNT_UUID, mSelectedAccountUuid);
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsForeground = true;

        // Runs a refresh that was requested while the fragment was paused.
        if (mNeedsRefresh) {
            refresh();
        }
        if (!OnePassApp.isUsingTabletLayout(getActivity())) {
            // On a phone we always show the list of vaults
            showVaultsList(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsForeground = false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo adapterMenu = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Only the account and vault list has deletable rows, so no menu is built while the item
        // list is shown.
        if (mDrawerListView.getAdapter() != mAccountAdapter) {
            return;
        }
        Object listItem = mAccountAdapter.getItem(adapterMenu.position);

        // Uses the same test that shows the row's menu button, so the button and long-press offer
        // the same rows.
        if (listItem instanceof NavDrawerVault && canDeleteVault((NavDrawerVault)listItem)) {
            getActivity().getMenuInflater().inflate(R.menu.nav_drawer_context_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (item.getItemId() == R.id.menu_delete) {
            // Reads from mAccountAdapter because the menu is inflated only while that adapter is
            // on the list.
            Object listItem = mAccountAdapter.getItem(info.position);

            if (listItem instanceof NavDrawerVault) {
                NavDrawerVault vault = (NavDrawerVault)listItem;

                // Deleting needs the network; offline, only a toast is shown and no screen is
                // started.
                if (Utils.isNetworkAvailable(getActivity())) {
                    Intent intent = new Intent(getContext(), DeleteVaultActivity.class);
                    intent.putExtra("ACCOUNT_UUID", vault.accountUuid);
                    intent.putExtra("VAULT_UUID", vault.vaultUuid);
                    intent.putExtra("VAULT_NAME", vault.vaultName);

                    startActivity(intent);
                }
                else {
                    ActivityHelper.showToast(getActivity(), R.string.ConnectionFailedMsg);
                }
            }
            // The delete item counts as handled even when the row is not a vault.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object listItem = parent.getAdapter().getItem(position);

        // Item rows go through selectNavDrawerItem, which closes the container itself. Vault and
        // account rows go through selectNavDrawerElement and then closeDrawer, which on tablets
        // also switches back to the item list. Any other row, including a header whose account is
        // null, is ignored.
        if (listItem instanceof NavDrawerItem) {
            selectNavDrawerItem(position);
        }
        else if (listItem instanceof NavDrawerVault || listItem instanceof NavDrawerAccount) {
            selectNavDrawerElement(position);
            closeDrawer();
        }
    }

    public void setUp(int fragmentId, int drawerLayoutId) {
        // Requires an AppCompatActivity with a support action bar, since the home button is
        // enabled on it.
        final AppCompatActivity activity = (AppCompatActivity)getActivity();
        final ActionBar actionBar = activity.getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mFragmentContainerView = activity.findViewById(fragmentId);
        View drawerView = activity.findViewById(drawerLayoutId);

        // Only one of mDrawerLayout and mSlidingLayout gets set. If the view is neither type,
        // open, close and isDrawerOpen do nothing or report closed.
        if (drawerView instanceof DrawerLayout) {
            mDrawerLayout = (DrawerLayout)drawerView;
            mDrawerLayout.setDrawerListener(this);
        }
        else if (drawerView instanceof SlidingPaneLayout) {
            mSlidingLayout = (SlidingPaneLayout)drawerView;
            mSlidingLayout.setPanelSlideListener(this);
        }

        Resources resources = activity.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The shorter screen side gives the same limit in portrait and landscape.
        int screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);

        // Limit the drawer width to the smaller screen side minus the standard increment
        ViewGroup.LayoutParams layoutParams = mFragmentContainerView.getLayoutParams();

        // Example: a 1080 by 1920 px screen with a 168 px increment and a 960 px standard width
        // gives min(1080 - 168, 960) = 912 px.
        layoutParams.width = Math.min(screenWidth - resources.
                                      getDimensionPixelSize(R.dimen.nav_drawer_standard_increment),
                                      resources.getDimensionPixelSize(R.dimen.nav_drawer_width));
    }

    public void setNavDrawerListener(NavDrawerListener listener) {
        mListener = listener;
    }

    public boolean isDrawerOpen() {
        // Reports open if either container type says so; before setUp both are null and the answer
        // is false.
        if (((mDrawerLayout != null) && mDrawerLayout.isDrawerOpen(mFragmentContainerView)) ||
            ((mSlidingLayout != null) && mSlidingLayout.isOpen()))
        {
            return true;
        }
        return false;
    }

    public NavDrawerItem getSelectedNavDrawerItem() {
        return mSelectedNavDrawerItem;
    }

    public void requestRefresh() {
        // If paused, only the flag is set and onResume does the work.
        mNeedsRefresh = true;
        if (mIsForeground) {
            refresh();
        }
    }

    public void setSelectedNavDrawerItem(NavDrawerItem navDrawerItem) {
        // A item missing from the list, or any item on a phone, maps to -1, which the int overload
        // ignores.
        setSelectedNavDrawerItem(positionForNavDrawerItem(navDrawerItem));
    }

    public void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        else if (mSlidingLayout != null) {
            mSlidingLayout.closePane();
        }
        // On tablets the item list is restored so the next open starts there.
        if (mShowingVaults && OnePassApp.isUsingTabletLayout(getActivity())) {
            showVaultsList(false);
        }
    }

    public void openDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
        else if (mSlidingLayout != null) {
            mSlidingLayout.openPane();
        }
    }

    /**
     * Finds the row to check for the current selection by a linear scan of the account adapter,
     * returning -1 when nothing matches. A vault row matches in three cases: it is All Vaults
     * while all vaults is selected and no account is; or it is another row with a null UUID and
     * the argument is null, as the primary row is; or its UUID equals the argument. Account rows
     * ignore the argument and match the selected account UUID.
     */
    private int positionForElementUuid(String vaultUuid) {
        int index;
        int count = mAccountAdapter.getCount();

        for (index = 0; index < count; index++) {
            Object listItem = mAccountAdapter.getItem(index);

            if (listItem instanceof NavDrawerVault) {
                NavDrawerVault vault = (NavDrawerVault)listItem;

                // These rows are never selections. The New Vault row also has a null UUID and
                // would otherwise match a null argument the way the primary row does.
                if (vault.type == NavDrawerVaultType.INBOX ||
                    vault.type == NavDrawerVaultType.COMPROMISED_ITEMS ||
                    vault.type == NavDrawerVaultType.NEW_VAULT)
                {
                    continue;
                }
                boolean isAllVaultsItem = vault.type == NavDrawerVaultType.ALL_VAULTS;
                String compareUuid = vault.vaultUuid;

                // Example: all vaults selected, no account and a null argument. The All Vaults row
                // matches the first clause, while the second clause excludes All Vaults because of
                // the isAllVaultsItem test. Otherwise the null-UUID primary row would match a null
                // argument.
                if ((mSelectedAccountUuid == null && isAllVaultsItem && mIsAllVaultsSelected) ||
                    (!isAllVaultsItem && compareUuid == null && vaultUuid == null) ||
                    ((compareUuid != null) && compareUuid.equals(vaultUuid)))
                {
                    break;
                }
            }
            else if (listItem instanceof NavDrawerAccount) {
                NavDrawerAccount navDrawerAccount = (NavDrawerAccount)listItem;

                if ((mSelectedAccountUuid != null) && navDrawerAccount.mUuid.equals(mSelectedAccountUuid)) {
                    return index;
                }
            }
        }

        // The loop ran to the end without a break, so nothing matched.
        if (index >= count) {
            index = -1;
        }
        return index;
    }

    private int positionForItemOrdinal(int primaryItemOrdinal) {
        // Falls back to FAVORITES when the ordinal matches no constant, such as an out-of-range
        // saved value.
        NavDrawerItem itemToSelect = NavDrawerItem.FAVORITES;

        for (NavDrawerItem drawerItem : NavDrawerItem.values()) {
            if (drawerItem.ordinal() == primaryItemOrdinal) {
                itemToSelect = drawerItem;
                break;
            }
        }
        // Example: ordinal 4 is TAGS, which is at index 2 of the tablet item array, so row 2 is
        // returned.
        return positionForNavDrawerItem(itemToSelect);
    }

    private int positionForNavDrawerItem(NavDrawerItem navDrawerItem) {
        // Stays -1 when there is no item adapter or the item is not in its list.
        int index = -1;
        int count = 0;

        if (mItemAdapter != null) {
            count = mItemAdapter.getCount();
        }
        for (int temp = 0; temp < count; temp++) {
            NavDrawerItem item = mItemAdapter.getItem(temp);

            if (item == navDrawerItem) {
                index = temp;
                break;
            }
        }
        return index;
    }

    /**
     * Returns the first vault row of the given type, or -1 if the adapter has none.
     */
    private int positionForVaultType(NavDrawerVaultType type) {
        int num = 0;
        int count = mAccountAdapter.getCount();

        for (; num < count; num++) {
            Object listItem = mAccountAdapter.getItem(num);

            if ((listItem instanceof NavDrawerVault) &&
                (((NavDrawerVault)listItem).type == type)) {
                break;
            }
        }
        return num >= count ? -1 : num;
    }

    /**
     * Swaps the list between the account and vault adapter and the item adapter, and flips the
     * header arrow to match.
     */
    private void showVaultsList(boolean showVaults) {
        mShowingVaults = showVaults;

        BaseAdapter adapter;

        if (showVaults) {
            // On a sliding layout the pane is opened so that the vault list can be seen.
            if ((mSlidingLayout != null) && !mSlidingLayout.isOpen()) {
                mSlidingLayout.openPane();
            }
            adapter = mAccountAdapter;
            mVaultIndicator.setImageResource(R.drawable.ic_arrow_drop_up_24dp);
        }
        else {
            adapter = mItemAdapter;
            mVaultIndicator.setImageResource(R.drawable.ic_arrow_drop_down_24dp);
        }
        mDrawerListView.setAdapter(adapter);

        // Row positions from one adapter mean nothing in the other, so the checked row is looked
        // up again for the adapter now set.
        int listPosition = mShowingVaults ? positionForElementUuid(mSelectedVaultUuid) :
                                            positionForItemOrdinal(mSelectedItemOrdinal);
        mDrawerListView.setItemChecked(listPosition, true);
        // The spacer appears only under the item list.
        mListSpacer.setVisibility((showVaults) ? View.GONE : View.VISIBLE);
    }

    /**
     * Rebuilds the account and vault list in this section order: All Vaults (only with several
     * vaults), then one section per account holding its sorted vaults and an optional New Vault
     * row, then the primary vault (only outside B5-only mode). It then resolves the selection
     * against the new rows and selects it.
     */
    private void refresh() {
        final FragmentActivity activity = getActivity();
        String defaultUuid = null;
        List<Account> accountList = AccountsCollection.getAccounts();
        NavDrawerVault allVaultListItem;
        NavDrawerVault selectedVaultListItem = null;
        NavDrawerVault primaryVaultListItem;
        NavDrawerVault defaultVaultListItem = null;
        NavDrawerVault vaultListItem;

        // A new adapter each time, so row positions from before the refresh no longer apply.
        mAccountAdapter = new NavDrawerAccountAdapter(activity);
        mNeedsRefresh = false;

        if (B5Utils.hasMultipleVaults(activity)) {
            allVaultListItem = new NavDrawerVault(getString(R.string.navigation_all_vaults_title),
                                                  NavDrawerVaultType.ALL_VAULTS);
        }
        else {
            allVaultListItem = null;
        }

        // Create the primary vault item now if we are not B5 only; it is added after the accounts
        if (!MyPreferencesMgr.isB5OnlyMode(activity)) {
            primaryVaultListItem = new NavDrawerVault(getString(R.string.navigation_vault_title),
                                                      NavDrawerVaultType.PRIMARY);
        }
        else {
            primaryVaultListItem = null;
        }

        if (allVaultListItem != null) {
            mAccountAdapter.addSection(new NavDrawerVaultAdapter(activity, allVaultListItem));
        }
        else {
            // With no All Vaults row the all-vaults selection cannot stay.
            mIsAllVaultsSelected = false;
        }

        // With no accounts, any saved account or vault choice is cleared.
        if (accountList == null || accountList.isEmpty()) {
            mSelectedAccountUuid = null;
            mSelectedVaultUuid = null;
        }
        else {
            for (Account account : accountList) {
                List<VaultB5> vaultList = AccountsCollection.getAccountVaultsSorted(account);

                if (vaultList != null) {
                    List<NavDrawerVault> b5VaultList = new ArrayList<>(vaultList.size());

                    for (VaultB5 vault : vaultList) {
                        vaultListItem = new NavDrawerVault(vault);
                        // The first vault of the first account that has vaults becomes the
                        // fallback default.
                        if (defaultVaultListItem == null) {
                            defaultVaultListItem = vaultListItem;
                        }
                        b5VaultList.add(vaultListItem);

                        // Finds the row for the saved vault UUID, if that vault still exists.
                        if (vault.mUuid.equals(mSelectedVaultUuid)) {
                            selectedVaultListItem = vaultListItem;
                        }
                    }

                    // Adding is allowed unless the user overview forbids it; a missing account
                    // overview or user overview counts as allowed.
                    boolean addVault = account.getAcctOverview() == null ||
                                       account.getAcctOverview().getUserOverview() == null ||
                                       account.getAcctOverview().getUserOverview().canAddVault();

                    // The New Vault row goes only after a non-empty vault list, and only for
                    // accounts that are not suspended.
                    if (!b5VaultList.isEmpty() && addVault && !account.isSuspended()) {
                        NavDrawerVault newVault = new NavDrawerVault(getString(R.string.navigation_new_vault),
                                                                     NavDrawerVaultType.NEW_VAULT);

                        b5VaultList.add(newVault);
                    }
                    // Each account section holds the account header row followed by its vault
                    // rows.
                    mAccountAdapter.addSection(new NavDrawerAccount(account), new NavDrawerVaultAdapter(activity, b5VaultList));

                    // An account left with no vault rows is dropped from the selection.
                    if (b5VaultList.isEmpty() && (mSelectedAccountUuid != null) &&
                            mSelectedAccountUuid.equals(account.mUuid)) {
                        mSelectedAccountUuid = null;
                    }
                }
            }
        }

        if (primaryVaultListItem != null) {
            mAccountAdapter.addSection(new NavDrawerVaultAdapter(activity, primaryVaultListItem));
            // The primary row becomes the selection when nothing else is selected.
            if (!mIsAllVaultsSelected && (mSelectedVaultUuid == null) && (mSelectedAccountUuid == null)) {
                selectedVaultListItem = primaryVaultListItem;
            }
        }
        // A matched saved vault wins. Otherwise, when all vaults or an account is selected, or no
        // vault rows exist, the primary row is used if present and no account is selected, else
        // the vault selection is cleared. In every other case the first vault stays. Example: in
        // B5-only mode, one account with vaults A and B, and a saved UUID that no longer exists:
        // no match, all three conditions are false, so A is the default.
        if (selectedVaultListItem != null) {
            defaultVaultListItem = selectedVaultListItem;
        }
        else if (mIsAllVaultsSelected || mSelectedAccountUuid != null || defaultVaultListItem == null) {
            if (primaryVaultListItem != null && mSelectedAccountUuid == null) {
                defaultVaultListItem = primaryVaultListItem;
            }
            else {
                defaultVaultListItem = null;
                mSelectedVaultUuid = null;
            }
        }
        if (defaultVaultListItem != null) {
            // Example: all vaults selected outside B5-only mode. The primary row becomes the
            // default and defaultUuid stays null; positionForElementUuid(null) then finds the All
            // Vaults row first, so All Vaults is selected.
            defaultUuid = defaultVaultListItem.vaultUuid;
        }

        // When a row is found, it is selected through the same path as a tap, so the listener
        // hears about the selection after each refresh.
        selectNavDrawerElement(positionForElementUuid(defaultUuid));

        // The tablet keeps whichever list was showing; the phone always shows the account and
        // vault list.
        if (OnePassApp.isUsingTabletLayout(getActivity())) {
            showVaultsList(mShowingVaults);
        }
        else {
            mDrawerListView.setAdapter(mAccountAdapter);
            mDrawerListView.setItemChecked(positionForElementUuid(mSelectedVaultUuid), true);
            mListSpacer.setVisibility(View.GONE);
        }
    }

    /**
     * A vault can be deleted only if it is a B5 vault, its account still exists and is neither
     * frozen nor suspended, and the vault exists, can be managed and is not the personal vault.
     */
    private boolean canDeleteVault(NavDrawerVault vaultListItem) {
        final VaultB5 vault;
        Account account;
        boolean canDelete = false;

        if (vaultListItem.type != NavDrawerVaultType.B5VAULT) {
            // Only B5 vaults can be deleted
            return false;
        }
        // A vault row without an account UUID cannot be deleted.
        account = vaultListItem.accountUuid != null ?
                  AccountsCollection.getAccount(vaultListItem.accountUuid) : null;

        if (account == null) {
            return false;
        }
        vault = AccountsCollection.getVaultB5(vaultListItem.accountUuid, vaultListItem.vaultUuid);

        if (vault == null) {
            return false;
        }
        if (!account.isFrozen() && !account.isSuspended() && vault.canManage() &&
            !vault.isPersonal()) {
            canDelete = true;
        }
        return canDelete;
    }

    /**
     * Acts on an account or vault row. New Vault starts the vault creation screen. Inbox and
     * compromised rows leave the selection fields alone but still notify the listener. Every other
     * row updates the selection fields and the tablet header. Afterwards the tablet returns to the
     * item list and the listener gets an account or a vault callback.
     */
    private void selectNavDrawerElement(int position) {
        final FragmentActivity activity = getActivity();
        NavDrawerVault vaultItem = null;
        NavDrawerAccount accountItem = null;
        boolean vaultSelectionChanged = false;
        boolean allVaultSelected;
        int section;

        // A -1 from the lookup methods means there is nothing to select.
        if (position < 0) {
            return;
        }

        if (mAccountAdapter.getItem(position) instanceof NavDrawerVault) {
            vaultItem = (NavDrawerVault) mAccountAdapter.getItem(position);
            accountItem = null;
        }
        else if (mAccountAdapter.getItem(position) instanceof NavDrawerAccount) {
            vaultItem = null;
            accountItem = (NavDrawerAccount) mAccountAdapter.getItem(position);
        }
        if ((vaultItem == null) && (accountItem == null)) {
            return;
        }
        else if ((vaultItem != null) && (vaultItem.type == NavDrawerVaultType.NEW_VAULT)) {
            NavDrawerAccountAdapter.AccountSection accountSection;
            SectionedAdapter.Section sectionItem;

            // The New Vault row carries no account UUID, so the account is taken from the section
            // that holds the row.
            section = mAccountAdapter.getSectionForPosition(position);
            sectionItem = mAccountAdapter.getSection(section);

            if (sectionItem instanceof NavDrawerAccountAdapter.AccountSection) {
                accountSection = (NavDrawerAccountAdapter.AccountSection)sectionItem;

                if (Utils.isNetworkAvailable(activity)) {
                    String accountUuid = accountSection.mAccount.mUuid;
                    Intent intent = new Intent(getContext(), CreateVaultActivity.class);

                    intent.putExtra("ACCOUNT_UUID", accountUuid);
                    startActivity(intent);
                }
                else {
                    ActivityHelper.showToast(activity, R.string.ConnectionFailedMsg);
                }
                // Returns without notifying the listener or switching lists. If the section is not
                // an AccountSection, the code falls through to those steps instead.
                return;
            }
        }
        else if ((vaultItem == null || vaultItem.type != NavDrawerVaultType.INBOX) &&
                 (vaultItem == null || vaultItem.type != NavDrawerVaultType.COMPROMISED_ITEMS)) {
            if (OnePassApp.isUsingTabletLayout(activity)) {
                refreshVaultHeader(vaultItem, accountItem);
            }
            if (accountItem == null) {
                // Example: with vault X selected, tapping vault Y makes the last clause true, so
                // the selection has changed. Tapping All Vaults again, while it is selected and
                // both UUIDs are null, makes every clause false.
                allVaultSelected = vaultItem.type == NavDrawerVaultType.ALL_VAULTS;

                // If All Vaults was not selected before or the selected vault has changed, then we
                // fire a selection changed event.
                vaultSelectionChanged = mIsAllVaultsSelected != allVaultSelected ||
                                        (mSelectedVaultUuid != null && vaultItem.vaultUuid == null) ||
                                        (mSelectedAccountUuid != null && vaultItem.vaultUuid == null) ||
                                        (vaultItem.vaultUuid != null && mSelectedVaultUuid == null) ||
                                        (vaultItem.vaultUuid != null && !mSelectedVaultUuid.equals(vaultItem.vaultUuid));

                mSelectedVaultUuid = vaultItem.vaultUuid;
                mIsAllVaultsSelected = vaultItem.type == NavDrawerVaultType.ALL_VAULTS;
                mSelectedAccountUuid = null;
            }
            else {
                // An account pick clears both vault fields.
                mSelectedAccountUuid = accountItem.mUuid;
                mIsAllVaultsSelected = false;
                mSelectedVaultUuid = null;
            }
        }
        // Any element pick except New Vault sends the tablet back to the item list.
        if (OnePassApp.isUsingTabletLayout(getActivity())) {
            showVaultsList(false);
        }
        if (mListener != null) {
            // vaultSelectionChanged stays false for inbox and compromised rows, since they skip
            // the comparison.
            if (accountItem != null) {
                mListener.onNavDrawerAccountSelected(accountItem);
            }
            else {
                mListener.onNavDrawerVaultSelected(vaultItem, vaultSelectionChanged);
            }
        }
    }

    /**
     * Updates the tablet header (title, account subtitle, icon, frozen or suspended badge) and
     * then decides whether the header can toggle the lists.
     */
    private void refreshVaultHeader(NavDrawerVault vaultListItem, NavDrawerAccount accountListItem) {
        // With neither row given, the header shows All Vaults and the listener is told directly,
        // with a null vault and changed set to true; this path returns before showVaultIndicator.
        if ((vaultListItem == null) && (accountListItem == null)) {
            mVaultTitle.setText(getString(R.string.navigation_all_vaults_title));
            mHeaderIcon.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(),
                                                                    R.drawable.ic_all_vaults));
            if (mListener != null) {
                mListener.onNavDrawerVaultSelected(null, true);
            }
            return;
        }
        else {
            Account account;

            if (accountListItem != null) {
                mVaultTitle.setText(accountListItem.mName);
                mAccountTitle.setVisibility(View.GONE);
                mHeaderIcon.setImageBitmap(accountListItem.mIcon);
            }
            else {
                account = (vaultListItem.accountUuid != null) ?
                          AccountsCollection.getAccount(vaultListItem.accountUuid) : null;
                if (account != null) {
                    // A temporary account row is built only to read the account's frozen and
                    // suspended flags for the badge.
                    accountListItem = new NavDrawerAccount(account);
                }
                mVaultTitle.setText(vaultListItem.vaultName);
                mAccountTitle.setText(vaultListItem.accountName);
                // Rows without an account name, such as primary and All Vaults, hide the subtitle.
                mAccountTitle.setVisibility(vaultListItem.accountName != null ?
                                            View.VISIBLE : View.GONE);
                mHeaderIcon.setImageBitmap(vaultListItem.vaultIcon);
            }
            if ((accountListItem != null) && (accountListItem.mIsFrozen || accountListItem.mIsSuspended)) {
                // Suspended takes priority over frozen when choosing the badge.
                mSnowflakeIcon.setImageResource(accountListItem.mIsSuspended ?
                                                R.drawable.ic_vault_error_medium : R.drawable.ic_snowflake);
                mSnowflakeIcon.setVisibility(View.VISIBLE);
            }
            else {
                mSnowflakeIcon.setVisibility(View.GONE);
            }
        }
        showVaultIndicator();
    }

    /**
     * Sizes the header for a pane offset from 0 (collapsed) to 1 (expanded). Header height, icon
     * size and icon margin are interpolated, while the vault selector and list spacer grow from
     * zero height to full and the divider and selector fade in.
     */
    private void adjustVaultHeaderForSlideOffset(float slideOffset) {
        final Resources resources = getResources();
        final ViewGroup.MarginLayoutParams selectorLayoutParams;
        final ViewGroup.MarginLayoutParams spacerLayoutParams;
        final int iconSize;
        final ViewGroup.LayoutParams iconLayoutParams;

        mHeaderLayout.setMinimumHeight(sizeForSlidingOffset(slideOffset,
                                                            R.dimen.nav_drawer_header_minimized_height,
                                                            R.dimen.nav_drawer_header_height));

        iconSize = sizeForSlidingOffset(slideOffset,
                                        R.dimen.nav_drawer_header_mini_icon_size,
                                        R.dimen.nav_drawer_header_icon_size);
        iconLayoutParams = mHeaderIcon.getLayoutParams();
        iconLayoutParams.width = iconSize;
        iconLayoutParams.height = iconSize;

        ((ViewGroup.MarginLayoutParams)iconLayoutParams).leftMargin =
                sizeForSlidingOffset(slideOffset,
                                     R.dimen.nav_drawer_header_mini_icon_margin_left,
                                     R.dimen.nav_drawer_header_icon_margin_left);

        mHeaderIcon.setLayoutParams(iconLayoutParams);
        mHeaderDivider.setAlpha(slideOffset);

        selectorLayoutParams = (ViewGroup.MarginLayoutParams)mVaultSelector.getLayoutParams();
        // Example: with a 48 px selector at offset 0.5, the height is 24 px; at 0 the selector
        // takes no space.
        selectorLayoutParams.height =
                (int)(resources.getDimensionPixelSize(R.dimen.nav_drawer_vault_selector_height) *
                      slideOffset);
        // The top margin is set to zero at every offset, whatever the layout file gives.
        selectorLayoutParams.topMargin = 0;
        mVaultSelector.setLayoutParams(selectorLayoutParams);
        mVaultSelector.setAlpha(slideOffset);

        spacerLayoutParams = (ViewGroup.MarginLayoutParams)mListSpacer.getLayoutParams();
        spacerLayoutParams.height =
                (int)(slideOffset * resources.getDimensionPixelSize(R.dimen.nav_drawer_list_spacer_height));
        mListSpacer.setLayoutParams(spacerLayoutParams);
    }

    // Interpolates linearly between the min and max dimensions by the slide offset
    private int sizeForSlidingOffset(float slideOffset, int minRes, int maxRes) {
        final Resources resources = getResources();
        final int minSize;
        final int maxSize;

        minSize = resources.getDimensionPixelSize(minRes);
        maxSize = resources.getDimensionPixelSize(maxRes);

        // Example: min 40 px, max 72 px and offset 0.25 give 72 * 0.25 + 0.75 * 40 = 48; the cast
        // truncates any fraction.
        return (int)(maxSize * slideOffset + (1.0f - slideOffset) * minSize);
    }

    private void showVaultIndicator() {
        final FragmentActivity activity = getActivity();

        // The arrow and the header tap appear only when switching to the vault list is useful: a
        // tablet with more than one vault.
        if (OnePassApp.isUsingTabletLayout(activity) && B5Utils.hasMultipleVaults(activity)) {
            mVaultIndicator.setVisibility(View.VISIBLE);
            mHeaderLayout.setOnClickListener(mHeaderClickListener);
        }
        else {
            mVaultIndicator.setVisibility(View.GONE);
            // Otherwise the header gets a fixed background and no click listener, so taps on it do
            // nothing.
            mHeaderLayout.setBackgroundColor(ContextCompat.getColor(getContext(),
                                                                    R.color.nav_header_background));
            mHeaderLayout.setOnClickListener(null);
        }
    }

    /**
     * DrawerLayout and SlidingPaneLayout callbacks both end up here.
     */
    private void onDrawerOpened() {
        showVaultIndicator();
    }

    private void onDrawerClosed() {
        // On tablets the item list is restored after every close, then the host is told.
        if (mShowingVaults && OnePassApp.isUsingTabletLayout(getActivity())) {
            showVaultsList(false);
        }
        if (mListener != null) {
            mListener.onNavDrawerClosed();
        }
    }

    private void selectNavDrawerItem(int position) {
        // Sets the selection first, so the host sees the new item when it is notified.
        setSelectedNavDrawerItem(position);

        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        else if (mSlidingLayout != null) {
            mSlidingLayout.closePane();
        }
        // The item adapter exists only on tablets, so the item callback only happens there.
        if ((mListener != null) && (mItemAdapter != null)) {
            NavDrawerItem item = mItemAdapter.getItem(position);

            mListener.onNavDrawerItemSelected(item);
        }
    }

    private void setSelectedNavDrawerItem(int position) {
        if ((mItemAdapter == null) || (position < 0)) {
            return;
        }
        // Both the item and its ordinal are kept; the ordinal is what is saved and what drives the
        // icon choice.
        mSelectedNavDrawerItem = mItemAdapter.getItem(position);
        mSelectedItemOrdinal = mSelectedNavDrawerItem.ordinal();
        mDrawerListView.setItemChecked(position, true);

        // Force the list to redraw on Android N and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Makes the visible rows run getView again, so NavDrawerItemAdapter swaps active and
            // default icons to match the new ordinal.
            mDrawerListView.invalidateViews();
        }
    }

    /**
     * Drawer slides do not resize the header; only sliding-pane offsets do.
     */
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {}

    @Override
    public void onDrawerOpened(View drawerView) {
        onDrawerOpened();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        onDrawerClosed();
    }

    @Override
    public void onDrawerStateChanged(int newState) {}

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        // Resizes the header live while the pane is dragged.
        adjustVaultHeaderForSlideOffset(slideOffset);
    }

    @Override
    public void onPanelOpened(View panel) {
        // Snaps the header to full size when the pane is fully open.
        adjustVaultHeaderForSlideOffset(1.0f);
        onDrawerOpened();
    }

    @Override
    public void onPanelClosed(View panel) {
        // Snaps the header to collapsed size when the pane is fully closed.
        adjustVaultHeaderForSlideOffset(0.0f);
        onDrawerClosed();
    }

    /**
     * Shared base for list-backed adapters, where a null list counts as empty and the item ID is
     * the position.
     */
    private abstract class NavDrawerAdapter<T> extends BaseAdapter {
        public List<T> mItems;
        public LayoutInflater mInflater;

        @Override
        public int getCount() {
            return mItems != null ? mItems.size() : 0;
        }

        @Override
        public T getItem(int position) {
            // Returns null for a null or empty list; otherwise an out-of-range position is passed
            // straight to List.get.
            return mItems != null && !mItems.isEmpty() ? mItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    private class NavDrawerVaultAdapter extends NavDrawerAdapter<NavDrawerVault> {

        /**
         * Used for one-row sections such as All Vaults and the primary vault.
         */
        NavDrawerVaultAdapter(Context context, NavDrawerVault vaultItem) {
            this(context, Collections.singletonList(vaultItem));
        }

        NavDrawerVaultAdapter(Context context, List<NavDrawerVault> navVaultItems) {
            mInflater = LayoutInflater.from(context);
            mItems = navVaultItems;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NavDrawerVault vaultItem;
            // Recycles the given view when the list provides one, otherwise inflates a new row.
            View view = (convertView != null) ? convertView :
                                                mInflater.inflate(R.layout.nav_drawer_list_vault,
                                                                  null);
            Account account;
            ImageView snowflakeImage;
            TextView vaultTitle;
            View horizontalSpacer;
            ImageView vaultIconImage;
            ImageButton menuButton;
            RadioButton radioBtn;

            vaultItem = getItem(position);
            // An account is looked up only for rows with an account UUID, which here are B5 vault
            // rows.
            account = (vaultItem.accountUuid != null) ?
                      AccountsCollection.getAccount(vaultItem.accountUuid) : null;

            snowflakeImage = view.findViewById(R.id.snowflake_icon);
            vaultTitle = view.findViewById(R.id.vault_title);
            vaultTitle.setText(vaultItem.vaultName);

            horizontalSpacer = view.findViewById(R.id.horizontal_spacer);
            vaultIconImage = view.findViewById(R.id.vault_icon);
            menuButton = view.findViewById(R.id.menu_icon);
            // A focusable child in a list row keeps the row from getting item clicks, so the
            // button is made unfocusable.
            menuButton.setFocusable(false);
            menuButton.setFocusableInTouchMode(false);
            radioBtn = view.findViewById(R.id.radio_btn);

            // Rows that belong to an account (B5 vaults and New Vault) show the spacer; standalone
            // rows do not.
            if (vaultItem.type == NavDrawerVaultType.B5VAULT ||
                vaultItem.type == NavDrawerVaultType.NEW_VAULT)
            {
                horizontalSpacer.setVisibility(View.VISIBLE);
            }
            else {
                horizontalSpacer.setVisibility(View.GONE);
            }
            if (vaultItem.type == NavDrawerVaultType.NEW_VAULT) {
                // INVISIBLE keeps the radio's space, so the New Vault row lines up with the vault
                // rows.
                radioBtn.setVisibility(View.INVISIBLE);
                vaultIconImage.setImageResource(R.drawable.ic_new_vault);
            }
            else {
                radioBtn.setVisibility(View.VISIBLE);
                vaultIconImage.setImageBitmap(vaultItem.vaultIcon);
            }
            if (account != null && (account.isFrozen() || account.isSuspended())) {
                snowflakeImage.setImageResource(account.isSuspended() ? R.drawable.ic_vault_error_small :
                        R.drawable.ic_snowflake);
                snowflakeImage.setVisibility(View.VISIBLE);
            }
            else {
                snowflakeImage.setVisibility(View.GONE);
            }
            // The menu button appears only for rows that the context menu can delete.
            if (canDeleteVault(vaultItem)) {
                menuButton.setVisibility(View.VISIBLE);

                // The menu button opens the row's context menu
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From Android N the menu opens at a given point: x 0 and a y one button
                    // height above the button's y.
                    menuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            view.showContextMenu(0, view.getY() - view.getHeight());
                        }
                    });
                } else {
                    menuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            view.showContextMenu();
                        }
                    });
                }
            }
            else {
                menuButton.setVisibility(View.GONE);
                // The listener is cleared because a recycled view may carry one from a deletable
                // row.
                menuButton.setOnClickListener(null);
            }
            return view;
        }
    }

    /**
     * A sectioned adapter where each section has a header for an account (or an empty one)
     * followed by the rows of a wrapped adapter.
     */
    private class NavDrawerAccountAdapter extends SectionedAdapter {

        public NavDrawerAccountAdapter(Context context) {
            super(context);
        }

        public void addSection(BaseAdapter adapter) {
            // A null account gives an empty caption, which getHeaderView uses to hide the header
            // content.
            addSection((NavDrawerAccount)null, adapter);
        }

        public void addSection(NavDrawerAccount account, BaseAdapter adapter) {
            mSections.add(new AccountSection(account, adapter));
        }

        @Override
        protected View getHeaderView(int position, String caption, View convertView, ViewGroup parent) {
            View view = (convertView != null) ? convertView :
                                                mInflater.inflate(R.layout.nav_drawer_list_header,
                                                                  null);
            TextView vaultTitle;
            View divider;
            View spacer;
            ViewGroup contentFrame;
            ImageView vaultIconImage;
            ImageView snowflakeImage;
            RadioButton radioBtn;

            divider = view.findViewById(R.id.divider);
            spacer = view.findViewById(R.id.spacer);
            vaultTitle = view.findViewById(R.id.account_title);
            contentFrame = view.findViewById(R.id.content_frame);
            vaultIconImage = view.findViewById(R.id.vault_icon);
            snowflakeImage = view.findViewById(R.id.snowflake_icon);
            radioBtn = view.findViewById(R.id.radio_btn);

            // The position is used as a section index to find the account for this header.
            Section section = mAccountAdapter.getSection(position);

            if (section != null && section instanceof AccountSection) {
                AccountSection accountSection = (AccountSection)section;
                NavDrawerAccount accountItem = accountSection.mAccount;

                if (accountItem != null) {
                    vaultIconImage.setImageBitmap(accountItem.mIcon);

                    if (accountItem.mIsFrozen || accountItem.mIsSuspended) {
                        snowflakeImage.setImageResource(accountItem.mIsSuspended ?
                                R.drawable.ic_vault_error_small : R.drawable.ic_snowflake);
                        snowflakeImage.setVisibility(View.VISIBLE);
                    }
                    else {
                        snowflakeImage.setVisibility(View.GONE);
                    }
                    // The radio is shown only when the section reports a count above one;
                    // INVISIBLE keeps the layout aligned.
                    if (section.getCount() > 1) {
                        radioBtn.setVisibility(View.VISIBLE);
                    }
                    else {
                        radioBtn.setVisibility(View.INVISIBLE);
                    }
                }
            }

            // The first header has no top spacer and a divider in the list background colour;
            // later headers use the section header colour.
            if (position == 0) {
                spacer.setVisibility(View.GONE);
                divider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.side_nav_list_item_bkg));
            }
            else {
                spacer.setVisibility(View.VISIBLE);
                divider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.section_header_color));
            }
            // An empty caption, from a section without an account, hides the title, icon and badge
            // frame.
            if (TextUtils.isEmpty(caption)) {
                contentFrame.setVisibility(View.GONE);
            }
            else {
                contentFrame.setVisibility(View.VISIBLE);
                vaultTitle.setText(caption);
            }
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            Section section;

            // Rows that are not headers can always be tapped.
            if (getItemViewType(position) != TYPE_SECTION_HEADER_POS) {
                return true;
            }
            section = mAccountAdapter.getSection(mAccountAdapter.getSectionForPosition(position));
            // A header is disabled when its section count is one or less, and enabled when the
            // section is missing.
            return !(section != null && section.getCount() <= 1);
        }

        /**
         * Position 0 of a section is the account itself; later positions shift by one into the
         * wrapped adapter. Example: position 3 returns the wrapped adapter's item 2.
         */
        public class AccountSection extends SectionedAdapter.Section {

            NavDrawerAccount mAccount;

            AccountSection(NavDrawerAccount account, BaseAdapter adapter) {
                super(account != null ? account.mName : "", adapter);
                mAccount = account;
            }

            @Override
            public Object getItem(int position) {
                // An empty wrapped adapter gives null for every position after the header.
                return (position == 0) ? mAccount :
                                         ((!mAdapter.isEmpty()) ? mAdapter.getItem(position - 1) : null);
            }
        }
    }

    private class NavDrawerItemAdapter extends NavDrawerAdapter<NavDrawerItem> {

        public NavDrawerItemAdapter(Context context, NavDrawerItem[] drawerItems) {
            mInflater = LayoutInflater.from(context);
            mItems = Arrays.asList(drawerItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = ((convertView != null) ? convertView :
                                                 mInflater.inflate(R.layout.nav_drawer_list_item,
                                                                   null));
            NavDrawerItem navItem;
            TextView itemTitle;
            ImageView itemIconImage;

            navItem = getItem(position);
            itemTitle = view.findViewById(R.id.item_title);
            itemTitle.setText(navItem.msgResId);
            itemIconImage = view.findViewById(R.id.item_icon);
            // Only the row whose ordinal matches the selection shows the active icon.
            itemIconImage.setImageResource((mSelectedItemOrdinal == navItem.ordinal()) ?
                                           navItem.activeIconResId : navItem.defaultIconResId);

            return view;
        }
    }

    public enum NavDrawerVaultType {
        PRIMARY,
        B5VAULT,
        ALL_VAULTS,
        NEW_VAULT,
        INBOX,
        COMPROMISED_ITEMS
    }

    public class NavDrawerVault {
        public String vaultUuid;
        public String vaultName;
        public String accountName;
        public String accountUuid;
        public Bitmap vaultIcon;
        public NavDrawerVaultType type;

        /**
         * Rows for real vaults take their UUID, name and account from the vault and always have
         * type B5VAULT.
         */
        NavDrawerVault(VaultB5 vault) {
            Account account = vault.getParent();

            vaultUuid = vault.mUuid;
            vaultName = vault.getName();
            accountName = account.mAccountName;
            accountUuid = account.mUuid;
            vaultIcon = B5Utils.getRoundedIcon(getContext(), vault.getIconBitmap());
            type = NavDrawerVaultType.B5VAULT;
        }

        /**
         * Built-in rows (All Vaults, primary, New Vault) set no vault or account UUID, so both
         * stay null; the null-UUID matching in positionForElementUuid depends on this.
         */
        NavDrawerVault(String name, NavDrawerVaultType vaultType) {
            vaultName = name;
            type = vaultType;

            switch (type) {
                case ALL_VAULTS:
                    // Only All Vaults has its own drawable; every other built-in type gets a
                    // rounded icon made from no source bitmap.
                    vaultIcon = BitmapFactory.decodeResource(getContext().getResources(),
                                                             R.drawable.ic_all_vaults);
                    break;
                default:
                    vaultIcon = B5Utils.getRoundedIcon(getContext(), null);
                    break;
            }
        }
    }

    public class NavDrawerAccount {
        public String mName;
        public String mUuid;
        public Bitmap mIcon;
        public boolean mIsSuspended;
        public boolean mIsFrozen;

        /**
         * Copies the account's name, UUID, icon and flags when built; refresh builds new
         * instances, so the copies can lag until the next refresh.
         */
        NavDrawerAccount(Account account) {
            mName = account.mAccountName;
            mUuid = account.mUuid;
            mIcon = account.getSquaredIcon(NavDrawerFrag.this.getContext());
            mIsSuspended = account.isSuspended();
            mIsFrozen = account.isFrozen();
        }
    }

    /**
     * Ordinals are saved in the instance state, so reordering these constants changes what a saved
     * value restores.
     */
    public enum NavDrawerItem {
        FAVORITES(R.string.LMenuFavorites,
                  R.drawable.menu_favorites_active_sel,
                  R.drawable.menu_favorites_sel),
        CATEGORIES(R.string.LMenuCategories,
                   R.drawable.menu_categories_active_sel,
                   R.drawable.menu_categories_sel),
        FOLDERS(R.string.LMenuFolders,
                R.drawable.menu_folders_active_sel,
                R.drawable.menu_folders_sel),
        SETTINGS(R.string.LMenuSettings,
                 R.drawable.menu_settings_active_sel,
                 R.drawable.menu_settings_sel),
        TAGS(R.string.LMenuTags,
             R.drawable.menu_tags_active_sel,
             R.drawable.menu_tags_sel);

        public int msgResId;
        public int activeIconResId;
        public int defaultIconResId;

        NavDrawerItem(int msgResource, int activeIconResource, int defaultIconResource) {
            msgResId = msgResource;
            activeIconResId = activeIconResource;
            defaultIconResId = defaultIconResource;
        }
    }

    public interface NavDrawerListener {
        void onNavDrawerClosed();

        void onNavDrawerItemSelected(NavDrawerItem item);

        /**
         * The vault is null, and selectionChanged true, when the header shows All Vaults with
         * neither a vault nor an account row.
         */
        void onNavDrawerVaultSelected(NavDrawerVault item, boolean selectionChanged);

        void onNavDrawerAccountSelected(NavDrawerAccount item);
    }
}
