/*
 * Shows a file upload result that arrives as text in the launching intent, and closes at once with
 * a toast if no text came with it. When the upload failed, a report button is shown that passes
 * the result to ActivityHelper. Coming back to this activity after it was stopped may lock the
 * application. onRestart decides whether locking is needed, and the onResume that follows acts on
 * that decision once.
 */
package com.landeria.onepassword.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.landeria.onepassword.R;

public class SendFileUploadResultsActivity extends AppCompatActivity {

    /**
     * Set only in onRestart and cleared once used in onResume, so the first resume after onCreate
     * never locks.
     */
    private boolean mLockAppOnResume = false;
    private boolean mIsSuccess;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_results_activity);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.FileUploadResults);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        String fileUploadData = getIntent().getStringExtra("SYNC_DATA");
        // A missing status extra counts as success, which hides the report button.
        mIsSuccess = getIntent().getBooleanExtra("FILE_UPLOAD_STATUS", true);

        Button reportBtn = findViewById(R.id.syncReportBtn);
        reportBtn.setVisibility(mIsSuccess ? View.GONE : View.VISIBLE);
        if (!mIsSuccess) {
            reportBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is attached only when the upload failed, so the flag passed
                    // here is always false.
                    ActivityHelper.doReportUploadResults(SendFileUploadResultsActivity.this, mIsSuccess);
                }
            });
        }
        if (fileUploadData != null) {
            TextView tv = findViewById(R.id.syncResultView);
            tv.setText(fileUploadData);
        } else {
            ActivityHelper.showToast(this, getString(R.string.NoFileUploadResultsAvailableMsg));
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        mLockAppOnResume = ActivityLifecycleHandler.isLockingOnResumeNeeded(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mLockAppOnResume) {
            ActivityHelper.lockApplication(this);
            mLockAppOnResume = false;
        }
    }
}
