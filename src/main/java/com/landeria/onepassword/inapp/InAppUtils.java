/*
 * Sells one license product through in-app billing and decides when to show the upgrade prompt. A
 * shared static IabHelper is created and set up by initIabHelper or initPurchaseProcess. Once
 * setup succeeds, that helper runs the purchase flow, inventory queries and consumption. Each
 * purchase it finds is copied into a local InAppLicense record and the app-wide purchased flag.
 * The hosting activity must pass its activity results to handleActivityResult so a purchase can
 * finish, and disposeIabHelper releases the helper. Trial days left, the item count and account
 * state drive isNaggingRequired, the upgrade dialog text and isProFeaturesAvailable.
 */
package com.landeria.onepassword.inapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.AbstractActivity;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.subscription.GooglePlaySubscription;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Every member is static, so mHelper and the purchased flag it updates are shared by all
 * activities that call in; a helper set up by one activity is reused by the next until it is
 * disposed.
 */
public class InAppUtils {
    /**
     * Upper bound for getTrialDaysLeft. It is public and not final, so another class can change
     * the cap at runtime.
     */
    public static int TRIAL_PERIOD_DAYS = 30;

    /**
     * Item limit used in three places with different bounds. isProFeaturesTrialActive treats fewer
     * than 25 items as still free, and the dialog switches to buy-only at 25 or more. Off-startup
     * nagging after the trial forces a prompt only above 25. At exactly 25 items the first two see
     * the limit as reached but the third does not.
     */
    public static final int MAX_NO_OF_ITEMS_ALLOWED = 25;


    // request code for the purchase flow
    static final int RC_REQUEST = 10001;

    /**
     * Single product id used for the purchase flow, every inventory query and every purchase
     * lookup. A license saved locally takes its product id from the purchase, not from this
     * constant.
     */
    private static final String MOBILE_LICENSE_NAME = "mobile_license";
    // Google IAB
    private static IabHelper mHelper;

    /**
     * 86,400,000 milliseconds. getTrialDaysLeft divides by it and the nagging log shows days since
     * the last prompt with it.
     */
    private static final long MSEC_IN_DAY = 1000L * 60L * 60L * 24L;
    /**
     * While 1 to 4 trial days are left, nagging switches from every five days to daily; at 5 or
     * more the long interval applies.
     */
    private static final int LAST_DAYS_OF_EXPIRATION_PERIOD = 5;
    /**
     * Calendar days added to the last nagging time before the next prompt is due in each trial
     * phase.
     */
    private static final int NAGGING_FREQUENCY_TRIAL_NOT_EXPIRED_LONG_DAYS = 5;
    private static final int NAGGING_FREQUENCY_TRIAL_NOT_EXPIRED_SHORT_DAYS = 1;
    private static final int NAGGING_FREQUENCY_TRIAL_EXPIRED_APP_DAYS = 5;

    /**
     * Gate for showToast: while false, none of the debug toasts in this class appear, and only
     * LogUtils receives the messages.
     */
    private static final boolean SHOW_IN_APP_DEBUG_TOAST = false;

    /**
     * Implemented by screens that open the upgrade dialog. The dialog is built on getContext(),
     * the last nagging time is stored against it, and onDialogAction receives the button choice
     * after the dialog is dismissed.
     */
    public interface PremiumUpgradeDialogListener {
        void onDialogAction(UpgradeDialogActionEnum action);
        Context getContext();
    }

    // encoded billing public key
    private static short[] LICENSE_KEY = new short[] {
            /* LICENSE_KEY_PLACEHOLDER */
    };

    /**
     * Builds a separate helper from the decoded key without starting setup and without touching
     * the shared mHelper, so the caller owns it and must set it up and dispose it.
     */
    public static IabHelper newIabHelper(Activity abstractActivity) {
        return new IabHelper(abstractActivity, new String(Utils.toByteAr(LICENSE_KEY)));
    }

    //-------------------------------------------------------------------------------------------------------------
    public static void initIabHelper(final AbstractActivity abstractActivity) {

        // An existing helper is kept only once its setup has finished. A helper whose setup is
        // still running or has failed is replaced by a new one, and setup is started again.
        if(mHelper == null || !mHelper.mSetupDone) {
            mHelper = new IabHelper(abstractActivity, new String(Utils.toByteAr(LICENSE_KEY)));
            // Setup is asynchronous. Only when the callback reports success does it query
            // inventory, so a license bought earlier is restored into the local record.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    String msg = (!result.isSuccess() ?
                            "Problem setting up in-app billing: " :
                            "Ready for purchasing: ")
                            + result.getMessage() + " [" + result.getResponse() + "]";
                    LogUtils.logMsg(msg);
                    showToast(abstractActivity, msg);
                    // Hooray, IAB is fully set up!
                    if (result.isSuccess()) {
                        queryInventory(abstractActivity);
                    }
                }
            });
        }
    }

    /**
     * Must be called from the activity's result callback so the helper can complete a purchase
     * flow started with RC_REQUEST. Returns true when the helper consumed the result.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if(mHelper != null && mHelper.mSetupDone) {
            return mHelper.handleActivityResult(requestCode, resultCode, data);
        }else{
            // let's assume that this was not purchase request
            return false;
        }
    }
    //-------------------------------------------------------------------------------------------------------------
    public static void disposeIabHelper() {
        // disposeWhenFinished lets a running async operation complete before releasing the billing
        // connection. Clearing the field makes the next init or purchase call build and set up a
        // fresh helper.
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }

    //-------------------------------------------------------------------------------------------------------------
    public static int getTrialDaysLeft() {
        long msecLeft = OnePassApp.getExpirationTimeMsec() - System.currentTimeMillis();
        // A partial day counts as a whole day. For example, an expiration 36 hours away gives
        // 129,600,000 ms, which divides to 1 day, plus 1 gives 2. An expiration time now or in the
        // past gives 0.
        long daysLeft = (msecLeft > 0) ? (msecLeft / MSEC_IN_DAY) + 1L : 0;
        // Caps the result at the trial length: an expiration 40 days away returns 30.
        return (int) ((daysLeft > TRIAL_PERIOD_DAYS) ? TRIAL_PERIOD_DAYS : daysLeft);
    }
    //-------------------------------------------------------------------------------------------------------------
    public static void initPurchaseProcess(final AbstractActivity abstractActivity, final PremiumUpgradeDialogHelper helper) {

        // Without a network no billing call is made; the user sees the connection-failed toast and
        // the method returns.
        if(!Utils.isNetworkAvailable(abstractActivity)){
            ActivityHelper.showToast(abstractActivity, R.string.ConnectionFailedMsg);
            return;
        }

        // With a ready helper the purchase flow starts at once. Otherwise the else branch sets up
        // a new helper and re-enters this method from its setup callback.
        if(mHelper != null && mHelper.mSetupDone){
            try {
                // The listener runs only after handleActivityResult forwards the matching
                // RC_REQUEST result. The last argument passes no developer payload.
                mHelper.launchPurchaseFlow(abstractActivity, MOBILE_LICENSE_NAME, RC_REQUEST,
                        new IabHelper.OnIabPurchaseFinishedListener() {
                            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                String msg;
                                if (result.isFailure()) {
                                    // When the store reports the item as already owned, the
                                    // license is restored from inventory, and only if no local
                                    // record exists yet. With a record present, only the failure
                                    // message is shown.
                                    if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                                        msg = "already have a license";
                                        // User has that license, restore it
                                        if(abstractActivity.getRecordMgr().getInAppLicense() == null) {
                                            // just persist
                                            try {
                                                List<String> skus = new ArrayList<String>();
                                                skus.add(MOBILE_LICENSE_NAME);
                                                // Synchronous inventory query with details, run on
                                                // whatever thread delivers the purchase result.
                                                Inventory inventory = mHelper.queryInventory(true, skus);
                                                if(inventory != null) {
                                                    Purchase nsku = inventory.getPurchase(MOBILE_LICENSE_NAME);
                                                    if(nsku != null) {
                                                        saveInAppLicense(abstractActivity, nsku);
                                                        OnePassApp.setAppPurchased(true);
                                                        // Restoring calls continueProcessing directly. A
                                                        // fresh purchase instead reaches it only through the
                                                        // continue button of showPurchaseCompleteDialog.
                                                        helper.continueProcessing();
                                                        LogUtils.logMsg("got purchase object");
                                                        msg = "License already purchased";
                                                        for (int i = 0; i < 2; i++) {
                                                            showToast(abstractActivity, msg);
                                                        }
                                                        LogUtils.logMsg(msg);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                // Any exception from the query or the save leaves
                                                // the purchased flag untouched and does not call
                                                // continueProcessing.
                                                msg = "ERROR WHILE QUERING INVENTORY: " + Utils.getExceptionName(e);
                                                LogUtils.logMsg(msg);
                                                showToast(abstractActivity, msg);
                                            }
                                        }
                                    } else {
                                        msg = "cannot complete in app purchase: " + result.getMessage() + "[" + result.getResponse() + "]";
                                    }
                                    // Both failure kinds end here. The already-owned case shows
                                    // its latest message, so a successful restore reports "License
                                    // already purchased" again.
                                    for (int i = 0; i < 3; i++) {
                                        showToast(abstractActivity, msg);
                                    }
                                    LogUtils.logMsg(msg);
                                }else{  //   Success: after that we receive  purchase object that looks like bellow and we convert it to local record
                                    //    {
                                    //        "orderId":"12999763169054705758.1371079406387615",
                                    //        "packageName":"com.example.app",
                                    //        "productId":"exampleSku",
                                    //        "purchaseTime":1345678900,
                                    //        "purchaseState":0,
                                    //        "developerPayload":"bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ",
                                    //        "purchaseToken":"rojeslcdyyiapnqcynkjyyjh"
                                    //    }
                                    msg= "Completed purchase: "+result.getMessage() + "["+result.getResponse()+"]";
                                    LogUtils.logMsg(msg);
                                    showToast(abstractActivity, msg);
                                    // A success with no purchase object only reports completion;
                                    // no license is saved and the flag is not set.
                                    if(purchase!=null){
                                        msg = "Got purchase object => "+ purchase.getOriginalJson();
                                        LogUtils.logMsg(msg);
                                        // show purchase object data
                                        for(int i=0; i<2; i++) {
                                            showToast(abstractActivity, msg);
                                        }

                                        // convert to local InAppLicense object and hold locally only
                                        try {
                                            // The record is saved before the flag is set and the
                                            // dialog shown. If saving throws, the flag stays as it
                                            // was and no completion dialog appears, so
                                            // helper.continueProcessing is never reached.
                                            saveInAppLicense(abstractActivity, purchase);
                                            OnePassApp.setAppPurchased(true);
                                            showPurchaseCompleteDialog(abstractActivity, helper);
                                        } catch (Exception e) {
                                            msg = "Error : cannot save license:" + Utils.getExceptionName(e);
                                            LogUtils.logMsg(msg);
                                            showToast(abstractActivity, msg);
                                        }
                                    }
                                }
                            }
                        }, null);
            } catch (IabHelper.IabAsyncInProgressException e) {
                // Raised when the helper is still running another async operation. The message
                // goes to the app log file, and the purchase is not retried.
                String msg = "ERROR LAUNCHING PURCHASE FLOW: "+ Utils.getExceptionName(e);
                Utils.saveAppLogToFile(abstractActivity, msg);
                showToast(abstractActivity, msg);
            }
        }else{
            // TODO - move that stuff to separate method and call after some payment ended to refresh new helper and avoid inner recursion for whole method
            mHelper = new IabHelper(abstractActivity, new String(Utils.toByteAr(LICENSE_KEY)));
            // The new helper is stored in mHelper before setup finishes. On success the recursive
            // call finds mSetupDone true and takes the launch branch.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    String msg = (!result.isSuccess() ?
                                "Problem setting up in-app billing: " :
                                "Ready for purchasing: ")
                             + result.getMessage() + " [" + result.getResponse()+ "]";
                    LogUtils.logMsg(msg);
                    showToast(abstractActivity, msg);
                    // a failed setup leaves the helper not set up: trying again from here never ends
                    if (result.isSuccess()) {
                        initPurchaseProcess(abstractActivity, helper);
                    }
                }
            });
        }
    }

    //-------------------------------------------------------------------------------------------------------------
    public static boolean isNaggingRequired(Context context, boolean onAppStartup, int noOfItems) {
        // Stays false when accounts exist; in that case nothing is logged and no nagging time is
        // touched.
        boolean result = false;
        if (!AccountsCollection.hasAccounts()) {  // nagging message is only considered when there are no accounts

            int trialDaysLeft = getTrialDaysLeft();
            String msg = "Nagging required (on appStartup=" +onAppStartup + " noOfItems=" + noOfItems + " trialDaysLeft=" + trialDaysLeft +") ";
            long lastInvocationTimeMsec = MyPreferencesMgr.getLastNaggingTime(context); // Milliseconds since January 1, 1970 UTC
            // The first call only records the current time, so the first prompt can come no sooner
            // than one interval later.
            if (lastInvocationTimeMsec <= 0) {
                // first time asking, just set invocation time
                MyPreferencesMgr.setLastNaggingTime(context);
                result = false;
                msg += naggingRequiredUcase(result) + "  [first time asking, just set invocation time]";
            } else {
                // The due time is the last nagging time plus the phase's interval in calendar
                // days, so it keeps the same time of day.
                Calendar timeOfNextNagging = GregorianCalendar.getInstance();
                timeOfNextNagging.setTimeInMillis(lastInvocationTimeMsec);
                msg += " lastNagging=" + new SimpleDateFormat("MM-dd HH:mm").format(lastInvocationTimeMsec) + " ";

                // Three phases by trial days left: 0 or fewer (expired), 1 to 4 (daily), and 5 or
                // more (every five days). For example, with 3 days left and the last prompt
                // yesterday at 10:00, the result is true from today at 10:00.
                if(trialDaysLeft<=0){  // trial expired
                    timeOfNextNagging.add(Calendar.DAY_OF_YEAR, NAGGING_FREQUENCY_TRIAL_EXPIRED_APP_DAYS);
                    String nextNaggingTimeFmt = new SimpleDateFormat("MM-dd HH:mm:ss").format(timeOfNextNagging.getTimeInMillis());

                    // After the trial, startup never nags. Other calls nag when the item count is
                    // above the limit, whatever the time, or when five days have passed since the
                    // last prompt.
                    if (!onAppStartup){
                        // once in 5 days, or every time when no of items > MAX_NO_OF_ITEMS_ALLOWED
                        result = noOfItems > MAX_NO_OF_ITEMS_ALLOWED || System.currentTimeMillis() >= timeOfNextNagging.getTimeInMillis();
                        msg += naggingRequiredUcase(result) + " [NOT on Startup,  no of items= " + noOfItems +  " TRIAL EXPIRED  time since last nagging=" + (((System.currentTimeMillis() - lastInvocationTimeMsec) / MSEC_IN_DAY)) + " nextNaggingTime should be=" + nextNaggingTimeFmt + "]";
                    }else{
                        // on startup expired notification is not shown
                        result = false;
                        msg += naggingRequiredUcase(result) + " [TRIAL EXPIRED ! on Startup we don't show nagging msg ]";
                    }

                }else if (trialDaysLeft < LAST_DAYS_OF_EXPIRATION_PERIOD) {
                    // daily (last five days)
                    timeOfNextNagging.add(Calendar.DAY_OF_YEAR, NAGGING_FREQUENCY_TRIAL_NOT_EXPIRED_SHORT_DAYS);
                    String nextNaggingTimeFmt = new SimpleDateFormat("MM-dd HH:mm").format(timeOfNextNagging.getTimeInMillis());

                    // Both branches compute the same time check; onAppStartup only changes the
                    // logged text in this phase.
                    if(onAppStartup) {
                        result = System.currentTimeMillis() >= timeOfNextNagging.getTimeInMillis();
                        msg += naggingRequiredUcase(result) + " [on startup, time since last nagging=" + (((System.currentTimeMillis() - lastInvocationTimeMsec) / MSEC_IN_DAY)) + " nextNaggingTime should be=" + nextNaggingTimeFmt + "]";
                    }else {
                        result = System.currentTimeMillis() >= timeOfNextNagging.getTimeInMillis();
                        msg += naggingRequiredUcase(result) + " [not on startup,  no of items= " + noOfItems + " time since last nagging=" + (((System.currentTimeMillis() - lastInvocationTimeMsec) / MSEC_IN_DAY)) + " nextNaggingTime should be=" + nextNaggingTimeFmt + "]";
                    }
                }else {
                    // earlier in the trial - once in 5 days
                    timeOfNextNagging.add(Calendar.DAY_OF_YEAR, NAGGING_FREQUENCY_TRIAL_NOT_EXPIRED_LONG_DAYS);
                    String nextNaggingTimeFmt = new SimpleDateFormat("MM-dd HH:mm").format(timeOfNextNagging.getTimeInMillis());
                    // As in the daily phase, startup and non-startup use the same five-day time
                    // check and differ only in the log text.
                    if(onAppStartup){
                        result = System.currentTimeMillis() >= timeOfNextNagging.getTimeInMillis();
                        msg += naggingRequiredUcase(result) + " [on startup, time since last nagging=" + (((System.currentTimeMillis() - lastInvocationTimeMsec) / MSEC_IN_DAY)) + " nextNaggingTime should be=" + nextNaggingTimeFmt + "]";
                    }else{
                        result = System.currentTimeMillis() >= timeOfNextNagging.getTimeInMillis();
                        msg += naggingRequiredUcase(result) + " [not on startup,  no of items= " + noOfItems + " time since last nagging=" + (((System.currentTimeMillis() - lastInvocationTimeMsec) / MSEC_IN_DAY)) + " nextNaggingTime should be=" + nextNaggingTimeFmt + "]";

                    }
                }
            }
            // This method does not update the nagging time once it is set;
            // showPremiumUpgradeDialog does, so intervals run from the last dialog shown.
            LogUtils.logMsg(msg);
        }
        return  result;
    }
    //-------------------------------------------------------------------------------------------------------------
    public static Dialog showPremiumUpgradeDialog(int noOfItems, final PremiumUpgradeDialogListener listener) {
        if(listener == null || listener.getContext()==null){
            LogUtils.logMsg("context isn't provided for showPremiumUpgradeDialog");
        }
        final Context context = listener.getContext();
        // The dialog has no title and a transparent window background, so the look of
        // upgrade_dialog alone shows.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.upgrade_dialog);

        // keep standard dialog width for tablet layout, for phons we force horizontal margin and calculate depending on phone channge orientation
        final Resources resources = context.getResources();
        // Tablets keep this dimension. Phones take the shorter screen side minus two margins as a
        // cap, so landscape is no wider than portrait. For example, a 1080 px short side and 48 px
        // margins give 984; a 1200 px dimension becomes 984, and 900 stays 900.
        int dialogWidth = resources.getDimensionPixelSize(R.dimen.upgrade_dialog_width);
        if (!OnePassApp.isUsingTabletLayout(context)) {
            DisplayMetrics metrics = resources.getDisplayMetrics();
            int screenWidth = metrics.widthPixels>metrics.heightPixels?metrics.heightPixels:metrics.widthPixels;
            int hMargin = resources.getDimensionPixelSize(R.dimen.upgrade_dialog_horizontal_margin);
            int phoneDialogWidth = screenWidth - 2 * hMargin;
            // in standard mobile screen dialog size occupies all available width
            // however if orientation is changed to landscape width lets restrict it not to be larger than portrait layout
            if (dialogWidth > phoneDialogWidth) {
                dialogWidth = phoneDialogWidth;
            }
        }
        dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView tvUpgradeBannerMsg = (TextView) dialog.findViewById(R.id.upgrade_dialog_banner_msg);
        TextView tvCancelBtn = (TextView) dialog.findViewById(R.id.cancel_button);
        TextView tvBuyBtn = (TextView) dialog.findViewById(R.id.action_button);

        String bannerMsg;
        // Defaults for the trial case: a "later" caption on the cancel button and the trial
        // background, unless a branch below overrides them.
        int cancelCaptionResourceId = R.string.premium_later_lbl;
        int bannerMsgBackgroundResourceId = R.color.upgrade_trial_notice_bkg;

        // check if purchase done
        if (OnePassApp.isAppPurchased()) {
            // Purchased app: the unlocked message, no buy button, and a continue caption, so
            // either button press reports ACTION_CONTINUE.
            bannerMsg = context.getString(R.string.premium_features_unlocked_msg);
            tvBuyBtn.setVisibility(View.GONE); // hide Buy button
            cancelCaptionResourceId = R.string.continue_setup_lbl;
            bannerMsgBackgroundResourceId = R.color.upgrade_purchased_bkg;

            // no active accounts
        } else if (!AccountsCollection.hasActiveAccount()) {
            // if trial days left then say 'premium features unlocked for X days'
            if(getTrialDaysLeft() > 0){
                // While the trial runs, the remaining day count is put into the banner text.
                bannerMsg = Utils.getStringWithParams(context.getString(R.string.premium_features_days_msg), "" + getTrialDaysLeft());
            } else {
                // elsif 25 or more items added
                if(noOfItems>=MAX_NO_OF_ITEMS_ALLOWED){
                    // Buy only app mode
                    bannerMsgBackgroundResourceId = R.color.upgrade_trial_ended_bkg;
                    // Buy-only mode: the trial has ended and the item limit is reached. The
                    // premium_cancel_lbl caption is what later maps the cancel button to
                    // ACTION_CANCEL.
                    bannerMsg = context.getString(R.string.premium_features_buy_msg);
                    cancelCaptionResourceId = R.string.premium_cancel_lbl;
                } else {
                    // The trial has ended but the item count is below the limit, so a different
                    // message is shown without switching to buy-only.
                    bannerMsg = context.getString(R.string.premium_features_items_msg);
                }
            }

        } else { // else - 'premium features unlocked for teams
            // Reached when the app is not purchased but an active account exists; like the
            // purchased case, it hides the buy button.
            bannerMsg = context.getString(R.string.premium_features_teams_msg);
            tvBuyBtn.setVisibility(View.GONE); // hide Buy button
            cancelCaptionResourceId = R.string.continue_setup_lbl;
            bannerMsgBackgroundResourceId = R.color.upgrade_purchased_bkg;
        }

        tvUpgradeBannerMsg.setText(bannerMsg);
        tvUpgradeBannerMsg.setBackgroundResource(bannerMsgBackgroundResourceId);

        // Final copy of the chosen caption so the anonymous listener can decide between cancel and
        // continue.
        final int bannerCaptionResId = cancelCaptionResourceId;

        // One listener serves both buttons. The buy button gives ACTION_BUY. The cancel button
        // gives ACTION_CANCEL only in buy-only mode and ACTION_CONTINUE otherwise. The dialog is
        // dismissed before the listener is told.
        View.OnClickListener onBtnClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                listener.onDialogAction((v.getId() == R.id.action_button) ? UpgradeDialogActionEnum.ACTION_BUY :
                        ((bannerCaptionResId == R.string.premium_cancel_lbl) ? UpgradeDialogActionEnum.ACTION_CANCEL :
                                UpgradeDialogActionEnum.ACTION_CONTINUE));
            }
        };

        tvCancelBtn.setText(context.getString(cancelCaptionResourceId));
        tvCancelBtn.setOnClickListener(onBtnClickListener);
        tvBuyBtn.setText(R.string.premium_buy_now_lbl);
        tvBuyBtn.setOnClickListener(onBtnClickListener);

        // The nagging time is recorded right after showing, whichever banner was chosen. Every
        // display therefore restarts the interval that isNaggingRequired measures.
        dialog.show();

        // last dialog invocation time KEEP!
        MyPreferencesMgr.setLastNaggingTime(listener.getContext());

        return dialog;
    }

    //-------------------------------------------------------------------------------------------------------------
    public static Dialog showPurchaseCompleteDialog(final Context context, final PremiumUpgradeDialogHelper helper) {
        // Shown after a fresh purchase is saved; the caller decides what follows through helper.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.upgrade_complete_dialog);

        // Only tablets get an explicit width; on phones the window keeps the size the layout gives
        // it.
        if (OnePassApp.isUsingTabletLayout(context)) {
           // keep standard dialog width for tablet layout.
           dialog.getWindow().setLayout((int)context.getResources().getDimension(R.dimen.upgrade_dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        View.OnClickListener onBtnClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // A null helper is allowed; the button then only closes the dialog.
                if( helper != null){
                    helper.continueProcessing();
                }
            }
        };

        dialog.findViewById(R.id.continue_button).setOnClickListener(onBtnClickListener);
        dialog.show();

        return dialog;
    }

    //-------------------------------------------------------------------------------------------------------------
    public static void querySku(Context context) {
        // Reports owned products, product details and purchase history through the log and debug
        // toasts. It relies on mHelper having been set up earlier.
        if(!Utils.isNetworkAvailable(context)){
            ActivityHelper.showToast(context, R.string.ConnectionFailedMsg);
        }
        List<String> skus = new ArrayList<String>();
        skus.add(MOBILE_LICENSE_NAME);
        try {
            // Blocking query on the calling thread that also asks for product details. Any
            // exception it throws, or one from the code below, ends in the catch block.
            Inventory inventory = mHelper.queryInventory(true, skus);
            if(inventory == null){
                LogUtils.logMsg("ERROR: Cannot get inventory data for nsku ("+MOBILE_LICENSE_NAME+") ");
            }else {
                // show list of owned skus
                List<String> ownedSkus = inventory.getAllOwnedSkus();

                // Builds a comma-separated list such as "OWNED SKUS:a,b"; with one owned product
                // no comma is added.
                String msg = "";
                if (ownedSkus != null && !ownedSkus.isEmpty()) {
                    msg += "OWNED SKUS:";
                    for (int i = 0; i < ownedSkus.size(); i++) {
                        msg += ownedSkus.get(i);
                        if (i < (ownedSkus.size() - 1)) {
                            msg += ",";
                        }
                    }
                } else {
                    msg += "Not owned any skus";
                }

                // show selected sku details
                SkuDetails skuMobileLicense = inventory.getSkuDetails(MOBILE_LICENSE_NAME);
                // msg is replaced by a summary that wraps the owned list and adds price, id,
                // title, description and type of the license product.
                msg = "AllOwnedSkus => [" + msg + "]  " + "\nsku (" + MOBILE_LICENSE_NAME + ")  " + "\nPRICE=" + skuMobileLicense.getPrice() + " " + "\nsku=" + skuMobileLicense.getSku() + " " + "\ntitle = " + skuMobileLicense.getTitle() + " " + "\ndescription = " + skuMobileLicense.getDescription() + " " + "\ntype = " + skuMobileLicense.getType();
                for (int i = 0; i < 2; i++) {
                    showToast(context, msg);
                }
                LogUtils.logMsg(msg);

                // history
                List<Purchase> purchases = inventory.getAllPurchases();
                if (purchases != null && !purchases.isEmpty()) {
                    for (Purchase p : purchases) {
                        // Purchase JSON is appended to the summary built above. With no purchases
                        // the whole message is replaced.
                        msg += "purchase=>" + p.getOriginalJson() + "\n";
                    }
                } else {
                    msg = "No purchases found";
                }
                LogUtils.logMsg(msg);

                for (int i = 0; i < 2; i++) {
                    showToast(context, msg);
                }
            }
        } catch (Exception e) {
            // Query and parsing failures are only logged and toasted; nothing is changed locally.
            String msg = "ERROR WHILE QUERING INVENTORY: "+ Utils.getExceptionName(e);
            showToast(context, msg);
            LogUtils.logMsg(msg);
        }
    }
    //--------------------------------------------------------------------------------------------------------------
    public static void queryInventory(final AbstractActivity abstractActivity) {
        // Called from the setup callback of initIabHelper once setup has succeeded. It cleans
        // pending subscription uploads and restores the license record.
        List<String> skus = new ArrayList<String>();
        skus.add(MOBILE_LICENSE_NAME);

        try {
            mHelper.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    // Only a null inventory is treated as failure; the IabResult is not examined
                    // otherwise.
                    if(inventory == null){
                        LogUtils.logMsg("ERROR: Cannot get inventory data for sku ("+MOBILE_LICENSE_NAME+") ");
                    }else{
                        // drop pending subscription uploads that have no matching purchase (same token) in the inventory
                        List<GooglePlaySubscription> playSubscriptionList = MyPreferencesMgr.getPlaySubscriptionPendingUpload(abstractActivity);
                        if(!playSubscriptionList.isEmpty()){
                            for(GooglePlaySubscription sub : playSubscriptionList){
                                Purchase purchase = inventory.getPurchase(sub.mSku);
                                if(purchase!=null){
                                    // Tokens match without regard to case. A pending upload whose
                                    // product has a purchase with another token is removed, just
                                    // like one with no purchase at all.
                                    if(purchase.mToken.equalsIgnoreCase(sub.mToken)){
                                        // valid purchase, keep it
                                    }else{
                                        // Invalid purchase for this token - this should not happen but in case.... all invalid subscriptions just delete
                                        MyPreferencesMgr.removePlaySubscriptionPendingUpload(abstractActivity, sub);
                                    }
                                }else {
                                    // Invalid purchase for this token - this should not happen but in case.... all invalid subscriptions just delete
                                    MyPreferencesMgr.removePlaySubscriptionPendingUpload(abstractActivity, sub);
                                }
                            }
                        }

                        // If the license purchase is present, the local record is written again
                        // and the flag set each time this query runs.
                        Purchase consumedSku = inventory.getPurchase(MOBILE_LICENSE_NAME);
                        if(consumedSku == null) {
                            // An absent purchase leaves the local record and the purchased flag as
                            // they were; only revokePurchase clears them.
                            LogUtils.logMsg("License not yet purchased");
                            InAppUtils.showToast(abstractActivity, "License not yet purchased");
                        } else{
                            try {
                                // A save failure skips setting the flag, and the catch below
                                // reports it.
                                InAppLicense license = saveInAppLicense(abstractActivity, consumedSku);
                                OnePassApp.setAppPurchased(true);
                                LogUtils.logMsg(" got purchase object => "+ consumedSku.getOriginalJson());
                                // show  license data
                                String msg = "License already purchased =>  \n"+ license.printLicense();
                                for(int i=0; i<2; i++){
                                    InAppUtils.showToast(abstractActivity, msg);
                                }
                                LogUtils.logMsg(msg);
                            } catch (Exception e) {
                                String msg = "ERROR WHILE QUERYING INVENTORY: " + Utils.getExceptionName(e);
                                LogUtils.logMsg(msg);
                                showToast(abstractActivity, msg);
                            }
                        }
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            String msg = "ERROR WHILE QUERYING INVENTORY: "+Utils.getExceptionName(e);
            Utils.saveAppLogToFile(abstractActivity, msg);
            showToast(abstractActivity, msg);
        }
    }
    //--------------------------------------------------------------------------------------------------------------
    public static void showLicense(AbstractActivity abstractActivity) {
       // get existing license - if any lisense was saved
        InAppLicense license = abstractActivity.getRecordMgr().getInAppLicense();
        String msg;
        // Reads only the locally saved record; the store is not queried.
        if(license == null){
            msg = "No license available";
        } else {
            msg = "License=>"+license.printLicense();
        }
        for(int i=0; i < 3; i++){
            showToast(abstractActivity, msg);
        }
        LogUtils.logMsg(msg);
    }
    //--------------------------------------------------------------------------------------------------------------
    public static void revokePurchase(final AbstractActivity abstractActivity) {
        // Consumes the license purchase so it can be bought again, and clears the local record and
        // purchased flag.
        if(!Utils.isNetworkAvailable(abstractActivity)){
            ActivityHelper.showToast(abstractActivity, R.string.ConnectionFailedMsg);
            return;
        }
        List<String> skus = new ArrayList<String>();
        skus.add(MOBILE_LICENSE_NAME);
        try {
            // Blocking inventory query; its exceptions, and any raised while starting the consume,
            // are handled by the outer catch.
            Inventory inventory = mHelper.queryInventory(true, skus);
            if(inventory == null){
                LogUtils.logMsg("ERROR: Cannot get inventory data for nsku ("+MOBILE_LICENSE_NAME+") ");
            }else {
                Purchase consumedSku = inventory.getPurchase(MOBILE_LICENSE_NAME);
                // With no purchase in the store, the local record is deleted at once and the flag
                // cleared, with no consume call.
                if(consumedSku == null) {
                    // just delete local license
                    abstractActivity.getRecordMgr().deleteInAppLicense();
                    OnePassApp.setAppPurchased(false);
                    LogUtils.logMsg("License not yet purchased...");
                    showToast(abstractActivity, "License not yet purchased...");
                } else{
                    // Consumption is asynchronous; msg is a field of the listener so each branch
                    // of the callback can set it.
                    mHelper.consumeAsync(consumedSku, new IabHelper.OnConsumeFinishedListener() {
                        String msg;
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            if (result.isSuccess()) {
                                try {
                                    // The local record is deleted and the flag cleared only after
                                    // the store confirms consumption. A failed consume leaves both
                                    // in place.
                                    msg = "purchase consumed result=" + result.getMessage() + "[" + result.getResponse() + "]" + purchase.getOriginalJson();

                                    // delete local record
                                    abstractActivity.getRecordMgr().deleteInAppLicense();
                                    OnePassApp.setAppPurchased(false);

                                    LogUtils.logMsg(msg);
                                    for(int i=0; i < 4; i++){
                                        showToast(abstractActivity, msg);
                                    }
                                } catch (Exception e) {
                                    msg = "cannot delete license record=>" + Utils.getExceptionName(e);
                                    LogUtils.logMsg(msg);
                                    showToast(abstractActivity, msg);
                                }
                            } else {
                                msg = "Cannot consume purchase:" + result.getMessage() + "[" + result.getResponse() + "]";
                                LogUtils.logMsg(msg);
                                showToast(abstractActivity, msg);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Covers failures of the synchronous query or of starting the consume; local state is
            // unchanged in that case.
            String msg = "ERROR revoking license: " +Utils.getExceptionName(e);
            LogUtils.logMsg(msg);
            showToast(abstractActivity, msg);
        }
    }
    //--------------------------------------------------------------------------------------------------------------
    private static void showToast(Context context, String msg) {
        // Every debug message in this class passes through here, so this flag alone decides
        // whether any of them is shown.
        if(SHOW_IN_APP_DEBUG_TOAST) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }
    //--------------------------------------------------------------------------------------------------------------
    public static boolean isProFeaturesAvailable(int noOfItems){
        // Pro features are open when the app is purchased, when an active account exists, or while
        // the trial rules allow them.
        return OnePassApp.isAppPurchased() || AccountsCollection.hasActiveAccount() || isProFeaturesTrialActive(noOfItems);
    }

    //--------------------------------------------------------------------------------------------------------------
    public static boolean isProFeaturesTrialActive(int noOfItems){
        // The trial counts as active while days remain or the item count is under the limit. An
        // expired trial with 10 items gives true; 30 days left with 100 items gives true; an
        // expired trial with 25 items gives false.
        return getTrialDaysLeft() > 0 || noOfItems < MAX_NO_OF_ITEMS_ALLOWED;
    }

    //--------------------------------------------------------------------------------------------------------------
    public enum UpgradeDialogActionEnum {
        /**
         * Results passed to PremiumUpgradeDialogListener; the mapping from buttons is in
         * showPremiumUpgradeDialog.
         */
        ACTION_CANCEL, ACTION_CONTINUE, ACTION_BUY
    }
    //--------------------------------------------------------------------------------------------------------------
    private static String naggingRequiredUcase(boolean result){
        // Formats a boolean for the nagging log, for example true becomes " =>TRUE<= ".
        return " =>" + (result+"").toUpperCase() + "<= ";
    }

    //--------------------------------------------------------------------------------------------------------------
    private static InAppLicense saveInAppLicense(AbstractActivity abstractActivity, Purchase purchase) throws Exception {
        // convert to local InAppLicense object and hold locally only
        InAppLicense license = new InAppLicense();
        // Copies the purchase fields one by one into a new local license object.
        license.mDeveloperPayload = purchase.getDeveloperPayload();
        license.mOrderId = purchase.getOrderId();
        license.mPackageName = purchase.getPackageName();
        license.mPurchaseState = purchase.getPurchaseState();
        license.mPurchaseTime = purchase.getPurchaseTime();
        license.mPurchaseToken = purchase.getToken();
        license.mProductId = purchase.getSku();

        // The record is then saved through the activity's record manager. Any exception from the
        // save reaches the caller, and every caller catches it and skips setting the purchased
        // flag.
        LogUtils.logMsg(" got purchase object => "+ purchase.getOriginalJson());
        // save license record
        abstractActivity.getRecordMgr().saveInAppLicense(license);

        // log saved license
        LogUtils.logMsg("Saved license=>  \n" + license.printLicense());
        // The returned license lets queryInventory print what was saved without reading it back.
        return license;
    }
}
