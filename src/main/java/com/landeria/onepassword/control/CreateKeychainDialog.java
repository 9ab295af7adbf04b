/*
 * A non-cancelable progress dialog that starts keychain creation in its constructor and follows it
 * through local sync-started and sync-stopped broadcasts. On a successful stop it saves the
 * keychain location, path and sync-enabled flag to preferences. finishWithSuccess then delays
 * finishAction, which unregisters the receiver and finishes the host activity with a result asking
 * its parent to close as well. On failure the dialog switches to error mode and shows the sync
 * result's final message.
 */
package com.landeria.onepassword.control;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.Window;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.sync.result.SyncResult;

public class CreateKeychainDialog extends CustomProgressDialog implements DialogInterface.OnClickListener {

    /**
     * Path handed to keychain creation in the constructor.
     */
    String mKeychainPath;
    /**
     * Saved to preferences on success; also decides whether creation runs locally.
     */
    Enumerations.KeychainLocationEnum mKeychainLocationEnum;

    // Listens to the sync started/stopped broadcasts
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Sync-started broadcast: replaces the message with the vault-creating text.
            if("_%BROADCAST_SYNC_STARTED%_".equals(action)){
                setMessage(mContext.getString(R.string.CreatingVaultMsg));

            }else if("_%BROADCAST_SYNC_STOPPED%_".equals(action)) {
                // The stop broadcast carries a SyncResult under "SYNC_DATA"; its status selects
                // success handling, error mode or nothing.
                SyncResult syncResult = (SyncResult)intent.getSerializableExtra("SYNC_DATA");
                switch (syncResult.getSyncStatus()) {
                    case SUCCESS:
                        MyPreferencesMgr.setKeychainFileLocationEnum(mContext, mKeychainLocationEnum);
                        // The saved path comes from the sync result, not from mKeychainPath.
                        MyPreferencesMgr.setKeychainFilePath(mContext, syncResult.getKeychainPath());
                        MyPreferencesMgr.setSyncEnabled(mContext, true);
                        finishWithSuccess();
                        break;
                    case FAILED:
                        getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                        switchToErrorMode(syncResult.getFinalMsg());
                        break;
                    default:
                        break;
               }
               // Any stop broadcast ends listening, whatever its status.
               LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
            }
        }
    };


    public CreateKeychainDialog(Activity context, String keychainPath, Enumerations.KeychainLocationEnum keychainLocationEnum){
        super(context);
        this.setCancelable(false);
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mKeychainLocationEnum = keychainLocationEnum;
        mKeychainPath = keychainPath;
        // Replaces the buttons set by the superclass, so both now go to this class's onClick,
        // which only dismisses.
        setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.OkBtn), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.CancelBtn), this);
        // register broadcast receiver to listen to sync started and stopped actions
        IntentFilter filter = new IntentFilter("_%BROADCAST_SYNC_STARTED%_");
        filter.addAction("_%BROADCAST_SYNC_STOPPED%_");
        // Registered before creation is launched below, so broadcasts sent as soon as creation
        // starts reach the receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver, filter);
        // start keychain creation
        ActivityHelper.launchKeychainCreationIfSet(context, keychainPath, keychainLocationEnum == Enumerations.KeychainLocationEnum.KEYCHAIN_LOCALLY);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Either button just closes the dialog; the superclass's diagnostic-viewer action is not
        // used here.
        dismiss();
    }

    @Override
    public void show(){
        super.show();
        // The superclass hides the positive and negative buttons; this also hides the neutral one.
        getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
    }

    @Override
    public void finishAction(){
        // Runs from the delayed success step of finishWithSuccess, before the dialog is dismissed.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        ((Activity)mContext).setResult(CommonConstants.RESULT_CODE_FINISH_ACTIVITY, new Intent().putExtra("propagateClosureToParent", true));
        ((Activity)mContext).finish();
    }

}
