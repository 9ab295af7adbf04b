/*
 * Shows the monthly and yearly subscription plans, buys the chosen one through Google Play
 * billing, and then passes the purchase on. The BillingManager created in onCreate calls back to
 * onBillingClientSetupFinished, which asks for SKU details. onSkuDetailsResponse fills mSkuMap and
 * the price labels, and onClick can only launch a purchase for a SKU already in that map.
 * onPurchasesUpdated routes each result: without an account the purchase goes to the sign-up
 * screen, and with one it is posted to the server through PostSubscriptionTask, whose outcome
 * returns in onPostSubscriptionFinished. Whether mAccount is null, decided once in onCreate, also
 * picks the SKU set and most dialog texts.
 */
package com.landeria.onepassword.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.subscription.GooglePlaySubscription;
import com.landeria.onepassword.b5.subscription.PostSubscriptionTask;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.inapp.BillingConstants;
import com.landeria.onepassword.inapp.BillingManager;
import com.landeria.onepassword.support.Utils;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click, billing-update, SKU-details and post-completion listener, so every
 * asynchronous result lands back on this activity's methods.
 */
public class SubscriptionActivity extends AbstractActivity implements View.OnClickListener,
        BillingManager.BillingUpdatesListener, SkuDetailsResponseListener, PostSubscriptionTask.OnPostFinishedListener {

    /**
     * Created in onCreate with this activity as its update listener and released in onDestroy.
     */
    private BillingManager mBillingManager;
    private RadioButton mMonthlyButton, mYearlyButton;
    private TextView mMonthlyTitle, mMonthlySubtitle, mYearlyTitle, mYearlySubtitle;
    private Button mSubscribeButton;
    /**
     * Set on every subscribe click. While it is empty, onPurchasesUpdated does not treat an update
     * as the result of a purchase started here; it looks for an already running subscription
     * instead.
     */
    private String mRequestedSku;
    /**
     * Non-null while a post is in flight. postSubscription drops calls while it is set, and
     * onPostSubscriptionFinished clears it so a retry can start a new task.
     */
    private PostSubscriptionTask mPostSubscriptionTask = null;
    /**
     * Stays null when the intent carries no account UUID. Null selects the sign-up path and the
     * individual SKU set.
     */
    private Account mAccount;
    /**
     * Keyed by SKU string and filled only in onSkuDetailsResponse. A plan whose SKU is missing
     * here cannot be bought from onClick.
     */
    private Map<String, SkuDetails> mSkuMap = new HashMap<>();

    /**
     * With a null account the intent gets no UUID extra, so the screen opens in sign-up mode.
     */
    public static Intent newIntent(Activity host, Account account) {
        Intent intent = new Intent(host, SubscriptionActivity.class);
        if (account != null) {
            intent.putExtra("_%TOKEN_ACCOUNT_UUID%_", account.mUuid);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.subscription_activity);

        // Reads the same extra key that newIntent writes.
        String uuid = getIntent().getStringExtra("_%TOKEN_ACCOUNT_UUID%_");
        if (!TextUtils.isEmpty(uuid)) {
            // Everything below depends on this choice: title, heading, SKU set and where a
            // finished purchase is sent.
            mAccount = AccountsCollection.getAccount(uuid);
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(mAccount == null ? R.string.subscription_choose_trial : R.string.subscription_choose_plan);
        }

        TextView heading = (TextView) findViewById(R.id.heading);
        heading.setText(mAccount != null ? R.string.subscription_heading : R.string.subscription_signup_heading);

        mMonthlyButton = (RadioButton) findViewById(R.id.radio_monthly);
        mMonthlyTitle = (TextView) findViewById(R.id.monthlyTitle);
        mMonthlySubtitle = (TextView) findViewById(R.id.monthlySubtitle);

        mYearlyButton = (RadioButton) findViewById(R.id.radio_yearly);
        mYearlyTitle = (TextView) findViewById(R.id.annualTitle);
        mYearlySubtitle = (TextView) findViewById(R.id.annualSubtitle);

        // The two boxes behave as one radio group because each handler checks its own button and
        // unchecks the other by hand.
        findViewById(R.id.monthlySubscriptionBox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMonthlyButton.setChecked(true);
                mYearlyButton.setChecked(false);
            }
        });

        findViewById(R.id.yearlySubscriptionBox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mYearlyButton.setChecked(true);
                mMonthlyButton.setChecked(false);
            }
        });

        mSubscribeButton = (Button) findViewById(R.id.subscribe_button);
        mSubscribeButton.setOnClickListener(this);

        findViewById(R.id.terms).setOnClickListener(this);
        findViewById(R.id.privacy).setOnClickListener(this);

        // Setup runs asynchronously, and its outcome arrives in onBillingClientSetupFinished.
        mBillingManager = new BillingManager(this, this);

        Utils.saveAppLogToFile(this, "Initializing in-app billing");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Purchases are queried only while the manager's stored response code is 0, the same value
        // the callbacks here treat as success.
        if (mBillingManager != null && mBillingManager.getBillingClientResponseCode() == 0) {
            mBillingManager.queryPurchases();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the billing connection before the activity is torn down.
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
        super.onDestroy();
    }

    /**
     * Initiates the action associated with a user selecting an item in the action bar.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * OnClickListener implements START
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.subscribe_button:
                // The SKU comes from the checked button and the account type. For example, with no
                // account and monthly checked, this is the individual monthly SKU.
                String sku = mMonthlyButton.isChecked() ? BillingConstants.getMonthlySku(isIndividualAccount()) :
                        BillingConstants.getYearlySku(isIndividualAccount());

                mRequestedSku = sku;

                SkuDetails skuDetails = mSkuMap.get(sku);

                // skuDetails is null if the details query has not answered yet, failed, or did not
                // return this SKU. Then nothing is launched, the event is only logged, and the
                // button stays enabled.
                if (skuDetails != null) {
                    // Disabled so a second flow cannot start. onPurchasesUpdated enables it again
                    // on cancellation or on an error shown in a dialog.
                    mSubscribeButton.setEnabled(false);

                    mBillingManager.initiatePurchaseFlow(skuDetails);

                    Utils.saveAppLogToFile(this, "Starting subscription purchase flow");
                } else {
                    Utils.saveAppLogToFile(this, "Billing failed to launch in-app purchase flow - skuDetails == null");
                }
                break;

            case R.id.terms:
                startHelpActivity(R.string.subscription_terms, R.string.url_terms_of_service);
                break;

            case R.id.privacy:
                startHelpActivity(R.string.subscription_privacy, R.string.url_privacy_policy);
                break;
        }
    }
    /** OnClickListener implements END */

    @Override
    public void onPostSubscriptionFinished(int error, final GooglePlaySubscription payload) {
        // Cleared before branching so that the retry button's postSubscription call passes its
        // null guard.
        mPostSubscriptionTask = null;

        // 200 is the only value treated as success. Any other value keeps the screen open with a
        // dialog that offers a retry or support.
        if (error == 200) {
            finish();

            Utils.saveAppLogToFile(this, "Posting subscription succeeded");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.unable_register_subscription_title)
                    .setMessage(R.string.unable_register_subscription_msg);

            builder.setPositiveButton(R.string.try_again_btn, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retries with the same SKU, token and order id carried back in the payload.
                    postSubscription(payload.mSku, payload.mToken, payload.mOrderId);
                }
            });

            builder.setNegativeButton(R.string.ContactSupportBtn, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityHelper.doReportSyncResults(SubscriptionActivity.this, Enumerations.SyncStatusEnum.FAILED);
                    finish();
                }
            });

            // Not cancelable, so the user must pick retry or support.
            builder.setCancelable(false);

            builder.show();

            Utils.saveAppLogToFile(this, "Posting subscription failed: " + error);
        }
    }

    private void postSubscription(String sku, String purchaseToken, String orderId) {
        // While a task is running, further calls are ignored. Every caller reaches this point only
        // with a non-null mAccount.
        if (mPostSubscriptionTask == null) {
            mPostSubscriptionTask = new PostSubscriptionTask(this, mAccount, sku, purchaseToken, orderId);
            mPostSubscriptionTask.setCompletionHandler(this);
            mPostSubscriptionTask.execute();

            Utils.saveAppLogToFile(this, "Purchase successful... posting subscription to server");
        }
    }

    private void startSignUpActivity(final String sku, final String purchaseToken, final String orderId) {
        // With no network, a non-cancelable dialog offers only a retry, which calls this method
        // again and re-checks the connection.
        if (!Utils.isNetworkAvailable(this)) {
            AlertDialog.Builder b = new AlertDialog.Builder(this)
                    .setTitle(R.string.b5DialogGenericErrorHeader)
                    .setMessage(R.string.b5DialogServerUnreachableMsg);

            b.setPositiveButton(R.string.try_again_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startSignUpActivity(sku, purchaseToken, orderId);
                }
            });

            b.setCancelable(false);
            b.show();
        } else {
            // FLAG_ACTIVITY_FORWARD_RESULT passes this activity's result target to the sign-up
            // screen before finishing. Null SKU, token and order id mean sign-up without a
            // purchase.
            startActivity(new Intent(this, B5SignUpActivity.class).putExtra("SUBSCRIPTION_ID", sku)
                    .putExtra("SUBSCRIPTION_TOKEN", purchaseToken)
                    .putExtra("ORDER_ID", orderId)
                    .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));

            finish();

            Utils.saveAppLogToFile(this, "Starting sign-up flow");
        }
    }

    private void startHelpActivity(int title, int url) {
        startActivity(HelpActivity.getStartActivityIntent(this, title, url));
    }

    private boolean isIndividualAccount() {
        // Individual when there is no account or when the account type is "I". Any other type
        // selects the non-individual SKU set.
        return (mAccount == null || mAccount.mAcctType.equals("I"));
    }

    private void showSubscriptionAlreadyStartedDialog(final String googlePlaySku, final String googlePlayToken,
                                                      final String googlePlayOrderId) {

        // Manage opens the subscription management screen and closes this one. OK continues with
        // the existing purchase exactly as if it had just been bought here.
        ActivityHelper.getAlertDialogBuilder(this,
                getString(R.string.subscription_already_started_title),
                getString(BillingConstants.isYearlySku(googlePlaySku) ? R.string.subscription_already_started_yearly_msg :
                        R.string.subscription_already_started_monthly_msg),
                getString(R.string.manage_subscription_btn),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(ActivityHelper.getManageSubscriptionIntent());
                        finish();
                    }
                })
                .setPositiveButton(getString(R.string.OkBtn),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mAccount == null) {
                            startSignUpActivity(googlePlaySku, googlePlayToken, googlePlayOrderId);
                        } else {
                            postSubscription(googlePlaySku, googlePlayToken, googlePlayOrderId);
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * BillingManager.BillingUpdatesListener interface implementation START
     */
    @Override
    public void onBillingClientSetupFinished() {
        if (mBillingManager != null && mBillingManager.areSubscriptionsSupported()) {
            // The button is enabled before the details arrive. A click in that gap only logs that
            // skuDetails is null.
            mSubscribeButton.setEnabled(true);
            mBillingManager.querySkuDetailsAsync("subs",
                    BillingConstants.getSubscriptionSkuList(isIndividualAccount()), this);

            Utils.saveAppLogToFile(this, "Querying subscription inventory");
        } else {
            // Without subscription support the user cannot buy here, and the dialog can only be
            // left through its single button.
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.subscription_unavailable_title);

            if (mAccount == null) {
                builder.setMessage(R.string.subscription_unavailable_signup_msg);
                builder.setPositiveButton(R.string.ContinueBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Continues to sign-up with no purchase attached.
                        startSignUpActivity(null, null, null);
                    }
                });
            } else {
                builder.setMessage(R.string.subscription_unavailable_msg);

                builder.setPositiveButton(R.string.learn_more_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Shows the billing help page and closes the subscription screen.
                        startHelpActivity(R.string.learn_more_button, R.string.managebilling_url);
                        finish();
                    }
                });
            }

            builder.setCancelable(false);
            builder.show();

            Utils.saveAppLogToFile(this, "Subscription not supported");
        }
    }

    @Override
    public void onConsumeFinished(String token, int result) { /* Do nothing */ }

    @Override
    public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
        if (resultCode == 0) {
            if (!TextUtils.isEmpty(mRequestedSku)) {
                // Takes the first purchase whose first SKU equals the requested one and is not yet
                // acknowledged. The break hands off at most one purchase per update.
                for (Purchase purchase : purchases) {
                    if (purchase.getSkus().get(0).equals(mRequestedSku) && !(purchase.isAcknowledged())) {
                        String purchaseToken = purchase.getPurchaseToken();
                        String orderId = purchase.getOrderId();

                        if (mAccount == null) {
                            startSignUpActivity(mRequestedSku, purchaseToken, orderId);

                            break;
                        } else {
                            postSubscription(mRequestedSku, purchaseToken, orderId);

                            break;
                        }
                    }
                }
            } else {
                // With no purchase requested from this screen, the first unacknowledged,
                // auto-renewing purchase of a SKU valid for this account type is handled as a
                // subscription already started.
                for (Purchase purchase : purchases) {
                    if (!(purchase.isAcknowledged()) && purchase.isAutoRenewing() &&
                            BillingConstants.isSubscriptionSkuValidForAccountType(purchase.getSkus().get(0), isIndividualAccount())) {
                        // Disabled so that no new purchase can begin while the already-started
                        // dialog decides what happens to the existing one.
                        mSubscribeButton.setEnabled(false);

                        showSubscriptionAlreadyStartedDialog(purchase.getSkus().get(0), purchase.getPurchaseToken(), purchase.getOrderId());

                        break;
                    }
                }
            }
        } else if (resultCode == 1) {
            Utils.saveAppLogToFile(this, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");

            mSubscribeButton.setEnabled(true);
        } else {
            Utils.saveAppLogToFile(this, "Purchase unsuccessful with response code: " + resultCode);

            // The dialog appears only when a network is available. Otherwise the failure is only
            // logged.
            if (Utils.isNetworkAvailable(this)) {
                DialogInterface.OnClickListener negativeListener = null;
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.subscription_incomplete_title);

                String message = getString(R.string.subscription_incomplete_msg);
                int positiveRes = R.string.try_again_btn;

                // 7: the item is already owned
                if (resultCode == 7) {
                    // The message names the plan currently checked. For example, with monthly
                    // checked and an account, the already-owned message is formatted with the
                    // monthly description, and the only button is OK.
                    message = getString((mAccount != null ? R.string.subscription_already_owned_msg :
                            R.string.subscription_already_owned_no_account_msg),
                            (mMonthlyButton.isChecked() ? getString(R.string.subscription_monthly_description) :
                                    getString(R.string.subscription_annual_description)));
                    positiveRes = R.string.OkBtn;
                } else if (mAccount == null) {
                    // The "later" button lets a user without an account continue to sign-up
                    // without a purchase.
                    negativeListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startSignUpActivity(null, null, null);
                        }
                    };
                } else {
                    // With an account, "later" just closes the screen.
                    negativeListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    };
                }

                mSubscribeButton.setEnabled(true);

                builder.setMessage(message);
                // A null listener only dismisses the dialog, which leaves the screen open with the
                // button enabled for another try.
                builder.setPositiveButton(positiveRes, null);

                if (negativeListener != null) {
                    builder.setNegativeButton(R.string.subscription_later_btn, negativeListener);
                }

                builder.setCancelable(false);
                builder.show();
            }
        }
    }

    /**
     * SkuDetailsResponseListener interface implementation START
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        final int responseCode = billingResult.getResponseCode();

        if (responseCode == 0) {
            // A null or empty list leaves the labels and mSkuMap unchanged.
            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                for (final SkuDetails details : skuDetailsList) {
                    final String sku = details.getSku();
                    // Every returned SKU is cached, including ones matching neither plan, but only
                    // the two plans update labels.
                    mSkuMap.put(sku, details);

                    if (sku.equals(BillingConstants.getYearlySku(isIndividualAccount()))) {
                        mYearlyTitle.setText(getString(R.string.subscription_price_yearly, details.getPrice()));

                        // For the yearly plan an introductory price takes precedence over a free
                        // trial, and with neither the subtitle is hidden.
                        if (!TextUtils.isEmpty(details.getIntroductoryPrice())) {
                            mYearlySubtitle.setText(getString(R.string.introductory_subscription_price_yearly_title, details.getIntroductoryPrice()));
                            mYearlySubtitle.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(details.getFreeTrialPeriod())) {
                            mYearlySubtitle.setText(getString(R.string.b5_trial_period));
                            mYearlySubtitle.setVisibility(View.VISIBLE);
                        } else {
                            mYearlySubtitle.setVisibility(View.GONE);
                        }
                    } else if (sku.equals(BillingConstants.getMonthlySku(isIndividualAccount()))) {
                        mMonthlyTitle.setText(getString(R.string.subscription_price_monthly, details.getPrice()));

                        // The monthly plan checks only for a free trial.
                        if (!TextUtils.isEmpty(details.getFreeTrialPeriod())) {
                            mMonthlySubtitle.setText(getString(R.string.b5_trial_period));
                            mMonthlySubtitle.setVisibility(View.VISIBLE);
                        } else {
                            mMonthlySubtitle.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else {
            Utils.saveAppLogToFile(getApplicationContext(), "Unable to query localized prices from inventory. Error code: " + responseCode);

            ActivityHelper.getAlertDialogBuilder(this,
                    this.getString(R.string.subscription_connection_error_title),
                    this.getString(R.string.subscription_connection_error_msg),
                    this.getString(R.string.CancelBtn),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setPositiveButton(this.getString(R.string.try_again_btn),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The retry sends the same query, and its answer returns to
                                    // this method, so failures can repeat the dialog.
                                    mBillingManager.querySkuDetailsAsync("subs",
                                            BillingConstants.getSubscriptionSkuList(isIndividualAccount()), SubscriptionActivity.this);
                                }
                            })
                    .setCancelable(false)
                    .show();
        }
    }
    /** SkuDetailsResponseListener interface implementation END */
    /** BillingManager.BillingUpdatesListener interface implementation END */
}
