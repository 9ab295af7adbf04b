/*
 * Shows the help page for the last sync error in a WebView placed over the activity content. Its
 * URL comes from the resource id of SyncErrorEnum.sLastSyncErrorEnum. A custom action bar offers
 * contact support and dismiss, and a cancelable progress dialog is shown from page start until the
 * page finishes.
 */
package com.landeria.onepassword.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.webview.CommonWebViewClient;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.Utils;

public class DetailedErrorViewerActivity extends AbstractActivity
		implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		prepareActionBar();
		WebView webView = new WebView(getApplicationContext());
		webView.setWebViewClient(new CommonWebViewClient() {

			// The dialog is created only on the first onPageStarted, and the reference is kept
			// after dismissal, so later navigations in the same view do not show it again.
			private ProgressDialog mProgressDialog = null;

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if(mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(DetailedErrorViewerActivity.this);
					mProgressDialog.setMessage(getString(R.string.WaitLoadingMsg));
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setCancelable(true);
					mProgressDialog.show();
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				ActivityHelper.dismissDialog(mProgressDialog, DetailedErrorViewerActivity.this);
			}
		});
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		// JavaScript and zoom are enabled for the page, while file access is turned off through
		// the Utils helper.
		Utils.disableFileAccessInWebSettings(settings);
		webView.loadUrl(
				getString(Enumerations.SyncErrorEnum.sLastSyncErrorEnum.getURLResId()));
		FrameLayout frameLayout = (FrameLayout) getWindow().getDecorView().findViewById( android.R.id.content );
		frameLayout.addView( webView );
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Whatever activity returns a result here, this screen closes.
		super.onActivityResult(requestCode, resultCode, data);
		finish();
	}

	private void prepareActionBar() {
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setDisplayUseLogoEnabled(false);
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowTitleEnabled(false);
		LayoutInflater inflator = getLayoutInflater();
		// Reuses the editor action bar layout: the save button is relabelled as contact support
		// and the cancel button as dismiss. The click listeners sit on the menu item containers,
		// not on the text views.
		View customNavigationBar = inflator.inflate(R.layout.editor_custom_action_bar, null);
		((TextView)customNavigationBar.findViewById(R.id.save_btn)).setText(getString(R.string.ContactSupportMsg));
		((TextView)customNavigationBar.findViewById(R.id.cancel_btn)).setText(getString(R.string.DismissBtn));
		customNavigationBar.findViewById(R.id.save_menu_item).setOnClickListener(this);
		customNavigationBar.findViewById(R.id.cancel_menu_item).setOnClickListener(this);
		ab.setCustomView(customNavigationBar);
	}

	@Override
	public void onClick(View view) {
		// Any click other than save_menu_item, including cancel_menu_item, closes the screen.
		if(view.getId() == R.id.save_menu_item) {
			ActivityHelper.doReportSyncResults(this, Enumerations.SyncStatusEnum.KNOWN_ERROR);
		} else {
			finish();
		}
	}
}
