/*
 * Shows a help or support page inside a WebView, with the page title in the action bar. Callers
 * build the launch Intent with one of the static factories, which put a title and URL under the
 * "title" and "urlString" extras. onCreate configures the WebView and loads the URL. onNewIntent
 * loads a later Intent into the same screen. Back navigation walks the WebView history before
 * leaving the activity. Both the first load and every link the user follows are checked with
 * Utils.isWebRequestAllowed.
 */
package com.landeria.onepassword.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.webview.CommonWebViewClient;
import com.landeria.onepassword.support.Utils;

public class HelpActivity extends AbstractActivity {
  private WebView mWebView;
  private View mProgressView;
  /**
   * Action bar title saved by onNewIntent so that Back can restore it. It holds only one level and
   * is cleared once used.
   */
  private String mPreviousTitle;

  /**
   * Resolves both resource ids to strings and delegates to the String overload, so all factories
   * produce the same extras.
   */
  public static Intent getStartActivityIntent(Context context, int titleResId, int urlStringResId) {
    return getStartActivityIntent(context, context.getString(titleResId), context.getString(urlStringResId));
  }

  public static Intent getStartActivityIntent(Context context, String title, String urlString) {
    return new Intent(context, HelpActivity.class)
        .putExtra("title", title)
        .putExtra("urlString", urlString);
  }

  /**
   * Same extras as the plain factory, but the URL comes from Utils.getSupportUrlWithDiagnostics,
   * which combines the URL resource with the given diagnostic text.
   */
  public static Intent getStartActivityIntentWithDiagnostics(Activity context, int titleResId, int urlStringResId,
                                                             String diagnosticInformation) {
    return new Intent(context, HelpActivity.class)
        .putExtra("title", context.getString(titleResId))
        .putExtra("urlString", Utils.getSupportUrlWithDiagnostics(context, urlStringResId, diagnosticInformation));
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.help_activity);

    mProgressView = findViewById(R.id.progress_view);
    mWebView = findViewById(R.id.web_view);

    WebSettings webSettings = mWebView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    Utils.disableFileAccessInWebSettings(webSettings);

    mWebView.setWebViewClient(new CommonWebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The progress view stays visible from the start of each page load until onPageFinished
        // hides it again.
        mProgressView.setVisibility(View.VISIBLE);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        mProgressView.setVisibility(View.INVISIBLE);
      }

      @Override
      public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        // Key events from the page go to the activity's shortcut handling, so keyboard shortcuts
        // still work while the WebView has focus.
        return dispatchKeyShortcutEvent(event);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the navigation, so a link loads only when Utils allows its URL.
        return !Utils.isWebRequestAllowed(HelpActivity.this, request.getUrl().toString());
      }
    });

    Intent intent = getIntent();
    // With no URL there is nothing to show, so the activity closes at once.
    if (!TextUtils.isEmpty(intent.getStringExtra("urlString")))
      loadWebView(intent);
    else
      finish();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);

    if (item.getItemId() == android.R.id.home)
      finish();

    // Returns false even after handling Up.
    return false;
  }

  @Override
  public void onBackPressed() {
    // Back steps through page history first. The activity only closes when there is no earlier
    // page.
    if (mWebView.canGoBack()) {
      if (!TextUtils.isEmpty(mPreviousTitle)) {
        getSupportActionBar().setTitle(mPreviousTitle);
        mPreviousTitle = null;
      }

      mWebView.goBack();
    } else
      super.onBackPressed();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Remembers the current title before loadWebView replaces it, so Back can restore it after
    // leaving the new page.
    mPreviousTitle = getSupportActionBar().getTitle().toString();
    loadWebView(intent);
  }

  private void loadWebView(Intent intent) {
    ActionBar actionBar = getSupportActionBar();
    actionBar.setTitle(intent.getStringExtra("title"));
    actionBar.setDisplayHomeAsUpEnabled(true);

    String urlString = intent.getStringExtra("urlString");
    // shouldOverrideUrlLoading does not see loads started with loadUrl, so the same allow check is
    // applied here.
    if (!TextUtils.isEmpty(urlString) && Utils.isWebRequestAllowed(this, urlString))
      mWebView.loadUrl(urlString);
  }
}
