/*
 * Shows stored logins so the user can pick one to fill into another app or a browser page, and
 * hands the chosen credentials back to the caller. onCreate reads the target package from the
 * intent extras and, if the shared accessibility service has a URL node, takes that node's text.
 * onResume drops the cached list and reloads logins from both record managers. It narrows them to
 * a domain taken from the URL or the package and sets up the empty view and the search menu.
 * Tapping a row sends username, password and flags to the ResultReceiver from the extras and
 * finishes; the detail control flips a ViewFlipper to a read-only detail page.
 */
package com.landeria.onepassword.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.ResultReceiver;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.landeria.onepassword.R;
import com.landeria.onepassword.adapter.FillingItemListAdapter;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.filling.accessibility.FillingAccessibilityService;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.PublicSuffix;
import com.landeria.onepassword.support.RichIconCache;
import com.landeria.onepassword.support.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectItemActivity extends AbstractActivity implements RichIconCache.Callback {

  /**
   * Extras key for the ResultReceiver supplied by the caller; onItemSelected sends the credentials
   * to it.
   */
  public static final String RESULT_RECEIVER = "RESULT_RECEIVER";

  /**
   * Keys of the Bundle sent back to the ResultReceiver; PACKAGE_NAME is also the key read from the
   * launching intent in onCreate.
   */
  public static final String ALLOW_MANUAL_FILLING = "ALLOW_MANUAL_FILLING";
  public static final String LOGIN_USERNAME = "LOGIN_USERNAME";
  public static final String LOGIN_PASSWORD = "LOGIN_PASSWORD";
  public static final String PACKAGE_NAME = "PACKAGE_NAME";

  /**
   * Result code passed to ResultReceiver.send when credentials are delivered.
   */
  public static final int RESULT_OK = 1;

  /**
   * Full sorted login list, cached across searches and reset to null in every onResume so it is
   * reloaded; it stays null if loading throws.
   */
  private List<GenericItemBase> mLogins;
  /**
   * List bound to the adapter: either the base list itself or a search-filtered copy of it.
   */
  private List<GenericItemBase> mFilteredLogins;
  private MenuItem            mSearchItem;
  private View                mFooterView;
  private View                mEmptyView;
  private TextView            mEmptyTextView;
  private Button              mOpen1PButton;
  private Button              mBrowseButton;
  /**
   * Read by onCreateOptionsMenu; onResume sets it and then invalidates the menu so the search item
   * is added or left out.
   */
  private boolean             mSearchVisible = true;
  private ListView            mListView;
  private ViewFlipper         mViewFlipper;
  private View                mDetailView;
  private String              mPackageName;
  /**
   * When non-null, matching uses the registrable domain of this page URL instead of the package
   * name, and the show-all footer is never offered.
   */
  private String              mUrlNodeText;

  /**
   * Returns null if input is null; otherwise the registrable domain of the URL node text,
   * or the first two package name parts in reverse order.
   *
   * @param packageName
   * @return
   */
  private String generateDomainFromPackage(final String packageName) {
    String domain = null;

    if (packageName != null) {
      // The URL node takes precedence over the package name, but only when packageName itself is
      // non-null.
      if (mUrlNodeText != null) {
        domain = PublicSuffix.registrableDomainForUrl(mUrlNodeText);
      } else {
        // Example: "com.example.app" splits into com, example, app and gives "example.com"; a name
        // with no dot gives null.
        final String[] tokens = packageName.split("\\.");
        if (tokens.length >= 2) {
          domain = tokens[1] + "." + tokens[0];
        }
      }
    }

    return domain;
  }

  private List<GenericItemBase> getLoginsForDomain(final String domain) {
    // Loads only while the cache is empty, so later searches just filter the cached list again.
    if (mLogins == null) {
      try {

        // all logins including ones from all B5 vaults which passes preferences
        mLogins = ActivityHelper.getItemsForTypeAllVaults(CategoryEnum.ITEM_TYPE_ID_WEBFORM, Enumerations.TemplateTypesEnum.LOGIN.getUuid(), getRecordMgr(), getRecordMgrB5(),
            MyPreferencesMgr.getIdsForAllVaults(this), MyPreferencesMgr.isPrimaryInAllVaults(this));

      } catch (final AppInternalError e) {
        ActivityHelper.showToast(this, e.getMessage());
      }

      // Passing this activity as the RichIconCache callback lets onRichIconsLoaded rebind the
      // adapter once icons are loaded.
      if (mLogins != null) {
        Collections.sort(mLogins);
        ActivityHelper.loadRowImageBitmaps(RichIconCache.getInstance(this), mLogins, this);
      }
    }

    // A null or empty cache yields a new empty list rather than null, so callers can iterate
    // without checks.
    List<GenericItemBase> currentLogins = new ArrayList<GenericItemBase>();
    if ((mLogins != null) && (!mLogins.isEmpty())){
      if (TextUtils.isEmpty(domain)) {
        // With no domain the cached list itself is returned, not a copy, so changing the result
        // would change the cache.
        currentLogins = mLogins;
      } else {
        currentLogins = Utils.getLoginsForUrl(mLogins, domain);
      }
    }

    return currentLogins;
  }

  private void goBack() {
    // Back runs in three steps: leave the detail page first, then collapse an expanded search, and
    // only then close the activity.
    if (mViewFlipper.getDisplayedChild() != 0) {
      mViewFlipper.setInAnimation(this, R.anim.slide_in_left);
      mViewFlipper.setOutAnimation(this, R.anim.slide_out_right);
      mViewFlipper.showPrevious();
    } else {
      if ((mSearchItem != null) && mSearchItem.isActionViewExpanded()) {
        mSearchItem.collapseActionView();
      } else {
        finish();
      }
    }
  }

  private boolean isBrowserDetected() {
    final String[] browsers = getResources().getStringArray(R.array.browser_package_names);
    // Matches the package name case-insensitively against the configured browser package names;
    // with no package name the answer is false.
    if (mPackageName != null) {
      for (final String browserPackageName : browsers) {
        if (mPackageName.equalsIgnoreCase(browserPackageName)) {
          return true;
        }
      }
    }
    return false;
  }

  private void onItemSelected(final GenericItemBase glItem) {
    GenericItem vaultItem = null;

    // Loads the full record from the legacy manager when the summary has no B5 vault, otherwise
    // from the B5 manager for that vault.
    try {
      if (glItem.getVaultB5() == null) {
        vaultItem = getRecordMgr().getItem(glItem.mUuId).fillProperties(this);
      } else {
        vaultItem = getRecordMgrB5().getItem(glItem.mUuId, glItem.getVaultB5()).fillProperties(this);
      }

    } catch (Exception ex) {
      // Any load failure is logged and the tap is ignored; the activity stays open.
      Utils.logB5Msg("onItemSelected:" + Utils.getExceptionMsg(ex));
      return;
    }

    // Manual filling is allowed for legacy items and for B5 vaults whose canRevealPwd is true.
    boolean allowManualFilling = true;
    if (vaultItem.getVaultB5() != null && !vaultItem.getVaultB5().canRevealPwd()) {
      allowManualFilling = false;
    }


    // The frozen check comes first, so an item of a frozen account is never returned, whatever the
    // filling settings.
    if (vaultItem.getVaultB5() != null && vaultItem.getVaultB5().getParent().isFrozen()) {
      // deny usage for items of a frozen account
      ActivityHelper.showAccountFrozenDialog(this, vaultItem.getVaultB5().getParent());
    } else if (FillingAccessibilityService.isAutoFillAvailable() || allowManualFilling) {
      // Reached when auto fill is available or manual filling is allowed; otherwise the permission
      // dialog is shown and the activity stays open.
      final Bundle arguments = getIntent().getExtras();
      ResultReceiver resultReceiver = null;
      if (arguments != null) {
        resultReceiver = (ResultReceiver) arguments.getParcelable(RESULT_RECEIVER);
      }

      // Without a receiver nothing is sent, but the activity still finishes.
      if (resultReceiver != null) {
        try {
          getRecordMgrB5().saveItemUsage(vaultItem);
        } catch (final AppInternalError e) {
          // A failure to record usage is only logged and does not stop the credentials being
          // returned.
          Utils.logB5Msg("onItemSelected cannot save item usage :" + Utils.getExceptionMsg(e));
        }

        final Bundle creds = new Bundle();
        creds.putString(LOGIN_USERNAME, vaultItem.getPropertyValueForKey("username"));
        creds.putString(LOGIN_PASSWORD, vaultItem.getPropertyValueForKey("password"));
        // Tells the receiver whether the vault allows the password to be filled by hand.
        creds.putBoolean(ALLOW_MANUAL_FILLING, allowManualFilling);
        creds.putString(PACKAGE_NAME, mPackageName);

        resultReceiver.send(RESULT_OK, creds);
      }

      finish();
    } else {
      ActivityHelper.getAlertDialog(this, R.string.missing_permission_title, R.string.missing_permission_manual_filling_msg).show();
    }
  }

  private void setListAdapterWithFilteredLogins() {
    // Builds a new adapter on every call; does nothing while mFilteredLogins is null.
    if (mFilteredLogins != null){
      // special filling adapter for the login list
      final FillingItemListAdapter adapter = new FillingItemListAdapter(this, mFilteredLogins, false);

      adapter.setOnItemClickListener(new FillingItemListAdapter.OnItemClickListener() {
        @Override
        public void onClick(final GenericItemBase glItem) {
          onItemSelected(glItem);
        }
      });

      adapter.setOnClickDetailListener(new FillingItemListAdapter.OnItemDetailClickListener() {
        @Override
        public void onClickDetail(final String uuid, final VaultB5 vaultB5) {
          showDetailView(uuid, vaultB5);
        }
      });

      mListView.setAdapter(adapter);
      // Lets focusable child views inside each row receive focus.
      mListView.setItemsCanFocus(true);
    }
  }

  private void showDetailView(final String uuid, final VaultB5 vaultB5){

    GenericItem vaultItem = null;
    try {
      if (vaultB5 == null) {
        vaultItem = getRecordMgr().getItem(uuid);
      } else {
        vaultItem = getRecordMgrB5().getItem(uuid, vaultB5);
      }

      // fillProperties runs for items from both sources before anything is shown.
      vaultItem.fillProperties(this);

      // update use counter for item
      if (!MyPreferencesMgr.concealPasswords(this)) {
        if (vaultB5 != null) {
          getRecordMgrB5().saveItemUsage(vaultItem);
        }
      }

    } catch (final Exception e) {
      Utils.logMsg("Unable to load item (" + uuid + (vaultB5 != null ? " vault:" + vaultB5.mUuid:"") + ") :" + Utils.getExceptionMsg(e));
      // If the item loaded but a later step failed, the detail page is still shown; if loading
      // itself failed, the method returns without flipping.
      if (vaultItem == null) return;
    }

    if (vaultItem != null) {
      // item title
      ((TextView) mDetailView.findViewById(R.id.item_title)).setText(vaultItem.mTitle);
      final TextView subtitleText = (TextView) mDetailView.findViewById(R.id.item_subtitle);
      int itemNameResId = vaultItem.getItemNameResId();
      // Quantity 1 selects the singular form of the item type name.
      subtitleText.setText(getResources().getQuantityString(itemNameResId, 1, 1));

      // item icon
      if (!TextUtils.isEmpty(vaultItem.mPrimaryUrl) && MyPreferencesMgr.useRichIcons(this)) {
        final RichIconCache  richIconCache   = RichIconCache.getInstance(this);
        try {
          final String url    = new URL(vaultItem.mPrimaryUrl).getHost();
          Bitmap bitmap = richIconCache.getBitmapFromCache(url);
          if (bitmap != null){
            ((ImageView)mDetailView.findViewById(R.id.item_icon_view)).setImageBitmap(bitmap);
          }
        } catch (final Exception ex){
          if (ex instanceof MalformedURLException) {
            Utils.logMsg("malformed url  (" + vaultItem.mPrimaryUrl + " )");
          }
          else {
            Utils.logMsg("internal error getting icon for location: " + vaultItem.mPrimaryUrl + " (" + Utils.getExceptionMsg(ex) + ")");
          }
        }
      }

      // The snowflake icon marks items of a frozen account and is hidden for all others.
      if (vaultItem.getVaultB5() != null && vaultItem.getVaultB5().getParent().isFrozen()){
        ((ImageView) findViewById(R.id.snowflakeIcon)).setVisibility(View.VISIBLE);
      } else {
        ((ImageView) findViewById(R.id.snowflakeIcon)).setVisibility(View.GONE);
      }

      // fill all fields
      LinearLayout propertyPanel = (LinearLayout) mDetailView.findViewById(R.id.property_panel);
      // Binds every field into the property panel in the FILLING launch mode.
      vaultItem.bindRecordToUI(propertyPanel, Enumerations.LaunchTypeEnum.FILLING, getRecordMgrB5());
    }


    // switch UI to item detail view
    mViewFlipper.setInAnimation(this, R.anim.slide_in_right);
    mViewFlipper.setOutAnimation(this, R.anim.slide_out_left);
    mViewFlipper.showNext();
  }

  private void updateLoginsList(final String searchText, boolean showAll) {
    // Base list by case: URL mode always uses the URL's domain; otherwise showAll lists every
    // login and !showAll uses the domain from the package.
    boolean exactURLmatch = (mUrlNodeText != null);

    final String startWith = generateDomainFromPackage(mPackageName);

    List<GenericItemBase> logins;
    if (showAll && !exactURLmatch) {
      logins = getLoginsForDomain(null);
    } else {
      logins = getLoginsForDomain(startWith);
    }

    // A search filters the base list and removes both the empty view and the footer, so an empty
    // result shows a blank list.
    if (searchText != null) {
      mFilteredLogins = new ArrayList<GenericItemBase>();
      for (final GenericItemBase login : logins) {

        if (ActivityHelper.matchesSearchCriteria(login, searchText)) {
          mFilteredLogins.add(login);
        }
      }
      mListView.setEmptyView(null);
      if ((mListView.getFooterViewsCount() > 0)) {
        mListView.removeFooterView(mFooterView);
      }
    } else {
      mFilteredLogins = logins;
      mListView.setEmptyView(mEmptyView);

      // The footer, whose click shows all logins, appears only in package mode while still
      // restricted to a domain; it is removed after switching to all or in URL mode.
      if ((showAll || exactURLmatch) && (mListView.getFooterViewsCount() > 0)) {
        mListView.removeFooterView(mFooterView);
      } else if (!exactURLmatch && (mListView.getFooterViewsCount() == 0)) {
        mListView.addFooterView(mFooterView);
      }
    }

    setListAdapterWithFilteredLogins();

    // The subtitle names the registrable domain in URL mode and the package name otherwise.
    final String domain = exactURLmatch ? startWith : mPackageName;
    SpannableString subtitle = null;
    if (TextUtils.isEmpty(domain)) {
      // When that name is empty, an "unable to identify" message for the URL or app is shown
      // instead.
      final int resId = exactURLmatch ? R.string.filling_service_unable_to_identify_url : R.string.filling_service_unable_to_identify_app;
      subtitle = new SpannableString(getResources().getString(resId));
    } else {
      // The choice between no-matches and fill-info depends on the base list, not on search
      // results; the name is bolded at its first occurrence in the formatted text.
      final int resId = (logins == null || logins.isEmpty()) ? R.string.filling_service_no_matches : R.string.filling_service_fill_info;
      final String subtitleText = Utils.getStringWithParams(getResources().getString(resId), domain);
      final int start = subtitleText.indexOf(domain);
      subtitle = new SpannableString(subtitleText);
      subtitle.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, start + domain.length(), 0);
    }

    getSupportActionBar().setSubtitle(subtitle);
  }

  @Override
  public void onBackPressed() {
    goBack();
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.select_item_activity);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

    ActionBar ab = getSupportActionBar();
    ab.setTitle(R.string.filling_service_title);
    ab.setHomeButtonEnabled(true);
    ab.setDisplayHomeAsUpEnabled(true);

    // The package name must be set here because onResume builds the list from it right after
    // onCreate.
    final Bundle arguments = getIntent().getExtras();
    if (arguments != null) {
      mPackageName = arguments.getString(PACKAGE_NAME);
    }

    // The URL node text is captured once, from the shared service instance; it stays null when the
    // service has no instance or no URL node.
    final FillingAccessibilityService service = FillingAccessibilityService.getSharedInstance();
    if (service != null && service.hasUrlNode()) {
      mUrlNodeText = service.getUrlNodeText();
    }

    mViewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
    mListView = (ListView) mViewFlipper.findViewById(R.id.list_view);
    mDetailView = mViewFlipper.findViewById(R.id.item_detail);

    mEmptyView = mViewFlipper.findViewById(R.id.empty_view);
    mEmptyTextView = (TextView) mEmptyView.findViewById(R.id.message);

    mOpen1PButton = (Button) mEmptyView.findViewById(R.id.open_1p_button);
    mOpen1PButton.setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Opens this app's own launcher activity.
        final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        startActivity(launchIntent);
      }
    });

    // Shared by the browse button and the footer: clears any search and shows all logins.
    final View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        updateLoginsList(null, true);
      }
    };

    mBrowseButton = (Button) mEmptyView.findViewById(R.id.browse_button);
    mBrowseButton.setOnClickListener(listener);

    // Inflated without a parent; only updateLoginsList adds it to or removes it from the list.
    mFooterView = LayoutInflater.from(this).inflate(R.layout.filling_list_footer, null);
    mFooterView.setOnClickListener(listener);

    // Registered here and unregistered in onDestroy, so it lives as long as the activity.
    registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {

    // Rebuilt after onResume calls invalidateOptionsMenu; when search is hidden mSearchItem
    // becomes null, which goBack checks.
    if (mSearchVisible) {
      getMenuInflater().inflate(R.menu.select_item_menu, menu);
      mSearchItem = menu.findItem(R.id.menu_search);

      MenuItemCompat.setOnActionExpandListener(mSearchItem, new MenuItemCompat.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionCollapse(final MenuItem item) {
          boolean handled = true;
          // On the detail page, collapsing instead goes back to the list and returns false, so the
          // search view stays expanded.
          if (mViewFlipper.getDisplayedChild() != 0) {
            goBack();
            handled = false;
          } else {
            updateLoginsList(null, true);
          }

          return handled;
        }

        @Override
        public boolean onMenuItemActionExpand(final MenuItem item) {
          // Expanding search starts from all logins, not just those of the detected domain.
          updateLoginsList(null, true);
          return true;
        }
      });

      final SearchView searchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(final String newText) {
          // Filters again on every keystroke; returning false on submit leaves the default
          // SearchView handling in place.
          updateLoginsList(newText, true);
          return true;
        }

        @Override
        public boolean onQueryTextSubmit(final String query) {
          updateLoginsList(query, true);
          return false;
        }
      });
    } else {
      mSearchItem = null;
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDestroy() {
    unregisterReceiver(mReceiver);
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean    handled = false;

    final int i        = item.getItemId();
    // The toolbar home button behaves like the back key.
    if (i == android.R.id.home) {
      goBack();
      handled = true;
    }

    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Nothing is reloaded while an app lock has been requested.
    if (!LockMgr.isAppLockRequested()) {
      // Clearing the cache forces a fresh load, so vault changes made elsewhere appear.
      mLogins = null;
      updateLoginsList(null, false);

      // Empty-view text by case: no logins at all, or URL mode with no match, offers opening the
      // app and hides search; package mode offers browsing and keeps search.
      if (mLogins == null || mLogins.isEmpty()) {
        mEmptyTextView.setVisibility(View.VISIBLE);
        mEmptyTextView.setText(R.string.filling_empty_vault_msg);
        mOpen1PButton.setVisibility(View.VISIBLE);
        mBrowseButton.setVisibility(View.GONE);
        mSearchVisible = false;
      } else {
        if (mUrlNodeText != null) {
          mEmptyTextView.setVisibility(View.VISIBLE);
          mEmptyTextView.setText(R.string.filling_no_matching_logins_url_msg);
          mOpen1PButton.setVisibility(View.VISIBLE);
          mBrowseButton.setVisibility(View.GONE);
          mSearchVisible = false;
        } else {
          mEmptyTextView.setVisibility(View.VISIBLE);
          mEmptyTextView.setText(isBrowserDetected() ? R.string.filling_no_matching_logins_browser_msg : R.string.filling_no_matching_logins_app_msg);
          mOpen1PButton.setVisibility(View.GONE);
          mBrowseButton.setVisibility(View.VISIBLE);
          mSearchVisible = true;
        }
      }

      invalidateOptionsMenu();
    }
  }

  /**
   * Locks only when the lock-on-exit preference is on and the app is in the foreground.
   */
  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (!TextUtils.isEmpty(action) && action.equals(Intent.ACTION_SCREEN_OFF)) {

        if (MyPreferencesMgr.lockOnExit(SelectItemActivity.this)) {
          if (!ActivityLifecycleHandler.isAppInBackground()) {
            // lock the app when the screen turns off while it is in the foreground
            Utils.logLockMsg("Intent.ACTION_SCREEN_OFF LOCKING " + this.getClass().getSimpleName());
            ActivityHelper.lockApplication(SelectItemActivity.this);
          }
        }
      }
    }
  };

  @Override
  public void onRichIconsLoaded() {
    Utils.logMsg("SelectItemActivity.onRichIconsLoaded(): refreshing list");
    setListAdapterWithFilteredLogins();
  }
}
