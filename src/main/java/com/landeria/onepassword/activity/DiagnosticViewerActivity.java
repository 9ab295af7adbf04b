/*
 * Builds a diagnostic report as HTML when the screen is created and shows it in a WebView with
 * file access turned off. A custom action bar offers a send button that mails the report and a
 * cancel button that closes the screen. The report string is kept in a field so the mail carries
 * the same text that is displayed. Whenever an activity started for a result returns, cached
 * diagnostic reports are deleted after a short delay and the screen finishes.
 */
package com.landeria.onepassword.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.landeria.onepassword.R;
import com.landeria.onepassword.diagnostics.DiagnosticReport;
import com.landeria.onepassword.support.Utils;

public class DiagnosticViewerActivity extends AbstractActivity implements View.OnClickListener {

    private String mDiagnosticReportAsHtml;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diagnostic_viewer_activity);
        prepareActionBar();
        // The report is built synchronously on the main thread just below, so the toast is queued
        // first to tell the user something is happening.
        ActivityHelper.showToast(this, R.string.CreatingDiagnositcReportMsg);

        mDiagnosticReportAsHtml = new DiagnosticReport(this).getDiagnosticReportAsHtml();
        WebView webView = (WebView)findViewById(R.id.diagnosticWebView);
        Utils.disableFileAccessInWebSettings(webView.getSettings());
        // With a null base URL and a null encoding, the HTML string is rendered directly without
        // resolving any relative references against a real location.
        webView.loadDataWithBaseURL(null, mDiagnosticReportAsHtml, "text/html", null, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Deletion runs 500 ms later, after finish() below; the runnable keeps a reference to this
        // activity until it runs.
        Utils.delayAction(new Runnable() {
            @Override
            public void run() {
                Utils.deleteDiagnosticReportsFromCache(DiagnosticViewerActivity.this);
            }
        }, 500);
        finish();
    }

    private void prepareActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // Reuses the editor's action bar layout and relabels its save button as the send-mail
        // action.
        View actionView = getLayoutInflater().inflate(R.layout.editor_custom_action_bar, null);
        final TextView saveBtn = (TextView)actionView.findViewById(R.id.save_btn);
        saveBtn.setText(getString(R.string.SendMailMsg));
        actionView.findViewById(R.id.save_menu_item).setOnClickListener(this);
        actionView.findViewById(R.id.cancel_menu_item).setOnClickListener(this);
        actionBar.setCustomView(actionView);
    }

    @Override
    public void onClick(View v) {
        // Clicks on any view other than these two ids are ignored.
        if (v.getId() == R.id.save_menu_item) {
            Utils.sendEmailWithDiagnostics(this, "1Password for Android", mDiagnosticReportAsHtml);
        } else if (v.getId() == R.id.cancel_menu_item) {
            finish();
        }
    }
}
