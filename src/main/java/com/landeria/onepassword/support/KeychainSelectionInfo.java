/*
 * Holds the state of a keychain selection or confirmation prompt and derives the two button
 * actions and the message texts from it. The constructor sets the initial button 1 action from the
 * mode, the path and the merge flag. setMerge and setCreateNewLocalKeychain can override that
 * action. setUserMessages must run after those calls, because it reads the flags to pick string
 * resources and may itself reset button 1. getUserInfoMessage and getUserQuestionMessage then
 * return the chosen texts, and the caption getters map each action to a string resource.
 */
package com.landeria.onepassword.support;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.StorageAccessMgr;

import java.io.Serializable;

public class KeychainSelectionInfo implements Serializable {

	private static final long serialVersionUID = 297505210165372490L;
	/**
	 * These placeholders stay until setUserMessages assigns real texts; in the branches for a
	 * missing path, the question keeps this value.
	 */
	String mUserInfo = "ERROR_VALUE_NOT_SET";
	String mUserQuestion = "ERROR_VALUE_NOT_SET";
	String mKeychainPath;
	boolean mIsNewUser;
	boolean mCreateNewLocalKeychain;
	boolean mInConfirmationMode;
	Enumerations.KeychainLocationEnum mKeychainLocationEnum;
	KeychainSelectionButtonAction mButton1Action;
	KeychainSelectionButtonAction mButton2Action;
	boolean mIsMerge;
	
	/**
	 * isMerge is honoured only in confirmation mode. Example: when not confirming, path "" gives
	 * CREATE and any other path gives SELECT; when confirming, isMerge true gives MERGE, otherwise
	 * SELECT. Button 2 is always set to BROWSE.
	 */
	public KeychainSelectionInfo( Enumerations.KeychainLocationEnum keychainLoc, String keyPath, boolean isNewUser, boolean inConfirmationMode, boolean isMerge ) {
		mIsNewUser = isNewUser;
		mKeychainPath = keyPath;
		mKeychainLocationEnum = keychainLoc;
		mInConfirmationMode = inConfirmationMode;
		if ( inConfirmationMode )
			mIsMerge = isMerge;
		if ( inConfirmationMode == false )
			mButton1Action = TextUtils.isEmpty(keyPath) ? KeychainSelectionButtonAction.CREATE : KeychainSelectionButtonAction.SELECT;
		else {
			mButton1Action = mIsMerge ? KeychainSelectionButtonAction.MERGE : KeychainSelectionButtonAction.SELECT;
		}
		mButton2Action = KeychainSelectionButtonAction.BROWSE;
	}
	
	public String getKeychainPath() {
		return mKeychainPath;
	}
	
	public boolean isNewUser() {
		return mIsNewUser;
	}
	
	public boolean isInConfirmationMode() {
		return mInConfirmationMode;
	}
	
	public KeychainSelectionButtonAction getButtion1Action() {
		return mButton1Action;
	}
	
	/**
	 * Sets MERGE in any mode but does not refresh the messages; call setUserMessages afterwards.
	 */
	public void setMerge() {
		mIsMerge = true;
		mButton1Action = KeychainSelectionButtonAction.MERGE;
	}
	
	public void setCreateNewLocalKeychain() {
		// Only applies when confirming a local keychain
		if (mInConfirmationMode && mKeychainLocationEnum == Enumerations.KeychainLocationEnum.KEYCHAIN_LOCALLY ){
			mCreateNewLocalKeychain = true;
			mButton1Action = KeychainSelectionButtonAction.CREATE;
		}
	}
	
	public boolean isMerge() {
		return mIsMerge;
	}

	/**
	 * Expects mUserInfo to contain %1, which is replaced by the coloured path. With no path the
	 * plain text is returned, and before setUserMessages that text is the placeholder.
	 */
	public CharSequence getUserInfoMessage(Context context) {
		CharSequence result;
		if ( !TextUtils.isEmpty(mKeychainPath) ) {
			String path = mKeychainPath;

			// Content URIs are converted to a printable path
			if (StorageAccessMgr.isContentUri(path))
				path = StorageAccessMgr.printPath(Uri.parse(mKeychainPath));
			SpannableString uinfo = new SpannableString(mUserInfo);
			SpannableString vPath = new SpannableString(Utils.colorizeVaultPath(path, context.getResources().getColor(R.color.vault_path),
					context.getResources().getColor(R.color.vault_file)));
			result = SpannableStringFormatter.replace(uinfo, "%1", vPath);
		}
		else
			result = mUserInfo;
		return result;
	}

	public String getUserQuestionMessage() {
		return mUserQuestion;
	}
	
	public boolean isKeychainLocationLocal() {
		return mKeychainLocationEnum == Enumerations.KeychainLocationEnum.KEYCHAIN_LOCALLY;
	}

	public void setUserMessages(Context context ) {
	
		// mKeychainLocationEnum must be non-null, because switching on a null enum throws
		// NullPointerException; any location other than Dropbox takes the local branch.
		switch (mKeychainLocationEnum) {
		case KEYCHAIN_DROPBOX:
			if (mInConfirmationMode == false) {
				// Dropbox search case
				if ( !TextUtils.isEmpty(mKeychainPath) ) {
					mUserInfo = context.getString(R.string.KeychainFoundDropboxMsg);
					mUserQuestion = mIsMerge ?	context.getString(R.string.KeychainFoundMergeReqUserQuestionMsg)
											  :	context.getString(R.string.KeychainFoundUserQuestionMsg);
				}
				else  {
					mUserInfo = context.getString(R.string.NoKeychainInDefaultLocationFoundMsg);
					mUserQuestion = context.getString(R.string.NoKeychainInDefaultLocationFoundQuestionMsg);
					// As no value was found we will present create as the Btn
					mButton1Action = KeychainSelectionButtonAction.CREATE;
				}
			} else { 
				// Dropbox path selected for confirmation
				if ( !TextUtils.isEmpty(mKeychainPath) ) {
					// In Dropbox confirmation the merge flag picks between the HaveLocalData and
					// the NoLocalData texts.
					if (mIsMerge) {
						mUserInfo = context.getString(R.string.KeychainSelectedHaveLocalDataDboxSyncMsg);
						mUserQuestion = context.getString(R.string.KeychainSelectedHaveLocalDataQuestionMsg);
				
					} else {
						mUserInfo = context.getString(R.string.KeychainSelectedNoLocalDataDboxSyncMsg);
						mUserQuestion = context.getString(R.string.KeychainSelectedNoLocalDataQuestionMsg);
					}
				} 
				else {
					// This shouldn't ever happen ....
					mUserInfo = "INTERNAL ERROR ! ASKING FOR CONFIRMATION WHEN NO KEYPATH IS SET";
				}
			}	
			break;
		case KEYCHAIN_LOCALLY:
		default:
			if ( !TextUtils.isEmpty(mKeychainPath) ) {
				// A requested new local keychain wins over the merge flag.
				if ( mCreateNewLocalKeychain) {
					mUserInfo = context.getString(R.string.NewLocalKeychainIToBeCreatedMsg);
					mUserQuestion = context.getString(R.string.NewLocalKeychainIToBeCreatedQuestionMsg);
				} else {
					if (mIsMerge) {
						mUserInfo = context.getString(R.string.KeychainSelectedHaveLocalDataFolderSyncMsg);
						mUserQuestion = context.getString(R.string.KeychainSelectedHaveLocalDataQuestionMsg);
					} else {
						mUserInfo = context.getString(R.string.KeychainSelectedNoLocalDataLocalSyncMsg);
						mUserQuestion = context.getString(R.string.KeychainSelectedNoLocalDataQuestionMsg);
					}
				}	
			}	
			else {
				// This shouldn't ever happen ....
				mUserInfo = "INTERNAL ERROR ! ASKING FOR CONFIRMATION WHEN NO KEYPATH IS SET";
			}
			break; 
		}
	}
	
	public enum KeychainSelectionButtonAction {
		CREATE,
		BROWSE,
		SELECT,
		MERGE
	}
	
	/**
	 * Captions follow the current actions, so they reflect any setMerge or
	 * setCreateNewLocalKeychain call made before.
	 */
	public int getButton1CaptionResId() {
		return getButtonCaptionResId(mButton1Action);	}

	public int getButton2CaptionResId() {
		return getButtonCaptionResId(mButton2Action);
	}
		
	private int getButtonCaptionResId(KeychainSelectionButtonAction btnAction) {
		int resId;
		switch (btnAction) {
		case CREATE:
			resId = R.string.CreateBtnLbl;
			break;
		case BROWSE:
			resId = R.string.BrowseKeychainLbl;
			break;
		case MERGE:
			resId = R.string.MergeBtn;
			break;
		case SELECT:
			resId = R.string.UseVaultLbl;
			break;
		default:
			resId = R.string.CancelBtn;
			break;
		}
		return resId;
	}
}
