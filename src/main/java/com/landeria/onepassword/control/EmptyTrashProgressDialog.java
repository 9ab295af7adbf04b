/*
 * Shows a progress dialog while the trash is emptied for the primary vault, one account, one vault
 * or all vaults, then reports success or an error. The constructor decides which case applies and
 * registers a local broadcast receiver. show() starts the work, and the receiver reacts to
 * sync-stopped broadcasts by finishing or switching to error mode. In the all-vaults case, primary
 * trashing runs first, and its stop event starts the trashing of the remaining vaults. dismiss()
 * unregisters the receiver and writes the collected diagnostic messages to the app log file.
 */
package com.landeria.onepassword.control;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.AbstractActivity;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.activity.DiagnosticViewerActivity;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.result.SyncResult;

public class EmptyTrashProgressDialog extends CustomProgressDialog implements DialogInterface.OnClickListener  {
	
	private boolean mAllVaults = false;
	private String mSelectedAccountUuid = null;
	private VaultB5 mVaultB5 = null;
	private boolean mPrimaryOnly = false;
	private LocalBroadcastManager mLocalBroadcastMgr;
	private RecordMgrOpv mRecordMgrOpv;
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			SyncResult syncResult = null;
			// The result is optional; without it, syncStatus stays null and each branch treats the
			// run as not successful.
			if (intent.hasExtra("SYNC_DATA")) {
				syncResult = (SyncResult) intent.getSerializableExtra("SYNC_DATA");
			}
			Enumerations.SyncStatusEnum syncStatus =  syncResult != null ? syncResult.getSyncStatus() : null;
			
			if ( "_%BROADCAST_SYNC_STOPPED%_".equals(action) ) {
				// For primary-only trashing, this stop event is the end, and only a SUCCESS status
				// counts as done.
				if (!mAllVaults) {
						
						mDRMsgs .append("\nBROADCAST_SYNC_STOPPED success:" + mCompletedWithSuccess + "\nCompleted primary vault trashing" );
						if (syncStatus != null && syncStatus == Enumerations.SyncStatusEnum.SUCCESS ) {
							finishWithSuccess();
						}else {
							switchToErrorMode(R.string.EmptyingTrashErrorDialogMsg);
						}	
				}else {
					// Start trashing other account vaults. 
					ActivityHelper.launchEmptyTrashAction(mContext, null, null);
				}
			}else if ( "_%BROADCAST_B5_SYNC_STOPPED%_".equals(action) ) {
				
				if (syncStatus != null) {
					
					mDRMsgs .append("\nEmpty trash completed for ");
					// The log names the most specific target: a vault UUID if present, otherwise
					// the account, otherwise all vaults.
					if (!TextUtils.isEmpty(syncResult.getEmptyTrashVaultUuid())) {
						mDRMsgs .append("Vault: ").append(syncResult.getEmptyTrashVaultUuid());
								
					}else if (!TextUtils.isEmpty(syncResult.getEmptyTrashAccountUuid())) {
						mDRMsgs .append("Account: ").append(syncResult.getEmptyTrashAccountUuid());
					}else {
						mDRMsgs .append("All Vaults");
					}
					
					// Any other status leaves the dialog showing, waiting for a later broadcast.
					switch (syncStatus) {
						case B5_EMPTY_TRASH_SUCCESS:
							finishWithSuccess();
							break;
						case FAILED:
						case B5_EMPTY_TRASH_FAILED:
							switchToErrorMode();
							break;	
					}
				}else {
					switchToErrorMode();
				}
				
			}		
		}
	};
	
	public EmptyTrashProgressDialog(AbstractActivity ctx, boolean allVaults, String accountUuid, VaultB5 vaultB5) {
		super(ctx);
		
		mContext = ctx;
		mAllVaults = allVaults;
		// When an account is given, the whole account is trashed and any vault argument is
		// dropped.
		mSelectedAccountUuid = accountUuid != null ? accountUuid : null; // will empty trash for all vaults in the account
		mVaultB5 = accountUuid != null ? null : vaultB5; // ignored when an account is selected
		// With no flag, account or vault given (false, null, null), only the primary vault is
		// trashed.
		mPrimaryOnly = !allVaults && accountUuid == null && vaultB5 == null;
		mRecordMgrOpv = ctx .getRecordMgr();
		
		// The receiver is registered here, so the dialog hears results even before show();
		// dismiss() is where it is removed.
		IntentFilter iFilter = new IntentFilter("_%BROADCAST_SYNC_STARTED%_");
		iFilter .addAction("_%BROADCAST_SYNC_STOPPED%_");
		iFilter .addAction("_%BROADCAST_REFRESH_VIEW%_");
		iFilter .addAction("_%BROADCAST_B5_SYNC_STOPPED%_");
		
		mLocalBroadcastMgr = LocalBroadcastManager.getInstance(mContext);
		mLocalBroadcastMgr.registerReceiver(mReceiver, iFilter);
		
		setMessage(ctx .getString(R.string.TrashingMsg));
		
		// Both buttons are hidden again in show(); the positive button opens the diagnostics
		// viewer, and either button dismisses the dialog.
		setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(R.string.ContactSupportBtn), this);
		setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getString(R.string.CancelBtn), this);
		
		mDRMsgs .append("Trashing allVaults: ")	 .append(mAllVaults) 
			.append(", vault: ")	 .append(mVaultB5 != null ? mVaultB5.mUuid + " (" + mVaultB5.mId +")" : "NULL")
			.append(", accountUuid: ")	 .append(mSelectedAccountUuid != null ? mSelectedAccountUuid : "NULL");
	
	}
	
	private void switchToErrorMode() {
		switchToErrorMode(R.string.EmptyingTrashErrorDialogMsg);
	}

    @Override
    public void dismiss() {
    	// Unregistering first stops late broadcasts from acting on a dialog that is already
    	// closed.
    	mLocalBroadcastMgr.unregisterReceiver(mReceiver);
    	
    	// Save logs to trace errors in the future if needed
    	Utils .saveAppLogToFile(mContext, mDRMsgs.toString());
    	
        super.dismiss();
    }
    
    @Override
    protected void finishAction(){
    	// Asks listening screens to reload, so the emptied trash is no longer shown.
    	mLocalBroadcastMgr.sendBroadcast(new Intent("_%BROADCAST_REFRESH_VIEW%_"));
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == AlertDialog.BUTTON_POSITIVE) {
			mContext.startActivity(new Intent(mContext, DiagnosticViewerActivity.class));
		}
		
		dismiss();
	}
	
	public void show() {
		super.show();
		
		getButton(AlertDialog.BUTTON_POSITIVE) .setVisibility(View.GONE);
		getButton(AlertDialog.BUTTON_NEGATIVE) .setVisibility(View.GONE);
		
		boolean isPrimaryAllVaults = MyPreferencesMgr.isPrimaryInAllVaults(mContext);
		// The primary vault is trashed locally and then force-synced whenever it takes part; the
		// SYNC_STOPPED that follows drives either the finish or the B5 phase.
		if (mPrimaryOnly || (mAllVaults && !MyPreferencesMgr.isB5OnlyMode(mContext) && isPrimaryAllVaults)){
			 
			// Primary vault only or all vaults in case primary is a part of "All B5 wallets" mode. 
			try {
				mRecordMgrOpv .emptyTrash();
				ActivityHelper.launchForceSyncAll(mContext);
				
			}catch (Exception ex) {
				// A local failure goes straight to error mode, and no sync is launched.
				switchToErrorMode();
			}
			
		}else if (mSelectedAccountUuid != null) {
			// With an account UUID and no vault UUID, the action covers every vault in that
			// account.
			ActivityHelper.launchEmptyTrashAction(mContext, null, mSelectedAccountUuid);
		}else if (mVaultB5 != null) {
			ActivityHelper.launchEmptyTrashAction(mContext, mVaultB5 .mUuid, null);
		}else if(mAllVaults) {
			// Reached only when the primary was not handled above, so trashing covers the B5
			// vaults alone.
			if(MyPreferencesMgr.isB5OnlyMode(mContext) || !isPrimaryAllVaults) {
				// Only for B5 wallets. May happen in case of 'All B5 wallets Mode' or in case when not all wallets are a part of 'All B5 wallets' mode
				ActivityHelper.launchEmptyTrashAction(mContext, null, null);
			}
		}
		
	}
	
}
