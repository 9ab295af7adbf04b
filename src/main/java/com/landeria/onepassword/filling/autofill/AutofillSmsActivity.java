/*
 * Waits for a one-time code that Play services read from an incoming SMS and returns it as an
 * autofill dataset for a single field. onCreate reads the target field id, registers a receiver
 * for the code broadcast and starts the retriever. If the retriever fails with a resolvable error,
 * a consent dialog is shown, and onActivityResult starts the retriever again. The broadcast either
 * builds the reply or ends the activity with RESULT_CANCELED, as every failure path does. The
 * receiver is unregistered in whichever of finish or onDestroy runs first.
 */
package com.landeria.onepassword.filling.autofill;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.service.autofill.Dataset;
import android.text.TextUtils;
import android.view.View;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.landeria.onepassword.R;
import com.landeria.onepassword.filling.FillingBaseActivity;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.google.android.gms.auth.api.phone.SmsCodeRetriever;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Fills the one-time password field with the code of an incoming SMS. Play services read the code
 * for the requesting app (SmsCodeAutofillClient) and broadcast it; the first time, the user is
 * asked for consent. The reply is a dataset that fills only the OTP field.
 */
public class AutofillSmsActivity extends FillingBaseActivity {
    /**
     * Matches the consent dialog's result in onActivityResult; any other request code passes
     * through unhandled.
     */
    private static final int REQUEST_CODE_SMS_CONSENT = 20;

    /**
     * Required: without it onCreate cancels before any receiver is registered.
     */
    private AutofillId mOtpNodeId;
    /**
     * Null before registration and after unregistering, so the cleanup in finish and onDestroy
     * runs at most once.
     */
    private BroadcastReceiver mSmsCodeReceiver;
    /**
     * True only while the consent dialog is open; isRequestingPermission reports it so the pause
     * caused by the dialog does not cancel.
     */
    private boolean mIsRequestingConsent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_credential_activity);

        ((TextView) findViewById(R.id.confirm_prompt)).setText(R.string.filling_sms_waiting_msg);
        findViewById(R.id.action_button).setVisibility(View.GONE);
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUserCanceled();
            }
        });

        // Filled by the code that starts this activity; it is the only field the reply fills.
        mOtpNodeId = getIntent().getParcelableExtra("otpNode");
        if (mOtpNodeId == null) {
            LogUtils.logAutofillMsg("AutofillSmsActivity: no OTP field to fill");
            // The receiver is still null here, so finish skips unregistering.
            onUserCanceled();
            return;
        }

        mSmsCodeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onSmsCodeBroadcast(intent);
            }
        };
        // Only Play services may send the code.
        IntentFilter filter = new IntentFilter(SmsCodeRetriever.SMS_CODE_RETRIEVED_ACTION);
        // Android 13 added the exported flag; the code comes from Play services, another app, so
        // the receiver must be exported to receive it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mSmsCodeReceiver, filter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mSmsCodeReceiver, filter, SmsRetriever.SEND_PERMISSION, null);
        }

        // Started after registration so that a code broadcast arriving quickly is not missed.
        startSmsCodeRetriever();
    }

    @Override
    public void finish() {
        // finish and onDestroy both unregister; the null check and reset make the second call a
        // no-op, because unregistering a receiver twice throws IllegalArgumentException.
        if (mSmsCodeReceiver != null) {
            unregisterReceiver(mSmsCodeReceiver);
            mSmsCodeReceiver = null;
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (mSmsCodeReceiver != null) {
            unregisterReceiver(mSmsCodeReceiver);
            mSmsCodeReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SMS_CONSENT) {
            // Cleared before branching so that later pauses cancel as usual again.
            mIsRequestingConsent = false;
            if (resultCode == RESULT_OK) {
                // With consent given, the second start should succeed and wait for the SMS.
                startSmsCodeRetriever();
            } else {
                LogUtils.logAutofillMsg("AutofillSmsActivity: SMS code consent refused");
                onUserCanceled();
            }
        }
    }

    /**
     * The consent dialog pauses this screen; that pause must not cancel the request.
     */
    @Override
    protected boolean isRequestingPermission() {
        return mIsRequestingConsent;
    }

    @Override
    public boolean shouldCancelOnTouchOutside() {
        return true;
    }

    @Override
    protected void onUserCanceled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onErrorOccurred() {
        // An error ends the same way as a cancel: the autofill caller fills nothing.
        setResult(RESULT_CANCELED);
        finish();
    }

    private void startSmsCodeRetriever() {
        // The listeners are bound to this activity, so the task result is not delivered to a
        // stopped screen.
        MyAutofillService.getAutofillSmsClient(getApplicationContext()).startSmsCodeRetriever()
                .addOnSuccessListener(this, new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        LogUtils.logAutofillMsg("AutofillSmsActivity: waiting for the SMS code");
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (e instanceof ResolvableApiException) {
                            // Play services ask the user once whether codes may be read for this app.
                            try {
                                // Set before the dialog starts, because the pause it causes is
                                // checked through isRequestingPermission.
                                mIsRequestingConsent = true;
                                ((ResolvableApiException) e).startResolutionForResult(AutofillSmsActivity.this, REQUEST_CODE_SMS_CONSENT);
                                return;
                            } catch (IntentSender.SendIntentException ex) {
                                // Nothing was shown, so the flag is cleared and control falls
                                // through to onErrorOccurred.
                                mIsRequestingConsent = false;
                                LogUtils.logAutofillMsg("AutofillSmsActivity: cannot ask for consent: " + Utils.getExceptionName(ex));
                            }
                        } else {
                            LogUtils.logAutofillMsg("AutofillSmsActivity: cannot start SMS code retriever: " + Utils.getExceptionName(e));
                        }
                        onErrorOccurred();
                    }
                });
    }

    private void onSmsCodeBroadcast(Intent intent) {
        Status status = intent.getParcelableExtra(SmsCodeRetriever.EXTRA_STATUS);
        String smsCode = intent.getStringExtra(SmsCodeRetriever.EXTRA_SMS_CODE);
        // A missing status, a status other than SUCCESS, or an empty code such as "" all end with
        // an error and no fill.
        if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS || TextUtils.isEmpty(smsCode)) {
            // A timeout: no code arrived in time.
            LogUtils.logAutofillMsg("AutofillSmsActivity: no SMS code (status " + (status != null ? status.getStatusCode() : "null") + ")");
            onErrorOccurred();
            return;
        }

        // The presentation is required by the Dataset builder; it labels the filled value.
        RemoteViews presentation = new RemoteViews(getPackageName(), R.layout.openyolo_list_item);
        presentation.setTextViewText(R.id.actionTitle, getString(R.string.autofill_sms_totp_lbl));
        Dataset dataset = new Dataset.Builder(presentation)
                .setValue(mOtpNodeId, AutofillValue.forText(smsCode))
                .build();

        Intent replyIntent = new Intent();
        // A Dataset under this extra makes the autofill framework fill the OTP field with the
        // code.
        replyIntent.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, dataset);
        setResult(RESULT_OK, replyIntent);
        finish();
    }
}
