/*
 * Runs the screen for a single item in either view mode or add/edit mode, with its state kept in
 * an ItemDetailsViewModel that outlives configuration changes. onCreate reads the launch type from
 * the launching intent only while the view model is still empty; otherwise it prepares the item
 * being edited again. A local broadcast receiver is registered in onCreate and unregistered in
 * finish or onDestroy. It reloads the item after file uploads, shows or dismisses sync error
 * dialogs and refreshes the menu. onCreateOptionsMenu caches the menu items and calls
 * prepareActionBar, which goes through abToEditMode or abToViewMode into setAbMode to switch
 * action bar options and menu visibility. Results from the QR scanner, tag editor, file picker and
 * external viewer come back through onActivityResult, which first checks that the item still
 * exists.
 */
package com.landeria.onepassword.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.viewmodel.ItemDetailsViewModel;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.files.FileAttributes;
import com.landeria.onepassword.b5.files.FileUploadUtils;
import com.landeria.onepassword.control.CustomSectionControl;
import com.landeria.onepassword.control.EditNodeTotp;
import com.landeria.onepassword.control.TagsControl;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.enums.Enumerations.LaunchTypeEnum;
import com.landeria.onepassword.enums.Enumerations.SyncStatusEnum;
import com.landeria.onepassword.item.Category;
import com.landeria.onepassword.item.DocumentB5;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.item.ItemPropertyFile;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.result.SyncResult;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public class ItemActivity extends AbstractActivity {

    /**
     * Request code for the QR scanner launched by startQRActivityForTotp; onActivityResult matches
     * it to fill the pending TOTP field.
     */
    private static final int CAMERA_PERMISSION_REQUEST_TOTP = 1;
    /**
     * Request code for the document chooser launched by showFilePicker.
     */
    private static final int FILE_PICKER_REQ_CODE = 3;

    /**
     * Set by requestRefreshOnExit, or when a child activity returns R.id.refresh_result_set;
     * finish then passes that same id back as this activity's result code.
     */
    private boolean mIsRefreshReq = false;
    /**
     * TOTP field waiting for a scanned value. It is stored just before the scanner starts and
     * cleared once the result is handled, so a scanner result with no pending field is ignored.
     */
    private EditNodeTotp mTotpFieldForQR = null;
    /**
     * Section that opened the file picker; the picked file is attached to this section's item.
     */
    private CustomSectionControl mSectionControlForFileUpload = null;
    /**
     * Picked file uri kept while an app lock is pending; onResume adds it once no lock is
     * requested and then clears it, so it is attached only once.
     */
    private Uri mFileUploadContentUri = null;

    /**
     * Null once unregistered, which lets finish and onDestroy each unregister it at most once.
     */
    private BroadcastReceiver mReceiver;
    private LocalBroadcastManager mLocalBroadcastMgr;
    /**
     * The sync error dialog this activity shows; a new one is built only when this one is absent
     * or no longer showing.
     */
    private AlertDialog mDialog;

    /* View model fields */
    ItemDetailsViewModel mViewModel;

    /**
     * Sets up the toolbar, then either initializes or restores the view model state, then
     * registers the local receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* prevent activity from closing on touch on the outside */
        setFinishOnTouchOutside(false);

        setContentView(R.layout.item_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        mViewModel = ViewModelProviders.of(this).get(ItemDetailsViewModel.class);
        // A null launch type means the view model is new. A missing SHOW_ITEM_REQUEST extra
        // defaults to VIEW, and only the presence of the new-document extra, not its value, marks
        // a newly created document.
        if (mViewModel.getLaunchType() == null) {
            // If view model doesn't contain the state, then it's the first time this particular view is created
            mViewModel.setLaunchType(getIntent().hasExtra("SHOW_ITEM_REQUEST") ? ((LaunchTypeEnum) getIntent().getExtras().get("SHOW_ITEM_REQUEST"))
                    : LaunchTypeEnum.VIEW);
            mViewModel.setNewDocumentCreated(getIntent().hasExtra("_%NEW_DOCUMENT_CREATED_TOKEN%_"));
        } else {
            // View model already holds the state, e.g. after a configuration change
            if (mViewModel.isLaunchTypeInAddOrEditMode() && mViewModel.getItem() != null) {
                // After recreation in add or edit mode, the item is prepared again for saving with
                // the current title, using the B5 path when it belongs to a vault. Discarding is
                // then flagged to reload the item; any exception closes the activity.
                try {
                    mViewModel.prepareItemForSave();
                    if (mViewModel.getItem().getVaultB5() != null) {
                        mViewModel.getItem().prepareForSaveB5(this, mViewModel.getItemTitle());
                    } else {
                        mViewModel.getItem().prepareForSave(this, mViewModel.getItemTitle());
                    }
                    mViewModel.setReloadItemRequiredOnDiscard();
                } catch (Exception ex) {
                    finish();
                }
            }
        }

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // SYNC_DATA is optional; without it syncStatus stays null, and the broadcast falls
                // through to the non-error branch below.
                SyncResult res = (intent.hasExtra("SYNC_DATA")) ? (SyncResult) intent.getSerializableExtra("SYNC_DATA") : null;
                SyncStatusEnum syncStatus = (res != null) ? res.getSyncStatus() : null;
                Bundle extras = intent.getExtras();

                // A refresh acts only while the current item has files pending upload. It fetches
                // a fresh copy from the B5 record manager, and for documents it copies
                // documentAttributes from the secure JSON into the view model. Failures are
                // written to the app log file.
                if (action.equals("_%BROADCAST_REFRESH_B5_VIEW%_")) {
                    GenericItem item = mViewModel.getItem();
                    if (item != null && item.hasPendingFilesForUpload()) {
                        try {
                            GenericItem updatedItem = getRecordMgrB5().getItem(item.mUuId, item.getVaultB5());
                            mViewModel.setItem(updatedItem);
                            if (updatedItem instanceof DocumentB5) {
                                JSONObject docAttrs = new JSONObject(updatedItem.mSecureContent).optJSONObject("documentAttributes");
                                if (docAttrs != null) mViewModel.setDocumentAttributes(docAttrs);
                            }
                            // Passes saveItemTags = true through to the view model reload.
                            reloadItem(true);
                        } catch (Exception ex) {
                            Utils.saveAppLogToFile(context, "Can't load item (" + item.mUuId + ") " +
                                    Utils.getStacktraceString(ex));
                        }
                    }
                } else if ("_%BROADCAST_DISMISS_ERROR_DIALOG%_".equals(action)) {
                    // No need to dismiss dialog shown by the same context where the notification is originating
                    if (intent.getIntExtra("hashCode", 0) != hashCode()) {
                        // Reached only for dismiss requests sent by another receiver; this
                        // receiver also gets its own request, and the hashCode check makes it skip
                        // that one.
                        dismissErrorDialogIfShown();
                    }
                } else if (extras == null || !extras.containsKey("_%TOKEN_METHOD_TYPE%_")) {
                    // On a non-success sync status, every other receiver is first told to close
                    // its error dialog, so only one dialog is left across screens. A dialog is
                    // then shown here unless one is already visible or the activity is finishing.
                    if (syncStatus != null && syncStatus != SyncStatusEnum.SUCCESS) {
                        // Asks all other receivers to dismiss their dialog error, otherwise multiple dialogs are shown
                        mLocalBroadcastMgr.sendBroadcast(new Intent("_%BROADCAST_DISMISS_ERROR_DIALOG%_")
                                .putExtra("hashCode", hashCode()));

                        if (mDialog == null || !mDialog.isShowing()) {
                            mDialog = ActivityHelper.getB5SyncErrorDialog(ItemActivity.this, res);
                            if (mDialog != null && !(ItemActivity.this.isFinishing())) {
                                mDialog.show();
                            }
                        }
                    } else {
                        // With a success or missing status, sync-stopped rebuilds the options
                        // menu; any other action closes an open error dialog.
                        if (action.equals("_%BROADCAST_B5_SYNC_STOPPED%_")) {
                            ItemActivity.this.invalidateOptionsMenu();
                        } else {
                            dismissErrorDialogIfShown();
                        }
                    }
                }
            }
        };

        // Sync results reach the receiver only under one of these three actions.
        IntentFilter filter = new IntentFilter("_%BROADCAST_REFRESH_B5_VIEW%_");
        filter.addAction("_%BROADCAST_B5_SYNC_STOPPED%_");
        filter.addAction("_%BROADCAST_DISMISS_ERROR_DIALOG%_");
        mLocalBroadcastMgr = LocalBroadcastManager.getInstance(this);
        // The receiver is unregistered in finish(), or in onDestroy if finish() was not called.
        mLocalBroadcastMgr.registerReceiver(mReceiver, filter);
    }

    /**
     * Unregisters the receiver only if finish has not already done so.
     */
    @Override
    protected void onDestroy() {
        if (mReceiver != null) {
            mLocalBroadcastMgr.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While a lock is requested, the pending uri stays stored and is attached on a later
        // resume.
        if (LockMgr.isAppLockRequested()) return;

        if (mFileUploadContentUri != null) {
            FileUploadUtils.INSTANCE.addAttachmentFileForSave(this,
                    mFileUploadContentUri, mSectionControlForFileUpload, mSectionControlForFileUpload.getItem());

            mFileUploadContentUri = null;
        }
    }

    /**
     * Back in ADD or EDIT asks for confirmation before discarding, and back in VIEW closes the
     * screen; with no launch type, back does nothing.
     */
    @Override
    public void onBackPressed() {
        // respond to Android Back Button
        if (mViewModel.getLaunchType() != null) {
            switch (mViewModel.getLaunchType()) {
                case ADD:
                case EDIT:
                    cancelEditingConfirm();
                    break;

                case VIEW:
                    finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.item_menu, menu);

        // These cached items are used later by setAbMode, setFavoriteIcon and the E shortcut.
        mMenuItemArchive = menu.findItem(R.id.menu_archive);
        mMenuItemDelete = menu.findItem(R.id.menu_delete);
        mMenuItemEdit = menu.findItem(R.id.menu_edit);
        mMenuItemMoveItem = menu.findItem(R.id.menu_moveItem);
        mMenuItemCopyItem = menu.findItem(R.id.menu_copyItem);
        mMenuItemFavorite = menu.findItem(R.id.menu_favorite);
        mMenuItemLock = menu.findItem(R.id.menu_lock);
        mMenuItemExit = menu.findItem(R.id.menu_exit);
        mMenuItemShare = menu.findItem(R.id.menu_share);
        mMenuItemShareOthers = menu.findItem(R.id.menu_share_others);
        mMenuItemRestore = menu.findItem(R.id.menu_restore);

        // The menu can be built before any item is loaded, so the item is prepared here first.
        if (mViewModel.getItem() == null) {
            mViewModel.prepareItem(this);
        }

        GenericItem item = mViewModel.getItem();
        if (item != null) {
            // set the favorite icon to the appropriate state
            mMenuItemFavorite.setIcon(item.isFavorite() ? R.drawable.ic_favourite_filled : R.drawable.ic_favourite);

            Drawable icEdit = mMenuItemEdit.getIcon();
            Drawable icArchive = mMenuItemArchive.getIcon();
            Drawable icDelete = mMenuItemDelete.getIcon();
            Drawable icFav = mMenuItemFavorite.getIcon();

            // dim the icons if the vault is frozen or lacks the needed permission
            VaultB5 vault = item.getVaultB5();
            // A null vault means the item is not in a B5 vault; it then counts as not frozen and
            // every permission counts as granted. Example: a vault with canArchive false dims only
            // the archive icon, while edit, favorite and delete stay at ENABLED_ICON_ALPHA.
            boolean vaultFrozen = vault != null && vault.getParent().isFrozen();
            boolean vaultCanUpdate = vault == null || vault.canUpdate();
            boolean vaultCanReveal = vault == null || vault.canRevealPwd();
            boolean vaultCanArchive = vault == null || vault.canArchive();
            boolean vaultCanDelete = vault == null || vault.canDelete();

            // Edit needs both update and reveal rights, favorite needs update rights only.
            icEdit.setAlpha(!vaultFrozen && vaultCanUpdate && vaultCanReveal ? CommonConstants.ENABLED_ICON_ALPHA : CommonConstants.DISABLED_ICON_ALPHA);
            icFav.setAlpha(!vaultFrozen && vaultCanUpdate ? CommonConstants.ENABLED_ICON_ALPHA : CommonConstants.DISABLED_ICON_ALPHA);
            icArchive.setAlpha(!vaultFrozen && vaultCanArchive ? CommonConstants.ENABLED_ICON_ALPHA : CommonConstants.DISABLED_ICON_ALPHA);
            icDelete.setAlpha(!vaultFrozen && vaultCanDelete ? CommonConstants.ENABLED_ICON_ALPHA : CommonConstants.DISABLED_ICON_ALPHA);

            // prepareActionBar runs setAbMode, which sets the edit item's visibility again for the
            // current mode.
            mMenuItemEdit.setVisible(mViewModel.canEditItemType());
            prepareActionBar();
            return true;
        } else {
            // Returning false keeps the menu from being displayed when no item could be prepared.
            ActivityHelper.showToast(this, getString(R.string.CannotPerformOperationOnItemMsg));
        }

        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-up of Escape is handled here: in add or edit mode it asks to discard, and
        // in view mode it closes. Every other key goes to the superclass.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (mViewModel.isLaunchTypeInAddOrEditMode()) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                    cancelEditingConfirm();
                    return true;
                }
            } else if (mViewModel.isLaunchTypeInViewMode()) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                    finish();
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);

    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        // Shortcuts apply to items outside the archive. Other keys, such as the lock shortcut,
        // reach the superclass.
        if (!mViewModel.isShowingItemFromArchive() && Utils.readyToAcceptShortcut(event)) {
            // S saves the item. E passes the cached edit menu item to the item fragment as if it
            // had been tapped. Backslash opens the primary URL, but only for web form items. Any
            // of these three keys is consumed even when nothing happens, for example backslash on
            // a non-web-form item still returns true.
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_S:
                    mViewModel.saveItem(this);
                    break;

                case KeyEvent.KEYCODE_E: {
                    Fragment fr = getSupportFragmentManager().findFragmentById(R.id.itemFrag);
                    fr.onOptionsItemSelected(mMenuItemEdit);
                    break;
                }
                case KeyEvent.KEYCODE_BACKSLASH:
                    GenericItem item = mViewModel.getItem();
                    if (item != null && item.mTypeId == CategoryEnum.ITEM_TYPE_ID_WEBFORM) {
                        AutologinActivity.openWebFormPrimaryUrl(this, item);
                    }
                    break;
                default:
                    return super.dispatchKeyShortcutEvent(event);
            }
            return true;
        }
        return super.dispatchKeyShortcutEvent(event);
    }

    /**
     * Filled in onCreateOptionsMenu and null until the menu has been created.
     */
    private MenuItem mMenuItemEdit;
    private MenuItem mMenuItemArchive;
    private MenuItem mMenuItemRestore;
    private MenuItem mMenuItemDelete;
    private MenuItem mMenuItemFavorite;
    private MenuItem mMenuItemLock;
    private MenuItem mMenuItemExit;
    private MenuItem mMenuItemMoveItem;
    private MenuItem mMenuItemCopyItem;
    private MenuItem mMenuItemShare;
    private MenuItem mMenuItemShareOthers;

    /**
     * The mask covers home-as-up, show-home, custom and title, but only custom is set, so the
     * save/cancel custom view shows while home-as-up, home and title are cleared. fFullInfo false
     * hides the item actions.
     */
    public void abToEditMode() {
        setAbMode(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM
                | ActionBar.DISPLAY_SHOW_TITLE, false);

        // An item being added stays in ADD; any other item switches to EDIT.
        if (!mViewModel.isLaunchTypeInAddMode()) {
            mViewModel.setLaunchType(LaunchTypeEnum.EDIT);
        }

        // Keep a copy of the original url list to detect whether it has changed
        if (mViewModel.getItem() != null) {
            // Snapshot of the URL list, kept so that a later change to the URLs can be detected.
            mViewModel.setOriginalUrlList(GenericItemBase.copyDefaultUrlPropertyList(mViewModel.getItem().getUrlPropertyList()));
        }
    }

    public void abToViewMode() {
        // The reverse of edit mode: home-as-up, home and title are shown and the custom
        // save/cancel view is cleared, with the full menu allowed.
        setAbMode(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM
                | ActionBar.DISPLAY_SHOW_TITLE, true);
        if (mViewModel.getItem() == null) {
            mViewModel.prepareItem(this);
        }

        getSupportActionBar().setTitle(null);
        mViewModel.setLaunchType(LaunchTypeEnum.VIEW);
    }

    /**
     * Any type other than VIEW goes to edit mode, and abToEditMode keeps ADD unchanged.
     */
    public void setLaunchType(LaunchTypeEnum launchType) {
        // Set activity state according to new mode

        if (launchType == LaunchTypeEnum.VIEW) {
            abToViewMode();
        } else {
            abToEditMode();
        }
    }

    public GenericItem getItem() {
        // Lets the view model prepare the item only if it needs to, then logs the uuid of the item
        // it returns.
        mViewModel.prepareItemIfNeeded(this);

        GenericItem item = mViewModel.getItem();
        if (item != null)
            LogUtils.logMsg("ItemActivity getting item:" + item.mUuId);

        return item;
    }

    /**
     * The activity result is set first so that it is in place before the delayed super.finish.
     */
    @Override
    public void finish() {
        if (mIsRefreshReq) {
            setResult(R.id.refresh_result_set);
        }

        ActivityHelper.hideKeyboard(this);

        // For a newly created document that has a template, the list screen is asked to show the
        // category built from that template, and the pending app lock request is cleared.
        if (mViewModel.isNewDocumentCreated() && mViewModel.getItem() != null && mViewModel.getItem().getTemplate() != null) {
            Intent intent = new Intent("_%BROADCAST_REPLACE_FRAGMENT%_")
                    .putExtra("FRAG_TO_SHOW", "ItemListFrag")
                    .putExtra("SELECTED_CATEGORY", new Category(mViewModel.getItem().getTemplate(), 0));
            mLocalBroadcastMgr.sendBroadcast(intent);

            LockMgr.setRequestAppLock(false);
        }

        // Unregistering here stops broadcasts from reaching the activity during the delay below.
        if (mReceiver != null) {
            mLocalBroadcastMgr.unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        // Finish after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ItemActivity.super.finish();
            }
        }, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The default is to close the screen. An item whose vault is gone from AccountsCollection
        // keeps it true. An unsaved item (id <= 0) keeps the screen open. A saved item closes it
        // when a lookup returns null or throws. With no item at all, only ADD mode or request code
        // 10 keep the screen open.
        boolean finishRequired = true;
        GenericItem item = mViewModel.getItem();
        if (item != null) {
            VaultB5 vault = item.getVaultB5();
            if (vault == null || AccountsCollection.getVaultB5(vault.mUuid) != null) {
                if (item.id <= 0) {
                    // Item created, not saved yet
                    finishRequired = false;
                } else {
                    // Check if item still exist
                    try {
                        finishRequired = ((vault != null) ? getRecordMgrB5().getItem(item.mUuId, vault) : getRecordMgr().getItem(item.mUuId)) == null;
                    } catch (Exception ex) {
                        finishRequired = true;
                    }
                }
            }
        } else if (mViewModel.getLaunchType() == LaunchTypeEnum.ADD || requestCode == 10) {
            finishRequired = false;
        }

        if (finishRequired) {
            finish();
        } else {
            // Records a refresh request that a child activity passed back, so that finish can
            // forward it.
            if (resultCode == R.id.refresh_result_set) {
                mIsRefreshReq = true;
            }

            // Runs only after the external viewer returns for an existing item, and it covers both
            // the file properties and a B5 document's own attributes.
            if (requestCode == CommonConstants.REQUEST_CODE_LAUNCH_EXTERNAL_VIEWER && item != null) {
                // Decrypted file contents cached for the item's file properties are no longer needed, delete them
                for (ItemPropertyFile prop : item.getFileProperties()) {
                    prop.getFileAttribute().deleteDecryptedFile(this, item);
                }

                if (item instanceof DocumentB5) {
                    FileAttributes prop = ((DocumentB5)item).getDocumentAttributes();
                    if (prop != null) prop.deleteDecryptedFile(this, item);
                }
            } else if (requestCode == CAMERA_PERMISSION_REQUEST_TOTP) {
                if (mTotpFieldForQR != null) {
                    // A found and supported code fills the field, and an unsupported code shows a
                    // format dialog. The two unavailable codes each show their own message, and
                    // other result codes show nothing. In every case focus returns to the field
                    // and the pending reference is cleared.
                    if (resultCode == QRScanActivity.RESULT_CODE_QR_CODE_FOUND && intent != null) {
                        String qrPassword = intent.getStringExtra("BARCODE_DISPLAY_VALUE");
                        if (EditNodeTotp.isSupportedQRCode(qrPassword)) {
                            mTotpFieldForQR.setText(qrPassword);
                        } else {
                            Utils.showQRNotAvailableDialog(this, null, getString(R.string.QRUnsupportedFormat));
                        }
                    } else if (resultCode == QRScanActivity.RESULT_CODE_QR_NOT_AVAILABLE || resultCode == QRScanActivity.RESULT_CODE_QR_CAMERA_NOT_AVAILABLE) {
                        int msgId = (resultCode == QRScanActivity.RESULT_CODE_QR_NOT_AVAILABLE) ? R.string.QRNotAvailableGenericMsg : R.string.QRCameraNotAvailableGenericMsg;
                        Utils.showQRNotAvailableDialog(this, null, getString(msgId));
                    }

                    mTotpFieldForQR.setFocusAndHighlightText();
                    mTotpFieldForQR = null;
                }
            } else if (requestCode == CommonConstants.REQUEST_CODE_EDIT_TAGS) {
                // RESULT_OK replaces the view model tags with the returned set. RELOAD restores
                // the original tags and reloads the item. FINISH restores them with fSpecialSave
                // true and closes the screen.
                if (resultCode == RESULT_OK) {
                    // User selected some tags, save them to the list of tags control
                    HashSet tags = (HashSet) intent.getSerializableExtra("tags");
                    mViewModel.setTags(tags);
                } else if (resultCode == CommonConstants.RESULT_CODE_RELOAD) {
                    // restore original tags and reload the item
                    mViewModel.handleRemoteUpdateForTags(this, false);
                    mViewModel.reloadItem(this, false);
                } else if (resultCode == CommonConstants.RESULT_CODE_FINISH_ACTIVITY) {
                    // Close detail activity and revert to original tags
                    mViewModel.handleRemoteUpdateForTags(this, true);
                    finish();
                }
            } else if (requestCode == FILE_PICKER_REQ_CODE && mSectionControlForFileUpload != null && intent != null) {
                // If the app is going to be locked, keep the uri and add the attachment in onResume
                if (MyPreferencesMgr.lockOnExit(this) || LockMgr.isAppLockRequested()) {
                    // With lock-on-exit or a pending lock, attaching is deferred to onResume.
                    mFileUploadContentUri = intent.getData();
                } else {
                    FileUploadUtils.INSTANCE.addAttachmentFileForSave(this,
                            intent.getData(), mSectionControlForFileUpload, mSectionControlForFileUpload.getItem());
                }
            }
        }
    }

    /**
     * Makes finish return R.id.refresh_result_set to the caller.
     */
    public void requestRefreshOnExit() {
        mIsRefreshReq = true;
    }

    public void startQRActivityForTotp(EditNodeTotp totpField) {
        // The field must be stored before launching, because onActivityResult fills whatever field
        // is pending.
        mTotpFieldForQR = totpField;
        Intent intent = new Intent(this, QRScanActivity.class);
        startActivityForResult(intent, CAMERA_PERMISSION_REQUEST_TOTP);
    }

    /**
     * fFullInfo is true in view mode and false in edit mode, so editing hides the item actions. In
     * the archive branch, archive, favorite, move, copy and the share items are left as they were.
     * Move and copy also need accounts and more than one vault on the device, so with a single
     * vault they stay hidden.
     */
    private void setAbMode(int options, int mask, boolean fFullInfo) {
        getSupportActionBar().setDisplayOptions(options, mask);
        List<?> vaultList = ActivityHelper.getListOfAllVaultsOnDevice(ItemActivity.this);
        boolean hasMultipleVaults = vaultList.size() > 1;

        if (mViewModel.isShowingItemFromArchive()) {
            mMenuItemEdit.setVisible(mViewModel.canEditItemType() && fFullInfo);
            mMenuItemExit.setVisible(fFullInfo);
            mMenuItemLock.setVisible(fFullInfo);
            mMenuItemRestore.setVisible(fFullInfo);
            mMenuItemDelete.setVisible(fFullInfo);
        } else {
            mMenuItemEdit.setVisible(mViewModel.canEditItemType() && fFullInfo);
            mMenuItemArchive.setVisible(fFullInfo);
            mMenuItemDelete.setVisible(fFullInfo);
            mMenuItemFavorite.setVisible(fFullInfo);
            mMenuItemMoveItem.setVisible(fFullInfo && AccountsCollection.hasAccounts() && hasMultipleVaults);
            mMenuItemCopyItem.setVisible(fFullInfo && AccountsCollection.hasAccounts() && hasMultipleVaults);
            mMenuItemExit.setVisible(fFullInfo);
            mMenuItemLock.setVisible(fFullInfo);
            mMenuItemShare.setVisible(fFullInfo);

            GenericItem item = mViewModel.getItem();
            VaultB5 vault = (item != null) ? item.getVaultB5() : null;
            // Sharing with others needs a B5 vault that allows both sending items and revealing
            // passwords, so items with no vault never show it.
            mMenuItemShareOthers.setVisible(fFullInfo && vault != null && vault.canSendItem() && vault.canRevealPwd());
            mMenuItemRestore.setVisible(false);
        }
    }

    public void doClick(final View view) {
        // Only the save and cancel ids act; clicks from any other view are ignored.
        final int id = view.getId();
        switch (id) {
            case R.id.save_menu_item:
                mViewModel.saveItem(this);
                break;

            case R.id.cancel_menu_item:
                cancelEditingConfirm();
                break;
        }
    }

    public void showFilePicker(CustomSectionControl sectionControl) {
        // The section is stored before the picker opens and stays stored even if no chooser is
        // available.
        mSectionControlForFileUpload = sectionControl;

        Intent intent;
        intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is accepted, and CATEGORY_OPENABLE limits the choice to content the app
        // can open as a stream.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.OpenFileLbl)),
                    FILE_PICKER_REQ_CODE);
        } catch (ActivityNotFoundException ex) {
            ActivityHelper.showToastLong(this, R.string.NoFileChooserAvailable);
        }
    }

    /**
     * It has to run after the menu items are cached, because setAbMode changes their visibility.
     */
    private void prepareActionBar() {
        ActionBar ab = getSupportActionBar();

        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayUseLogoEnabled(true);

        LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent view, hence the lint suppression, and set as the action bar's
        // custom view.
        @SuppressLint("InflateParams") View customView = li.inflate(R.layout.editor_custom_action_bar, null);

        ab.setCustomView(customView);

        // switch to the appropriate action bar mode - ViewMode (inactive save/cancel) or EditMode
        if(mViewModel.isLaunchTypeInAddOrEditMode())
            abToEditMode();
        else
            abToViewMode();
    }

    public String getItemTitle() {
        // Reads the title straight from the itemTitle EditText in the current layout.
        return ((EditText) findViewById(R.id.itemTitle)).getText().toString();
    }

    private void cancelEditingConfirm() {

        // Cancel only closes the dialog, while Discard hands off to the view model's
        // cancelEditing. The positive button is colored after show because the dialog's buttons
        // exist only once it is shown.
        ActivityHelper.getAlertDialogBuilder(this,
                null,
                getString(R.string.confirm_cancel_item_editing_msg),
                getString(R.string.CancelBtn),
                (dialog, which) -> dialog.cancel())
                .setPositiveButton(R.string.DiscardBtn, (dialog, which) -> mViewModel.cancelEditing(this))
                .show().getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(this, R.color.pwd_fld_red));

    }

    public void startEditTag() {
        GenericItem item = mViewModel.getItem();
        // Sends the current tags and item uuid to the tag editor, plus the vault uuid for B5
        // items; the result returns under REQUEST_CODE_EDIT_TAGS. Without an item nothing starts.
        if (item != null) {
            Intent intent = new Intent(this, TagAddActivity.class);
            intent.putExtra("tags", (Serializable) mViewModel.getTags());
            intent.putExtra("SELECTED_ITEM_UUID", item.mUuId);
            if (item.getVaultB5() != null)
                intent.putExtra("VAULT_UUID", item.getVaultB5().mUuid);
            startActivityForResult(intent, CommonConstants.REQUEST_CODE_EDIT_TAGS);
        }
    }

    public void setTagsControl(TagsControl tagsControl) {
        mViewModel.setTagControl(tagsControl);
    }

    public void setFavoriteIcon(boolean isFavorite) {
        // Does nothing before the menu is created.
        if (mMenuItemFavorite != null) {
            mMenuItemFavorite.setIcon(isFavorite ? R.drawable.ic_favourite_filled : R.drawable.ic_favourite);
        }
    }

    public LaunchTypeEnum getLaunchType() {
        return mViewModel.getLaunchType();
    }

    public void saveItem() {
        mViewModel.saveItem(this);
    }

    public void clearItem() {
        mViewModel.clearItem();
    }

    /**
     * Each delegate below passes this activity as the context the view model operations need.
     */
    public void reloadItem(boolean saveItemTags) {
        mViewModel.reloadItem(this, saveItemTags);
    }

    public void handleRemoteUpdateForTags(boolean fSpecialSave) {
        mViewModel.handleRemoteUpdateForTags(this, fSpecialSave);
    }

    private void dismissErrorDialogIfShown() {
        // The dialog is dismissed and its reference cleared only while it is showing.
        if ( mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
