/*
 * Shows the text and status of a finished sync, taken from intent extras, and picks the button's
 * label and visibility from the status, so the button either dismisses the screen or sends a
 * report. showSyncResults runs on creation and again for each new intent, so the latest result
 * replaces the one shown. doClick, onStop and onResume share two flags: once a report was sent and
 * the activity stopped, the next resume closes it. Every exit path goes through
 * finishAndReturnToMainApp, which opens LoginActivity first when this activity is the root of its
 * task.
 */
package com.landeria.onepassword.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.LockMgr;

/**
 * Shows the results of a sync and lets the user report or dismiss them.
 */
public class SendSyncResultsActivity extends AbstractActivity
{
    /**
     * Status of the latest intent; doClick switches on it to choose between dismissing and
     * reporting.
     */
    private Enumerations.SyncStatusEnum mSyncStatusEnum = null;
    /**
     * Set by onStop and read with mIsDiagnosticsSent: onResume closes the screen only when both
     * are true, and otherwise clears both.
     */
    private boolean mIsOnStopCalled = false;
    private boolean mIsDiagnosticsSent = false;
    /**
     * Layout label of the button, captured once so that a later intent can restore it after an
     * earlier status replaced it with the dismiss text.
     */
    private CharSequence mReportBtnText = null;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sync_results_activity);
        showSyncResults(getIntent());
    }

    @Override
    protected void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);
        showSyncResults(intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finishAndReturnToMainApp();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home)
        {
            finishAndReturnToMainApp();
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // During a requested lock both flags are left as they are, so a resume after unlocking can
        // still close the screen.
        if(LockMgr.isAppLockRequested())
        {
            // an app lock was requested, nothing to do here
        }
        else if(mIsDiagnosticsSent && mIsOnStopCalled){
            // returning after the diagnostics were sent
            finishAndReturnToMainApp();
        }
        else
        {
            mIsDiagnosticsSent = false;
            mIsOnStopCalled = false;
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        mIsOnStopCalled = true;
    }

    public void doClick(final View view)
    {
        switch(mSyncStatusEnum)
        {
            case RECOVERABLE:
            case KNOWN_ERROR:
                finishAndReturnToMainApp();
                break;
            default:
                // Set before the report call so that, if the activity then stops and resumes,
                // onResume finishes it.
                mIsDiagnosticsSent = true;
                ActivityHelper.doReportSyncResults(this, mSyncStatusEnum);
                break;
        }

    }

    private void finishAndReturnToMainApp()
    {
        // When this is the task root, for example after a launch with FLAG_ACTIVITY_NEW_TASK,
        // finishing alone would leave no app screen, so login is started first.
        if(isTaskRoot())
            startActivity(new Intent(this, LoginActivity.class));

        finish();
    }

    private void showSyncResults(final Intent intent)
    {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.SyncResults);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        final TextView resultView = (TextView) findViewById(R.id.syncResultView);
        final Button btnReportSync = (Button) findViewById(R.id.syncReportBtn);

        String talkbackData = intent.getStringExtra("SYNC_DATA");
        // A missing extra gives null, which leads to the toast-and-finish branch below.
        final Enumerations.SyncStatusEnum status = intent.hasExtra("SYNC_STATUS_ENUM") ? (Enumerations.SyncStatusEnum) intent.getSerializableExtra("SYNC_STATUS_ENUM") : null;
        mSyncStatusEnum = status;

        if(talkbackData != null && status != null)
        {
            if(mReportBtnText == null)
                mReportBtnText = btnReportSync.getText();
            btnReportSync.setText(mReportBtnText);
            btnReportSync.setVisibility(View.VISIBLE);

            switch(mSyncStatusEnum)
            {
                case RECOVERABLE:
                case KNOWN_ERROR:
                    // For RECOVERABLE, "Sync failed" becomes "Sync failed" plus a newline and the
                    // extra details message, and the button is relabelled as dismiss.
                    talkbackData += "\n" + getString(R.string.AdditionalSyncDetailsMsg);
                    btnReportSync.setText(getString(R.string.DismissBtn));
                    break;

                // SUCCESS falls through and hides the button like the two B5 statuses.
                case SUCCESS:
                    // lets just hide the button
                case B5_SERVER_NOT_AVAILABLE:
                case B5_FIREWALL_RULE:
                    btnReportSync.setVisibility(View.GONE);
                    break;

                // Other statuses keep the button visible with its report label, and it sends a report.
                default:
                    break;
            }

            resultView.setText(talkbackData);
        }
        else
        {
            // Without both data and status there is nothing to show, so the screen closes straight
            // away.
            ActivityHelper.showToast(this, getString(R.string.NoSyncResultsAvailableMsg));
            finish();
        }
    }
}
