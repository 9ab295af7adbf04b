/*
 * Drives first-time setup of a vault location, either on Dropbox or in a folder chosen through the
 * system storage picker. onCreate reads the intent extras and starts Dropbox authentication or the
 * picker. onResume stores returned Dropbox credentials, starts a background path search when no
 * vault path is known yet, and shows the chosen vault's name in the header. The search reports
 * back through the SyncActionIface callbacks onStartSync, updateProgress and onFinishSync, which
 * open KeychainSelectionActivity or FileBrowserActivity or finish. onActivityResult handles those
 * child results and the picker result, and InitialVaultLoaderTask scans a picked folder for
 * vaults; the boolean fields shared by these callbacks decide which branch runs.
 */
package com.landeria.onepassword.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.landeria.onepassword.R;
import com.landeria.onepassword.adapter.LocalStorageSelectorAdapter;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.StorageAccessMgr;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.KeychainSelectionInfo;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.SpannableStringFormatter;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.DropboxUtils;
import com.landeria.onepassword.sync.action.SyncActionIface;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.sync.task.PathFounderTask;
import com.dropbox.core.android.Auth;
import com.dropbox.core.oauth.DbxCredential;

import java.util.ArrayList;
import java.util.List;

public class InitialSyncActivity extends AbstractActivity implements SyncActionIface {
	protected InitialSyncFrag initialSyncFrag;
	ProgressDialog mProgressDialog;

	/**
	 * Set from the AUTHENTICATION_ONLY extra; in this mode the activity only refreshes Dropbox
	 * credentials and finishes on the onResume after authentication returns.
	 */
	private boolean mAuthenticationOnly;
	/**
	 * Set just before authentication starts, so the onResume that directly follows onCreate does
	 * not read the missing credentials as a cancelled login; onRestart clears it before the
	 * onResume that runs on return.
	 */
	private boolean misDropboxAuthInProgress = false;
	private Enumerations.KeychainLocationEnum mKeychainLocationEnum;
	/**
	 * Filled only from a child result carrying KEYCHAIN_PATH_EXTRA_NAME; while empty, onResume may
	 * start a path search, and once set onResume derives the header text from it.
	 */
	private String mKeychainSyncPath;
	/**
	 * Created in onStartSync, appended by updateProgress and written to a file by onFinishSync, so
	 * those two rely on onStartSync having run first.
	 */
	private StringBuffer mDiagnostics;
	/**
	 * Computed only when opened from settings and passed into every KeychainSelectionInfo built
	 * here.
	 */
	private boolean mLocallyCreatedRecordsExist = false;
	private boolean mInvokedFromSettings;
	private boolean mEncryptionKeyChanged = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.initial_sync_activity);
		mKeychainLocationEnum = (Enumerations.KeychainLocationEnum) getIntent().getSerializableExtra("keychainLocation");
		// A missing extra means Dropbox.
		mKeychainLocationEnum = mKeychainLocationEnum == null ? Enumerations.KeychainLocationEnum.KEYCHAIN_DROPBOX : mKeychainLocationEnum;
		mAuthenticationOnly = getIntent().getBooleanExtra("AUTHENTICATION_ONLY", false);

		final ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.initial_sync_title);

		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);

		ActivityHelper.requestPortraitOrientationOnPhone(this);
		mInvokedFromSettings = getIntent().getBooleanExtra("INVOKED_FROM_SETTINGS_TOKEN", false);

		initialSyncFrag = (InitialSyncFrag)getSupportFragmentManager().findFragmentById(R.id.setupDropboxFrag);

		if(mInvokedFromSettings) {
			// Counts existing records so the selection screen can tell that local items already
			// exist.
			mLocallyCreatedRecordsExist = getRecordMgr().getAllItems().size() > 0;
		}

		if (getIntent().getBooleanExtra(Enumerations.SyncStatusEnum.ENCRYPTION_KEY_CHANGED.name(), false)) {
			mEncryptionKeyChanged = true;
		}

		// For storage other than Dropbox the picker opens at once, unless the encryption key
		// changed, in which case the activity stays on the password confirmation view.
		if(mKeychainLocationEnum == Enumerations.KeychainLocationEnum.KEYCHAIN_DROPBOX) {
			//Start Authentication right away
			if(mAuthenticationOnly) {
				misDropboxAuthInProgress = true;
				DropboxUtils.startAuthentication(this);
			} else {
				// With saved credentials nothing starts here; onResume launches the path search.
				if(DropboxUtils.hasDboxCredentials(this)){
					//Start Activity - existing credentials found
				} else {
					//Start Authentication, Dropbox file picker when activity resumes
					misDropboxAuthInProgress = true;
					DropboxUtils.startAuthentication(this);
				}
			}
		} else if (!mEncryptionKeyChanged){
			StorageAccessMgr.openSystemPicker(this);
		}
	}

	protected Enumerations.KeychainLocationEnum getKeychainLocationEnum(){
		return mKeychainLocationEnum;
	}
	protected String getKeychainSyncPath(){
		return mKeychainSyncPath;
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Runs when returning from the Dropbox login screen, so the following onResume treats a
		// missing credential as final.
		misDropboxAuthInProgress = false;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The first resume, right after onCreate, only clears the flag; the resume after returning
		// stores any credential received and finishes either way, with or without one. The return
		// skips all display logic below.
		if(mAuthenticationOnly){
			if (misDropboxAuthInProgress) {
				misDropboxAuthInProgress = false;
			} else {
				DbxCredential dbxCredential = Auth.getDbxCredential();
				if (dbxCredential != null) {
					DropboxUtils.setDbxCredential(this, dbxCredential);
					LogUtils.logMsg("Stored Dropbox credentials");
					MyPreferencesMgr.eraseOldDropboxKeys(this);
					MyPreferencesMgr.eraseDropboxOAuth2Token(this);
				}
				finish();
			}
			return;
		}

		// Skipped while an app lock is pending. A returned credential replaces older stored
		// Dropbox keys and tokens.
		if(mKeychainLocationEnum == Enumerations.KeychainLocationEnum.KEYCHAIN_DROPBOX && !LockMgr.isAppLockRequested()) {
			//Completing Dropbox Authentication
			DbxCredential dbxCredential = Auth.getDbxCredential();
			if (dbxCredential != null) {
				DropboxUtils.setDbxCredential(this, dbxCredential);
				LogUtils.logMsg("Stored Dropbox credentials");
				MyPreferencesMgr.eraseOldDropboxKeys(this);
				MyPreferencesMgr.eraseDropboxOAuth2Token(this);
				if (mAuthenticationOnly) {
					finish();
					return;
				}
			} else if (!misDropboxAuthInProgress) {
				// No new credential, no login pending and none saved means the user backed out of
				// the login, so the activity ends.
				if (!DropboxUtils.hasDboxCredentials(this) && !mAuthenticationOnly) {
					LogUtils.logMsg("Dropbox auth was interrupted or cancelled. Finishing activity...");
					finish();
				}
			}

			if(TextUtils.isEmpty(mKeychainSyncPath)) {
				if (DropboxUtils.hasDboxCredentials(this)) {
					//Start into background async mode
					if (!mChooseAnotherVaultSelected) {
						launchPathFinderTask();
					}
				}
			}
		}

		// Proceed with Initial Sync
		if(!TextUtils.isEmpty(mKeychainSyncPath)) {
			String syncPath = mKeychainSyncPath;
			if(StorageAccessMgr.isContentUri(mKeychainSyncPath)) {
				syncPath = StorageAccessMgr.printPath(Uri.parse(mKeychainSyncPath));
			}
			final TextView txtHeader = (TextView) findViewById(R.id.choosePwdHeader);
			if(syncPath.endsWith("/")) syncPath = syncPath.substring(0, syncPath.length() - 1);
			int lastSlashPos = syncPath.lastIndexOf("/");
			if(syncPath.lastIndexOf("/") > 0) syncPath = syncPath.substring(lastSlashPos + 1);

			int ext = syncPath.indexOf(".");
			if(ext > 0) syncPath = syncPath.substring(0, ext);

			int colon = syncPath.indexOf(":");
			//SimplifiedPath for Display: Remove Extensions (or, if necessary, internal directory)
			String simplifiedPath = colon > 0 ? syncPath.substring(colon + 1) : syncPath;

			SpannableString value =	new SpannableString(this.getString(R.string.SetupBackBtnMasterPwdLbl));
			value.setSpan(new StyleSpan(Typeface.BOLD), 0, value.length(), 0);

			SpannableString oneP =	new SpannableString(simplifiedPath);
			oneP.setSpan(new StyleSpan(Typeface.BOLD), 0, oneP.length(), 0);

			CharSequence msg = getString(mEncryptionKeyChanged ?
					R.string.ConfirmKeychainMasterPwdLbl : R.string.EnterKeychainMasterPwdLbl);

			// The string resource holds %1 and %2 placeholders, replaced by the bold label and the
			// bold vault name.
			msg = SpannableStringFormatter.replace(msg, "%1", value);
			msg = SpannableStringFormatter.replace(msg, "%2", oneP);
			txtHeader.setText(msg);
		}

		// Overrides the header set above, since this case asks to confirm the remote master
		// password.
		if (mEncryptionKeyChanged) {
			final TextView txtHeader = (TextView) findViewById(R.id.choosePwdHeader);
			txtHeader.setText(R.string.EncryptionKeyChangedLbl);
			final TextView editTextMasterPassword = (TextView) findViewById(R.id.remoteKeychainPwd);
			editTextMasterPassword.setHint(R.string.MasterPwdConfirmRemoteHint);
		}

		initialSyncFrag.showLocalStorageSelector(isSelectingMultipleVaults);
	}

	private boolean mIsLockingAfterFinishRequired = false;

	@Override
	public void onStop() {
		super.onStop();

		// Decided at stop time: finish() later requests an app lock only when the activity was not
		// opened from settings and a sync was still running.
		mIsLockingAfterFinishRequired = !mInvokedFromSettings && OnePassApp.isSyncInProgress();
	}

	@Override
	public void onBackPressed() {
		InitialSyncFrag initialSyncFrag = (InitialSyncFrag)getSupportFragmentManager().findFragmentById(R.id.setupDropboxFrag);
		// Leaving is blocked while the fragment's sync runs.
		if(initialSyncFrag.isSyncInProgress()){
			ActivityHelper.showToast(InitialSyncActivity.this,R.string.WaitTillSyncCompletedMsg);
		} else {
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull final MenuItem item)
	{
		final int itemId = item.getItemId();
		switch (itemId) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStartSync(){
		// A fresh buffer for each search; the password view stays hidden until onFinishSync shows
		// it again.
		mDiagnostics = new StringBuffer();
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		findViewById(R.id.confirmMasterPwd).setVisibility(View.INVISIBLE);
		mProgressDialog.setMessage(getString(R.string.LookingForKeychainMsg));
		mProgressDialog.show();
	}

	final static String PATH_NOT_FOUND = "PATH NOT FOUND:";
	@Override
	public void onFinishSync(final SyncResult syncResult) {

		if(mProgressDialog != null){
			mProgressDialog.setMessage(getString(R.string.DoneMsg));
		}

		//Wait briefly to let user see the progress dialog "Done." message
		Utils.delayAction(new Runnable() {
			@Override
			public void run() {

				final Enumerations.SyncStatusEnum syncStatus = syncResult.getSyncStatus();
				final Context context = getContext();

				try {
					if (!isFinishing() && !isDestroyed() && mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				} catch (Exception ex) {
					final String msg = "cannot dismiss dialog (" + Utils.getExceptionName(ex) + ")";
					ActivityHelper.showToast(InitialSyncActivity.this, msg);
					LogUtils.logMsg(msg);
				} finally {
					mProgressDialog = null;
				}

				// Kept for statuses other than found or failed; then it is only logged.
				String resultMsg = PATH_NOT_FOUND;

				if (syncStatus == Enumerations.SyncStatusEnum.KEYCHAIN_FOUND) {
					resultMsg = Utils.getStringWithParams(getString(R.string.KeychainFoundDropboxMsg), Utils.formatVaultPath(syncResult.getKeychainPath()));
				} else if (syncStatus == Enumerations.SyncStatusEnum.FAILED) {
					resultMsg = Utils.getStringWithParams(context.getResources().getString(R.string.ErrorLocatingKeychainMsg), syncResult.getDebugMsg());
				}


				LogUtils.logMsg("setFinishAction: resultMsg=" + resultMsg);

				//Wait 200 ms. to bring up the master password view
				Utils.delayAction(new Runnable() {
					public void run() {
						findViewById(R.id.confirmMasterPwd).setVisibility(View.VISIBLE);
					}
				}, 200);

				// Found opens the selection screen with user messages; failed shows the error and
				// ends; any other status opens the file browser on first setup, or the selection
				// screen with the result's path when opened from settings.
				if (syncStatus == Enumerations.SyncStatusEnum.KEYCHAIN_FOUND) {
					mChooseAnotherVaultSelected = false;
					KeychainSelectionInfo selectionInfo = new KeychainSelectionInfo(mKeychainLocationEnum, syncResult.getKeychainPath(),mInvokedFromSettings,false,mLocallyCreatedRecordsExist);
					selectionInfo.setUserMessages(getContext());

					startActivityForResult(
							new Intent(InitialSyncActivity.this, KeychainSelectionActivity.class)
									.putExtra("KeychainSelectionInfo", selectionInfo), 0);
				} else if (syncStatus == Enumerations.SyncStatusEnum.FAILED) {
					ActivityHelper.showToast(getContext(),resultMsg);
					InitialSyncActivity.this.finish();
				} else {
					if (!mInvokedFromSettings) {
						startActivityForResult(new Intent(InitialSyncActivity.this, FileBrowserActivity.class), 0);
					} else {
						KeychainSelectionInfo selectionInfo = new KeychainSelectionInfo(mKeychainLocationEnum, syncResult.getKeychainPath(), mInvokedFromSettings,false,mLocallyCreatedRecordsExist);
						startActivityForResult(
								new Intent(InitialSyncActivity.this, KeychainSelectionActivity.class)
										.putExtra("KeychainSelectionInfo", selectionInfo), 0);
					}
				}
			}
		}, 300);

		// Runs at once, not after the delay, and writes a log only if updateProgress recorded
		// something.
		if(!TextUtils.isEmpty(mDiagnostics.toString())) {
			Utils.saveSyncLogToFile(getContext(),mDiagnostics.toString());
		}
	}

	@Override
	public void refreshResultSet() {
	}

	@Override
	public void updateProgress(String... values) {
		//Record it for diagnostics, regardless
		if(values.length > 1 && !TextUtils.isEmpty(values[1])){
			mDiagnostics.append("\n"+values[1]);
		}
	}

	@Override
	public Context getContext() {
		return InitialSyncActivity.this;
	}

	@Override
	public String getMasterPwd() {
		return null;
	}

	public void launchPathFinderTask(){
		// The thread pool executor lets the search run in parallel rather than queue behind other
		// AsyncTasks on the default serial executor; the task reports back to this activity.
		PathFounderTask task = new PathFounderTask(this);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public boolean isLockRequired(){
		// True only when opened from settings.
		return mInvokedFromSettings;
	}

	public void proceedKeychainSelection(String keychainPath, boolean locallyCreatedRecordsExist) {
		// Used by InitialVaultLoaderTask, both for a single found vault and for a tap in the vault
		// list.
		KeychainSelectionInfo selectionInfo = new KeychainSelectionInfo(mKeychainLocationEnum,keychainPath,mInvokedFromSettings,false,locallyCreatedRecordsExist);
		selectionInfo.setUserMessages(getContext());
		startActivityForResult(new Intent(InitialSyncActivity.this, KeychainSelectionActivity.class).putExtra("KeychainSelectionInfo",selectionInfo),0);
	}

	boolean mChooseAnotherVaultSelected = false;
	protected boolean isSelectingMultipleVaults = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The finish code is checked before the request code; while a list of several vaults is
		// shown the activity stays open so another vault can be picked.
		if(resultCode == CommonConstants.RESULT_CODE_FINISH_ACTIVITY){
			setResult(resultCode,intent);
			if(!isSelectingMultipleVaults)
				finish();

		} else if (requestCode == StorageAccessMgr.OPEN_DIRECTORY_REQUEST_CODE) {

			if (resultCode == RESULT_OK) {
				Uri keychainUri = intent.getData();
				// Keep persist uri permission
				final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
				getContentResolver().takePersistableUriPermission(keychainUri, takeFlags);

				Uri keychainPathUri = StorageAccessMgr.getRootUri(keychainUri);

				InitialVaultLoaderTask finderTask = new InitialVaultLoaderTask(keychainPathUri);

				finderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			} else {
				finish();
			}
		} else if (resultCode == StorageAccessMgr.OPEN_ANOTHER_VAULT_REQUEST_CODE) {
			if(mKeychainLocationEnum == Enumerations.KeychainLocationEnum.KEYCHAIN_DROPBOX){
				mChooseAnotherVaultSelected = true;
				startActivityForResult(new Intent(InitialSyncActivity.this, FileBrowserActivity.class), 0);
			} else {
				StorageAccessMgr.openSystemPicker(this);
			}
		} else {
			// Any other result carrying a path stores it for the header in the next onResume and
			// hides the vault list.
			if (intent != null && intent.hasExtra(KeychainSelectionActivity.KEYCHAIN_PATH_EXTRA_NAME)) {
				mKeychainSyncPath = intent.getStringExtra(KeychainSelectionActivity.KEYCHAIN_PATH_EXTRA_NAME);
				isSelectingMultipleVaults = false;
			}

			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void finish() {
		// Uses the decision made in onStop.
		if (mIsLockingAfterFinishRequired) {
			LogUtils.logLockMsg("InitialSyncActivity.finish() setRequestAppLock(true)");
			LockMgr.setRequestAppLock(this, true);
		}
		super.finish();
	}

	/**
	 * Scans the picked folder off the main thread and opens a vault directly, offers a list, or
	 * ends when none is found.
	 */
	protected class InitialVaultLoaderTask extends AsyncTask<Void, Void, Void> {

		private List<Uri> initialVaultList = new ArrayList<>();
		private Uri keychainUri;

		protected InitialVaultLoaderTask(Uri aUri){
			this.keychainUri = aUri;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set before the scan so the next onResume keeps the vault selector in list mode; the
			// list is hidden while scanning.
			isSelectingMultipleVaults = true;
			initialSyncFrag.toggleVaultList(false);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			List<Uri> childUris = StorageAccessMgr.listChildUri(getContext(), keychainUri,true);

			// The picked URI itself counts when its name ends in a vault extension, then each
			// child URI is matched the same way by suffix.
			if(keychainUri.toString().endsWith(".agilekeychain") || keychainUri.toString().endsWith(".opvault"))
				initialVaultList.add(keychainUri);

			for(Uri childUri : childUris) {
				if(childUri.toString().endsWith(".agilekeychain") || childUri.toString().endsWith(".opvault"))
					initialVaultList.add(childUri);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			initialSyncFrag.toggleVaultList(true);

			// Several vaults fill the list, and a tap opens the tapped one; exactly one opens at
			// once and leaves list mode; none shows an error and ends the activity.
			if(initialVaultList.size() > 1) {
				initialSyncFrag.setRecylerAdapter(new LocalStorageSelectorAdapter(getContext(), initialVaultList, position -> proceedKeychainSelection(initialVaultList.get(position).toString(), mLocallyCreatedRecordsExist)));
			} else if(initialVaultList.size() == 1){
				isSelectingMultipleVaults = false;
				keychainUri = initialVaultList.get(0);
				proceedKeychainSelection(keychainUri.toString(), mLocallyCreatedRecordsExist);
			} else {
				ActivityHelper.showToast(getContext(),R.string.CannotLocateVaultSimpleMsg);
				finish();
			}
		}
	}
}
