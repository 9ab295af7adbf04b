/*
 * Lets the user browse Dropbox or local storage folder by folder and pick a keychain folder ending
 * in .agilekeychain or .opvault. Each navigation starts a background FileBrowserDropboxTask or
 * FileBrowserLocalTask, which reports back through the SyncActionIface methods: onStartSync shows
 * a progress dialog, and onFinishSync fills the list and updates mCurrentPath and mParentPath.
 * Choosing a keychain passes a KeychainSelectionInfo to KeychainSelectionActivity. Back and up
 * walk to the parent path until the current and parent paths are equal, then finish with
 * RESULT_CODE_FINISH_ACTIVITY. For local storage, the storage permission must be granted before
 * the first listing, possibly by a round trip through the system settings screen.
 */
package com.landeria.onepassword.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.Enumerations.KeychainLocationEnum;
import com.landeria.onepassword.enums.Enumerations.SyncStatusEnum;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.KeychainSelectionInfo;
import com.landeria.onepassword.sync.action.SyncActionIface;
import com.landeria.onepassword.sync.result.FileBrowserResult;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.sync.task.FileBrowserDropboxTask;
import com.landeria.onepassword.sync.task.FileBrowserLocalTask;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static com.landeria.onepassword.enums.Enumerations.KeychainLocationEnum.KEYCHAIN_DROPBOX;
import static com.landeria.onepassword.enums.Enumerations.KeychainLocationEnum.KEYCHAIN_LOCALLY;

/**
 * Activity implementing the Local/Dropbox file selector
 */
public class FileBrowserActivity extends AppCompatActivity implements SyncActionIface,
        AdapterView.OnItemClickListener, DialogInterface.OnClickListener {
    /**
     * Set in onRestart and consumed once in onResume, so a lock check runs only when the activity
     * returns from the background.
     */
    private boolean mLockAppOnResume = false;
    private boolean mInvokedFromSettings;
    private boolean mIsMerge;
    /**
     * True only while the user is away in the app settings screen; the next onResume reads and
     * clears it, then rechecks the storage permission.
     */
    private boolean mLaunchedSettingsForStoragePermission;
    private KeychainLocationEnum mKeychainLocationEnum;
    private ListView mListView;
    /**
     * Both paths start at "/" and stay equal until a listing arrives, so an early back press
     * finishes the activity instead of navigating.
     */
    private String mCurrentPath = "/";
    private String mParentPath = "/";
    /**
     * Folder offered to doCreateKeychain; it stays null until some listing has been accepted in
     * onFinishSync.
     */
    private String mPathForNewLocalKeychain;
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.requestPortraitOrientationOnPhone(this);
        // Without the extra the browser defaults to Dropbox; the two boolean flags default to
        // false.
        mKeychainLocationEnum = getIntent().hasExtra("keychainLocation") ?
                (KeychainLocationEnum) getIntent().getSerializableExtra("keychainLocation") :
                KEYCHAIN_DROPBOX;
        mInvokedFromSettings = getIntent().hasExtra("INVOKED_FROM_SETTINGS_TOKEN") &&
                getIntent().getBooleanExtra("INVOKED_FROM_SETTINGS_TOKEN", false);
        mIsMerge = getIntent().hasExtra("mergeRequired") &&
                getIntent().getBooleanExtra("mergeRequired", false);
        setContentView(R.layout.file_browser_activity);
        final Toolbar actionBarToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(actionBarToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.ChooseKeychainLbl);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setOnItemClickListener(this);
        mListView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(this, R.anim.list_layout_controller_load));
        mListView.setBackgroundResource(R.color.list_item_bkg);

        // The create-keychain panel appears only for local storage opened from settings.
        if(mInvokedFromSettings && mKeychainLocationEnum == KEYCHAIN_LOCALLY) {
            findViewById(R.id.createKeychainBtnPanel).setVisibility(View.VISIBLE);
        }
        // When local permission is missing, no listing is started here; browsing begins later from
        // onRequestPermissionsResult or onResume once permission exists.
        if(mKeychainLocationEnum == KEYCHAIN_LOCALLY && !ActivityHelper.hasStoragePermission(this, false)) {
            ActivityHelper.requestStoragePermission(this);
        }
        else {
            launchFileBrowser(mCurrentPath);
        }
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                             final int[] grantResults) {
        if (requestCode == CommonConstants.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE) {
            // A denial leaves two routes through onClick: Cancel finishes the activity, Enable
            // opens app settings. The dialog cannot be cancelled, so the user must pick one.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchFileBrowser(mCurrentPath);
            } else {
                ActivityHelper.getAlertDialogBuilder(this, getString(R.string.app_permissions_local_storage_sync_title),
                        getString(R.string.app_permissions_local_storage_sync_msg), getString(R.string.CancelBtn), this)
                        .setPositiveButton(R.string.EnableBtn, this)
                        .setCancelable(false)
                        .show();
            }
        }
    }
    
    @Override
    public void onClick(final DialogInterface dialog, final int button) {
        switch (button) {
            case DialogInterface.BUTTON_NEGATIVE:
            case DialogInterface.BUTTON_NEUTRAL:
                cancelAndFinish();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // Set before leaving so onResume knows to recheck the permission when the user
                // returns.
                mLaunchedSettingsForStoragePermission = true;
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            goBack();
            return true;
        }

        return false;
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent ke) {
        // Ctrl+Alt+L without Shift locks the app and consumes the key, but only when LockMgr says
        // locking is required; any other shortcut follows the default handling.
        if (ke.isCtrlPressed() && ke.isAltPressed() && !ke.isShiftPressed()
                && ke.getKeyCode() == KeyEvent.KEYCODE_L && LockMgr.lockingRequired(this)) {
            ActivityHelper.lockApplication(this);
            return true;
        } else {
            return super.dispatchKeyShortcutEvent(ke);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        mLockAppOnResume = ActivityLifecycleHandler.isLockingOnResumeNeeded(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == CommonConstants.RESULT_CODE_FINISH_ACTIVITY) {
            // A child finish request is passed up with the same code only if the child marked it
            // with propagateClosureToParent; otherwise the parent just sees RESULT_CANCELED.
            final boolean propagateToParent = data != null && data.hasExtra("propagateClosureToParent");
            this.setResult(propagateToParent ? resultCode : RESULT_CANCELED, data);
            finish();
        } else {
            // Any other child result clears a pending app-lock request, so returning from the
            // child does not lock the app.
            LockMgr.setRequestAppLock(false);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Locking takes priority; if both flags are set, the permission recheck waits for the next
        // resume because its flag is still true.
        if(mLockAppOnResume){
            ActivityHelper.lockApplication(this);
            mLockAppOnResume = false;
        }
        else if(mLaunchedSettingsForStoragePermission) {
            mLaunchedSettingsForStoragePermission = false;
            if (ActivityHelper.hasStoragePermission(this, false)) {
                launchFileBrowser(mCurrentPath);
            }
            else {
                cancelAndFinish();
            }
        }
    }

    @Override
    public void onItemClick(final AdapterView parent, final View view, final int i, final long l) {
        // The full path comes from the hidden recordLine2 view that FileAdapter.getView fills with
        // the absolute path.
        final TextView textView = (TextView)view.findViewById(R.id.recordLine2);
        final String path = textView.getText() + "";
        if (!TextUtils.isEmpty(path)) {
            // The name suffix decides the action: a keychain opens KeychainSelectionActivity with
            // request code 0, and anything else is treated as a folder and listed.
            if (path.endsWith(".agilekeychain") || path.endsWith(".opvault")) {
                final KeychainSelectionInfo selectionInfo = new KeychainSelectionInfo(mKeychainLocationEnum,
                        path, mInvokedFromSettings, true, mIsMerge);
                selectionInfo.setUserMessages(getContext());
                startActivityForResult(new Intent(this, KeychainSelectionActivity.class)
                        .putExtra("KeychainSelectionInfo", selectionInfo), 0);
            } else {
                launchFileBrowser(path);
            }
        }
    }

    /**
     * Create a new keychain at currently selected location
     */
    public void doCreateKeychain(View createKeychainBtnPanel) {
        // Acts only for the create panel; the target folder is the last listing accepted in
        // onFinishSync.
        if(createKeychainBtnPanel.getId() == R.id.createKeychainBtnPanel) {
            final KeychainSelectionInfo selectionInfo = new KeychainSelectionInfo(mKeychainLocationEnum,
                    mPathForNewLocalKeychain, true, true, false);
            selectionInfo.setCreateNewLocalKeychain();
            selectionInfo.setUserMessages(getContext());
            startActivityForResult(new Intent(this, KeychainSelectionActivity.class)
                    .putExtra("KeychainSelectionInfo", selectionInfo), 0);
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    // SyncActionIface methods

    @Override
    public void onStartSync() {
        // Indeterminate and not cancellable, so the user cannot interact until onFinishSync
        // dismisses it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.LoadingWaitMsg));
        mProgressDialog.show();
    }

    @Override
    public void onFinishSync(final SyncResult syncResult) {
        ActivityHelper.dismissDialog(mProgressDialog, this);
        // Only a successful FileBrowserResult changes the view; any other result only sets the
        // finish result code, and the activity stays open until it later finishes.
        if(syncResult.getSyncStatus() == SyncStatusEnum.SUCCESS && syncResult instanceof FileBrowserResult) {
            final FileBrowserResult result = (FileBrowserResult)syncResult;
            final List<File> dirList = result.getDirectoryList();
            FileAdapter adapter = null;
            // An empty directory list leaves adapter null, so a FileAdapter is never built from an
            // empty list.
            if (!dirList.isEmpty()) {
                adapter = new FileAdapter(this, dirList);
            }

            // Paths are updated even when the folder turns out empty, so goBack starts from the
            // folder just requested.
            mCurrentPath = result.getCurrentPath();
            mParentPath = result.getParentPath();

            if(adapter != null && !adapter.isEmpty()) {
                // Equal paths mark the top level, where the subtitle shows the storage name
                // instead of a path, e.g. "/" and "/" gives the Dropbox or local heading.
                if(mCurrentPath.equals(mParentPath)) {
                    getSupportActionBar().setSubtitle(mKeychainLocationEnum == KEYCHAIN_DROPBOX ?
                            R.string.DropboxHeading : R.string.LocalStorageHeading);
                }
                else {
                    getSupportActionBar().setSubtitle(mCurrentPath);
                }
                mPathForNewLocalKeychain = mCurrentPath;
                mListView.setAdapter(adapter);
            }
            else if(mInvokedFromSettings && mKeychainLocationEnum == KEYCHAIN_LOCALLY) {
                getSupportActionBar().setSubtitle(mCurrentPath);
                mPathForNewLocalKeychain = mCurrentPath;
                mListView.setAdapter(adapter);
            }
            else {
                // Otherwise the previous listing and paths for new keychains stay as they were,
                // and only an alert is shown.
                ActivityHelper.getAlertDialog(this, R.string.VaultNotFound,
                        R.string.CannotLocateVaultSimpleMsg).show();
            }
        }
        else {
            setResult(CommonConstants.RESULT_CODE_FINISH_ACTIVITY);
        }
    }

    @Override
    public void refreshResultSet() { /* no op */ }

    @Override
    public void updateProgress(final String[] args) {
        // Only the first argument is shown, and only when it is non-null and non-empty.
        if(args != null && args.length > 0 && args[0] != null && !args[0].isEmpty()) {
            ActivityHelper.showToast(this, args[0]);
        }
    }

    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    public String getMasterPwd() {return null;}

    public void doClick(View view){
        goBack();
    }

    private void goBack() {
        // One level up, e.g. current "/a/b" with parent "/a" loads "/a"; at the top both paths are
        // equal and the activity finishes.
        if(!mParentPath.equals(mCurrentPath)) {
            launchFileBrowser(mParentPath);
        }
        else {
            setResult(CommonConstants.RESULT_CODE_FINISH_ACTIVITY);
            finish();
        }
    }

    private void launchFileBrowser(String path){
        if(mKeychainLocationEnum == KEYCHAIN_DROPBOX) {
            // The thread pool executor lets a new listing task run without waiting behind other
            // AsyncTasks on the serial executor.
            new FileBrowserDropboxTask(this, path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            new FileBrowserLocalTask(this, path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Locking applies only when the browser was opened from settings.
     */
    public boolean isLockRequired() {
        return mInvokedFromSettings;
    }

    private void cancelAndFinish() {
        setResult(CommonConstants.RESULT_CODE_FINISH_ACTIVITY);
        finish();
    }

    private class FileAdapter extends ArrayAdapter<Object> {
        private LayoutInflater mInflater;

        FileAdapter(final FileBrowserActivity context, List<File> dirList) {
            super(context, R.layout.file_browser_item);
            mInflater = LayoutInflater.from(context);
            // Sorts the caller's list in place by name, ignoring case, e.g. "alpha" comes before
            // "Beta".
            Collections.sort(dirList, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });

            for (File f : dirList) {
                add(f);
            }
        }

        @Override
        public View getView(final int position, View cv, final ViewGroup parent) {
            // Inflates a new row every time and ignores the recycled view cv.
            final View view = mInflater.inflate(R.layout.file_browser_item, null);

            final File fileItem = (File) getItem(position);
            final String filename = fileItem.getName();
            if (!TextUtils.isEmpty(filename)) {
                TextView text = (TextView) view.findViewById(R.id.recordLine1);
                text.setText(filename);

                // The absolute path is stored but hidden; onItemClick reads it to know which entry
                // was tapped.
                text = (TextView) view.findViewById(R.id.recordLine2);
                text.setText(fileItem.getAbsolutePath());
                text.setVisibility(View.GONE);

                // The icon follows the same suffix rule as onItemClick: keychain, opvault, or
                // otherwise folder.
                final int iconResource = filename.endsWith(".agilekeychain") ?
                        R.drawable.keychain_icon : (filename.endsWith(".opvault") ?
                        R.drawable.opvault_icon : R.drawable.folder_full);
                ((ImageView) view.findViewById(R.id.recordViewIcon)).setImageResource(iconResource);
            }

            return view;
        }
    }
}
