/*
 * Gathers the static helpers that the app's screens and fragments call instead of repeating
 * platform code: toasts and error dialogs that move to the main thread when called from a worker,
 * keyboard and pane sizing, clipboard copying with a timed clear, sync and trash jobs, locking and
 * exit, local broadcasts, merged queries over all vaults, bulk item actions and the lock screen
 * animations. The class keeps no instance state. Its only shared state is the clipboard trio of a
 * main-thread handler, the pending clear runnable and the value copied last, which
 * copyValueToClipboard sets and clearClipboardIfOurs consumes. The sync launchers pass a work Data
 * bundle to AutosyncService through startSync. Item queries treat the primary vault as a null
 * VaultB5 and merge it with the usable account vaults before one sort.
 */
package com.landeria.onepassword.activity;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Transition;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;

import com.landeria.onepassword.R;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.Template;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.utils.ACLViolationError;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.filling.FillingBaseActivity;
import com.landeria.onepassword.filling.ModalLockActivity;
import com.landeria.onepassword.inapp.ItemActionHandler;
import com.landeria.onepassword.item.Category;
import com.landeria.onepassword.item.CategoryList;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.item.ItemProperty;
import com.landeria.onepassword.item.task.ArchiveItemTask;
import com.landeria.onepassword.item.task.CopyMoveItemTask;
import com.landeria.onepassword.item.task.DeleteItemTask;
import com.landeria.onepassword.item.task.FavoriteItemTask;
import com.landeria.onepassword.item.task.RestoreItemTask;
import com.landeria.onepassword.item.task.UpdateItemTask;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.mgr.StorageAccessMgr;
import com.landeria.onepassword.service.AutosyncService;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.RichIconCache;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.watchtower.WatchtowerHelper;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers shared by the screens: toasts, keyboard, layout checks, clipboard, dialogs, sync
 * launchers, lock and exit, local broadcasts, all-vaults queries, item actions, navigation to item
 * screens, permissions, notification channels and the lock screen animations.
 */
public class ActivityHelper {

    /**
     * Returned by canInitSyncAction when a sync may start.
     */
    public static final int SYNC_ACTION_OK = -999;

    /**
     * Permission request codes; the permission answers come back to the requesting activity's or
     * fragment's onRequestPermissionsResult with this code.
     */
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_PERMISSION_CAMERA = 2;
    /**
     * Request codes for startActivityForResult; each result reaches the calling activity's
     * onActivityResult under the code used to start that screen.
     */
    private static final int REQUEST_CODE_LOCK_SCREEN_ACTIVITY = 10;
    private static final int REQUEST_CODE_ITEM_DETAIL_ACTIVITY = 2;
    private static final int REQUEST_CODE_TAG_RENAME_ACTIVITY = 44;
    private static final int REQUEST_CODE_DUO_ACTIVITY = 4;

    // tablet landscape: share of the content width taken by the list pane
    private static final float RIGHT_FRAG_WIDTH_RATIO_TABLET = 0.4f;

    // managed configuration keys (app restrictions)
    private static final String MDM_ALLOW_BIOMETRIC_AUTH = "allowBiometricAuth";
    private static final String MDM_ALLOW_PIN_PROTECTION = "allowPinProtection";
    private static final String MDM_MASTER_PASSWORD_TIMEOUT = "masterPasswordTimeoutMinutes";

    // the clipboard value copied last and its pending clearing
    private static final Handler sClipboardHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the delayed clear posted on sClipboardHandler, so that a new copy or
     * clearClipboardFireEmptyEvent can remove it before it runs; it is null whenever no clear is
     * pending.
     */
    private static Runnable sClearClipboardRunnable;
    /**
     * The exact string put on the clipboard last; clearClipboardIfOurs clears only when the
     * clipboard's first item still equals it, and resets it to null afterwards either way.
     */
    private static String sLastCopiedValue;

    //==============================================================================================
    // Toasts
    //==============================================================================================
    public static void showToast(Context context, int resId) {
        // Short duration; the int overloads resolve the resource text, and every path ends in the
        // String overload, which checks the text and picks the thread.
        showToast(context, resId, android.widget.Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String msg) {
        showToast(context, msg, android.widget.Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId, int duration) {
        // Checked here because getString needs the context before the String overload could check
        // it.
        if (context == null) {
            return;
        }
        showToast(context, context.getString(resId), duration);
    }

    public static void showToast(final Context context, final String msg, final int duration) {
        // Null and empty messages are dropped silently, so callers need not check the text they
        // pass in.
        if (context == null || TextUtils.isEmpty(msg)) {
            return;
        }
        // toasts may be asked for from the sync threads
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Already on the main thread, so the toast is shown at once without a posting delay.
            android.widget.Toast.makeText(context, msg, duration).show();
        } else {
            // Toast.makeText throws on a thread that has no Looper, which plain worker threads
            // lack, so the same call is posted to a new Handler on the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    android.widget.Toast.makeText(context, msg, duration).show();
                }
            });
        }
    }

    /**
     * LENGTH_LONG variants; null and empty handling is the same as in the short ones.
     */
    public static void showToastLong(Context context, int resId) {
        showToast(context, resId, android.widget.Toast.LENGTH_LONG);
    }

    public static void showToastLong(Context context, String msg) {
        showToast(context, msg, android.widget.Toast.LENGTH_LONG);
    }

    //==============================================================================================
    // Keyboard
    //==============================================================================================
    public static void showKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        // Keeps only the adjust bits (resize, pan or nothing) of the current soft input mode, so
        // the overload can add the visible state without changing how the window reacts to the
        // keyboard. Example: ADJUST_RESIZE with STATE_HIDDEN masks to ADJUST_RESIZE and becomes
        // ADJUST_RESIZE with STATE_VISIBLE.
        int adjust = activity.getWindow().getAttributes().softInputMode & android.view.WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
        // A null view makes the overload fall back to the view that currently has focus.
        showKeyboard(activity, null, adjust);
    }

    public static void showKeyboard(Activity activity, View view) {
        if (activity == null) {
            return;
        }
        int adjust = activity.getWindow().getAttributes().softInputMode & android.view.WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
        showKeyboard(activity, view, adjust);
    }

    /**
     * Sets the window's soft input mode and shows the keyboard for the view, or for the focused
     * view when none is given.
     */
    public static void showKeyboard(Activity activity, View view, int softInputMode) {
        if (activity == null) {
            return;
        }
        // The window mode is set before any target is looked up, so it applies even when no view
        // is found and showSoftInput is skipped.
        activity.getWindow().setSoftInputMode(softInputMode | android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // With neither a given view nor a focused one, only the window mode changes.
        View target = view != null ? view : activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (target != null) {
            // showSoftInput expects the view that has input focus, so focus is requested before
            // it.
            target.requestFocus();
            // SHOW_IMPLICIT marks the request as not made explicitly by the user, so the system
            // may decline it or hide the keyboard again more readily.
            imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        // Hiding needs a window token; the decor view stands in when nothing has focus, since it
        // belongs to the same window.
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        hideKeyboard(activity, view);
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // hideSoftInputFromWindow needs the view's window token, so both the manager and the view
        // must exist.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Mirrors showKeyboard: the adjust bits are kept and STATE_HIDDEN replaces whatever state
        // was set, so the keyboard stays down when the window regains focus.
        int adjust = activity.getWindow().getAttributes().softInputMode & android.view.WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
        activity.getWindow().setSoftInputMode(adjust | android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    public static void showHideKeyboard(boolean show, Activity activity, View view) {
        if (show) {
            // Showing here uses ADJUST_RESIZE rather than the window's current adjust mode, so the
            // layout resizes for the keyboard.
            showKeyboard(activity, view, android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            hideKeyboard(activity, view);
        }
    }

    /**
     * Done, Go, Next, Send and Search actions, or the Enter key going down.
     */
    public static boolean isEditorActionEnterKey(int actionId, KeyEvent event) {
        // Any of these IME actions counts as enter; IME_ACTION_NEXT is included, so a Next button
        // submits just as Done does.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_SEND
                || actionId == EditorInfo.IME_ACTION_SEARCH) {
            return true;
        }
        // Enter on a hardware keyboard comes with a KeyEvent; only ACTION_DOWN is accepted, so the
        // key-up of the same press does not submit a second time.
        return event != null && event.getAction() == KeyEvent.ACTION_DOWN
                && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER);
    }

    public static boolean isHardwareKeyboardActive(Configuration config) {
        // True only when the device has a keyboard of some type and it is not hidden, for example
        // an open slide-out keyboard; a null config counts as no keyboard.
        return config != null && config.keyboard != Configuration.KEYBOARD_NOKEYS
                && config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }

    public static boolean isInMultiWindowMode(Activity activity) {
        // Multi-window exists from API 24 (N); older versions and a null activity give false.
        return activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();
    }

    public static boolean isScreenOn(Context context) {
        // A missing PowerManager counts as screen on, so callers do not treat the device as asleep
        // when the service cannot be read.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm == null || pm.isInteractive();
    }

    //==============================================================================================
    // Layout
    //==============================================================================================
    public static boolean inLandscapeMode(Activity activity) {
        return activity != null
                && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isTabletLandscape(Activity activity) {
        // Needs both the tablet layout and landscape; a tablet in portrait gets the single
        // full-width list from setRightFragWidthForTab.
        return activity != null && OnePassApp.isUsingTabletLayout(activity) && inLandscapeMode(activity);
    }

    /**
     * Phones keep their screens in portrait.
     */
    public static void requestPortraitOrientationOnPhone(Activity activity) {
        // Tablets keep whatever orientation the system gives them.
        if (activity != null && !OnePassApp.isUsingTabletLayout(activity)) {
            // setRequestedOrientation can throw IllegalStateException; it is logged and the
            // orientation is left as it was.
            try {
                activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (IllegalStateException e) {
                // translucent windows cannot fix their orientation on some versions
                LogUtils.logMsg("requestPortraitOrientationOnPhone: " + e.getMessage());
            }
        }
    }

    /**
     * In tablet landscape the list pane takes part of the width and the detail pane the rest; in
     * portrait the list takes the whole width and the detail pane is hidden.
     */
    public static void setRightFragWidthForTab(Activity activity) {
        if (activity == null) {
            return;
        }
        // The panes are looked up on every call, so any layout with these ids works; without the
        // list pane nothing changes.
        View listPane = activity.findViewById(R.id.mainView);
        View detailPane = activity.findViewById(R.id.itemFrag);
        if (listPane == null) {
            return;
        }
        ViewGroup.LayoutParams lp = listPane.getLayoutParams();
        // Two panes need the detail pane to exist; without it the list goes full width even in
        // tablet landscape.
        if (isTabletLandscape(activity) && detailPane != null) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // navWidth stays zero when the drawer container is missing or not visible.
            int navWidth = 0;
            View navPane = activity.findViewById(R.id.nav_menu_container);
            if (navPane != null && navPane.getVisibility() == View.VISIBLE) {
                // Before the first layout pass getWidth returns 0, so the drawer's dimension
                // resource is used instead of a zero width.
                navWidth = navPane.getWidth() > 0 ? navPane.getWidth()
                        : activity.getResources().getDimensionPixelSize(R.dimen.nav_drawer_width);
            }
            // Example: a 2560 pixel wide screen with a 320 pixel drawer leaves 2240, and 0.4 of
            // that gives the list pane 896 pixels, with the detail pane made visible.
            lp.width = (int) ((metrics.widthPixels - navWidth) * RIGHT_FRAG_WIDTH_RATIO_TABLET);
            detailPane.setVisibility(View.VISIBLE);
        } else {
            // Portrait or a phone layout: the list fills the width and the detail pane is GONE, so
            // it takes no space.
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            if (detailPane != null) {
                detailPane.setVisibility(View.GONE);
            }
        }
        // Setting the params again is what makes the view re-measure with the new width.
        listPane.setLayoutParams(lp);
    }

    public static ActionBar getSupportActionBar(Fragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        // Null when the fragment is detached or its host is not an AppCompatActivity; callers must
        // check before use.
        return activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
    }

    /**
     * With up navigation the back arrow shows; otherwise the home button shows the given indicator
     * (the vault picker of the main screen), or nothing when there is none.
     */
    public static void displayUpNavigationEnabled(Activity activity, ActionBar actionBar, boolean upEnabled,
                                                  android.graphics.drawable.Drawable homeIndicator) {
        if (actionBar == null) {
            return;
        }
        if (upEnabled) {
            // Null brings back the theme's default up arrow, undoing a picker icon set on an
            // earlier call.
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else if (homeIndicator != null) {
            // The indicator replaces the up arrow, and the home-as-up flag is still needed for it
            // to be drawn at all.
            actionBar.setHomeAsUpIndicator(homeIndicator);
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        // The home button is clickable in both shown cases and not when nothing is displayed.
        actionBar.setHomeButtonEnabled(upEnabled || homeIndicator != null);
    }

    //==============================================================================================
    // Clipboard
    //==============================================================================================
    public static void copyValueToClipboard(Context context, String value) {
        // An empty label makes the toast name the copy with the generic copied-value string.
        copyValueToClipboard(context, "", value);
    }

    /**
     * Copies the value and clears it again after the interval set in the preferences, unless
     * something else was copied meanwhile.
     */
    public static void copyValueToClipboard(final Context context, String label, String value) {
        // A null value is not copied, while an empty string is.
        if (context == null || value == null) {
            return;
        }
        // The delayed clear keeps the application context, so it does not hold the calling
        // activity after that activity closes.
        final Context appContext = context.getApplicationContext();
        ClipboardManager clipboard = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(label == null ? "" : label, value));
        // Remembered so the later clear can tell whether the clipboard still holds this copy or
        // the user has copied something else meanwhile.
        sLastCopiedValue = value;
        // The toast names what was copied: the label, or the generic copied-value string when the
        // label is empty.
        showToast(context, Utils.getStringWithParams(context.getString(R.string.CopiedToClipboardMsg),
                TextUtils.isEmpty(label) ? context.getString(R.string.CopiedValueLbl) : label));

        // A new copy cancels the clear scheduled for the previous one and its own timer starts
        // from now, so one clear at most is pending.
        if (sClearClipboardRunnable != null) {
            sClipboardHandler.removeCallbacks(sClearClipboardRunnable);
            sClearClipboardRunnable = null;
        }
        // Zero or less means no clear is scheduled; the value then stays until something else is
        // copied.
        int intervalSec = MyPreferencesMgr.getClearClipboardInterval(appContext);
        if (intervalSec > 0) {
            sClearClipboardRunnable = new Runnable() {
                @Override
                public void run() {
                    // The field is reset first, marking that no clear is pending any more.
                    sClearClipboardRunnable = null;
                    clearClipboardIfOurs(appContext);
                }
            };
            // Seconds become milliseconds as a long; example: an interval of 90 seconds posts the
            // clear 90000 ms later on the main looper.
            sClipboardHandler.postDelayed(sClearClipboardRunnable, intervalSec * 1000L);
        }
    }

    public static void longClickCopyValueToClipboard(View view, String label, String value) {
        if (view == null) {
            return;
        }
        // The haptic pulse confirms the long press before the copy toast appears.
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        copyValueToClipboard(view.getContext(), label, value);
    }

    /**
     * Clearing was set to never: the pending clearing of the last copied value runs now instead of
     * never.
     */
    public static void clearClipboardFireEmptyEvent(Activity activity) {
        // Nothing happens when no clear is pending, for example after the timer already ran or
        // when the interval was zero.
        if (sClearClipboardRunnable != null) {
            sClipboardHandler.removeCallbacks(sClearClipboardRunnable);
            sClearClipboardRunnable = null;
            // Without an activity the timer is still cancelled, but the clipboard keeps its value.
            if (activity != null) {
                clearClipboardIfOurs(activity.getApplicationContext());
            }
        }
    }

    private static void clearClipboardIfOurs(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a remembered value there is nothing of ours to clear.
        if (clipboard == null || sLastCopiedValue == null) {
            return;
        }
        ClipData clip = clipboard.getPrimaryClip();
        // Only the first item's text is compared; if the user copied something else meanwhile, it
        // is left alone.
        if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null
                && sLastCopiedValue.equals(clip.getItemAt(0).getText().toString())) {
            // clearPrimaryClip exists from API 28 (P); older versions overwrite the clip with an
            // empty plain-text one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                clipboard.clearPrimaryClip();
            } else {
                clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
            }
            LogUtils.logMsg("clipboard cleared");
        }
        // Reset even when the clipboard held something else, so a later clear never matches an old
        // copy.
        sLastCopiedValue = null;
    }

    //==============================================================================================
    // Dialogs
    //==============================================================================================
    public static AlertDialog getAlertDialog(Context context, int titleResId, int msgResId) {
        // Resolves both resources and uses the String overload; the dialog's only button is OK,
        // which just closes it.
        return getAlertDialog(context, context.getString(titleResId), context.getString(msgResId));
    }

    public static AlertDialog getAlertDialog(Context context, String title, CharSequence msg) {
        // Created but not shown; callers call show themselves.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.OkBtn, null)
                .create();
    }

    /**
     * A builder with title, message and one negative button; callers add the other buttons.
     */
    public static AlertDialog.Builder getAlertDialogBuilder(Context context, String title, CharSequence msg,
                                                            String negativeLabel, DialogInterface.OnClickListener negativeListener) {
        // Callers add the positive or neutral buttons on the returned builder before creating or
        // showing it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(msg);
        // An empty title is left out, so the dialog gets no empty title bar.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setNegativeButton(negativeLabel, negativeListener);
        return builder;
    }

    /**
     * An error dialog. details fill the message's %1, or are added below it; with canReport a
     * button opens the diagnostic report; with finishActivity the activity closes with the dialog.
     */
    public static AlertDialog getErrorDialog(final Activity activity, int titleResId, int msgResId, String details,
                                             boolean canReport, final boolean finishActivity) {
        String msg = activity.getString(msgResId);
        if (!TextUtils.isEmpty(details)) {
            // With a %1 placeholder in the message the details go to Utils.getStringWithParams;
            // without one they are appended after a blank line.
            msg = msg.contains("%1") ? Utils.getStringWithParams(msg, details) : msg + "\n\n" + details;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(titleResId)
                .setMessage(msg)
                .setCancelable(!finishActivity)
                .setPositiveButton(R.string.OkBtn, null);
        // The report button starts DiagnosticViewerActivity from the same activity.
        if (canReport) {
            builder.setNeutralButton(R.string.ContactSupportBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.startActivity(new Intent(activity, DiagnosticViewerActivity.class));
                }
            });
        }
        AlertDialog dialog = builder.create();
        // The dismiss listener fires after OK, the report button or any other close, so the
        // activity finishes after each; cancelling was turned off above, so back cannot skip the
        // dialog.
        if (finishActivity) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    activity.finish();
                }
            });
        }
        return dialog;
    }

    public static AlertDialog getErrorDialog(Activity activity, Exception e, String msg) {
        // An empty message falls back to the generic error text.
        String text = TextUtils.isEmpty(msg) ? activity.getString(R.string.GenericErrorDialogMsg) : msg;
        if (e != null) {
            // Only the exception's name goes into the dialog; the full stack trace goes to the app
            // log file.
            text += "\n" + Utils.getExceptionName(e);
            Utils.saveAppLogToFile(activity, text + "\n" + Utils.getStacktraceString(e));
        }
        return getAlertDialog(activity, activity.getString(R.string.GenericErrorDialogHeader), text);
    }

    /**
     * Shows an error dialog where a window can take it, or a long toast otherwise. The error is
     * also written to the app log.
     */
    public static void showErrorDialog(final Context context, Exception e, String msg) {
        if (context == null) {
            return;
        }
        // The caller's message comes first, then a line with Utils.getExceptionName(e); a null msg
        // leaves only that line, and a null exception only the message.
        final String text = (msg != null ? msg : "") + (e != null ? "\n" + Utils.getExceptionName(e) : "");
        LogUtils.logMsg("showErrorDialog: " + text);
        // The stack trace is logged as well, on the caller's thread and before any UI is touched,
        // so the details are kept even when nothing can be shown.
        Utils.saveAppLogToFile(context, text + (e != null ? "\n" + Utils.getStacktraceString(e) : ""));
        Runnable show = new Runnable() {
            @Override
            public void run() {
                // A dialog needs an activity window that is not finishing; an application or
                // service context, or a closing activity, gets a long toast instead.
                if (context instanceof Activity && !((Activity) context).isFinishing()) {
                    getAlertDialog(context, context.getString(R.string.GenericErrorDialogHeader), text).show();
                } else {
                    showToastLong(context, text);
                }
            }
        };
        // Dialogs must be created on the main thread, so a call from a worker posts the display to
        // the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    public static AlertDialog getConfirmationDialog(Context context, String title, CharSequence msg, int okResId,
                                                    int cancelResId, DialogInterface.OnClickListener listener) {
        // The same listener gets both buttons and tells them apart by its which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(okResId, listener)
                .setNegativeButton(cancelResId, listener)
                .create();
    }

    /**
     * Explains a failed keychain sync; known errors link to their help page, the others can be
     * reported.
     */
    public static AlertDialog getSyncErrorDialog(final Context context, final Enumerations.SyncStatusEnum status) {
        // canReport adds a report button and hasHelpPage a help button; at most one neutral button
        // is added, and the help page takes precedence.
        int msgResId;
        boolean canReport = false;
        boolean hasHelpPage = false;
        // A null status is treated like an unknown failure, which can be reported.
        if (status == null) {
            msgResId = R.string.SyncFailedGenericMsg;
            canReport = true;
        } else {
            switch (status) {
                case INVALID_LOGIN:
                    msgResId = R.string.ValidatePassFailedMsg;
                    break;
                case INVALID_CREDENTIALS:
                    // the sync location refused the app's sign-in (DropboxUtils.processConnectionException)
                    msgResId = R.string.AuthenticationFailedSimpleMsg;
                    break;
                case INVALID_SECRET:
                    msgResId = R.string.WiFiSyncSecretInvalidMsg;
                    break;
                case ENCRYPTION_KEY_CHANGED:
                    msgResId = R.string.EncrKeyChangedMsg;
                    break;
                case NO_PERMISSIONS:
                    msgResId = R.string.CannotReadDeviceStorageMsg;
                    break;
                case KEYCHAIN_NOT_FOUND:
                    msgResId = R.string.ErrorLocatingKeychainMsg;
                    break;
                case WI_FI_SERVER_ERROR:
                    msgResId = R.string.WiFiSyncServerReportsErrorSimpleMsg;
                    canReport = true;
                    break;
                case MIGRATION_ERROR:
                    msgResId = R.string.SyncFailedGenericMsg;
                    canReport = true;
                    break;
                case CANCELLED:
                    msgResId = R.string.SyncTaskCancelledMsg;
                    break;
                case KNOWN_ERROR:
                    // KNOWN_ERROR reads the static last sync error; when it is unset the generic
                    // message is used and no help button is added.
                    msgResId = Enumerations.SyncErrorEnum.sLastSyncErrorEnum != null
                            ? Enumerations.SyncErrorEnum.sLastSyncErrorEnum.getMsgResId() : R.string.SyncFailedGenericMsg;
                    hasHelpPage = Enumerations.SyncErrorEnum.sLastSyncErrorEnum != null;
                    break;
                default:
                    msgResId = R.string.SyncFailedGenericMsg;
                    canReport = true;
                    break;
            }
        }
        String msg = Utils.getStringArr(context, msgResId, null)[0];
        // Messages with a %1 placeholder get the keychain path for KEYCHAIN_NOT_FOUND and an empty
        // string for any other status, passed twice, and the result is trimmed.
        if (msg.contains("%1")) {
            String param = status == Enumerations.SyncStatusEnum.KEYCHAIN_NOT_FOUND
                    ? MyPreferencesMgr.getKeychainFilePath(context) : "";
            msg = Utils.getStringWithParams(msg, param, param).trim();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.SyncFailedLbl)
                .setMessage(msg)
                .setPositiveButton(R.string.OkBtn, null);
        // The help button starts DetailedErrorViewerActivity with no extras.
        if (hasHelpPage) {
            builder.setNeutralButton(R.string.learn_more_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    context.startActivity(new Intent(context, DetailedErrorViewerActivity.class));
                }
            });
        } else if (canReport && context instanceof Activity) {
            // Reached only with an activity context, since reporting opens an activity; a plain
            // context gets no button even when canReport is set.
            builder.setNeutralButton(R.string.ReportSyncResultsBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doReportSyncResults((Activity) context, status);
                }
            });
        }
        return builder.create();
    }

    /**
     * Explains a failed account sync. Returns null for results that need no dialog.
     */
    public static AlertDialog getB5SyncErrorDialog(final Activity activity, final SyncResult result) {
        // Results without a status give no dialog.
        if (result == null || result.getSyncStatus() == null) {
            return null;
        }
        // A missing account name fills the placeholders with an empty string.
        String accountName = !TextUtils.isEmpty(result.getAccountName()) ? result.getAccountName() : "";
        String msg;
        switch (result.getSyncStatus()) {
            case SUCCESS:
            case B5_SUCCESS_HAS_PACKAGES:
            case CANCELLED:
            case B5_REPEAT_SYNC:
            case B5_EMPTY_TRASH_SUCCESS:
                // Successful, cancelled, repeat-sync and empty-trash results need no dialog, so
                // null is returned and callers must check before show.
                return null;
            case INVALID_CREDENTIALS:
            case INVALID_CREDENTIALS_MFA:
            case INVALID_LOGIN:
                // Every credential failure shares one login-failed message naming the account.
                msg = Utils.getStringWithParams(activity.getString(R.string.b5AlertDialogLoginFailedMsg), accountName);
                break;
            case B5_SERVER_NOT_AVAILABLE:
            case B5_FIREWALL_RULE:
                // An unreachable server and a firewall block share one message without the account
                // name.
                msg = activity.getString(R.string.b5DialogServerUnreachableMsg);
                break;
            case B5_ACCT_SUSPENDED:
                msg = Utils.getStringWithParams(activity.getString(R.string.B5AcctSuspendedMsg), accountName);
                break;
            case B5_ACCT_DELETED:
            case B5_MASTER_ACCT_DELETED:
            case B5_DEVICE_DELETED:
            case B5_DEVICE_F0R_MASTER_ACCOUNT_DELETED:
                // Removal of the account, the master account or the device shares the removed
                // message.
                msg = Utils.getStringWithParams(activity.getString(R.string.B5AcctRemovedMsg), accountName);
                break;
            case B5_DEPRECATED_API:
                msg = activity.getString(R.string.B5DeprecatedApiMsg);
                break;
            default:
                // Any other status uses the generic failure text, followed on the next line by the
                // result's final message when it has one.
                msg = Utils.getStringWithParams(activity.getString(R.string.B5SyncCompletedFailureMsg), accountName);
                if (!TextUtils.isEmpty(result.getFinalMsg())) {
                    msg += "\n" + result.getFinalMsg();
                }
                break;
        }
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.b5DialogGenericErrorHeader)
                .setMessage(msg)
                .setNegativeButton(R.string.DismissBtn, null)
                .create();
    }

    /**
     * Explains a failed sign-in; the support log gets the details.
     */
    public static AlertDialog getB5SignInErrorDialog(SyncResult result, StringBuffer drMsgs, Activity activity) {
        // A missing result or a cancelled sign-in shows nothing, and callers get null.
        if (result == null) {
            return null;
        }
        Enumerations.SyncStatusEnum status = result.getSyncStatus();
        if (status == Enumerations.SyncStatusEnum.CANCELLED) {
            return null;
        }
        String msg;
        if (status == Enumerations.SyncStatusEnum.INVALID_CREDENTIALS
                || status == Enumerations.SyncStatusEnum.INVALID_CREDENTIALS_MFA
                || status == Enumerations.SyncStatusEnum.INVALID_LOGIN) {
            // the restore screen signs in with saved details, the others with the ones typed
            msg = activity.getString(activity instanceof B5RestoreAccountActivity
                    ? R.string.b5DialogSavedLoginFailedMsg : R.string.b5DialogTypedLoginFailedMsg);
        } else if (status == Enumerations.SyncStatusEnum.B5_SERVER_NOT_AVAILABLE
                || status == Enumerations.SyncStatusEnum.B5_FIREWALL_RULE) {
            msg = activity.getString(R.string.b5DialogServerUnreachableMsg);
        } else if (status == Enumerations.SyncStatusEnum.INDIVIDUAL_ACCOUNT_ALREADY_ADDED) {
            msg = activity.getString(R.string.B5AccountAlreadyAddedMsg);
        } else if (status == Enumerations.SyncStatusEnum.MFA_NOT_SUPPORTED
                || status == Enumerations.SyncStatusEnum.MFA_MUST_ENABLE) {
            msg = activity.getString(R.string.B5MfaRequiredMsg);
        } else if (!TextUtils.isEmpty(result.getFinalMsg())) {
            // Other failures show the server's final message when there is one, and the generic
            // error text otherwise.
            msg = result.getFinalMsg();
        } else {
            msg = activity.getString(R.string.GenericErrorDialogMsg);
        }
        // The caller's buffer collects diagnostic lines: the status and debug message go there,
        // not into the dialog.
        if (drMsgs != null) {
            drMsgs.append("\nSign-in failed: ").append(status).append(" ")
                    .append(result.getDebugMsg() != null ? result.getDebugMsg() : "");
        }
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.b5DialogLoginFailedHeader)
                .setMessage(msg)
                .setPositiveButton(R.string.OkBtn, null)
                .create();
    }

    /**
     * The keychain found at the sync location may be merged with the local data.
     */
    public static AlertDialog getMergeDataDialog(Activity activity, DialogInterface.OnClickListener mergeListener,
                                                 DialogInterface.OnClickListener cancelListener) {
        // Not cancellable, so back or an outside tap cannot close it without a choice of merge or
        // cancel.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.KeychainFoundUserQuestionMsg)
                .setMessage(R.string.KeychainFoundMergeReqUserQuestionMsg)
                .setCancelable(false)
                .setPositiveButton(R.string.MergeBtn, mergeListener)
                .setNegativeButton(R.string.CancelBtn, cancelListener)
                .create();
    }

    /**
     * A vault request failed: cancel or retry.
     */
    public static AlertDialog getVaultRetryDialog(Activity activity, String msg, DialogInterface.OnClickListener cancelListener,
                                                  DialogInterface.OnClickListener retryListener,
                                                  DialogInterface.OnCancelListener onCancelListener) {
        // Retry is the positive button; the cancel button and a system cancel through back or an
        // outside tap have separate listeners.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.b5DialogGenericErrorHeader)
                .setMessage(msg)
                .setNegativeButton(R.string.CancelBtn, cancelListener)
                .setPositiveButton(R.string.try_again_btn, retryListener);
        // Without a cancel listener, back just closes the dialog with no callback.
        if (onCancelListener != null) {
            builder.setOnCancelListener(onCancelListener);
        }
        return builder.create();
    }

    /**
     * Asks to turn on the check for compromised logins that the Watchtower notifications report.
     */
    public static AlertDialog getWatchtowerCompromisedDialog(Activity activity, DialogInterface.OnClickListener negativeListener,
                                                             DialogInterface.OnClickListener positiveListener,
                                                             DialogInterface.OnCancelListener cancelListener) {
        // Back or an outside tap goes to cancelListener, which may be null; the Later and Enable
        // buttons have their own listeners.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.WatchtowerCompromisedPromptTitle)
                .setMessage(R.string.WatchtowerCompromisedPromptMsg)
                .setNegativeButton(R.string.LaterBtn, negativeListener)
                .setPositiveButton(R.string.EnableBtn, positiveListener)
                .setOnCancelListener(cancelListener)
                .create();
    }

    /**
     * Changes are not possible while the account is frozen; billing can be reviewed.
     */
    public static void showAccountFrozenDialog(final Activity activity, final Account account) {
        // The account is needed for its name in the message.
        if (activity == null || account == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.AccountFrozenTitle)
                .setMessage(Utils.getStringWithParams(activity.getString(R.string.AccountFrozenMsg), account.mAccountName))
                .setNegativeButton(R.string.DismissBtn, null)
                .setPositiveButton(R.string.manage_subscription_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When nothing can open the billing link, a toast says so instead of the
                        // exception ending the app.
                        try {
                            activity.startActivity(getManageSubscriptionIntent());
                        } catch (ActivityNotFoundException e) {
                            showToast(activity, R.string.no_browser_error_toast_message);
                        }
                    }
                })
                .show();
    }

    /**
     * The vault's permissions do not allow the action.
     */
    public static void showPermissionsDialog(Activity activity, int msgResId, VaultB5 vault) {
        if (activity == null) {
            return;
        }
        String msg = activity.getString(msgResId);
        // Messages with %1 get the vault name; without a vault the message is left unchanged.
        if (vault != null && msg.contains("%1")) {
            msg = Utils.getStringWithParams(msg, vault.getName());
        }
        getAlertDialog(activity, activity.getString(R.string.missing_permission_title), msg).show();
    }

    /**
     * Tags are renamed one vault at a time.
     */
    public static void showAllVaultsDialog(Activity activity, boolean isAllVaults) {
        // Shown under the missing-permission title; isAllVaults picks the All Vaults wording,
        // otherwise the account wording.
        getAlertDialog(activity, activity.getString(R.string.missing_permission_title),
                activity.getString(isAllVaults ? R.string.TagRenameAllVaultsMsg : R.string.TagRenameAccountMsg)).show();
    }

    /**
     * The shown item was changed by a sync: reload it.
     */
    public static void showItemUpdatedDialog(final ItemFrag itemFrag) {
        // Nothing is shown when the fragment is no longer attached to an activity.
        Activity activity = itemFrag.getActivity();
        if (activity == null) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.ItemUpdatedDialogTitle)
                .setMessage(R.string.ItemUpdatedDialogMsg)
                .setPositiveButton(R.string.ReloadBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fragment may have been removed while the dialog was open, and a
                        // detached fragment is not reloaded.
                        if (itemFrag.isAdded()) {
                            itemFrag.reloadItem(false);
                        }
                    }
                })
                .create();
        // The dismiss listener runs after Reload, back or an outside tap, so the fragment's flag
        // is reset whichever way the dialog closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                itemFrag.resetIsUpdateItemDialogShown();
            }
        });
        dialog.show();
    }

    /**
     * Explains the system autofill service and opens its system setting.
     */
    public static void showDialogAutofill(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.pref_autofillEnabled)
                .setMessage(R.string.AutofillSetupDialogMsg)
                .setNegativeButton(R.string.CancelBtn, null)
                .setPositiveButton(R.string.ContinueBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The autofill service setting exists from API 26 (O); on older versions
                        // Continue just closes the dialog.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Intent intent = new Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE)
                                    .setData(Uri.parse("package:" + activity.getPackageName()));
                            try {
                                activity.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                showToast(activity, R.string.no_app_available_msg);
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * Explains the accessibility filling service and opens the accessibility settings.
     */
    public static void showDialogAccessibility(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.pref_accessibilityEnabled)
                .setMessage(R.string.AccessibilitySetupDialogMsg)
                .setNegativeButton(R.string.CancelBtn, null)
                .setPositiveButton(R.string.ContinueBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Opens the general accessibility settings; the service is turned on
                            // there by the user.
                            activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                        } catch (ActivityNotFoundException e) {
                            showToast(activity, R.string.no_app_available_msg);
                        }
                    }
                })
                .show();
    }

    /**
     * Dialogs by id: R.id.dialog_exit_app asks before leaving the app.
     */
    public static void createDialog(final Activity activity, int dialogId) {
        // Any other id does nothing.
        if (dialogId == R.id.dialog_exit_app) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.ExitMenu)
                    .setMessage(R.string.ExitAppConfirmMsg)
                    .setNegativeButton(R.string.CancelBtn, null)
                    .setPositiveButton(R.string.OkBtn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK runs exitApp with this activity, which also finishes it.
                            exitApp(activity);
                        }
                    })
                    .show();
        }
    }

    public static void dismissDialog(ProgressDialog dialog, Activity activity) {
        // Dismissing a dialog whose activity is finishing or destroyed can throw because the
        // window is gone, so those cases are skipped.
        if (dialog != null && dialog.isShowing() && activity != null && !activity.isFinishing()
                && !activity.isDestroyed()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the window is already gone
            }
        }
    }

    //==============================================================================================
    // Item dialogs
    //==============================================================================================
    public static AlertDialog getArchiveSingleItemDialog(Activity activity, String itemTitle, DialogInterface.OnClickListener archiveListener) {
        // Built but not shown; the caller shows it and the listener does the archiving.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.ArchiveLbl)
                .setMessage(Utils.getStringWithParams(activity.getString(R.string.ArchiveItemQuestionMsg), itemTitle))
                .setNegativeButton(R.string.CancelBtn, null)
                .setPositiveButton(R.string.ArchiveLbl, archiveListener)
                .create();
    }

    public static AlertDialog getDeleteSingleItemDialog(Activity activity, DialogInterface.OnClickListener deleteListener,
                                                        String itemTitle, boolean isB5Item) {
        // isB5Item picks the account-item wording; both messages get the item title.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.DeleteItemTitle)
                .setMessage(Utils.getStringWithParams(activity.getString(isB5Item ? R.string.DeleteItemB5QuestionMsg
                        : R.string.DeleteItemQuestionMsg), itemTitle))
                .setNegativeButton(R.string.CancelBtn, null)
                .setPositiveButton(R.string.DeleteBtn, deleteListener)
                .create();
    }

    public static AlertDialog getArchiveMultipleItemsDialog(Activity activity, final List<GenericItemBase> items,
                                                            final ItemTaskCallback callback) {
        // The message gets the item count as text, so a single item from a list row shows 1.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.ArchiveLbl)
                .setMessage(Utils.getStringWithParams(activity.getString(R.string.ArchiveItemsQuestionMsg), String.valueOf(items.size())))
                .setNegativeButton(R.string.CancelBtn, null)
                .setPositiveButton(R.string.ArchiveLbl, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // executeOnExecutor with THREAD_POOL_EXECUTOR runs the task off the main
                        // thread and outside AsyncTask's default serial queue.
                        new ArchiveItemTask(callback, items).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                })
                .create();
    }

    /**
     * Deleting items of an account removes them for everyone with access; primary vault items are
     * deleted at the next sync.
     */
    public static AlertDialog getDeleteMultipleItemsDialog(Activity activity, final List<GenericItemBase> items,
                                                           final ItemTaskCallback callback, boolean hasB5Items, boolean hasOtherItems) {
        // The account wording is chosen as soon as hasB5Items is set; the count is the size of the
        // list.
        String msg = Utils.getStringWithParams(activity.getString(hasB5Items ? R.string.DeleteItemsB5QuestionMsg
                : R.string.DeleteItemsQuestionMsg), String.valueOf(items.size()));
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.DeleteItemTitle)
                .setMessage(msg)
                .setNegativeButton(R.string.CancelBtn, null)
                .setPositiveButton(R.string.DeleteBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs on the thread pool like the archive task; the callback gets the
                        // outcome.
                        new DeleteItemTask(callback, items).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                })
                .create();
    }

    /**
     * Lists the vaults the items can be copied or moved to; the choice is confirmed in
     * confirmDialog before the task runs. Returns null when there is no other vault.
     */
    public static AlertDialog getItemCopyMoveDialog(final Activity activity, final List<GenericItemBase> items,
                                                    final ItemTaskCallback callback, final boolean isMove,
                                                    final android.app.Dialog confirmDialog) {
        // targets and names are parallel lists: the row at index which picks targets.get(which),
        // and a null target stands for the primary vault.
        final List<VaultB5> targets = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        // allFromPrimary stays true only when every item has a null vault.
        boolean allFromPrimary = true;
        // singleSource ends as the vault shared by all items, or null when they come from
        // different vaults; that shared vault is left out of the targets.
        VaultB5 singleSource = null;
        boolean singleSourceSet = false;
        for (GenericItemBase item : items) {
            VaultB5 v = item.getVaultB5();
            if (v != null) {
                allFromPrimary = false;
            }
            // Example: items in vaults A, A and B give A after the first two and null at B; items
            // all in A keep A, and all primary items keep null.
            if (!singleSourceSet) {
                singleSource = v;
                singleSourceSet = true;
            } else if (singleSource != v) {
                singleSource = null;
            }
        }
        // the primary vault is a target unless every item is in it
        if (!allFromPrimary && !MyPreferencesMgr.isB5OnlyMode(activity) && RecordMgr.hasValidEncrKeyRec()) {
            // Null stands for the primary vault; it is offered only outside account-only mode and
            // with a valid key record.
            targets.add(null);
            names.add(activity.getString(R.string.item_details_primary_vault_name));
        }
        // getListOfAllVaultsOnDevice also puts a null first for the primary vault; it is skipped
        // by the null check because the primary case was handled above.
        for (VaultB5 vault : getListOfAllVaultsOnDevice(activity)) {
            // Also skipped: the shared source vault, vaults of frozen accounts and vaults that do
            // not allow creating items.
            if (vault == null || vault == singleSource || vault.getParent().isFrozen() || !vault.canCreate()) {
                continue;
            }
            targets.add(vault);
            // The account name in parentheses tells apart vaults with the same name in different
            // accounts.
            names.add(vault.getName() + " (" + vault.getParent().mAccountName + ")");
        }
        // With no target the user gets a toast and the caller gets null, so callers must check
        // before show.
        if (targets.isEmpty()) {
            showToast(activity, R.string.NoTargetVaultMsg);
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.ChooseAVault)
                .setItems(names.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's index, valid for both parallel lists.
                        final VaultB5 target = targets.get(which);
                        final String targetName = names.get(which);
                        // Wrapped so the task can start either straight away or from the
                        // confirmation's OK button.
                        final Runnable runTask = new Runnable() {
                            @Override
                            public void run() {
                                new CopyMoveItemTask(callback, items, target, isMove).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        };
                        // Example: moving 3 items to a vault listed as Work (Family) fills the
                        // placeholders with 3 and that display name.
                        String question = Utils.getStringWithParams(activity.getString(isMove ? R.string.MoveItemsQuestionMsg
                                : R.string.CopyItemsQuestionMsg), String.valueOf(items.size()), targetName);
                        // The passed confirmation dialog is reused: its message and both buttons
                        // are set again for each choice before it is shown.
                        if (confirmDialog instanceof AlertDialog) {
                            AlertDialog confirm = (AlertDialog) confirmDialog;
                            confirm.setMessage(question);
                            confirm.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.CancelBtn),
                                    (DialogInterface.OnClickListener) null);
                            confirm.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.OkBtn),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface d, int w) {
                                            runTask.run();
                                        }
                                    });
                            confirm.show();
                        } else {
                            // Without an AlertDialog to confirm with, the task starts at once.
                            runTask.run();
                        }
                    }
                })
                .setNegativeButton(R.string.CancelBtn, null)
                .create();
    }

    public static void showItemCopyMoveDialog(Activity activity, GenericItemBase item, ItemTaskCallback callback, boolean isMove) {
        // Permissions are checked before any target is listed; primary vault items have no vault
        // and skip both checks.
        if (isMove && item.getVaultB5() != null && !item.getVaultB5().canMoveItems()) {
            showPermissionsDialog(activity, R.string.missing_move_permission_bulk, item.getVaultB5());
            return;
        }
        if (!isMove && item.getVaultB5() != null && !item.getVaultB5().canCopyItems()) {
            showPermissionsDialog(activity, R.string.missing_copy_permission_bulk, item.getVaultB5());
            return;
        }
        List<GenericItemBase> items = new ArrayList<>();
        items.add(item);
        // A new empty AlertDialog serves as the confirmation, so every single-item copy or move is
        // confirmed first.
        AlertDialog dialog = getItemCopyMoveDialog(activity, items, callback, isMove, new AlertDialog.Builder(activity).create());
        // Null means no target vault, and the toast was already shown.
        if (dialog != null) {
            dialog.show();
        }
    }

    //==============================================================================================
    // Sync
    //==============================================================================================

    /**
     * Automatic sync: the keychain when automatic sync is on (and allowed on this network), then
     * the accounts; only the accounts otherwise.
     */
    public static void launchSyncAll(Context context) {
        // Example: with automatic sync on, cellular not allowed and no Wi-Fi, a keychain stored
        // elsewhere is skipped and only the accounts sync, while a local keychain still syncs.
        boolean keychain = isReadyForSync(context) && MyPreferencesMgr.autosyncEnabled(context)
                && (MyPreferencesMgr.allowAutosyncCellular(context) || Utils.isWiFiAvailable(context)
                || MyPreferencesMgr.getKeychainFileLocationEnum(context) == Enumerations.KeychainLocationEnum.KEYCHAIN_LOCALLY);
        launchSyncAllInternal(context, keychain);
    }

    /**
     * User-requested sync: the keychain whenever sync is set up, then the accounts.
     */
    public static void launchForceSyncAll(Context context) {
        // Neither network nor automatic-sync settings are consulted, only whether keychain sync is
        // set up.
        launchSyncAllInternal(context, isReadyForSync(context));
    }

    /**
     * Only one worker request is made: SYNC_ALL when the keychain is included, otherwise the
     * account-only request when accounts exist, otherwise just a log line.
     */
    private static void launchSyncAllInternal(Context context, boolean syncKeychain) {
        if (syncKeychain) {
            startSync(context, new Data.Builder().putInt("syncType", Enumerations.SyncTypeEnum.SYNC_ALL.ordinal()));
        } else if (AccountsCollection.hasAccounts()) {
            launchSyncAllB5Accounts(context);
        } else {
            LogUtils.logMsg("launchSyncAll: nothing to sync");
        }
    }

    public static void launchSyncPrimaryVault(Context context) {
        // Nothing is queued when keychain sync is not set up or turned off.
        if (!isReadyForSync(context)) {
            LogUtils.logMsg("launchSyncPrimaryVault: sync not set up");
            return;
        }
        startSync(context, new Data.Builder().putInt("syncType", Enumerations.SyncTypeEnum.SYNC_PRIMARY_VAULT_ONLY.ordinal()));
    }

    public static void launchSyncB5Account(Context context, String accountUuid) {
        // Nothing is queued when no accounts exist.
        if (!AccountsCollection.hasAccounts()) {
            return;
        }
        // The account uuid travels in the work Data under TOKEN_ACCOUNT_UUID beside the
        // SYNC_ONE_ACCOUNT ordinal.
        startSync(context, new Data.Builder()
                .putInt("syncType", Enumerations.SyncTypeEnum.SYNC_ONE_ACCOUNT.ordinal())
                .putString(CommonConstants.TOKEN_ACCOUNT_UUID, accountUuid));
    }

    public static void launchSyncAllB5Accounts(Context context) {
        if (!AccountsCollection.hasAccounts()) {
            return;
        }
        startSync(context, new Data.Builder().putInt("syncType", Enumerations.SyncTypeEnum.SYNC_ALL_ACCOUNTS.ordinal()));
    }

    /**
     * Pushes a new master password (and hint) to the keychain at the sync location.
     */
    public static void launchSyncMasterPwd(Activity activity, String masterPwd, String hint) {
        // Nothing is sent when keychain sync is not set up.
        if (!isReadyForSync(activity)) {
            return;
        }
        startSync(activity, new Data.Builder()
                .putInt("syncType", Enumerations.SyncTypeEnum.SYNC_PWD.ordinal())
                .putString(CommonConstants.MASTER_PWD, masterPwd)
                .putString(CommonConstants.HINT, hint));
    }

    /**
     * Creates a new keychain at the given path, locally or on Dropbox.
     */
    public static void launchKeychainCreationIfSet(Context context, String keychainPath, boolean isLocal) {
        // An empty path logs and queues nothing.
        if (TextUtils.isEmpty(keychainPath)) {
            LogUtils.logMsg("launchKeychainCreationIfSet: no path");
            return;
        }
        // This request has no syncType: it is marked with CREATE_NEW_KEYCHAIN and carries the
        // location as an enum name together with the new path.
        startSync(context, new Data.Builder()
                .putBoolean(CommonConstants.CREATE_NEW_KEYCHAIN, true)
                .putString(CommonConstants.KEYCHAIN_FILE_LOCATION, (isLocal ? Enumerations.KeychainLocationEnum.KEYCHAIN_LOCALLY
                        : Enumerations.KeychainLocationEnum.KEYCHAIN_DROPBOX).name())
                .putString(CommonConstants.NEW_KEYCHAIN_PATH, keychainPath));
    }

    private static void startSync(Context context, Data.Builder data) {
        // The application context is preferred so the request is not tied to a screen; the given
        // context is used only when getApplicationContext returns null.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        LogUtils.logMsg("starting sync worker");
        AutosyncService.sync(appContext, data.build());
    }

    /**
     * Empties the trash of one vault, of the vaults of one account, or of the vaults in All Vaults: the
     * archived items are deleted and the accounts synced. The outcome is broadcast as an account
     * sync result.
     */
    public static void launchEmptyTrashAction(final Context context, final String vaultUuid, final String accountUuid) {
        // The thread keeps the application context, since it can outlive the calling screen.
        final Context appContext = context.getApplicationContext();
        // A plain thread does the database work; screens learn the outcome only through the local
        // broadcast below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SyncResult result;
                try {
                    // The account record manager comes from the DB adapter of the application
                    // context.
                    RecordMgrB5 recordMgrB5 = com.landeria.onepassword.db.DbAdapter.getDbAdapter(appContext).getRecordMgrB5();
                    List<VaultB5> vaults = new ArrayList<>();
                    // Scope: a vault uuid wins over an account uuid, and with neither the vaults
                    // shown in All Vaults are emptied.
                    if (!TextUtils.isEmpty(vaultUuid)) {
                        VaultB5 vault = AccountsCollection.getVaultB5(vaultUuid);
                        // An unknown uuid leaves the list empty, and the run still reports
                        // success.
                        if (vault != null) {
                            vaults.add(vault);
                        }
                    } else if (!TextUtils.isEmpty(accountUuid)) {
                        Account account = AccountsCollection.getAccount(accountUuid);
                        if (account != null) {
                            // All of the account's vaults are taken here; the loop filters them
                            // only by delete permission and frozen state.
                            vaults.addAll(account.getVaults());
                        }
                    } else {
                        // the vaults shown in All Vaults
                        vaults.addAll(getVaultsForIds(MyPreferencesMgr.getIdsForAllVaults(appContext)));
                    }
                    for (VaultB5 vault : vaults) {
                        // Vaults that forbid deleting or whose account is frozen are skipped
                        // without failing the run.
                        if (!vault.canDelete() || vault.getParent().isFrozen()) {
                            continue;
                        }
                        List<GenericItemBase> archived = recordMgrB5.getArchivedItems(vault, false);
                        if (archived != null && !archived.isEmpty()) {
                            // Each vault's archived items go through deleteItemsB5InBulk, which
                            // checks the delete permission again and throws on an item it cannot
                            // find.
                            deleteItemsB5InBulk(appContext, recordMgrB5, archived);
                        }
                    }
                    result = new SyncResult(Enumerations.SyncStatusEnum.B5_EMPTY_TRASH_SUCCESS);
                } catch (Exception e) {
                    LogUtils.logB5Msg("launchEmptyTrashAction: " + Utils.getStacktraceString(e));
                    // Any exception, including a permission or missing-item error in one vault,
                    // ends the run as B5_EMPTY_TRASH_FAILED with the exception name; items deleted
                    // before it are not restored here.
                    result = new SyncResult(Enumerations.SyncStatusEnum.B5_EMPTY_TRASH_FAILED, Utils.getExceptionName(e));
                }
                // Both uuids are put into the result in either outcome, so receivers can tell
                // which trash the result belongs to.
                result.setEmptyTrashVaultUuid(vaultUuid);
                result.setEmptyTrashAccountUuid(accountUuid);
                // Sent on the account-sync-stopped action; getB5SyncErrorDialog returns null for
                // the success status, so only a failure brings up a dialog.
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(
                        new Intent(CommonConstants.BROADCAST_B5_SYNC_STOPPED).putExtra(CommonConstants.SYNC_DATA, result));
                // A sync is queued only after success: the named account, the account of the named
                // vault, or all accounts.
                if (result.getSyncStatus() == Enumerations.SyncStatusEnum.B5_EMPTY_TRASH_SUCCESS) {
                    // The account uuid is tested first here although emptying tested the vault
                    // uuid first; a call with both empties the vault and syncs the given account.
                    if (!TextUtils.isEmpty(accountUuid)) {
                        launchSyncB5Account(appContext, accountUuid);
                    } else if (!TextUtils.isEmpty(vaultUuid) && AccountsCollection.getVaultB5(vaultUuid) != null) {
                        launchSyncB5Account(appContext, AccountsCollection.getVaultB5(vaultUuid).getParent().mUuid);
                    } else {
                        launchSyncAllB5Accounts(appContext);
                    }
                }
            }
        }).start();
    }

    /**
     * Whether a keychain sync can start now: SYNC_ACTION_OK (-999), or the resource id of the
     * message that tells why not.
     */
    public static int canInitSyncAction(AbstractActivity activity) {
        // Checks run in order and the first failing one picks the message: a sync in progress,
        // then sync not set up, then no network.
        if (OnePassApp.isSyncInProgress()) {
            return R.string.WaitTillSyncCompletedMsg;
        }
        if (!isReadyForSync(activity)) {
            return R.string.SyncNotSetUpMsg;
        }
        // A local keychain needs no network, so only other locations fail on a missing connection.
        if (MyPreferencesMgr.getKeychainFileLocationEnum(activity) != Enumerations.KeychainLocationEnum.KEYCHAIN_LOCALLY
                && !Utils.isNetworkAvailable(activity)) {
            return R.string.ConnectionFailedMsg;
        }
        return SYNC_ACTION_OK;
    }

    /**
     * Accounts to sync exist and the network is there.
     */
    public static boolean needsSyncB5(Context context) {
        // With no accounts the network is not checked.
        return AccountsCollection.hasAccounts() && Utils.isNetworkAvailable(context);
    }

    /**
     * The keychain sync is set up and turned on (not in account-only mode).
     */
    public static boolean isReadyForSync(Context context) {
        // Account-only mode never syncs a keychain, whatever the other settings say.
        if (context == null || MyPreferencesMgr.isB5OnlyMode(context)) {
            return false;
        }
        Enumerations.KeychainLocationEnum location = MyPreferencesMgr.getKeychainFileLocationEnum(context);
        // Example: a Wi-Fi location with no file path is ready when sync is on, a file location
        // with an empty path is not, and an unknown location never is.
        return location != Enumerations.KeychainLocationEnum.KEYCHAIN_UNKNOWN
                && (location == Enumerations.KeychainLocationEnum.KEYCHAIN_WIFI
                || !TextUtils.isEmpty(MyPreferencesMgr.getKeychainFilePath(context)))
                && MyPreferencesMgr.syncEnabled(context);
    }

    public static boolean isReadyForSync(Context context, RecordMgrOpv recordMgr) {
        // Also needs a record manager and a valid stored key record before the settings are
        // checked.
        return recordMgr != null && RecordMgr.hasValidEncrKeyRec() && isReadyForSync(context);
    }

    /**
     * Opens the diagnostic report, which carries the last sync log, to send it.
     */
    public static void doReportSyncResults(Activity activity, Enumerations.SyncStatusEnum status) {
        if (activity == null) {
            return;
        }
        // Both report methods add one line to the app log file and open the same diagnostic
        // viewer; only the status or success flag in that line differs.
        Utils.saveAppLogToFile(activity, "Reporting sync results, status: " + status);
        activity.startActivity(new Intent(activity, DiagnosticViewerActivity.class));
    }

    public static void doReportUploadResults(Activity activity, boolean isSuccess) {
        if (activity == null) {
            return;
        }
        Utils.saveAppLogToFile(activity, "Reporting file upload results, success: " + isSuccess);
        activity.startActivity(new Intent(activity, DiagnosticViewerActivity.class));
    }

    //==============================================================================================
    // Launching, locking, exit
    //==============================================================================================

    /**
     * The account's Duo page, opened with the data of the Duo request broadcast.
     */
    public static void launchDuoActivity(Activity activity, Intent duoRequest) {
        // The request's extras are copied over whole, so everything the requesting side put in
        // them reaches the screen.
        Intent intent = new Intent(activity, DuoActivity.class);
        if (duoRequest != null && duoRequest.getExtras() != null) {
            intent.putExtras(duoRequest.getExtras());
        }
        // The result comes back to the calling activity under REQUEST_CODE_DUO_ACTIVITY.
        activity.startActivityForResult(intent, REQUEST_CODE_DUO_ACTIVITY);
    }

    public static void launchOPVaultUpgradeActivity(Activity activity) {
        // Request code 0; the calling activity gets the result under it.
        activity.startActivityForResult(new Intent(activity, OPVaultUpgradeActivity.class), 0);
    }

    /**
     * Unlocks the stored accounts with the current key; returns the log of it.
     */
    public static String unlockB5Accounts(AbstractActivity activity) {
        try {
            // Errors inside the unlock only add a log line; the unlocking message is returned
            // either way.
            AccountsCollection.UnlockingAccountResult result = AccountsCollection.unlockAccountsSync(activity);
            if (result.endedInError()) {
                LogUtils.logB5Msg("unlockB5Accounts ended with errors");
            }
            return result.getUnlockingMsg();
        } catch (Exception e) {
            String msg = "Cannot unlock accounts: " + Utils.getStacktraceString(e);
            LogUtils.logB5Msg(msg);
            return msg;
        }
    }

    /**
     * Back to the first screen of the app: the login screen (which leads to setup when no key is
     * stored).
     */
    public static void redirectToInitialScreen(Activity activity, boolean clearTask) {
        Intent intent = new Intent(activity, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK drops every activity of the task before the login screen
        // starts, so back cannot return to a screen behind it.
        if (clearTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        activity.startActivity(intent);
        // Finished as well; without clearTask the calling activity stays under the login screen.
        if (clearTask) {
            activity.finish();
        }
    }

    /**
     * Asks every screen to close; the app is closed when the last one is gone.
     */
    public static void exitApp(Context context) {
        LogUtils.logMsg("exitApp");
        // The autolock is cleared before the exit broadcast goes out.
        LockMgr.clearAutolock(context);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CommonConstants.BROADCAST_EXIT_APP));
        // A non-activity context only sends the broadcast.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * Shows the lock screen: the modal one over filling screens, the PIN screen when the PIN
     * unlocks, the password screen otherwise.
     */
    public static void lockApplication(Activity activity) {
        if (activity == null) {
            return;
        }
        LogUtils.logLockMsg("lockApplication(" + activity.getClass().getSimpleName() + ")");
        // The lock request flag is set before any branch, including the ones that return without
        // showing a screen.
        LockMgr.setRequestAppLock(activity, true);
        if (activity instanceof FillingBaseActivity) {
            // Filling screens get the modal lock for a result, which returns to them under
            // REQUEST_CODE_LOCK_SCREEN_ACTIVITY.
            activity.startActivityForResult(new Intent(activity, ModalLockActivity.class), REQUEST_CODE_LOCK_SCREEN_ACTIVITY);
            return;
        }
        // No second screen over a master password screen or a lock screen already on display; the
        // flag set above still stands.
        if (activity instanceof MasterPwdActivityAbs || LockMgr.isAnyLockScreenDisplayed()) {
            return;
        }
        // The PIN screen needs both a PIN lock and a recently entered master password; otherwise
        // the password lock screen is shown.
        boolean pinUnlock = LockMgr.isAppPinLocked(activity) && MyPreferencesMgr.masterpasswordRecentlyEntered(activity);
        Intent intent = new Intent(activity, pinUnlock ? PinActivity.class : LockActivity.class);
        // No animation, so the lock screen covers the content at once.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    public static boolean appMovedToBackground(Activity activity) {
        // The answer comes from ActivityLifecycleHandler's app-wide state.
        return ActivityLifecycleHandler.isAppInBackground();
    }

    //==============================================================================================
    // Local broadcasts answering the account tasks
    //==============================================================================================
    public static void sendDuoBroadcast(LocalBroadcastManager lbm, String sigResponse) {
        Intent intent = new Intent(CommonConstants.BROADCAST_DUO_PROVIDED);
        // A null response still sends the broadcast, just without the extra.
        if (sigResponse != null) {
            intent.putExtra(CommonConstants.TOKEN_SIG_RESPONSE, sigResponse);
        }
        lbm.sendBroadcast(intent);
    }

    /**
     * The Duo v4 answer is the code of the redirect link, taken only when its state is the one the
     * request was sent with.
     */
    public static void sendDuoV4Broadcast(LocalBroadcastManager lbm, String uriString) {
        Intent intent = new Intent(CommonConstants.BROADCAST_DUO_PROVIDED);
        if (uriString != null) {
            // The answer arrives as the redirect link; state and code are read from its query
            // parameters.
            Uri uri = Uri.parse(uriString);
            String state = uri.getQueryParameter(CommonConstants.CUSTOM_QUERY_DUO_V4_STATE);
            String code = uri.getQueryParameter(CommonConstants.CUSTOM_QUERY_DUO_V4_CODE);
            // The state must equal the one stored when the request was sent; a mismatch, a missing
            // state or an empty code sends the broadcast without a code.
            if (!TextUtils.isEmpty(code) && state != null && state.equals(OnePassApp.getDuoState())) {
                intent.putExtra(CommonConstants.DUO_V4_CODE_RESPONSE, code);
            } else {
                LogUtils.logDuoMsg("sendDuoV4Broadcast: state mismatch or no code, cancelling");
            }
        }
        // The stored state is cleared in every case, so one state is accepted once at most.
        OnePassApp.setDuoState(null);
        // The broadcast goes out with or without a code, so whoever waits for it is told either
        // way.
        lbm.sendBroadcast(intent);
    }

    public static void sendMFACodeBroadcast(LocalBroadcastManager lbm, String code, Enumerations.MFACodeType codeType) {
        Intent intent = new Intent(CommonConstants.BROADCAST_REQUIRED_VALUE_PROVIDED);
        if (code != null && codeType != null) {
            // The code type's enum name is the extra key; with a null code or type the broadcast
            // carries no value.
            intent.putExtra(codeType.name(), code);
        }
        lbm.sendBroadcast(intent);
    }

    public static void sendWebAuthnBroadcast(LocalBroadcastManager lbm, JSONObject webAuthnResponse) {
        Intent intent = new Intent(CommonConstants.BROADCAST_REQUIRED_VALUE_PROVIDED);
        if (webAuthnResponse != null) {
            // The JSON travels in its string form.
            intent.putExtra(CommonConstants.TOKEN_WEBAUTHN_RESPONSE, webAuthnResponse.toString());
        }
        lbm.sendBroadcast(intent);
    }

    //==============================================================================================
    // Items of all vaults
    //==============================================================================================
    private static boolean isAllItems(String templateUuid) {
        // TOKEN_ALL_ITEMS as a template uuid asks for every item instead of one template.
        return CommonConstants.TOKEN_ALL_ITEMS.equals(templateUuid);
    }

    private static List<VaultB5> getVaultsForIds(int[] vaultIds) {
        List<VaultB5> vaults = new ArrayList<>();
        if (vaultIds != null) {
            for (int id : vaultIds) {
                VaultB5 vault = AccountsCollection.getVaultB5(id);
                // Ids without a vault, locked vaults and vaults of suspended accounts are dropped;
                // the order follows the ids.
                if (vault != null && vault.isUnlocked() && !vault.getParent().isSuspended()) {
                    vaults.add(vault);
                }
            }
        }
        return vaults;
    }

    private static List<GenericItemBase> sortedOrNull(List<GenericItemBase> items) {
        // Empty gives null rather than an empty list; the callers below pass that on.
        if (items.isEmpty()) {
            return null;
        }
        // Sorted in place, so the caller's list itself is returned.
        Utils.sortItems(items);
        return items;
    }

    /**
     * Items of one type (or all items) from the given vaults, and from the primary vault when
     * asked; null when there are none.
     */
    public static List<GenericItemBase> getItemsForTypeAllVaults(int typeId, String templateUuid, RecordMgrOpv recordMgr,
                                                                 RecordMgrB5 recordMgrB5, int[] vaultIds,
                                                                 boolean includePrimary) throws AppInternalError {
        List<GenericItemBase> items = new ArrayList<>();
        // All items is asked for by the TOKEN_ALL_ITEMS uuid, or by a type id of zero or less
        // together with an empty template uuid.
        boolean allItems = isAllItems(templateUuid) || (typeId <= 0 && TextUtils.isEmpty(templateUuid));
        if (includePrimary && recordMgr != null && RecordMgr.hasValidEncrKeyRec()) {
            // The primary vault is read only when asked for, with a record manager and a valid key
            // record; a template uuid with no positive type id adds nothing from it.
            List<GenericItemBase> opv = null;
            if (allItems) {
                opv = recordMgr.getItemsForType(0, false);
            } else if (typeId > 0) {
                opv = recordMgr.getItemsForType(typeId, false);
            }
            if (opv != null) {
                items.addAll(opv);
            }
        }
        if (recordMgrB5 != null) {
            for (VaultB5 vault : getVaultsForIds(vaultIds)) {
                Template template = null;
                if (!allItems) {
                    // A template uuid given by the caller wins; otherwise the type id is mapped to
                    // its category uuid.
                    String uuid = !TextUtils.isEmpty(templateUuid) ? templateUuid
                            : com.landeria.onepassword.enums.CategoryEnum.getCategoryUuidForItemTypeId(typeId);
                    // Templates belong to the account, so each vault asks its parent; a vault
                    // whose account lacks the template is skipped.
                    template = vault.getParent().getTemplate(uuid);
                    if (template == null) {
                        continue;
                    }
                }
                // In all-items mode the template handed over is still null.
                List<GenericItemBase> b5 = recordMgrB5.getItemsForTemplate(template, vault);
                if (b5 != null) {
                    items.addAll(b5);
                }
            }
        }
        // Items of both sources are sorted together once at the end.
        return sortedOrNull(items);
    }

    public static List<GenericItemBase> getFavoritesAllVaults(RecordMgrOpv recordMgr, RecordMgrB5 recordMgrB5, int[] vaultIds,
                                                              boolean includePrimary) throws AppInternalError {
        // Same gathering as getItemsForTypeAllVaults: the primary vault under the same three
        // conditions, then each usable vault, then one sort, with null for none.
        List<GenericItemBase> items = new ArrayList<>();
        if (includePrimary && recordMgr != null && RecordMgr.hasValidEncrKeyRec()) {
            List<GenericItemBase> opv = recordMgr.getFavoritesAllVaults();
            if (opv != null) {
                items.addAll(opv);
            }
        }
        if (recordMgrB5 != null) {
            for (VaultB5 vault : getVaultsForIds(vaultIds)) {
                List<GenericItemBase> b5 = recordMgrB5.getFavorites(vault);
                if (b5 != null) {
                    items.addAll(b5);
                }
            }
        }
        return sortedOrNull(items);
    }

    public static List<GenericItemBase> getArchivedItemsAllVaults(RecordMgrOpv recordMgr, RecordMgrB5 recordMgrB5, int[] vaultIds,
                                                                  boolean includePrimary) throws AppInternalError {
        // Archived items, gathered and sorted the same way; false goes unchanged to both record
        // managers.
        List<GenericItemBase> items = new ArrayList<>();
        if (includePrimary && recordMgr != null && RecordMgr.hasValidEncrKeyRec()) {
            List<GenericItemBase> opv = recordMgr.getArchivedItems(false);
            if (opv != null) {
                items.addAll(opv);
            }
        }
        if (recordMgrB5 != null) {
            for (VaultB5 vault : getVaultsForIds(vaultIds)) {
                List<GenericItemBase> b5 = recordMgrB5.getArchivedItems(vault, false);
                if (b5 != null) {
                    items.addAll(b5);
                }
            }
        }
        return sortedOrNull(items);
    }

    public static int getArchivedItemsCountAllVaults(RecordMgrOpv recordMgr, RecordMgrB5 recordMgrB5, int[] vaultIds,
                                                     boolean includePrimary) {
        // A count, so nothing is sorted and zero rather than null means none.
        int count = 0;
        if (includePrimary && recordMgr != null && RecordMgr.hasValidEncrKeyRec()) {
            count += recordMgr.getArchivedItemsCount();
        }
        if (recordMgrB5 != null) {
            for (VaultB5 vault : getVaultsForIds(vaultIds)) {
                // A vault whose count fails is logged and left out, and the total of the others is
                // still returned.
                try {
                    count += recordMgrB5.getArchivedItemsCount(vault);
                } catch (Exception e) {
                    LogUtils.logMsg("getArchivedItemsCount " + vault.mUuid + ": " + Utils.getExceptionName(e));
                }
            }
        }
        return count;
    }

    /**
     * The categories of the given vaults, and of the primary vault when asked; categories of the
     * same template are counted together. Null when there are none.
     */
    public static CategoryList getCategoriesAllVaults(RecordMgrOpv recordMgr, RecordMgrB5 recordMgrB5, int[] vaultIds,
                                                      boolean includePrimary) throws Exception {
        // Each source adds its own list; a null list from any source is skipped below.
        List<CategoryList> lists = new ArrayList<>();
        if (includePrimary && recordMgr != null && RecordMgr.hasValidEncrKeyRec()) {
            lists.add(recordMgr.getCategories());
        }
        if (recordMgrB5 != null) {
            for (VaultB5 vault : getVaultsForIds(vaultIds)) {
                lists.add(recordMgrB5.getCategories(vault));
            }
        }
        // Stays null until the first category is kept, so no categories give null rather than an
        // empty list.
        CategoryList merged = null;
        Map<String, Category> byUuid = new HashMap<>();
        for (CategoryList list : lists) {
            if (list == null) {
                continue;
            }
            for (Category category : list) {
                // Only real categories are merged; each source's all-items, archive and
                // compromised-logins entries are dropped.
                if (category instanceof CategoryList.AllItemsCategory || category.isArchive() || category.isCompromisedLogins()) {
                    continue;
                }
                // The key is the template's uuid, or for categories without a template the uuid
                // mapped from the type id, so the same category from different vaults meets under
                // one key.
                String key = category.getTemplate() != null ? category.getTemplate().mUuid
                        : com.landeria.onepassword.enums.CategoryEnum.getCategoryUuidForItemTypeId(category.getItemTypeId());
                Category existing = key != null ? byUuid.get(key) : null;
                // Example: Logins with 5 items in one vault and 3 in another: the first is kept
                // and icrementItemsCount is called on it with 3, and the second is not added. The
                // kept Category object is changed in place.
                if (existing != null) {
                    existing.icrementItemsCount(category.getNoOfItems());
                } else {
                    if (merged == null) {
                        merged = new CategoryList();
                    }
                    merged.add(category);
                    // A category without a key is added but never merged with another.
                    if (key != null) {
                        byUuid.put(key, category);
                    }
                }
            }
        }
        return merged;
    }

    /**
     * The vaults on this device: the local vault (as null, when it is set up) and the unlocked vaults
     * of all accounts.
     */
    public static List<VaultB5> getListOfAllVaultsOnDevice(Context context) {
        List<VaultB5> vaults = new ArrayList<>();
        // The null entry for the local vault comes first, only outside account-only mode and with
        // a valid key record.
        if (!MyPreferencesMgr.isB5OnlyMode(context) && RecordMgr.hasValidEncrKeyRec()) {
            vaults.add(null);
        }
        for (Account account : AccountsCollection.getAccounts()) {
            // Each account's vaults come in the order getAccountVaultsSorted gives; an account
            // with no list adds nothing.
            List<VaultB5> accountVaults = AccountsCollection.getAccountVaultsSorted(account);
            if (accountVaults != null) {
                vaults.addAll(accountVaults);
            }
        }
        return vaults;
    }

    /**
     * Case-insensitive match of the query in the title, subtitle, website or tags.
     */
    public static boolean matchesSearchCriteria(GenericItemBase item, String query) {
        if (item == null) {
            return false;
        }
        // An empty or blank query matches every item, so a cleared search shows the full list.
        if (TextUtils.isEmpty(query) || TextUtils.isEmpty(query.trim())) {
            return true;
        }
        // The query is trimmed and lowercased once; each field is lowercased inside contains.
        String q = query.trim().toLowerCase();
        // Fields are tried in order and the first hit returns; tags are scanned only when none of
        // them matched.
        if (contains(item.getDisplayListStrLine1(), q) || contains(item.getSubtitleDecrypted(), q)
                || contains(item.mPrimaryUrl, q)) {
            return true;
        }
        Set<String> tags = item.getTags();
        if (tags != null) {
            for (String tag : tags) {
                if (contains(tag, q)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean contains(String text, String lowerQuery) {
        // Null fields never match.
        return text != null && text.toLowerCase().contains(lowerQuery);
    }

    public static void loadRowImageBitmaps(Context context, List<? extends GenericItemBase> items, RichIconCache.Callback callback) {
        // Nothing loads when rich icons are turned off in the preferences.
        if (context == null || !MyPreferencesMgr.useRichIcons(context)) {
            return;
        }
        loadRowImageBitmaps(RichIconCache.getInstance(context), items, callback);
    }

    /**
     * Loads the website icons of the listed logins: from the local files, and the missing ones
     * from the icon server; the callback redraws the rows.
     */
    public static void loadRowImageBitmaps(RichIconCache cache, List<? extends GenericItemBase> items, RichIconCache.Callback callback) {
        if (cache == null || items == null) {
            return;
        }
        boolean requested = false;
        for (GenericItemBase item : items) {
            // Only web form items with a primary URL get an icon.
            if (item != null && item.isWebForm() && !TextUtils.isEmpty(item.mPrimaryUrl)) {
                // When loadLocalBitmapByUrl reports false, the URL is added to the requested list.
                if (!cache.loadLocalBitmapByUrl(item.mPrimaryUrl)) {
                    cache.addToRequestedBitmapList(item.mPrimaryUrl);
                    requested = true;
                }
            }
        }
        // One batch load covers all requested URLs, and only when at least one was added and
        // RichIconCache.mIgnoreLoading is not set.
        if (requested && !RichIconCache.mIgnoreLoading) {
            cache.loadBitmaps(callback);
        }
    }

    //==============================================================================================
    // Item actions
    //==============================================================================================
    public static void archiveItem(RecordMgrOpv recordMgr, GenericItemBase item) throws Exception {
        // Wrapped in a one-element list so single and bulk archiving share one path.
        List<GenericItemBase> items = new ArrayList<>();
        items.add(item);
        archiveItemsInBulk(recordMgr, items);
    }

    public static void archiveItemB5(Context context, RecordMgrB5 recordMgrB5, GenericItemBase item) throws Exception {
        List<GenericItemBase> items = new ArrayList<>();
        items.add(item);
        archiveItemsB5InBulk(context, recordMgrB5, items);
    }

    public static void deleteItem(RecordMgrOpv recordMgr, GenericItemBase item) throws Exception {
        // The compromised-items list is regenerated after the delete, with the app context.
        recordMgr.deleteItem(item);
        WatchtowerHelper.generateCompromisedItems(OnePassApp.getAppContext());
    }

    public static void deleteItemB5(Context context, RecordMgrB5 recordMgrB5, GenericItemBase item) throws Exception {
        List<GenericItemBase> items = new ArrayList<>();
        items.add(item);
        deleteItemsB5InBulk(context, recordMgrB5, items);
        // Regeneration runs only after the delete finished; an exception from the delete skips it.
        WatchtowerHelper.generateCompromisedItemsB5(context);
    }

    public static void archiveItemsInBulk(RecordMgrOpv recordMgr, List<? extends GenericItemBase> items) throws Exception {
        // The items are copied into a new ArrayList of GenericItemBase, the type the record
        // manager takes, since callers may pass a list of a subtype.
        recordMgr.archiveItemsInBulk(new ArrayList<GenericItemBase>(items));
    }

    public static void restoreItemsInBulk(RecordMgrOpv recordMgr, List<? extends GenericItemBase> items) throws Exception {
        recordMgr.restoreItemsInBulk(new ArrayList<GenericItemBase>(items));
    }

    public static void deleteItemsInBulk(RecordMgrOpv recordMgr, List<? extends GenericItemBase> items) throws Exception {
        recordMgr.deleteItemsInBulk(new ArrayList<GenericItemBase>(items));
    }

    /**
     * Archives account items: each is marked archived and saved for upload. The vault must allow
     * archiving and its account must not be frozen.
     */
    public static void archiveItemsB5InBulk(Context context, RecordMgrB5 recordMgrB5, List<? extends GenericItemBase> items) throws Exception {
        for (GenericItemBase item : items) {
            // Throws when the item has no vault, its account is frozen or archiving is not
            // allowed; an exception stops the loop and leaves earlier items archived.
            VaultB5 vault = checkB5Permission(item, true, false);
            // The full GenericItem is loaded by uuid from its vault, since saveItem takes that
            // type.
            GenericItem full = recordMgrB5.getItem(item.mUuId, vault);
            if (full == null) {
                throw new AppInternalError("Item not found: " + item.mUuId);
            }
            // 1 marks the item as archived; restoreItemsInBulkB5 sets it back to 0.
            full.mIsTrashed = 1;
            recordMgrB5.saveItem(full);
        }
    }

    public static void deleteItemsB5InBulk(Context context, RecordMgrB5 recordMgrB5, List<? extends GenericItemBase> items) throws Exception {
        for (GenericItemBase item : items) {
            VaultB5 vault = checkB5Permission(item, false, true);
            // A full GenericItem passed in is used as it is; a GenericItemBase row is loaded from
            // the vault first.
            GenericItem full = item instanceof GenericItem ? (GenericItem) item : recordMgrB5.getItem(item.mUuId, vault);
            if (full == null) {
                throw new AppInternalError("Item not found: " + item.mUuId);
            }
            recordMgrB5.deleteItem(context, full);
        }
    }

    public static void restoreItemsInBulkB5(RecordMgrB5 recordMgrB5, List<? extends GenericItemBase> items) throws Exception {
        for (GenericItemBase item : items) {
            VaultB5 vault = item.getVaultB5();
            if (vault == null) {
                throw new AppInternalError("Item without a vault: " + item.mUuId);
            }
            // Restoring checks the update permission rather than the archive one, and fails on a
            // frozen account.
            if (vault.getParent().isFrozen() || !vault.canUpdate()) {
                throw new ACLViolationError("cannot restore item " + item.mUuId + " in vault " + vault.mUuid);
            }
            GenericItem full = recordMgrB5.getItem(item.mUuId, vault);
            if (full == null) {
                throw new AppInternalError("Item not found: " + item.mUuId);
            }
            full.mIsTrashed = 0;
            recordMgrB5.saveItem(full);
        }
    }

    private static VaultB5 checkB5Permission(GenericItemBase item, boolean archive, boolean delete) throws AppInternalError {
        VaultB5 vault = item.getVaultB5();
        if (vault == null) {
            throw new AppInternalError("Item without a vault: " + item.mUuId);
        }
        // Example: archive true with delete false checks only canArchive; both false checks only
        // the frozen state.
        if (vault.getParent().isFrozen() || (archive && !vault.canArchive()) || (delete && !vault.canDelete())) {
            throw new ACLViolationError((archive ? "archive " : "delete ") + item.mUuId + " in vault " + vault.mUuid);
        }
        return vault;
    }

    public static void performBulkRestore(List<GenericItemBase> items, ItemTaskCallback callback) {
        // All three bulk tasks run on the thread pool and report through the callback.
        new RestoreItemTask(callback, items).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void performBulkUpdate(List<GenericItem> items, ItemTaskCallback callback) {
        new UpdateItemTask(callback, items).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void performFavoriteBulkUpdate(List<GenericItemBase> items, ItemTaskCallback callback,
                                                 CommonConstants.ActionType actionType) {
        new FavoriteItemTask(callback, items, actionType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Toggles the item's favorite state, saves it and updates the menu icon.
     */
    public static void doMakeFavorite(AbstractActivity activity, GenericItem item, MenuItem menuItem) {
        if (item == null) {
            return;
        }
        // the record managers toggle the stored state and update the item
        try {
            // The item's vault picks the record manager: account items go to the B5 one, primary
            // items to the other.
            if (item.getVaultB5() != null) {
                activity.getRecordMgrB5().saveFavorite(item);
            } else {
                activity.getRecordMgr().saveFavorite(item);
            }
        } catch (Exception e) {
            // On failure the error dialog is shown and the icon, refresh and sync are all skipped.
            showErrorDialog(activity, e, activity.getString(R.string.ResultFailMsg));
            return;
        }
        if (menuItem != null) {
            // Filled icon when the item is now a favorite.
            menuItem.setIcon(item.isFavorite() ? R.drawable.ic_favourite_filled : R.drawable.ic_favourite);
        }
        // Open lists refresh through the local broadcast.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(CommonConstants.BROADCAST_REFRESH_VIEW));
        // Then a sync: the item's account, or the primary vault when the item has no vault.
        if (item.getVaultB5() != null) {
            launchSyncB5Account(activity, item.getVaultB5().getParent().mUuid);
        } else {
            launchSyncPrimaryVault(activity);
        }
    }

    /**
     * The quick actions of a list row: archive, open the website, copy the main secret,
     * favorite, restore.
     */
    public static void handleItemQA(final RightFrag rightFrag, CommonConstants.ActionType action, final GenericItemBase item) {
        final FragmentActivity fragActivity = rightFrag.getActivity();
        // Needs an AbstractActivity host for its record managers; a detached fragment or a null
        // item does nothing.
        if (!(fragActivity instanceof AbstractActivity) || item == null) {
            return;
        }
        final AbstractActivity activity = (AbstractActivity) fragActivity;
        final VaultB5 vault = item.getVaultB5();
        // The task-based actions take lists, so the one item is wrapped.
        final List<GenericItemBase> items = new ArrayList<>();
        items.add(item);
        switch (action) {
            case ARCHIVE:
                // The archive steps sit in runAction, and the handler is given the vault through
                // performActionIfAllowed.
                new ItemActionHandler() {
                    @Override
                    public void runAction() {
                        // Order: the vault permission first, then a primary item while
                        // OnePassApp.isOpvFormat() is false goes to the upgrade screen, then the
                        // confirmation preference.
                        if (vault != null && !vault.canArchive()) {
                            showPermissionsDialog(activity, R.string.missing_archive_permission_msg, vault);
                        } else if (!OnePassApp.isOpvFormat() && vault == null) {
                            launchOPVaultUpgradeActivity(activity);
                        } else if (MyPreferencesMgr.isArchiveConfirmationDisabled(activity)) {
                            // With confirmation turned off the task starts at once; otherwise the
                            // one-item list goes through the multi-item dialog, which shows a
                            // count of 1.
                            new ArchiveItemTask(new ItemTaskCallback(activity), items).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            getArchiveMultipleItemsDialog(activity, items, new ItemTaskCallback(activity)).show();
                        }
                    }
                }.performActionIfAllowed(activity, vault);
                break;
            case BROWSE:
                // A frozen account stops the website from opening and offers billing instead.
                if (vault != null && vault.getParent().isFrozen()) {
                    showAccountFrozenDialog(activity, vault.getParent());
                } else if (AutologinActivity.canOpenUrl(item.mPrimaryUrl)) {
                    Intent intent = new Intent(activity, AutologinActivity.class)
                            .putExtra(CommonConstants.SELECTED_URL, item.mPrimaryUrl)
                            .putExtra(CommonConstants.SELECTED_ITEM_UUID, item.mUuId);
                    if (vault != null) {
                        intent.putExtra(CommonConstants.VAULT_UUID, vault.mUuid);
                    }
                    activity.startActivity(intent);
                } else {
                    getAlertDialog(activity, R.string.cannot_open_url_title, R.string.cannot_open_url_msg).show();
                }
                break;
            case COPY:
                try {
                    // The full item is loaded from the matching record manager and its properties
                    // filled before the clippable one is asked for.
                    GenericItem full = vault == null ? activity.getRecordMgr().getItem(item.mUuId)
                            : activity.getRecordMgrB5().getItem(item.mUuId, vault);
                    if (full != null) {
                        full.fillProperties(activity);
                        ItemProperty property = full.getClippableProperty();
                        // No clippable property or no value: nothing is copied and no toast
                        // appears.
                        if (property != null && property.getValue() != null) {
                            copyValueToClipboard(activity, property.getLabel(), property.getValue());
                        }
                    }
                } catch (Exception e) {
                    // Load errors show a dialog, and showErrorDialog also logs them.
                    showErrorDialog(activity, e, activity.getString(R.string.CannotPerformOperationOnItemMsg));
                }
                break;
            case FAVORITE:
            case UNFAVORITE:
                new ItemActionHandler() {
                    @Override
                    public void runAction() {
                        if (vault != null && !vault.canUpdate()) {
                            showPermissionsDialog(activity, R.string.missing_update_permission_msg, vault);
                        } else {
                            // The action comes from the item's current state, not from the case
                            // that was hit, so FAVORITE and UNFAVORITE both toggle.
                            performFavoriteBulkUpdate(items, new ItemTaskCallback(activity),
                                    item.isFavorite() ? CommonConstants.ActionType.UNFAVORITE : CommonConstants.ActionType.FAVORITE);
                        }
                    }
                }.performActionIfAllowed(activity, vault);
                break;
            case RESTORE:
                // Refuses a frozen account or a vault without update rights, the same check
                // restoreItemsInBulkB5 makes later.
                if (vault != null && (vault.getParent().isFrozen() || !vault.canUpdate())) {
                    showPermissionsDialog(activity, R.string.missing_update_permission_msg, vault);
                } else {
                    performBulkRestore(items, new ItemTaskCallback(activity));
                }
                break;
            case EDIT:
                // EDIT opens the item screen in edit mode; other actions are ignored.
                showItem(activity, item, true);
                break;
            default:
                break;
        }
    }

    //==============================================================================================
    // Navigation
    //==============================================================================================

    /**
     * Opens an item: to view it, or to edit it.
     */
    public static void showItem(Activity activity, String accountUuid, String vaultUuid, String itemUuid, boolean edit) {
        // VIEW or EDIT goes in as the launch type.
        Intent intent = new Intent(activity, ItemActivity.class)
                .putExtra(CommonConstants.SHOW_ITEM_REQUEST, edit ? Enumerations.LaunchTypeEnum.EDIT : Enumerations.LaunchTypeEnum.VIEW)
                .putExtra(CommonConstants.SELECTED_ITEM_UUID, itemUuid);
        // Primary vault items have no vault or account uuid, so those extras are left out.
        if (!TextUtils.isEmpty(vaultUuid)) {
            intent.putExtra(CommonConstants.VAULT_UUID, vaultUuid);
        }
        if (!TextUtils.isEmpty(accountUuid)) {
            intent.putExtra(CommonConstants.ACCOUNT_UUID, accountUuid);
        }
        activity.startActivityForResult(intent, REQUEST_CODE_ITEM_DETAIL_ACTIVITY);
    }

    public static void showItem(Activity activity, GenericItemBase item, boolean edit) {
        VaultB5 vault = item.getVaultB5();
        // The account uuid comes from the vault's parent; both uuids are null for primary vault
        // items.
        showItem(activity, vault != null ? vault.getParent().mUuid : null, vault != null ? vault.mUuid : null, item.mUuId, edit);
    }

    /**
     * A list row opened on a phone or in portrait: the item screen, growing from the row.
     */
    public static void showItemInPortMode(GenericItemBase item, Activity activity, AdapterView<?> adapterView, View rowView,
                                          int position, long id) {
        if (item == null || activity == null) {
            return;
        }
        VaultB5 vault = item.getVaultB5();
        Intent intent = new Intent(activity, ItemActivity.class)
                .putExtra(CommonConstants.SHOW_ITEM_REQUEST, Enumerations.LaunchTypeEnum.VIEW)
                .putExtra(CommonConstants.SELECTED_ITEM_UUID, item.mUuId);
        if (vault != null) {
            intent.putExtra(CommonConstants.VAULT_UUID, vault.mUuid);
            intent.putExtra(CommonConstants.ACCOUNT_UUID, vault.getParent().mUuid);
        }
        Bundle options = null;
        // The scale-up starts from the tapped row's bounds; without a row view the default
        // transition is used.
        if (rowView != null) {
            options = android.app.ActivityOptions.makeScaleUpAnimation(rowView, 0, 0, rowView.getWidth(), rowView.getHeight()).toBundle();
        }
        activity.startActivityForResult(intent, REQUEST_CODE_ITEM_DETAIL_ACTIVITY, options);
    }

    /**
     * Tells the main screen its list changed (an item was added, archived or deleted).
     */
    public static void refreshCategoryLMenu(Activity activity, String itemUuid) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(CommonConstants.BROADCAST_REFRESH_VIEW);
        // The uuid is added only when known.
        if (itemUuid != null) {
            intent.putExtra(CommonConstants.SELECTED_ITEM_UUID, itemUuid);
        }
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * A fragment restored into a host that is gone or closing is removed.
     */
    public static void ensureActivityIsAvail(Fragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null || activity.isFinishing()) {
            // commitAllowingStateLoss lets the removal go through even though the host is going
            // away.
            if (fragment.isAdded() && !fragment.isStateSaved()) {
                fragment.getParentFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }
    }

    public static void showTagRenameActitivty(Activity activity, String tagName, List<String> itemUuids, String vaultUuid) {
        // The item uuids are copied into an ArrayList, which goes in as a serializable extra; the
        // vault uuid is optional.
        Intent intent = new Intent(activity, TagRenameActivity.class)
                .putExtra(TagRenameActivity.KEY_CURRENT_TAG_NAME, tagName)
                .putExtra(CommonConstants.SELECTED_ITEM_UUID, new ArrayList<>(itemUuids));
        if (vaultUuid != null) {
            intent.putExtra(CommonConstants.VAULT_UUID, vaultUuid);
        }
        activity.startActivityForResult(intent, REQUEST_CODE_TAG_RENAME_ACTIVITY);
    }

    /**
     * The store's subscription page of this app.
     */
    public static Intent getManageSubscriptionIntent() {
        Context context = OnePassApp.getAppContext();
        String url = context.getString(R.string.managebilling_url);
        // The link may carry a %s for the package name, filled by String.format; a link without
        // one is used as it is.
        if (url.contains("%s")) {
            url = String.format(url, context.getPackageName());
        }
        // showAccountFrozenDialog catches ActivityNotFoundException when nothing can open the
        // link.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    //==============================================================================================
    // Permissions
    //==============================================================================================

    /**
     * Storage access; with forKeychain a keychain opened through the storage picker needs no
     * permission.
     */
    public static boolean hasStoragePermission(Context context, boolean forKeychain) {
        if (forKeychain) {
            // A content URI comes from the system storage picker, whose grant covers the access,
            // so no storage permission is checked.
            String path = MyPreferencesMgr.getKeychainFilePath(context);
            if (!TextUtils.isEmpty(path) && StorageAccessMgr.isContentUri(path)) {
                return true;
            }
        }
        // Otherwise the write permission decides; read is not checked on its own.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestStoragePermission(Activity activity) {
        // Read and write are asked for together, and the answer comes back under
        // REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
    }

    public static void requestStoragePermission(Fragment fragment) {
        // This version delivers the answer to the fragment's own onRequestPermissionsResult.
        fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
    }

    public static boolean hasCameraPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCameraPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA);
    }

    //==============================================================================================
    // Notifications
    //==============================================================================================
    public static boolean isNotificationChannelEnabled(Context context, String channelId) {
        // Notifications turned off for the whole app make every channel count as off.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }
        // Channels exist from API 26 (O): a missing channel or IMPORTANCE_NONE counts as off, and
        // older versions only have the app-wide switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = nm != null ? nm.getNotificationChannel(channelId) : null;
            return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return true;
    }

    public static void createNotificationChannel(Context context, NotificationManager notificationManager, String channelId,
                                                 int nameResId, int importance, int descResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            // Calling this again for an existing channel id does not reset the importance the user
            // chose.
            NotificationChannel channel = new NotificationChannel(channelId, context.getString(nameResId), importance);
            channel.setDescription(context.getString(descResId));
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Watchtower notifications are on but the check for compromised logins they report is off.
     */
    public static boolean shouldPromptWatchtowerCompromised(Activity activity) {
        return activity != null && !MyPreferencesMgr.checkWatchtowerCompromised(activity)
                && MyPreferencesMgr.isNotificationWatchtowerEnabled(activity);
    }

    //==============================================================================================
    // Other
    //==============================================================================================

    /**
     * Applies the managed configuration: biometric unlock and PIN allowed, master password
     * timeout.
     */
    public static void refreshMdmSettings(Activity activity) {
        // A missing service or no restrictions gives an empty bundle, so each key takes its
        // default: biometric and PIN allowed, timeout 0.
        RestrictionsManager rm = (RestrictionsManager) activity.getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle restrictions = rm != null ? rm.getApplicationRestrictions() : null;
        if (restrictions == null) {
            restrictions = new Bundle();
        }
        boolean biometricAllowed = restrictions.getBoolean(MDM_ALLOW_BIOMETRIC_AUTH, true);
        // Each preference is written only when it differs from the stored one.
        if (biometricAllowed != MyPreferencesMgr.isBiometricAuthAllowed(activity)) {
            MyPreferencesMgr.setBiometricAuthAllowed(activity, biometricAllowed);
        }
        boolean pinAllowed = restrictions.getBoolean(MDM_ALLOW_PIN_PROTECTION, true);
        if (pinAllowed != MyPreferencesMgr.isPinProtectionAllowed(activity)) {
            MyPreferencesMgr.setPinProtectionAllowed(activity, pinAllowed);
        }
        // 0 is the default when the key is not set.
        int timeout = restrictions.getInt(MDM_MASTER_PASSWORD_TIMEOUT, 0);
        if (timeout != MyPreferencesMgr.getMasterpasswordTimeoutMdm(activity)) {
            MyPreferencesMgr.setMasterpasswordTimeoutMdm(activity, timeout);
        }
    }

    public static void deleteRichIconsDir(Context context) {
        if (context == null) {
            return;
        }
        // The icon cache is the icons folder under the app's files directory.
        File iconsDir = new File(context.getFilesDir(), "icons");
        if (iconsDir.exists()) {
            Utils.deleteDir(iconsDir);
        }
    }

    /**
     * Removes the decrypted attachment copies handed to other apps for viewing.
     */
    public static void clearAttachTempDir(Context context) {
        File dir = Utils.getAttachmentDirectory(context);
        // A null or missing directory needs no deleting.
        if (dir != null && dir.exists()) {
            Utils.deleteDir(dir);
        }
    }

    //==============================================================================================
    // Lock screen animations
    //==============================================================================================
    public static void configureLockScreenActivityTransitions(Activity activity) {
        Window window = activity.getWindow();
        // The status and navigation bar backgrounds are excluded from the fade, so the system bars
        // do not fade with the content.
        Transition fade = new Fade();
        fade.setDuration(CommonConstants.TRANSITION_DURATION);
        fade.excludeTarget(android.R.id.statusBarBackground, true);
        fade.excludeTarget(android.R.id.navigationBarBackground, true);
        window.setEnterTransition(fade);
        // The return transition is a plain Fade with its default duration, not the configured one.
        window.setReturnTransition(new Fade());
        // Overlap lets the lock screen fade in while the previous screen is still leaving.
        window.setAllowEnterTransitionOverlap(true);
    }

    /**
     * The key turns in the keyhole, the lock fades and the coloured slide covers the field.
     */
    public static void openKeyAnimationSupport(ImageView keyholeIcon, ImageView lockIcon, View pwdFld, View slideBg,
                                               View slideColorBg, int durationMsec, final Runnable onEnd) {
        // Four animations start together with the same duration; only the keyhole turn carries the
        // end action, so onEnd runs once.
        lockIcon.animate().alpha(0f).setDuration(durationMsec).start();
        pwdFld.animate().alpha(0.5f).setDuration(durationMsec).start();
        // Alpha is set to 0 before the view is made visible, so it fades in instead of appearing
        // at full opacity.
        slideColorBg.setAlpha(0f);
        slideColorBg.setVisibility(View.VISIBLE);
        slideColorBg.animate().alpha(1f).setDuration(durationMsec).start();
        // A 90 degree turn, which closeKeyAnimationSupport turns back to 0.
        keyholeIcon.animate().rotation(90f).setDuration(durationMsec).withEndAction(runSafely(onEnd)).start();
    }

    /**
     * Reverse of the opening: the key turns back, the lock and field come back.
     */
    public static void closeKeyAnimationSupport(final ImageView keyholeIcon, ImageView keyholeFrame, final ImageView lockIcon,
                                                final View pwdFld, View slideBg, final View slideColorBg, int turnMsec,
                                                final int fadeMsec, final Runnable onEnd) {
        // The frame and the key turn back together; the fades wait until the key's turn has ended.
        keyholeFrame.animate().rotation(0f).setDuration(turnMsec).start();
        keyholeIcon.animate().rotation(0f).setDuration(turnMsec).withEndAction(new Runnable() {
            @Override
            public void run() {
                lockIcon.animate().alpha(1f).setDuration(fadeMsec).start();
                pwdFld.animate().alpha(1f).setDuration(fadeMsec).start();
                // onEnd runs after the coloured slide has faded out, the last step.
                slideColorBg.animate().alpha(0f).setDuration(fadeMsec).withEndAction(runSafely(onEnd)).start();
            }
        }).start();
    }

    /**
     * The field and the keyhole shake after a wrong password.
     */
    public static void authFailAnimationSupport(View pwdLayout, ImageView keyholeFrame, View slideColorBg, int durationMsec,
                                                final Runnable onEnd) {
        // Only the field's shake takes durationMsec; the keyhole frame gets a second shake with
        // the resource's own duration.
        Animation shake = AnimationUtils.loadAnimation(pwdLayout.getContext(), R.anim.shake);
        shake.setDuration(durationMsec);
        pwdLayout.startAnimation(shake);
        keyholeFrame.startAnimation(AnimationUtils.loadAnimation(pwdLayout.getContext(), R.anim.shake));
        // The coloured slide goes to half opacity.
        slideColorBg.animate().alpha(0.5f).setDuration(durationMsec).start();
        // onEnd is timed by a delayed post on the field rather than by an animation listener.
        pwdLayout.postDelayed(runSafely(onEnd), durationMsec);
    }

    /**
     * The key turns after a biometric unlock.
     */
    public static void keyHoleAnimationSupport(ImageView keyholeIcon, int durationMsec, Runnable onEnd) {
        // The same 90 degree turn as opening, without the fades.
        keyholeIcon.animate().rotation(90f).setDuration(durationMsec).withEndAction(runSafely(onEnd)).start();
    }

    /**
     * Stops the animations and puts the views back in their starting state.
     */
    public static void clearLockAnimations(View keyholeIcon, View keyholeFrame, View lockIcon, View pwdFld, View pwdLayout,
                                           View slideBg, View slideColorBg) {
        // Null views are skipped, so callers may pass only the views their layout has.
        View[] views = {keyholeIcon, keyholeFrame, lockIcon, pwdFld, pwdLayout, slideBg, slideColorBg};
        for (View view : views) {
            if (view != null) {
                // cancel stops property animations and clearAnimation stops view animations such
                // as the shake; both kinds are used above.
                view.animate().cancel();
                view.clearAnimation();
                view.setRotation(0f);
                view.setTranslationX(0f);
                view.setTranslationY(0f);
                // Rotation, translation and alpha go back to their neutral values.
                view.setAlpha(1f);
            }
        }
        if (slideColorBg != null) {
            // The coloured slide is hidden again; openKeyAnimationSupport makes it visible.
            slideColorBg.setVisibility(View.INVISIBLE);
        }
    }

    private static Runnable runSafely(final Runnable runnable) {
        return new Runnable() {
            @Override
            public void run() {
                // A null runnable is accepted, so callers may pass no end action.
                if (runnable != null) {
                    runnable.run();
                }
            }
        };
    }
}
