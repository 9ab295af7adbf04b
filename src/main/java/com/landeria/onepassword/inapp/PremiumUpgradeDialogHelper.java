/*
 * Handles the choices from the upgrade dialog for one activity. Buy starts the in-app purchase
 * with this helper as listener; continue and cancel only log a message. The helper also gives its
 * activity to the purchase code as the Context.
 */
package com.landeria.onepassword.inapp;

import android.content.Context;

import com.landeria.onepassword.activity.AbstractActivity;
import com.landeria.onepassword.support.LogUtils;

public class PremiumUpgradeDialogHelper implements InAppUtils.PremiumUpgradeDialogListener {
    private AbstractActivity mActivity;

    public PremiumUpgradeDialogHelper(AbstractActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onDialogAction(InAppUtils.UpgradeDialogActionEnum udae) {
        // With a null activity, every action does nothing.
        if (mActivity != null) {
            switch (udae) {
                case ACTION_BUY:
                    // The helper passes itself, so the purchase code gets the activity through
                    // getContext.
                    InAppUtils.initPurchaseProcess(mActivity, this);
                    break;
                case ACTION_CONTINUE:
                    continueProcessing();
                    break;
                case ACTION_CANCEL: {
                    LogUtils.logMsg("dialog cancelled in" + mActivity.getClass().getSimpleName());
                }
                break;
            }
        }
    }

    public void continueProcessing() {
        LogUtils.logMsg("continue processing in" + mActivity.getClass().getSimpleName());
    }

    @Override
    public Context getContext() {
        return mActivity;
    }
}
