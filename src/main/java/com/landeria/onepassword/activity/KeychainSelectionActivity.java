/*
 * Screen that lets the user decide about a keychain at a local or remote sync location, driven by
 * a KeychainSelectionInfo from the launching intent. onCreate reads that object, marks it for
 * merging when a new user already has items and the first action is not CREATE, then fills two
 * buttons, an info line, a question and an icon from it. Button clicks, the up button, back and a
 * returning file-browser result each end the activity with their own result code, telling the
 * caller which path was taken. When the first button's action is neither SELECT nor MERGE, a
 * keychain-naming dialog opens instead.
 */
package com.landeria.onepassword.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.landeria.onepassword.R;
import com.landeria.onepassword.control.CreateKeychainDialog;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.StorageAccessMgr;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.KeychainSelectionInfo;

public class KeychainSelectionActivity extends AbstractActivity {

    /**
     * Key under which the chosen keychain path goes into the result intent.
     */
    public static String KEYCHAIN_PATH_EXTRA_NAME = "keychainPath";
    KeychainSelectionInfo mKeychainSelectionInfo;
    boolean mIsMergeRequired = false;
    TextView mFirstButton;
    TextView mSecondButton;
    TextView mUserInfoView;
    TextView mUseQuestionView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.key_selection_activity);

        // onCreate and goBack both dereference this object, so the launching intent must carry it.
        mKeychainSelectionInfo = (KeychainSelectionInfo) getIntent().getSerializableExtra("KeychainSelectionInfo");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(mKeychainSelectionInfo.isKeychainLocationLocal() ? R.string.local_sync_title : R.string.dropbox_sync_title);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // A merge is needed only for a new user with at least one stored item when the first
        // action is not CREATE. For example, a new user with three items and a SELECT action gets
        // merge mode.
        if (mKeychainSelectionInfo.isNewUser() && mKeychainSelectionInfo.getButtion1Action() != KeychainSelectionInfo.KeychainSelectionButtonAction.CREATE) {
            mIsMergeRequired = getRecordMgr().getAllItems().size() > 0;
        }

        if (mIsMergeRequired) {
            mKeychainSelectionInfo.setMerge();
        }

        mKeychainSelectionInfo.setUserMessages(this);

        mFirstButton = (TextView) findViewById(R.id.firstBtn);
        mSecondButton = (TextView) findViewById(R.id.secondBtn);
        mUserInfoView = (TextView) findViewById(R.id.user_info);
        mUseQuestionView = (TextView) findViewById(R.id.user_question);

        mFirstButton.setText(mKeychainSelectionInfo.getButton1CaptionResId());
        mSecondButton.setText(mKeychainSelectionInfo.getButton2CaptionResId());
        mUserInfoView.setText(mKeychainSelectionInfo.getUserInfoMessage(this));
        mUseQuestionView.setText(mKeychainSelectionInfo.getUserQuestionMessage());

        ((ImageView) findViewById(R.id.rowIcon)).setImageResource(mKeychainSelectionInfo.isKeychainLocationLocal() ? R.drawable.setup_icon_storage_large : R.drawable.setup_icon_dropbox_large);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A file-browser result passes through only as RESULT_CODE_FINISH_ACTIVITY; any other code
        // becomes RESULT_CANCELED. The returned data is forwarded either way.
        if (requestCode == CommonConstants.REQUEST_CODE_FILE_BROWSER_ACTIVITY) {
            setResult(resultCode == CommonConstants.RESULT_CODE_FINISH_ACTIVITY ? CommonConstants.RESULT_CODE_FINISH_ACTIVITY : RESULT_CANCELED, data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void doClick(View view) {
        if (view.getId() == R.id.firstBtn) {
            if (mKeychainSelectionInfo.getButtion1Action() == KeychainSelectionInfo.KeychainSelectionButtonAction.SELECT ||
                    mKeychainSelectionInfo.getButtion1Action() == KeychainSelectionInfo.KeychainSelectionButtonAction.MERGE) {
                // The path is attached in both modes. Confirmation mode reports the finish code,
                // and otherwise the result is RESULT_CANCELED.
                setResult(mKeychainSelectionInfo.isInConfirmationMode() ? CommonConstants.RESULT_CODE_FINISH_ACTIVITY : RESULT_CANCELED, new Intent().putExtra(KEYCHAIN_PATH_EXTRA_NAME, mKeychainSelectionInfo.getKeychainPath()));
                finish();
            } else {
                // For a local location the dialog starts from the info's path; otherwise it starts
                // from a fixed remote path.
                final boolean isLocal = mKeychainSelectionInfo.isKeychainLocationLocal();
                // If create a new keychain, ask for the name of the new keychain
                final CreateKeychainDialog keyDialog = new CreateKeychainDialog(this, isLocal ? mKeychainSelectionInfo.getKeychainPath() :
                        "/Apps/1Password/1Password.opvault",
                        isLocal ? Enumerations.KeychainLocationEnum.KEYCHAIN_LOCALLY : Enumerations.KeychainLocationEnum.KEYCHAIN_DROPBOX);
                keyDialog.show();
            }
        } else if (view.getId() == R.id.secondBtn) {
            // In confirmation mode no result is set, so the caller receives the default
            // RESULT_CANCELED. Otherwise the original intent comes back with the
            // open-another-vault code.
            if (!mKeychainSelectionInfo.isInConfirmationMode()) {
                setResult(StorageAccessMgr.OPEN_ANOTHER_VAULT_REQUEST_CODE, getIntent());
            }
            finish();
        }
    }

    /**
     * Returns false until onCreate has read the selection info.
     */
    public boolean isLockRequired() {
        return mKeychainSelectionInfo != null && mKeychainSelectionInfo.isNewUser();
    }

    /**
     * Outside confirmation mode, backing out reports the finish code. The pending app-lock request
     * is cleared before the activity finishes.
     */
    private void goBack() {
        if (!mKeychainSelectionInfo.isInConfirmationMode()) {
            setResult(CommonConstants.RESULT_CODE_FINISH_ACTIVITY);
        }

        LockMgr.setRequestAppLock(false);

        finish();
    }
}
