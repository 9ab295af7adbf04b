/*
 * Adds OPVault sync prompts to the sync callbacks: asking for a password with a hint, asking
 * whether to merge, and reporting cancellation.
 */
package com.landeria.onepassword.sync.action;

import android.os.Handler;

import com.landeria.onepassword.sync.result.SyncResult;

public interface SyncActionOpvIface extends SyncActionIface {

    void onPwdRequested( Handler delegate, String hint );

    void onAskingForMerge(Handler handler);

    void onCancelSync(SyncResult syncResult);

}
