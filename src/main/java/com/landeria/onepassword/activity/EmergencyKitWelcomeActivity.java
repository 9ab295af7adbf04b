/*
 * Introduces the Emergency Kit: it shows the secret key passed in the intent extras and offers to
 * generate the kit or open a help page. Generating forwards the same six extras to
 * EmergencyKitActivity for a result, and this screen closes only when that activity reports
 * RESULT_OK. Back and Up open a dialog that either postpones the kit by finishing this screen or
 * starts generation. Each time the screen resumes it clears the preference that asks for the kit
 * to be shown.
 */
package com.landeria.onepassword.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.landeria.onepassword.R;
import com.landeria.onepassword.mgr.MyPreferencesMgr;

public class EmergencyKitWelcomeActivity extends AbstractActivity {
    /**
     * Matched in onActivityResult; EmergencyKitActivity uses the same number for its own chooser,
     * which does not clash because each activity only sees its own requests.
     */
    public static final int EMERGENCY_KIT_REQUEST_CODE = 1;

    private String mFullName;
    private String mEmail;
    private String mSecretKey;
    private String mServer;
    private String mDomain;
    private String mSetupUrl;

    private TextView mSecretKeyTextView;

    private Button mPrimaryButton;
    private Button mSecondaryButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.emergency_kit_activity_title));

        setContentView(R.layout.emergency_kit_welcome_activity);

        mSecretKeyTextView = findViewById(R.id.text_secret_key);
        mPrimaryButton = findViewById(R.id.btn_primary);
        mSecondaryButton = findViewById(R.id.btn_secondary);


        // With no extras the fields stay null, and null is then forwarded unchanged by generate.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mFullName = extras.getString("com.landeria.onepassword.EXTRA_FULL_NAME", "");
            mEmail = extras.getString("com.landeria.onepassword.EXTRA_EMAIL", "");
            mSecretKey = extras.getString("com.landeria.onepassword.EXTRA_SECRET_KEY", "");
            mServer = extras.getString("com.landeria.onepassword.EXTRA_SERVER", "");
            mDomain = extras.getString("com.landeria.onepassword.EXTRA_DOMAIN", "");
            mSetupUrl = extras.getString("com.landeria.onepassword.EXTRA_SETUP_URL", "");
        }

        // The secret key is the only value displayed here; the others are held just to forward.
        mSecretKeyTextView.setText(mSecretKey);

        mPrimaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                generate();
            }
        });

        // Opens the help screen with a title and a URL taken from string resources.
        mSecondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(HelpActivity.getStartActivityIntent(EmergencyKitWelcomeActivity.this,
                        R.string.filling_settings_learn_more_title,
                        R.string.emergency_kit_learn_more_url));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared on every resume, so once this screen has been shown the preference no longer
        // asks for it, whether or not a kit is created.
        MyPreferencesMgr.setShowEmergencyKit(this, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; the user must choose in the dialog.
        showCancelDialog();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // EmergencyKitActivity sets RESULT_OK only after a successful share, so backing out of it
        // returns here instead of closing.
        if (requestCode == EMERGENCY_KIT_REQUEST_CODE && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Passes the six values under the same extra keys that EmergencyKitActivity reads in onCreate.
     */
    private void generate() {
        final Intent intent = new Intent(EmergencyKitWelcomeActivity.this, EmergencyKitActivity.class);
        intent.putExtra("com.landeria.onepassword.EXTRA_FULL_NAME", mFullName);
        intent.putExtra("com.landeria.onepassword.EXTRA_EMAIL", mEmail);
        intent.putExtra("com.landeria.onepassword.EXTRA_SECRET_KEY", mSecretKey);
        intent.putExtra("com.landeria.onepassword.EXTRA_SERVER", mServer);
        intent.putExtra("com.landeria.onepassword.EXTRA_DOMAIN", mDomain);
        intent.putExtra("com.landeria.onepassword.EXTRA_SETUP_URL", mSetupUrl);

        startActivityForResult(intent, EMERGENCY_KIT_REQUEST_CODE);
    }

    private void showCancelDialog() {
        // The listener given to the helper finishes the screen, postponing the kit.
        final AlertDialog.Builder alertDialogBuilder = ActivityHelper.getAlertDialogBuilder(this,
                getString(R.string.emergency_kit_alert_title),
                getString(R.string.emergency_kit_alert_msg),
                getString(R.string.emergency_kit_later),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        finish();
                    }
                });

        // This button starts generation just like the primary button.
        alertDialogBuilder.setPositiveButton(R.string.emergency_kit_view_simple_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                generate();
            }
        });
        alertDialogBuilder.setCancelable(true);
        // Cancelling with Back or a tap outside only dismisses the dialog and keeps this screen
        // open.
        alertDialogBuilder.show().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                dialog.dismiss();
            }
        });
    }
}
