/*
 * Shows the premium status in settings as a banner, plus a buy button that starts the purchase
 * flow. The layout is inflated once and the button is wired in onViewCreated. The banner text and
 * colour are worked out again on every onResume, so a purchase or trial change shows when the user
 * comes back. Each time the view is created, the stored last nagging time is also updated.
 */
package com.landeria.onepassword.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.inapp.InAppUtils;
import com.landeria.onepassword.inapp.PremiumUpgradeDialogHelper;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.Utils;

public class SettingsPremiumFrag extends Fragment {
    @Override
    public
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_premium_frag, container, false);
    }

    @Override
    public
    void onViewCreated(View view, Bundle savedInstanceState) {

        // The cast assumes the host is an AbstractActivity, which PremiumUpgradeDialogHelper
        // needs. Any other host throws ClassCastException here.
        final AbstractActivity activity = (AbstractActivity)getActivity();

        TextView actionBtn = (TextView)view.findViewById(R.id.action_button);
        actionBtn.setText(R.string.premium_buy_now_lbl);
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new helper is built on each click, and ACTION_BUY makes it call
                // InAppUtils.initPurchaseProcess with this activity.
                new PremiumUpgradeDialogHelper(activity).onDialogAction(InAppUtils.UpgradeDialogActionEnum.ACTION_BUY);
            }
        });

        MyPreferencesMgr.setLastNaggingTime(activity);
    }

    @Override
    public void onResume() {
        super.onResume();

        View view = getView();
        TextView bannerMsgTv = (TextView)view.findViewById(R.id.upgrade_dialog_banner_msg);
        TextView actionBtn = (TextView)view.findViewById(R.id.action_button);

        String sMsg;
        int backgroundResId;
        // The branches are tested in order and the first match wins: purchase, then active
        // account, then trial days, then item count. Only the first two hide the buy button.
        // Example: not purchased, no active account, 0 trial days and 10 items gives the items
        // message on the trial-notice colour.
        if (OnePassApp.isAppPurchased()) {
            sMsg = getString(R.string.premium_features_unlocked_msg);
            actionBtn.setVisibility(View.GONE);
            backgroundResId = R.color.upgrade_purchased_bkg;
        } else if (AccountsCollection.hasActiveAccount()) {
            sMsg = getString(R.string.premium_features_teams_msg);
            actionBtn.setVisibility(View.GONE);
            backgroundResId = R.color.upgrade_purchased_bkg;
        } else if (InAppUtils.getTrialDaysLeft() > 0) {
            // The day count is passed as a string into the message pattern; for example, 5 days
            // left inserts "5".
            sMsg = Utils.getStringWithParams(getString(R.string.premium_features_days_msg), "" + InAppUtils.getTrialDaysLeft());
            backgroundResId = R.color.upgrade_trial_notice_bkg;
        } else if (OnePassApp.getNoOfItems() < 25) {
            sMsg = getString(R.string.premium_features_items_msg);
            backgroundResId = R.color.upgrade_trial_notice_bkg;
        } else {
            sMsg = getString(R.string.premium_features_buy_msg);
            backgroundResId = R.color.upgrade_trial_ended_bkg;
        }

        bannerMsgTv.setText(sMsg);
        bannerMsgTv.setBackgroundResource(backgroundResId);
    }
}
