/*
 * Background task that asks the account's sync session to remove MFA with a DeleteMfa command,
 * then reports success or failure to the account activity. Any failure, including a missing
 * session, goes to handleError, which marks the task failed and clears every session.
 */
package com.landeria.onepassword.b5.mfa;

import com.landeria.onepassword.activity.B5AccountActivity;
import com.landeria.onepassword.b5.collection.B5SessionCollection;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.b5.sync.command.DeleteMfa;

public class DisableMfaTask extends MfaTaskAbs {

    public DisableMfaTask(B5AccountActivity accountActivity) {
        super(accountActivity);
    }

    @Override
    protected Void doInBackground(Void... nothing) {
        try {
            B5Session session = B5SessionCollection.getSyncSession(mAccount.mId);
            // With no sync session nothing can be sent, so the task is recorded as ended in error
            // through handleError.
            if (session != null) {
                DeleteMfa deleteMfa = new DeleteMfa(mAccountActivity, mAccount.mServer, session);
                // Passing this task as the monitor lets the command write its progress into this
                // task's log buffer.
                deleteMfa.execute(this);
                if (!deleteMfa.hasError()) {
                    updateProgress(null, "Disabled MFA successfully");
                } else {
                    deleteMfa.throwError();
                }
            } else {
                throw new Exception("No sync session for account");
            }
        } catch (Exception ex) {
            handleError(ex);
        }

        return null;
    }

    protected void returnResultToUI() {
        // In the shown code only handleError sets mEndedInError, so false here means the command
        // finished without error.
        mAccountActivity.onMfaDisabled(mEndedInError);
    }
}
