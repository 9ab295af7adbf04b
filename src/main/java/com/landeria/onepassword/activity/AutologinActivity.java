/*
 * Hosts an in-app browser that opens a login item's web address and fills the item's credentials
 * into the loaded page. openWebFormPrimaryUrl checks the account and the URL scheme and then
 * starts the activity with the item and vault UUIDs as extras. onCreate resolves the item, builds
 * the URL bar, the logins popup and the WebView clients, and loads the page. Filling runs through
 * a fixed chain: the collect script is read from assets in the background and evaluated in the
 * page, its JSON result feeds PrepareFillScriptTask, and the resulting fill script is evaluated in
 * the page. The chain starts when the first finished page matches the item, or when the user picks
 * a login from the popup.
 */
package com.landeria.onepassword.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.webview.CommonWebViewClient;
import com.landeria.onepassword.adapter.ItemListAdapter;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Template;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.core.XplatformUtils;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.item.WebForm;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.RichIconCache;
import com.landeria.onepassword.support.Utils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RichIconCache.Callback so that icons requested for the popup rows can trigger a
 * rebuild of the popup once they are loaded.
 */
public class AutologinActivity extends AbstractActivity implements RichIconCache.Callback {

    private static final String TAG = "AutologinActivity";


    /**
     * Created lazily in onPageStarted and never set back to null here, so it is built and shown at
     * most once per activity instance; later page starts skip it.
     */
    private ProgressDialog mProgressDialog = null;
    private WebView mWebView = null;
    private EditText mUrlField = null;
    private ImageButton mRefreshBtn = null;
    private ProgressBar mProgressView = null;

    /**
     * Lists the logins that match the current page; showLoginsInternal replaces its adapter each
     * time it is shown.
     */
    private ListPopupWindow mPopupWindow = null;

    public static boolean canOpenUrl(String urlStr) {
        if (TextUtils.isEmpty(urlStr)) {
            return false;
        }
        Uri url = Uri.parse(urlStr);
        String scheme = url.getScheme();
        if (TextUtils.isEmpty(scheme) ||
                scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            return true;
        }
        return false;
    }

    /**
     * A frozen account blocks opening entirely. VAULT_UUID is added only for vault items, and its
     * absence later makes getItemFromUuid use the primary record manager.
     */
    public static void openWebFormPrimaryUrl(Activity activity, GenericItem item) {
        VaultB5 vault = item.getVaultB5();

        if (vault != null && vault.getParent().isFrozen()) {
            ActivityHelper.showAccountFrozenDialog(activity, vault.getParent());

        } else if (canOpenUrl(item.mPrimaryUrl)){
            Intent intent = new Intent(activity, AutologinActivity.class);

            intent.putExtra("SELECTED_ITEM_UUID", item.mUuId);
            intent.putExtra("SELECTED_URL", item.mPrimaryUrl);
            if (vault != null) {
                intent.putExtra("VAULT_UUID", vault.mUuid);
            }
            activity.startActivity(intent);
        } else {
            ActivityHelper.getAlertDialog(activity
                    , R.string.cannot_open_url_title
                    , R.string.cannot_open_url_msg).show();
        }
    }

    /**
     * Reads the extras written by openWebFormPrimaryUrl. A missing or unloadable item still lets
     * the page open, only without autofill.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.autologin_activity);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setCustomView(R.layout.url_bar);
        actionBar.setDisplayShowCustomEnabled(true);
        // mutate() detaches this drawable's state, so tinting the cancel icon grey does not
        // recolor other users of the same resource.
        Drawable d = ContextCompat.getDrawable(this, R.drawable.ic_action_cancel);
        if (d != null) {
            d.mutate();
            d.setTint(ContextCompat.getColor(this, R.color.bits_grey_one));
        }
        actionBar.setHomeAsUpIndicator(d);

        // Removes the toolbar's start inset so the custom URL bar sits directly after the
        // navigation icon.
        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setContentInsetStartWithNavigation(0);

        String vaultUuid = getIntent().getStringExtra("VAULT_UUID");
        String itemUuid = getIntent().getStringExtra("SELECTED_ITEM_UUID");
        String defaultUrl = getIntent().getStringExtra("SELECTED_URL");

        GenericItem item = getItemFromUuid(itemUuid, vaultUuid);

        // Only WebForm items can be filled; any other item type leaves loginItem null, which turns
        // autofill off.
        WebForm loginItem = (item instanceof WebForm) ? (WebForm)item : null;

        // An explicit SELECTED_URL takes precedence; the item's primary URL is used only when no
        // URL was passed.
        if (TextUtils.isEmpty(defaultUrl) && loginItem != null) {
            defaultUrl = loginItem.mPrimaryUrl;
        }

        mUrlField = (EditText) actionBar.getCustomView().findViewById(R.id.url_fld);

        mUrlField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the enter action loads the typed address and hides the keyboard, yet the
                // listener returns true for every editor action, so none reach the default
                // handling.
                if (v.equals(mUrlField) && ActivityHelper.isEditorActionEnterKey(actionId, event) ) {
                    //load URL
                    loadUrl(v.getText().toString());
                    mUrlField.clearFocus();
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(mUrlField.getWindowToken(), 0);
                }

                return true;
            }
        });



        mRefreshBtn = (ImageButton)findViewById(R.id.refresh_btn);
        mProgressView = (ProgressBar)findViewById(R.id.progress_view);

        mPopupWindow = new ListPopupWindow(this);
        // Width, background and vertical offset come from resources; modal mode makes taps outside
        // the popup dismiss it instead of reaching the page.
        mPopupWindow.setWidth((int) getResources().getDimension(R.dimen.autologin_popup_width));
        mPopupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.autofill_menu_bkg));
        mPopupWindow.setVerticalOffset((int) getResources().getDimension(R.dimen.autologin_vertical_offset));
        mPopupWindow.setModal(true);
        mPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // When nothing matched, the adapter is a plain ArrayAdapter showing the "no
                // matches" text, so tapping that row just closes the popup.
                if ( !(parent.getAdapter() instanceof ItemListAdapter)) {
                    mPopupWindow.dismiss();
                    return;
                }

                GenericItemBase baseItem =  (GenericItemBase) parent.getAdapter().getItem(position);
                String vaultId = baseItem.getVaultB5() != null ? baseItem.getVaultB5().mUuid : null;

                // The popup rows are GenericItemBase entries, so the full item is reloaded and
                // filled through getItemFromUuid before it can be used for filling.
                GenericItem selectedItem = getItemFromUuid(baseItem.mUuId, vaultId);
                if (selectedItem instanceof WebForm) {
                    WebForm selectedLoginItem = (WebForm) selectedItem;
                    fillWebForm(selectedLoginItem);
                }
                mPopupWindow.dismiss();
            }
        });


        mWebView = (WebView) findViewById(R.id.web_view);
        configureSettings(mWebView.getSettings());

        // A login item with empty autologin secure contents ends the activity with a toast.
        if (loginItem != null && TextUtils.isEmpty(loginItem.getSecureContentsForAutologin())) {
            ActivityHelper.showToast(this, "Internal error, empty secure content");
            finish();
        }

        // Any exception while installing the clients or starting the first load falls back to
        // opening defaultUrl in an external app through ACTION_VIEW.
        try {
            mWebView.setWebChromeClient(
                    new WebChromeClient() {
                        @Override
                        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                            // Page console output is routed to the app log; returning true marks
                            // the message as handled.
                            LogUtils.logMsg(LogUtils.getConsoleMsg(consoleMessage, TAG));
                            return true;
                        }
                    }
            );

            mWebView.setWebViewClient(new CommonWebViewClient(){

                // Becomes true after the first finished page, so automatic filling happens only
                // once; later navigations need the popup to fill.
                private boolean pageLoaded = false;

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Skips UI work once the activity is finishing, so no dialog is shown on a
                    // closing window.
                    if (!isFinishing()) {

                        ActivityHelper.hideKeyboard(AutologinActivity.this);

                        if (!mWebView.hasFocus()) {
                            mWebView.requestFocus();
                        }

                        // Because the dialog is cancelable, the user can dismiss it while the page
                        // keeps loading.
                        if (mProgressDialog == null) {
                            mProgressDialog = new ProgressDialog(AutologinActivity.this);
                            mProgressDialog.setMessage(getString(R.string.WaitLoadingMsg));
                            mProgressDialog.setIndeterminate(true);
                            mProgressDialog.setCancelable(true);
                            mProgressDialog.show();
                        }

                        mRefreshBtn.setVisibility(View.INVISIBLE);
                        mProgressView.setVisibility(View.VISIBLE);

                        updateUiState(url);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Fills only when the finished URL passes matchesUrl for this item, so
                    // credentials are not written into an unrelated page reached by redirect.
                    if (!pageLoaded && loginItem != null && matchesUrl(loginItem, url)) {
                        fillWebForm(loginItem);
                    }

                    mRefreshBtn.setVisibility(View.VISIBLE);
                    mProgressView.setVisibility(View.INVISIBLE);

                    // Set after the fill check so that the first finished page is still eligible
                    // for filling.
                    pageLoaded = true;

                    updateUiState(url);

                    // Dismissed on every finished page; the dialog itself was only created once.
                    ActivityHelper.dismissDialog(mProgressDialog, AutologinActivity.this);
                }

                @Override
                public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                    // Returning true for these shortcut keys keeps the WebView from consuming
                    // them, leaving them for dispatchKeyShortcutEvent; all other keys go to the
                    // page.
                    if (Utils.readyToAcceptShortcut(event)) {
                        switch (event.getKeyCode()) {
                            case KeyEvent.KEYCODE_L:
                            case KeyEvent.KEYCODE_R:
                            case KeyEvent.KEYCODE_LEFT_BRACKET:
                            case KeyEvent.KEYCODE_RIGHT_BRACKET:
                            case KeyEvent.KEYCODE_BACKSLASH:
                                return true;
                        }
                    }
                    return false;
                }
            });

            // An address that Utils.parseURIFromUrl rejects shows the cannot-open alert instead of
            // throwing.
            loadUrl(defaultUrl);
        } catch (Exception e) {
            //on any exception, open the URL in an external browser
            ActivityHelper.showToast(this, "Cannot use autologin: " + Utils.getExceptionName(e) + " redirecting... ");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(defaultUrl)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.browser_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the browser and the fill item opens the logins popup; false is returned in
        // every case.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_fill:
                showLogins();
                break;
        }
        return false;
    }

    /**
     * Handle callbacks of AbstractActivity for screen config change (Orientation change)
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        // The popup stays anchored to its old position after a rotation, so it is dismissed and
        // rebuilt through showLogins after the 250 delay given to Utils.delayAction.
        super.onConfigurationChanged(config);
        // re-show fill menu
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();

            Utils.delayAction(new Runnable() {
                @Override
                public void run() {
                    showLogins();
                }
            }, 250);
        }
    }


    @Override
    public void onBackPressed() {
        // Back walks the page history first and leaves the activity only when there is no earlier
        // page.
        if(mWebView.canGoBack()){
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Map external keyboard shortcuts to browser actions
     */
    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        // Once Utils.readyToAcceptShortcut accepts the event, result is true for any key code,
        // including ones not listed below, so such shortcuts never reach the superclass.
        boolean result = false;
        if (Utils.readyToAcceptShortcut(event)) {
            result = true;
            switch(event.getKeyCode()) {
                case KeyEvent.KEYCODE_LEFT_BRACKET:{//back
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    }
                    break;
                }
                case KeyEvent.KEYCODE_RIGHT_BRACKET:{//forward
                    if (mWebView.canGoForward()) {
                        mWebView.goForward();
                    }
                    break;
                }
                case KeyEvent.KEYCODE_BACKSLASH:{
                    showLogins();
                    break;
                }
                case KeyEvent.KEYCODE_R:{//refresh
                    mWebView.reload();
                    break;
                }
                // Focuses the address bar and selects its text so typing replaces the current
                // address.
                case KeyEvent.KEYCODE_L/*ctrl+L*/: {
                    mUrlField.requestFocus();
                    mUrlField.selectAll();
                    break;
                }

            }
        }
        return (result ? true : super.dispatchKeyShortcutEvent(event));
    }

    /**
     * Rebuilds the popup with loadIcons false so that the refresh does not request icons again,
     * which would call this method back in a loop.
     */
    @Override
    public void onRichIconsLoaded() {
        LogUtils.logMsg("AutologinActivity.onRichIconsLoaded(): refreshing logins");
        showLoginsInternal(false);
    }

    /**
     * Takes a View so it can be wired as a click handler; the view argument is ignored.
     */
    public void reload(View hitView) {
        mWebView.reload();
    }

    public void showLogins() {
        showLoginsInternal(true);
    }

    /**
     * toASCIIString percent-encodes non-ASCII characters before the address is handed to the
     * WebView; a null parse result shows the cannot-open alert.
     */
    private void loadUrl(String urlStr) {
        URI uri = Utils.parseURIFromUrl(urlStr);
        if (uri != null) {
            mWebView.loadUrl(uri.toASCIIString());
        } else {
            ActivityHelper.getAlertDialog(this
                    , R.string.cannot_open_url_title
                    , R.string.cannot_open_url_msg
            ).show();

        }
    }

    /**
     * An empty vault UUID means the primary record manager; otherwise the item is read from the
     * named B5 vault. An empty item UUID returns null without a lookup, and any exception during
     * lookup is only logged.
     */
    private GenericItem getItemFromUuid(String selectedUUID, String vaultUuid) {
        GenericItem result = null;
        if (!TextUtils.isEmpty(selectedUUID)) {
            try {
                result = TextUtils.isEmpty(vaultUuid) ?
                        getRecordMgr().getItem(selectedUUID) :
                        getRecordMgrB5().getItem(selectedUUID, AccountsCollection.getVaultB5(vaultUuid));
                result.fillProperties(this);
            } catch (Exception e) {
                LogUtils.logMsg("Failed to load item (" + selectedUUID + ") from vault: " + (TextUtils.isEmpty(vaultUuid) ? "Primary" : vaultUuid));
            }
        }

        return result;
    }

    /**
     * Frozen accounts stop the fill with a dialog. Failing to record item usage is logged but does
     * not stop the fill, and items with no vault skip both checks.
     */
    private void fillWebForm(final WebForm loginItem) {

        final VaultB5 vault = loginItem.getVaultB5();
        if (vault != null) {
            if (loginItem.getVaultB5().getParent().isFrozen()) {
                ActivityHelper.showAccountFrozenDialog(this, vault.getParent());
                return;
            } else {
                try {
                    getRecordMgrB5().saveItemUsage(loginItem);
                } catch (Exception e) {
                    LogUtils.logB5Msg("Cannot save item usage for " + loginItem.mUuId + ": " + Utils.getExceptionName(e));
                }
            }
        }


        // The asset is read off the main thread; onCompleted and onError run on the main thread
        // from onPostExecute, where the WebView may be touched.
        new LoadCollectScriptTask(this, new BackgroundTask.CompletionHandler() {
            @Override
            public void onCompleted(String collectScript) {
                mWebView.evaluateJavascript(collectScript, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String collectValue) {
                        // evaluateJavascript reports a null or undefined script result as the text
                        // "null", so both that text and an empty value mean nothing was collected.
                        if (TextUtils.isEmpty(collectValue) || collectValue.equals("null")) {
                            LogUtils.logMsg("Collect script returned empty value");
                            showUnableToFillToast();
                        } else {
                            // The collected value is still JSON-quoted at this point;
                            // PrepareFillScriptTask unquotes it before parsing.
                            new PrepareFillScriptTask(AutologinActivity.this, loginItem, collectValue, new BackgroundTask.CompletionHandler() {
                                @Override
                                public void onCompleted(String fillScript) {
                                    // An empty fill script is skipped without a toast.
                                    if (!TextUtils.isEmpty(fillScript)) {
                                        mWebView.evaluateJavascript(fillScript, null);
                                    }
                                }

                                @Override
                                public void onError(Exception error) {
                                    showUnableToFillToast();
                                }
                            }).execute();
                        }
                    }
                });
            }

            @Override
            public void onError(Exception error) {
                showUnableToFillToast();
            }
        }).execute();
    }

    private void showUnableToFillToast() {
        ActivityHelper.showToast(this, R.string.unable_to_fill_login);
    }

    /**
     * Wraps the single item in a list so the shared matcher Utils.getLoginsForUrl can be reused;
     * an empty URL returns false without calling it.
     */
    private static boolean matchesUrl(WebForm item, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        List<GenericItemBase> candidates = new ArrayList<GenericItemBase>();
        candidates.add(item);
        List<GenericItemBase> matches = Utils.getLoginsForUrl(candidates, url);
        return matches != null && !matches.isEmpty();
    }

    /**
     * Shows the popup with logins matching the current page URL.
     * @param loadIcons whether to start loading the row icons
     */
    private void showLoginsInternal(boolean loadIcons) {

        // With no current page URL, null is passed instead of the logins list, so the vaults are
        // not read for a blank page.
        List<GenericItemBase> filteredLogins = Utils.getLoginsForUrl(TextUtils.isEmpty(mWebView.getUrl()) ? null : getAllLogins(), mWebView.getUrl());

        ListAdapter adapter;
        if (filteredLogins.isEmpty()) {
            adapter = new ArrayAdapter<>(this
                    , android.R.layout.simple_list_item_1
                    , new String[]{getResources().getString(R.string.no_matches_found)});
        } else {
            //loadIcons is false only when refreshing after the rich icons have loaded
            if (loadIcons) {
                // Passing this as the callback makes onRichIconsLoaded run once the icons are
                // ready, which rebuilds the popup with loadIcons false.
                ActivityHelper.loadRowImageBitmaps(this, filteredLogins, this);
            }
            adapter = new ItemListAdapter(this, filteredLogins, false);
        }

        mPopupWindow.setAdapter(adapter);
        // Anchors the popup to the fill menu item each time it is shown.
        mPopupWindow.setAnchorView(findViewById(R.id.menu_fill));
        mPopupWindow.show();
    }


    /**
     * Collects login items from the primary vault and from all account vaults, sorted.
     */
    private List<GenericItemBase> getAllLogins() {
        // Primary-store web forms come first, then each account vault's items of the LOGIN
        // template, found through the vault's parent account.
        List<GenericItemBase> resultList = new ArrayList<GenericItemBase>();

        List<GenericItemBase> oneUserItems = getRecordMgr().getItemsForType(CategoryEnum.ITEM_TYPE_ID_WEBFORM);
        if (oneUserItems != null) {
            resultList.addAll(oneUserItems);
        }

        if (AccountsCollection.hasAccounts()) {
            List<com.landeria.onepassword.b5.dataobj.Account> accounts = AccountsCollection.getAccounts();

            for (com.landeria.onepassword.b5.dataobj.Account acc : accounts) {
                for (VaultB5 vault : acc.getVaults()) {

                    // An AppInternalError in one vault shows a toast and the loop continues with
                    // the remaining vaults.
                    try {

                        Template loginTemplate = vault.getParent().getTemplate(Enumerations.TemplateTypesEnum.LOGIN.getUuid());
                        if (loginTemplate != null) {
                            List<GenericItemBase> list = getRecordMgrB5().getItemsForTemplate(loginTemplate, vault);
                            if (list != null) {
                                resultList.addAll(list);
                            }
                        }

                    } catch (AppInternalError e) {
                        ActivityHelper.showToast(this, Utils.getExceptionName(e));
                    }

                }
            }
        }

        // Uses GenericItemBase's natural ordering, so primary and vault items end up interleaved
        // in one list.
        Collections.sort(resultList);

        return resultList;
    }

    /**
     * updates the ui on new page load (or page load fail)
     */
    private void updateUiState(String currentUrl) {
        // Called on both page start and page finish, so the bar shows redirect targets as they
        // happen and replaces any text being typed.
        mUrlField.setText(currentUrl);
    }


    /**
     * JavaScript must stay enabled because the collect and fill scripts run through
     * evaluateJavascript; file access is turned off through Utils.
     */
    private void configureSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setBlockNetworkImage(false);
        settings.setLightTouchEnabled(true);
        Utils.disableFileAccessInWebSettings(settings);
    }

    /**
     * The task result is an Exception, where null means success; subclasses store their output in
     * a field and report it to a CompletionHandler from onPostExecute.
     */
    private static abstract class BackgroundTask extends AsyncTask<Void, Void, Exception> {

        interface CompletionHandler {
            void onCompleted(String result);
            void onError(Exception e);
        }
    }


    /**
     * Builds the fill script from three inputs: the page data collected by the collect script, the
     * login item's data, and the fill template stored in the assets.
     */
    private static class PrepareFillScriptTask extends BackgroundTask {

        private static final String FILL_JS_FILE = "js/webview-fill-script.js";

        private String mFillScript;

        private String mCollectedJson;

        private WebForm mWebForm;

        private AssetManager mAssetManager;

        private CompletionHandler mHandler;


        PrepareFillScriptTask(@NonNull Context context
                , @NonNull WebForm webForm
                , @NonNull String collectedJson
                , @NonNull CompletionHandler handler) {
            mAssetManager = context.getAssets();
            mWebForm = webForm;
            mCollectedJson = collectedJson;
            mHandler = handler;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            // Each of the three stages below returns its first exception at once, so later stages
            // never run on partial data.
            Exception exception = null;

            // the collected value arrives as a quoted, escaped JSON string
            mCollectedJson = mCollectedJson
                    .substring(1, mCollectedJson.length() - 1)
                    .replace("\\\"", "\"")
                    .replace("\\\\", "\\");

            // The unquoting above removes the outer quotes, then turns \" into " and \\ into \;
            // for example "{\"a\":1}" with its quotes becomes {"a":1}, which is then wrapped as
            // {"frames":[{"a":1}]}.
            JSONObject collectedObj = null;
            JSONObject fillDataObj = null;

            try {
                collectedObj = new JSONObject().put("frames", new JSONArray().put(new JSONObject(mCollectedJson)));
            } catch (JSONException e) {
                exception = e;
            }

            if (exception != null) {
                return exception;
            }


            try {
                fillDataObj = new JSONObject()
                        .put("uuid", mWebForm.mUuId);


                // The overview comes from mOverviewJson when that is present and non-empty, and
                // otherwise from mOpenContents; if both are empty, no overview key is written.
                String overview = mWebForm.mOverviewJson != null ? mWebForm.mOverviewJson.toString() : "";
                if (TextUtils.isEmpty(overview)) {
                    overview = mWebForm.mOpenContents;
                }
                if (!TextUtils.isEmpty(overview)) {
                    fillDataObj.put("overview", new JSONObject(overview));
                }
                // Details are added only when the secure content is non-empty, and a malformed
                // JSON string there ends the task with an error.
                if (!TextUtils.isEmpty(mWebForm.mSecureContent)) {
                    fillDataObj.put("details", new JSONObject(mWebForm.mSecureContent));
                }

                // The item's own template UUID is preferred; without one, the category UUID
                // derived from mTypeId stands in as templateUuid.
                String template = mWebForm.getTemplate() == null
                        ? CategoryEnum.getCategoryUuidForItemTypeId(mWebForm.mTypeId)
                        : mWebForm.getTemplate().mUuid;

                fillDataObj.put("templateUuid", template);

            } catch (Exception e) {
                exception = e;
            }

            if (exception != null) {
                return exception;
            }


            String fillTemplate = null;
            try {
                // The template asset is read on every run and is not cached between fills.
                fillTemplate = FileMgr.inputStreamToString(mAssetManager.open(FILL_JS_FILE));
            } catch (Exception e) {
                exception = e;
            }

            if (exception != null) {
                return exception;
            }

            // Combines the template with the serialized collected frames and fill data; the result
            // is returned through onPostExecute.
            mFillScript = XplatformUtils.INSTANCE.createFillScript(fillTemplate, collectedObj.toString(), fillDataObj.toString());

            return exception;
        }

        @Override
        protected void onPostExecute(Exception exception) {
            // Runs on the main thread; exactly one of onCompleted or onError is called.
            if (exception == null) {
                mHandler.onCompleted(mFillScript);
            } else {
                mHandler.onError(exception);
            }
        }
    }


    /**
     * Reads the page-collect script from the assets in the background and hands its text to the
     * handler.
     */
    private static class LoadCollectScriptTask extends BackgroundTask {

        private static final String COLLECT_JS_FILE = "js/webview-collect-script.js";

        private String mCollectScript;

        private AssetManager mAssetManager;

        private CompletionHandler mHandler;

        LoadCollectScriptTask(@NonNull Context context
                , @NonNull CompletionHandler handler) {
            mAssetManager = context.getAssets();
            mHandler = handler;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                // Any failure opening or reading the asset is returned as the result and routed to
                // onError instead of being thrown.
                mCollectScript = FileMgr.inputStreamToString(mAssetManager.open(COLLECT_JS_FILE));
            } catch (Exception e) {
                return e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Exception exception) {
            if (exception == null) {
                mHandler.onCompleted(mCollectScript);
            } else {
                mHandler.onError(exception);
            }
        }
    }
}
