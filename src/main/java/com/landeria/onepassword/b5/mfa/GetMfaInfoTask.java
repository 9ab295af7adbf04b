/*
 * Background task that fetches the account's MFA configuration with a GetMfaConfig command and
 * tells the activity whether MFA can be turned off and whether it is enforced. doInBackground
 * fills two fields, which returnResultToUI reads on the UI thread after MfaTaskAbs.onPostExecute
 * has saved the log.
 */
package com.landeria.onepassword.b5.mfa;

import com.landeria.onepassword.activity.B5AccountActivity;
import com.landeria.onepassword.b5.collection.B5SessionCollection;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.b5.sync.command.GetMfaConfig;

public class GetMfaInfoTask extends MfaTaskAbs {
    private boolean mCanDisableMfa;
    private boolean isMfaEnforced;

    public GetMfaInfoTask(B5AccountActivity accountActivity) {
        super(accountActivity);
    }

    @Override
    protected Void doInBackground(Void... nothing) {
        // Skips all work when onPreExecute has cancelled the task because the account was null.
        if (isCancelled())
            return null;

        try {
            B5Session session = B5SessionCollection.getSyncSession(mAccount.mId);
            // With no session, both flags stay false and no error is recorded.
            if (session != null) {
                GetMfaConfig getMfaConfig = new GetMfaConfig(mAccountActivity, mAccount.mServer, session);
                getMfaConfig.execute(this);
                if (!getMfaConfig.hasError()) {
                    updateProgress(null, "Done. HasMfa:" + (getMfaConfig.hasMfa() ? "T" : "F")
                            + "|canDisable:" + (getMfaConfig.canDisableAll() ? "T" : "F"));
                    // Only true when MFA exists and can be disabled, so hasMfa false gives false
                    // even when canDisableAll is true.
                    mCanDisableMfa = getMfaConfig.canDisableAll() && getMfaConfig.hasMfa();
                    isMfaEnforced = getMfaConfig.isEnforced();
                } else {
                    getMfaConfig.throwError();
                }
            }
        } catch (Exception ex) {
            handleError(ex);
        }

        return null;
    }

    protected void returnResultToUI() {
        mAccountActivity.onMfaCheckCompleted(mCanDisableMfa, mEndedInError, isMfaEnforced);
    }
}
