/*
 * Connects to Google Play once in the constructor and routes every later request through
 * executeServiceRequest. That method runs a request at once while connected; otherwise it
 * reconnects and then runs either the request or the caller's failure runnable. Each setup stores
 * its result in mLastSetupResult and mBillingClientResponseCode, and the failure runnables report
 * that stored result. Every listener callback passes through notifyListener, which posts it to the
 * UI thread and drops it once destroy has nulled the client or the activity is finishing. destroy
 * must therefore be the last call, because it silences all further results.
 */
package com.landeria.onepassword.inapp;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.landeria.onepassword.support.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the Play Billing client for the subscription screen: connects to Google Play, reports the
 * setup result, queries the owned subscriptions and the SKU details, and launches the purchase
 * flow. Results go to the BillingUpdatesListener on the UI thread. Without the store the setup
 * fails and nothing is reported as purchased.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Response code before the billing client has finished its setup.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    /**
     * Callbacks run on the UI thread; onBillingClientSetupFinished fires after a failed setup as
     * well as a successful one.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, int result);

        /**
         * The list is never null and holds only purchases in the PURCHASED state; resultCode is
         * the billing response code of the query or flow.
         */
        void onPurchasesUpdated(int resultCode, List<Purchase> purchases);
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    /**
     * Nulled by destroy; every deferred request checks it before use because a reconnect can
     * finish after destroy.
     */
    private BillingClient mBillingClient;
    /**
     * Set true only by a setup that returns OK; cleared on disconnect and by destroy, which makes
     * the next request reconnect.
     */
    private boolean mIsServiceConnected;
    /**
     * Stays -1 until the first setup finishes, then holds that setup's response code.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
    /**
     * Null until a setup finishes; the failure runnables run only after one has failed, so they
     * always find it set.
     */
    private BillingResult mLastSetupResult;

    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // setListener(this) routes purchase-flow results and later-completed purchases to
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).enablePendingPurchases().build();

        LogUtils.logMsg("BillingManager: starting setup");
        // After the setup the listener learns the result; on success the owned subscriptions are
        // queried at once
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                notifyListener(new Runnable() {
                    @Override
                    public void run() {
                        mBillingUpdatesListener.onBillingClientSetupFinished();
                    }
                });
                // This runs after an OK setup, so mIsServiceConnected is true and the query runs
                // immediately instead of reconnecting.
                queryPurchases();
            }
        }, new Runnable() {
            @Override
            public void run() {
                // On failure only the setup callback fires; the listener can tell the outcome from
                // getBillingClientResponseCode.
                notifyListener(new Runnable() {
                    @Override
                    public void run() {
                        mBillingUpdatesListener.onBillingClientSetupFinished();
                    }
                });
            }
        });
    }

    /**
     * Purchases made through the purchase flow (or pending ones completed later).
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        LogUtils.logMsg("BillingManager: onPurchasesUpdated " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        // A canceled flow usually arrives with null purchases, and the listener then receives an
        // empty list with that response code.
        reportPurchases(billingResult.getResponseCode(), purchases);
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * Queries the subscriptions the Play account owns; the result goes to
     * BillingUpdatesListener.onPurchasesUpdated.
     */
    public void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // This request may run later from a reconnect callback, after destroy has already
                // nulled the client.
                if (mBillingClient == null) {
                    return;
                }
                mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        LogUtils.logMsg("BillingManager: queryPurchases result " + billingResult.getResponseCode());
                        reportPurchases(billingResult.getResponseCode(), purchases);
                    }
                });
            }
        }, null);
    }

    /**
     * Unlike the other requests, this check does not reconnect; without a client it reports false.
     */
    public boolean areSubscriptionsSupported() {
        if (mBillingClient == null) {
            return false;
        }
        int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            LogUtils.logMsg("BillingManager: subscriptions not supported: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    public void querySkuDetailsAsync(final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                if (mBillingClient == null) {
                    return;
                }
                // itemType is passed on unchanged, for example BillingClient.SkuType.SUBS with a
                // list from BillingConstants.getSubscriptionSkuList.
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
                mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(final BillingResult billingResult, final List<SkuDetails> skuDetailsList) {
                        // Forwarded through notifyListener so that the caller's listener runs on
                        // the UI thread.
                        notifyListener(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSkuDetailsResponse(billingResult, skuDetailsList);
                            }
                        });
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                // no connection to Google Play: the caller gets the failed setup result
                notifyListener(new Runnable() {
                    @Override
                    public void run() {
                        // The caller receives the failed setup result and a null list, instead of
                        // no answer at all.
                        listener.onSkuDetailsResponse(mLastSetupResult, null);
                    }
                });
            }
        });
    }

    /**
     * Starts the Google Play purchase screen; its result comes back through onPurchasesUpdated.
     */
    public void initiatePurchaseFlow(final SkuDetails skuDetails) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                if (mBillingClient == null) {
                    return;
                }
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                // The returned result is only logged; purchases arrive later through
                // onPurchasesUpdated.
                BillingResult result = mBillingClient.launchBillingFlow(mActivity, flowParams);
                LogUtils.logMsg("BillingManager: launchBillingFlow result " + result.getResponseCode());
            }
        }, new Runnable() {
            // With no connection, the listener gets the failed setup code and an empty purchase
            // list.
            @Override
            public void run() {
                // no connection to Google Play: nothing was bought
                reportPurchases(mLastSetupResult.getResponseCode(), null);
            }
        });
    }

    public void destroy() {
        LogUtils.logMsg("BillingManager: destroy");
        // The connection is ended only while the client is ready; the client reference is dropped
        // either way.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }
        // A null client turns pending requests and notifyListener into no-ops.
        mBillingClient = null;
        mIsServiceConnected = false;
    }

    /**
     * Only completed purchases are handed on; pending ones are not paid yet.
     */
    private void reportPurchases(final int responseCode, List<Purchase> purchases) {
        // For example, [PURCHASED, PENDING] gives a list of one, and the pending purchase is only
        // logged.
        final List<Purchase> purchased = new ArrayList<>();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchased.add(purchase);
                } else {
                    LogUtils.logMsg("BillingManager: skipping purchase in state " + purchase.getPurchaseState());
                }
            }
        }
        notifyListener(new Runnable() {
            @Override
            public void run() {
                mBillingUpdatesListener.onPurchasesUpdated(responseCode, purchased);
            }
        });
    }

    private void notifyListener(Runnable runnable) {
        // the client may already be destroyed with the activity
        if (mBillingClient != null && !mActivity.isFinishing()) {
            mActivity.runOnUiThread(runnable);
        }
    }

    private void executeServiceRequest(Runnable request, Runnable onConnectionFailed) {
        if (mIsServiceConnected) {
            request.run();
        } else {
            // reconnect first (the service may have been disconnected)
            startServiceConnection(request, onConnectionFailed);
        }
    }

    private void startServiceConnection(final Runnable onSuccess, final Runnable onFailure) {
        if (mBillingClient == null) {
            return;
        }
        // Each reconnect registers a new state listener, and its result overwrites the shared
        // setup fields.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                mLastSetupResult = billingResult;
                mBillingClientResponseCode = billingResult.getResponseCode();
                LogUtils.logMsg("BillingManager: setup finished with " + mBillingClientResponseCode + " " + billingResult.getDebugMessage());

                // Only OK marks the service connected; any other code runs onFailure, and the next
                // request tries to connect again.
                if (mBillingClientResponseCode == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                } else if (onFailure != null) {
                    onFailure.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                LogUtils.logMsg("BillingManager: service disconnected");
                // Only the flag is cleared here; the next executeServiceRequest starts a new
                // connection.
                mIsServiceConnected = false;
            }
        });
    }
}
