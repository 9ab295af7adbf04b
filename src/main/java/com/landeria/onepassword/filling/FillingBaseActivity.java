/*
 * Hosts a fill or save prompt as a floating window. Subclasses hand in their layout, which is
 * placed inside a shared frame that also holds an error panel, so any screen can swap its content
 * for a message with a dismiss button and an optional back button. On resume it checks setup, the
 * app lock and the vault format before showing the screen. On pause, stop, back press or a tap
 * outside, it asks the subclass to cancel, unless the app lock or a permission request is in
 * front. A local broadcast receiver, registered in onCreate and removed in finish, passes sync
 * results to onSyncCompleted and answers prompts for sync input. Picking or saving an item goes
 * through onItemClicked and saveItem, which report back through onItemSelected and
 * onSaveItemFinished.
 */
package com.landeria.onepassword.filling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.chromeos.activity.TaskManagement;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.AbstractActivity;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.filling.autofill.AutofillUtils;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.item.task.ItemTask;
import com.landeria.onepassword.item.task.SaveItemTask;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.RoundedDrawable;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.result.SyncResult;

public abstract class FillingBaseActivity extends AbstractActivity {
    /**
     * Container that holds the subclass layout; it is null until setContentView runs, and
     * onTouchEvent then treats every touch as outside.
     */
    private ViewGroup mMainView;
    private View mBaseView;
    /**
     * Error panel shown in place of mMainView; after showErrorView or dismissErrorView only one of
     * the two is visible.
     */
    private View mErrorView;
    /**
     * Non-null once registered, which keeps registerReceiver from adding it a second time.
     */
    private BroadcastReceiver mReceiver;
    private LocalBroadcastManager mLocalBroadcastMgr;
    private String mClientAppName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Touches outside the window go to whatever lies behind it instead of being blocked, and
        // the next flag still reports them here as ACTION_OUTSIDE, which onTouchEvent uses for
        // cancel-on-outside-tap.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        mLocalBroadcastMgr = LocalBroadcastManager.getInstance(this);

        // Registered here and unregistered only in finish, so sync broadcasts reach this screen
        // for its whole life, even while it is paused.
        registerReceiver();
    }

    @Override
    public void setContentView(int layoutResId) {
        // The given id is never set directly. It is inflated into the container of the shared base
        // layout. mBaseView, mMainView and mErrorView are only set once this runs (showErrorView
        // runs it first when needed), and dismissErrorView dereferences them.
        super.setContentView(R.layout.openyolo_base_activity);
        mBaseView = findViewById(R.id.base_view);
        mMainView = (ViewGroup) mBaseView.findViewById(R.id.content_view_container);
        mErrorView = mBaseView.findViewById(R.id.error_view);
        LayoutInflater.from(this).inflate(layoutResId, mMainView, true);

        // On ChromeOS devices with a hardware keyboard, the window is placed at the bounds sent by
        // the caller: a Rect under FILLING_WINDOW_BOUNDS inside the FILLING_DATA bundle. Without
        // the bundle or the Rect, the default size stays. For example, bounds (100, 200, 500, 800)
        // give a 400 by 600 window.
        if (TaskManagement.isChromeOsSupportedDevice(this)) {
            TaskManagement taskManagement = new TaskManagement(this);
            taskManagement.activateTask();

            if (ActivityHelper.isHardwareKeyboardActive(getResources().getConfiguration())) {
                final Bundle fillingData = getIntent().getBundleExtra(FillingConstants.FILLING_DATA);
                Rect fillingWindowBounds = fillingData == null ? null : (Rect) fillingData.getParcelable(FillingConstants.FILLING_WINDOW_BOUNDS);
                if (fillingWindowBounds != null) {
                    taskManagement.setTaskWindowState(TaskManagement.WINDOW_STATE_APP_MANAGED);
                    taskManagement.setTaskWindowBounds(Display.DEFAULT_DISPLAY, fillingWindowBounds);
                    getWindow().setLayout(fillingWindowBounds.width(), fillingWindowBounds.height());
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Setup comes first: while the app is still in setup, or the encryption key record cannot
        // be loaded, only the setup prompt is shown and no other check runs.
        if (OnePassApp.isAppInSetup() || !Utils.loadEncrKeyRec(this)) {
            showSetupRequiredView();
        } else if (!FillingUtils.isAppLocked() && !isRequestingPermission()) {
            findViewById(android.R.id.content).setVisibility(View.VISIBLE);
            // With the default supportsAgilekeychainFormat this check always passes. It matters
            // only for subclasses that return false there: with no accounts and no OPV format, the
            // error appears, and its button cancels.
            if (!hasVaultWithSupportedDataFormat()) {
                showErrorView(getString(R.string.filling_unsupported_data_format), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onUserCanceled();
                    }
                }, false);
            }
        }
    }

    @Override
    public void finish() {
        // The receiver is removed before finishing, so no sync callback reaches a finished screen.
        unregisterReceiver();
        super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // While the lock screen or a permission dialog covers this screen, the content is hidden
        // instead of cancelled so the request survives; any other pause cancels, unless a finish
        // is already under way.
        if (FillingUtils.isAppLocked() || isRequestingPermission()) {
            findViewById(android.R.id.content).setVisibility(View.INVISIBLE);
        } else if (!isFinishing()) {
            onUserCanceled();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancels once the screen is no longer visible, unless it is already finishing; unlike
        // onPause, it does not check the lock or permission state.
        if (!isFinishing()) {
            onUserCanceled();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an error panel that offers its own back button; an error panel without
        // one, or no panel at all, cancels the whole request.
        boolean isErrorViewShown = (mErrorView != null) && (mErrorView.getVisibility() == View.VISIBLE);
        boolean isBackBtnShown = isErrorViewShown && (mErrorView.findViewById(R.id.cancel_button).getVisibility() == View.VISIBLE);
        if (isErrorViewShown && isBackBtnShown) {
            dismissErrorView();
        } else {
            onUserCanceled();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before any layout is set, every touch counts as outside. Outside touches are left
        // unconsumed when cancel-on-outside is off. When it is on, only ACTION_OUTSIDE and
        // ACTION_DOWN cancel, and other actions fall through to the default handling.
        boolean isPointOutsideView = (mMainView == null) || Utils.isPointOutsideView(mMainView, (int) event.getRawX(), (int) event.getRawY());
        if (isPointOutsideView) {
            if (!shouldCancelOnTouchOutside()) {
                return false;
            }

            if ((MotionEvent.ACTION_OUTSIDE == event.getAction()) || (MotionEvent.ACTION_DOWN == event.getAction())) {
                onUserCanceled();
                return true;
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Looks up the label of the installed app for the package; a package that is not installed
     * gives the generic unknown-app name instead of throwing.
     */
    protected void setClientAppNameForPackage(String packageName) {
        String clientAppName;
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            clientAppName = packageManager.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            clientAppName = getString(R.string.openyolo_unknown_app_name);
        }
        setClientAppName(clientAppName);
    }

    protected void setClientAppName(String appName) {
        mClientAppName = appName;
    }

    protected String getClientAppName() {
        return mClientAppName;
    }

    /**
     * Called with the SYNC_DATA extra of a sync-stopped broadcast, which is null if the broadcast
     * carries none. The default does nothing.
     */
    protected void onSyncCompleted(SyncResult result) {
    }

    protected abstract void onUserCanceled();

    protected abstract void onErrorOccurred();

    protected void onSaveItemFinished(boolean isSuccessful, GenericItem item) {
    }

    /**
     * The default keeps the window open on outside taps, and onTouchEvent then leaves those
     * touches unconsumed.
     */
    public boolean shouldCancelOnTouchOutside() {
        return false;
    }

    private void unregisterReceiver() {
        if (mReceiver != null && mLocalBroadcastMgr != null) {
            mLocalBroadcastMgr.unregisterReceiver(mReceiver);
            LogUtils.logB5Msg(getClass().getSimpleName() + ": unregistered receiver");
        }
    }

    private void registerReceiver() {
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Both sync-stopped actions go to onSyncCompleted. Each other registered
                    // action (the input-sync request and the Duo page launch) is answered with a
                    // broadcast carrying null values, and the log marks the sync as cancelling.
                    if ("_%BROADCAST_SYNC_STOPPED%_".equals(action) || "_%BROADCAST_B5_SYNC_STOPPED%_".equals(action)) {
                        onSyncCompleted((SyncResult) intent.getSerializableExtra("SYNC_DATA"));
                    } else {
                        String msg = FillingBaseActivity.this.getClass().getSimpleName() + ": got broadcast ";
                        if (intent.getAction().equals("_%BROADCAST_ASK_FOR_INPUT_SYNC%_")) {
                            ActivityHelper.sendMFACodeBroadcast(mLocalBroadcastMgr, null, null);
                            msg += "BROADCAST_ASK_FOR_INPUT_SYNC";
                        } else {
                            ActivityHelper.sendDuoBroadcast(mLocalBroadcastMgr, null);
                            msg += "BROADCAST_LAUNCH_DUO_PAGE";
                        }
                        LogUtils.logB5Msg(msg + " cancelling sync...");
                    }
                }
            };

            // One receiver is registered under four filters; the single unregister call in
            // unregisterReceiver removes all of them.
            mLocalBroadcastMgr.registerReceiver(mReceiver, new IntentFilter("_%LAUNCH_DUO_PAGE%_"));
            mLocalBroadcastMgr.registerReceiver(mReceiver, new IntentFilter("_%BROADCAST_ASK_FOR_INPUT_SYNC%_"));
            mLocalBroadcastMgr.registerReceiver(mReceiver, new IntentFilter("_%BROADCAST_B5_SYNC_STOPPED%_"));
            mLocalBroadcastMgr.registerReceiver(mReceiver, new IntentFilter("_%BROADCAST_SYNC_STOPPED%_"));

            LogUtils.logB5Msg(getClass().getSimpleName() + ": registered receiver.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancelled lock screen is acted on, and it cancels this request. Any other result
        // leaves the screen as it is, and onResume shows the content again.
        if ((requestCode == CommonConstants.REQUEST_CODE_LOCK_SCREEN_ACTIVITY) && (resultCode == ModalLockActivity.RESULT_CODE_CANCELLED)) {
            onUserCanceled();
        }
    }

    /**
     * Saves the item on the shared AsyncTask thread pool. When the task completes, a sync is
     * launched for the account of the item's vault, or for the primary vault when the item has no
     * B5 vault, and onSaveItemFinished then gets the outcome.
     */
    protected void saveItem(final GenericItem item) {
        final ItemTask.ItemTaskIface taskIface = new ItemTask.ItemTaskIface() {
            @Override
            public Context getContext() {
                return getApplicationContext();
            }

            @Override
            public RecordMgrOpv getRecordMgr() {
                return AutofillUtils.getRecordMgr(FillingBaseActivity.this);
            }

            @Override
            public RecordMgrB5 getRecordMgrB5() {
                return AutofillUtils.getRecordMgrB5(FillingBaseActivity.this);
            }

            @Override
            public void onItemTaskStarted(ItemTask.TaskType taskType) {
            }

            @Override
            public void onItemTaskUpdate(String message) {
            }

            @Override
            public void onItemTaskCompleted(String[] updateRes, ItemTask.TaskType taskType) {
                final VaultB5 vault = item.getVaultB5();
                if (vault == null) {
                    ActivityHelper.launchSyncPrimaryVault(FillingBaseActivity.this);
                } else {
                    ActivityHelper.launchSyncB5Account(FillingBaseActivity.this, vault.getParent().mUuid);
                }
                // Success means the first update result is exactly "SUCCESS"; any other value
                // counts as a failure, and an empty array would throw here.
                onSaveItemFinished("SUCCESS".equals(updateRes[0]), item);
            }
        };

        // Set before the task starts; items without a B5 vault pass null.
        OnePassApp.setModifiedVault(item.getVaultB5() == null ? null : item.getVaultB5().mUuid);

        new SaveItemTask(taskIface, item, item.mTitle).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A row of a login list (CredentialPickerAdapter) was picked: the item is read for filling, its
     * usage recorded, and handed to onItemSelected.
     */
    public final void onItemClicked(final GenericItemBase item) {
        // Frozen accounts stop here. The error panel's back button returns to the list, its
        // dismiss button reports an error, and onItemSelected is not called.
        if (item.getVaultB5() != null && item.getVaultB5().getParent().isFrozen()) {
            showFrozenAccountError(B5Utils.getStyledAccountString(this, R.string.openyolo_account_frozen_fill_msg,
                    item.getVaultB5().getParent()), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onErrorOccurred();
                }
            }, item.getVaultB5().getParent(), true);
            return;
        }
        GenericItem gItem = null;
        // Any failure to read the item is logged and becomes a null selection rather than an
        // exception.
        try {
            gItem = FillingUtils.getGenericItemFromBase(this, item);
        } catch (Exception e) {
            LogUtils.logB5Msg("Cannot read item for filling :" + Utils.getExceptionName(e));
        }
        // Usage is recorded only for items from a B5 vault; a failed write is logged and does not
        // stop the selection.
        if (gItem != null && gItem.getVaultB5() != null) {
            try {
                getRecordMgrB5().saveItemUsage(gItem);
            } catch (AppInternalError e) {
                LogUtils.logB5Msg("Cannot save item " + gItem.mUuId + " usage :" + Utils.getExceptionName(e));
            }
        }
        onItemSelected(gItem);
    }

    /**
     * The item picked in a login list; null when it could not be read. The list screens take it.
     */
    public void onItemSelected(GenericItem item) {
    }

    protected void showFrozenAccountError(CharSequence message, View.OnClickListener onDismissBtnClickListener, Account account, boolean shouldShowCancelBtn) {
        // Uses the account's team avatar, or the default avatar image when there is none, drawn
        // round with the configured inset and border.
        Bitmap userTeamIcon = account.getTeamAvatarBitmap() != null ?
                account.getTeamAvatarBitmap() : BitmapFactory.decodeResource(getResources(), R.drawable.b5_avatar_acct_default);

        float inset = getResources().getDimension(R.dimen.frozen_account_inset);
        float borderWidth = getResources().getDimension(R.dimen.frozen_account_border_width);
        int borderColor = ContextCompat.getColor(this, R.color.frozen_account_border);
        RoundedDrawable roundedDrawable = new RoundedDrawable(userTeamIcon, inset, borderWidth, borderColor);

        // showErrorView must run first, because it makes sure the frame and mErrorView exist; the
        // icon frame revealed here is hidden again by dismissErrorView.
        showErrorView(message, onDismissBtnClickListener, shouldShowCancelBtn);
        mErrorView.findViewById(R.id.iconFrame).setVisibility(View.VISIBLE);
        ((ImageView) mErrorView.findViewById(R.id.accountIcon)).setImageDrawable(roundedDrawable);
    }

    protected void showSetupRequiredView() {
        showErrorView(getString(R.string.filling_setup_app_toast), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action button opens this app's own launch screen and then cancels the fill
                // request.
                Intent appIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                startActivity(appIntent);

                onUserCanceled();
            }
        }, false);

        ((Button) mErrorView.findViewById(R.id.action_button)).setText(R.string.filling_setup_btn);
    }

    protected void showErrorView(CharSequence errorMsg, View.OnClickListener onDismissBtnClickListener, boolean shouldShowCancelBtn) {
        // Screens without content of their own (the decrypt screens) get the shared frame first.
        if (mMainView == null) {
            setContentView(R.layout.openyolo_base_activity);
        }
        // The content and the error panel are shown one at a time; dismissErrorView swaps them
        // back.
        mMainView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.VISIBLE);
        ((TextView) mErrorView.findViewById(R.id.error_text)).setText(errorMsg);

        Button dismissBtn = (Button) mErrorView.findViewById(R.id.action_button);
        dismissBtn.setText(R.string.DismissBtn);
        // Replaces any earlier listener, so only the latest error's action runs.
        dismissBtn.setOnClickListener(onDismissBtnClickListener);

        Button backBtn = (Button) mErrorView.findViewById(R.id.cancel_button);
        backBtn.setText(R.string.BackBtn);

        // Without a back button, onBackPressed cancels the request instead of closing the panel.
        if (shouldShowCancelBtn) {
            backBtn.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissErrorView();
                }
            });
        } else {
            backBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Needs the frame set up by setContentView, because mErrorView and mMainView are null before
     * it runs.
     */
    protected void dismissErrorView() {
        mErrorView.findViewById(R.id.iconFrame).setVisibility(View.GONE);
        mErrorView.setVisibility(View.GONE);
        mMainView.setVisibility(View.VISIBLE);
    }

    /**
     * The default true makes hasVaultWithSupportedDataFormat always pass; returning false limits
     * support to B5 accounts or the OPV format.
     */
    protected boolean supportsAgilekeychainFormat() {
        return true;
    }

    protected final boolean hasVaultWithSupportedDataFormat() {
        return AccountsCollection.hasAccounts() || OnePassApp.isOpvFormat() || supportsAgilekeychainFormat();
    }

    /**
     * Returning true keeps onPause from cancelling and hides the content until onResume sees false
     * again.
     */
    protected boolean isRequestingPermission() {
        return false;
    }
}
