/*
 * Watches accessibility events from apps where filling is allowed, finds the username, password,
 * confirm-password, one-time-password and browser URL fields in the active window, shows a
 * floating prompt anchored to an empty focused field, and later writes the chosen credentials into
 * those fields with set-text actions. Each event starts a ProcessNodesTask that walks the node
 * tree on a serial background executor. Its onPostExecute swaps the detected nodes into the
 * service fields and runs a small state machine: waiting for focus, fields detected, waiting for
 * user input, waiting to fill, and filling completed. Tapping the prompt launches an activity with
 * a Bundle of node hash codes, and a ResultReceiver accepts the returned Bundle only if those
 * hashes still match, then moves to waiting-to-fill. setState also rewrites the service's event
 * types and notification timeout for each state, and a static instance lets other components query
 * the detected fields.
 */
package com.landeria.onepassword.filling.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.chromeos.activity.TaskManagement;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.view.autofill.AutofillManager;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.b5.autofillpreview.dataobj.AutofillPreviewItem;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.filling.CredentialPickerAdapter;
import com.landeria.onepassword.filling.FillingNode;
import com.landeria.onepassword.filling.FillingNodeProcessor;
import com.landeria.onepassword.filling.FillingUtils;
import com.landeria.onepassword.filling.KnownBrowsers;
import com.landeria.onepassword.filling.autofill.AutofillUtils;
import com.landeria.onepassword.filling.keyboard.FillingInputMethodService;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.RichIconCache;
import com.landeria.onepassword.support.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Also serves as the listener for icon loading and for the credential picker rows and actions, so
 * every tap in the prompt ends up in onAutofillClicked.
 */
public class FillingAccessibilityService extends AccessibilityService implements
        RichIconCache.Callback,
        CredentialPickerAdapter.OnItemClickedListener,
        CredentialPickerAdapter.OnActionClickedListener,
        CredentialPickerAdapter.OnPreviewItemClickedListener {
    /**
     * Compared by exact equality against node.getClassName() in collectTextNodes. A node that
     * reports any other class name, even a subclass of these widgets, is not collected.
     */
    private static final String EDIT_TEXT_CLASS_NAME = "android.widget.EditText";
    private static final String TEXT_VIEW_CLASS_NAME = "android.widget.TextView";

    // Service states
    private static final int STATE_WAITING_FOCUS = 1;
    /**
     * The numeric order matters: onAccessibilityEvent treats any state above STATE_WAITING_FOCUS
     * as tied to the package stored in mFillingData. An mState of 0, before connection or after
     * onUnbind, matches no case in setState.
     */
    private static final int STATE_FIELDS_DETECTED = 2;
    /**
     * Set right after the picker activity starts. onAccessibilityEvent drops every event in this
     * state until the ResultReceiver moves the state on.
     */
    private static final int STATE_WAITING_USER_INPUT = 3;
    /**
     * Entered only from the ResultReceiver, once the returned data passes the hash checks.
     * onPostExecute then fills the nodes whose hashes still match.
     */
    private static final int STATE_WAITING_TO_FILL = 4;
    /**
     * Entered after at least one node is filled. onPostExecute returns to STATE_WAITING_FOCUS when
     * the form disappears or any present node's hash changes.
     */
    private static final int STATE_FILLING_COMPLETED = 5;

    /**
     * Set in onServiceConnected and cleared in onUnbind and onDestroy. Null means the service is
     * not connected, which is why every static accessor checks it.
     */
    private static FillingAccessibilityService sSharedInstance;

    /**
     * The latest detection task. A new event cancels it before starting another, and onPostExecute
     * sets it back to null.
     */
    private ProcessNodesTask mCurrentTask = null;
    /**
     * Non-null exactly while the overlay is attached to the window manager. showAutofillPrompt
     * uses this to choose between addView and updateViewLayout, and hideAutofillPrompt resets it
     * to null.
     */
    private RecyclerView mAutofillPrompt;
    /**
     * The detected nodes are owned by the service and replaced only in onPostExecute, after
     * clearLoginNodes recycles the old ones. Their hashCode values identify the form across the
     * round trip to the picker activity.
     */
    private AccessibilityNodeInfo mPasswordNode = null;
    private AccessibilityNodeInfo mConfirmPasswordNode = null;
    private AccessibilityNodeInfo mUsernameNode = null;
    private AccessibilityNodeInfo mOtpNode = null;
    private AccessibilityNodeInfo mUrlNode = null;
    /**
     * Current state. It is 0 before the service connects and after onUnbind; 0 matches no case in
     * setState.
     */
    private int mState = 0;
    /**
     * Package of the root most recently handed to a ProcessNodesTask. It is written in the task
     * constructor on the event thread.
     */
    String mPackageName;
    /**
     * Data exchanged with the picker activity: the package name, node hashes, URL text and item id
     * on the way out, plus the values to fill on the way back. It becomes a fresh empty Bundle
     * whenever the state enters STATE_WAITING_FOCUS.
     */
    private Bundle mFillingData;

    //
    // Singleton accessor and helpers
    //

    public static FillingAccessibilityService getSharedInstance() {
        // Returns null while the service is not connected, so callers must null-check before using
        // it.
        return sSharedInstance;
    }

    /**
     * True only when the service is connected and the last finished scan kept a password node. A
     * form with only a username field returns false.
     */
    public static boolean isAutoFillAvailable() {
        // Ensure that accessibility service is enabled and password node is present
        return sSharedInstance != null && sSharedInstance.hasPasswordNode();
    }

    /**
     * Each of these checks reflects the nodes from the last completed onPostExecute, not what is
     * on screen at the moment of the call.
     */
    public boolean hasUsernameNode() {
        // This should only be called after node detection has run
        return mUsernameNode != null;
    }

    public boolean hasPasswordNode() {
        // This should only be called after node detection has run
        return mPasswordNode != null;
    }

    public boolean hasUrlNode() {
        // This should only be called after node detection has run
        return mUrlNode != null;
    }

    /**
     * Both focus helpers do nothing when the node is absent, because focusNode checks for null.
     */
    public void focusUsernameNode() {
        focusNode(mUsernameNode);
    }

    public void focusPasswordNode() {
        focusNode(mPasswordNode);
    }

    /**
     * Each hash getter returns 0 when its node is absent. That is the same value Bundle.getInt
     * yields for a missing key, so an absent node and a stored hash of 0 compare equal.
     */
    public int getUsernameNodeHash() {
        if (mUsernameNode != null) {
            return mUsernameNode.hashCode();
        }
        return 0;
    }

    public int getPasswordNodeHash() {
        if (mPasswordNode != null) {
            return mPasswordNode.hashCode();
        }
        return 0;
    }

    public int getConfirmPasswordNodeHash() {
        if (mConfirmPasswordNode != null) {
            return mConfirmPasswordNode.hashCode();
        }
        return 0;
    }

    public int getUrlNodeHash() {
        if (mUrlNode != null) {
            return mUrlNode.hashCode();
        }
        return 0;
    }

    /**
     * Returns null when no URL node was found. String.replace removes every occurrence of the
     * mark, not only a leading one.
     */
    public String getUrlNodeText() {
        if (mUrlNode == null) {
            return null;
        }
        return mUrlNode.getText().toString().replace("\u200E",""); // strip the left-to-right mark
    }

    //
    // AccessibilityService lifecycle
    //

    @Override
    protected void onServiceConnected() {
        // Clients must call getSharedInstance() to see if the service is available
        sSharedInstance = this;
        // Starting in STATE_WAITING_FOCUS makes setState install the first event filter and create
        // mFillingData. The ProcessNodesTask constructor writes into that Bundle.
        setState(STATE_WAITING_FOCUS);
    }

    /**
     * Resets mState to 0 directly rather than through setState, so the next onServiceConnected
     * sees a real change and reapplies the service config. Returning false means onRebind is not
     * requested.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Clients must call getSharedInstance() to see if the service is available
        sSharedInstance = null;
        mState = 0;
        return false;
    }

    @Override
    public void onDestroy() {
        // Clients must call getSharedInstance() to see if the service is available
        sSharedInstance = null;
        super.onDestroy();
    }

    //
    // AccessibilityService interface
    //

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // The event's own type and source are never read. Every delivered event triggers a fresh
        // scan of the active window's root.
        AccessibilityNodeInfo root = null;

        // getRootInActiveWindow can throw at runtime. The exception is logged, root stays null,
        // and the event is dropped.
        try {
            root = getRootInActiveWindow();
        }
        catch (RuntimeException ex) {
            LogUtils.logAccessibilityMsg("Exception prevented getting root node: " + Utils.getExceptionName(ex));
        }

        if (root == null) {
            return;
        }

        // Roots with no package, or from apps where filling is not allowed, are ignored before any
        // state change or task work happens.
        CharSequence rootPackage = root.getPackageName();
        if (rootPackage == null ||
                !FillingUtils.isFillingAllowedInApp(rootPackage.toString())) {
            return;
        }

        if (mState == STATE_WAITING_USER_INPUT) {
            LogUtils.logAccessibilityMsg("Skipping event since waiting for user input");
            return; // User is currently choosing a login, so skip any filling logic.
        }
        else if (mState > STATE_WAITING_FOCUS && !rootPackage.equals(mFillingData.getString("packageName"))) {
            // In any state past waiting-for-focus, a root from a different package than the one
            // stored in mFillingData resets the flow. setState(STATE_WAITING_FOCUS) also empties
            // mFillingData, and the new task's constructor then records the new package.
            LogUtils.logAccessibilityMsg("Resetting filling state since package has changed");
            setState(STATE_WAITING_FOCUS); // app package/view has changed
        }
        // Cancel existing task if there is one
        if (mCurrentTask != null) {
            // Cancelling makes collectTextNodes stop at its next loop check. Under AsyncTask
            // rules, a cancelled task runs onCancelled instead of onPostExecute, so it never
            // installs its nodes.
            LogUtils.logAccessibilityMsg("Canceling existing node detection task");
            mCurrentTask.cancel(true);
        }
        // Start task to process nodes on background thread
        LogUtils.logAccessibilityMsg("Starting new node detection task");
        // The constructor writes mPackageName and mFillingData on this thread before the task
        // starts running.
        mCurrentTask = new ProcessNodesTask(root);
        // SERIAL_EXECUTOR runs tasks one at a time, so two scans never walk node trees
        // concurrently.
        mCurrentTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public void onInterrupt() {
        // Drops the saved nodes and removes the overlay, but leaves mState and mFillingData
        // unchanged.
        LogUtils.logAccessibilityMsg("Accessibility service interrupted");
        clearLoginNodes();
        hideAutofillPrompt();
    }

    /**
     * ACTION_FOCUS asks the app to give input focus to the node. The boolean result of
     * performAction is ignored.
     */
    private void focusNode(AccessibilityNodeInfo node) {
        if (node == null) {
            return;
        }
        node.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
    }

    /** Called by the prompt to open the selected item in the picker. */
    private void onAutofillClicked(Class activityClass, String uuid, long vaultId) {
        // Hiding first clears mAutofillPrompt, so the next detection builds and sizes a fresh
        // prompt.
        LogUtils.logAccessibilityMsg("Autofill prompt tapped by user");
        hideAutofillPrompt();

        // Reached from the unlock row, a preview item, a picker item, or the search and create
        // actions; activityClass decides which screen opens.
        Intent intent = new Intent(this, activityClass);
        // A service has no activity task of its own, so NEW_TASK is required to start an activity.
        // CLEAR_TASK replaces any existing task the activity would join, and EXCLUDE_FROM_RECENTS
        // keeps it out of the recents list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A new Bundle replaces the previous data, so values from an earlier fill are not carried
        // over. It records the package and the hash of each detected node, and the ResultReceiver
        // below compares exactly these keys against the reply.
        mFillingData = new Bundle();
        mFillingData.putString("packageName", mPackageName);
        if (mPasswordNode != null) {
            mFillingData.putInt("passwordNodeHash", mPasswordNode.hashCode());
        }
        if (mConfirmPasswordNode != null) {
            mFillingData.putInt("confirmPasswordNodeHash", mConfirmPasswordNode.hashCode());
        }
        if (mUsernameNode != null) {
            mFillingData.putInt("usernameNodeHash", mUsernameNode.hashCode());
        }
        if (mOtpNode != null) {
            mFillingData.putInt("otpNodeHash", mOtpNode.hashCode());
        }
        if (mUrlNode != null) {
            mFillingData.putString("urlString", getUrlNodeText());
            mFillingData.putInt("urlNodeHash", mUrlNode.hashCode());
        }
        // An item id and vault are added only when a specific item was chosen. The search, create
        // and unlock paths pass null and -1, so these keys are left out for them.
        if (!TextUtils.isEmpty(uuid)) {
            mFillingData.putString("itemUuid", uuid);
            mFillingData.putLong("vaultId", vaultId);
        }

        // Enables Chrome OS hardware keyboard support
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && mPasswordNode != null
                && TaskManagement.isChromeOsSupportedDevice(this)
                && ActivityHelper.isHardwareKeyboardActive(getResources().getConfiguration())) {
            // With a hardware keyboard on a supported Chrome OS device, the screen bounds of the
            // password field's window are passed to the activity in fillingData.
            final Rect fillingWindowBounds = new Rect();
            mPasswordNode.getWindow().getBoundsInScreen(fillingWindowBounds);
            mFillingData.putParcelable("fillingWindowBounds", fillingWindowBounds);
        }

        intent.putExtra("fillingData", mFillingData);

        // Handler() binds to the looper of the current thread, so onReceiveResult runs on the
        // thread that handled the tap.
        intent.putExtra("resultReceiver", new ResultReceiver(new Handler()) {
            // Accepts the reply only if it is RESULT_OK and every stored key matches. Missing int
            // keys read as 0 on both sides, so a node that was absent at launch must also be
            // absent in the reply. Any mismatch, for example a different returned
            // passwordNodeHash, sends the flow back to STATE_WAITING_FOCUS.
            @Override
            protected void onReceiveResult(int resultCode, Bundle returnedData) {
                // Do some sanity checks to make sure the data is what we expect before updating service state
                if (resultCode != Activity.RESULT_OK ||
                        returnedData == null ||
                        mFillingData == null ||
                        !stringValuesAreEqual(mFillingData, returnedData, "packageName") ||
                        !intValuesAreEqual(mFillingData, returnedData, "passwordNodeHash") ||
                        !intValuesAreEqual(mFillingData, returnedData, "confirmPasswordNodeHash") ||
                        !intValuesAreEqual(mFillingData, returnedData, "usernameNodeHash") ||
                        !intValuesAreEqual(mFillingData, returnedData, "otpNodeHash") ||
                        !intValuesAreEqual(mFillingData, returnedData, "urlNodeHash") ||
                        !stringValuesAreEqual(mFillingData, returnedData, "urlString")) {
                    // Something went wrong, so restart from beginning
                    setState(STATE_WAITING_FOCUS);
                    return;
                }
                // The returned Bundle replaces mFillingData as a whole. It carries both the hashes
                // and the username, password and otpNode values that onPostExecute fills.
                mFillingData = returnedData;
                setState(STATE_WAITING_TO_FILL);
            }
        });

        LogUtils.logAccessibilityMsg("Launching AccessibilityRetrieveActivity for " + mPackageName);
        startActivity(intent);
        // From here onAccessibilityEvent skips events until the reply arrives. setState also
        // narrows delivery to focus events only.
        setState(STATE_WAITING_USER_INPUT);
    }

    private void onDismissClicked() {
        hideAutofillPrompt();
        setState(STATE_FILLING_COMPLETED);
    }

    /**
     * A node qualifies only when its window is active and focused, the node is visible, the node
     * has input focus, and it holds no text.
     */
    private boolean shouldShowAutofillPrompt(AccessibilityNodeInfo node) {
        if (node == null) {
            return false;
        }

        AccessibilityWindowInfo windowInfo = node.getWindow();
        if (windowInfo == null || !windowInfo.isActive() || !windowInfo.isFocused()) {
            return false;
        }

        if (!node.isVisibleToUser()) {
            return false;
        }

        if (!node.isFocused()) {
            return false;
        }

        // Only show the autofill prompt for fields that don't have text already
        return node.getTextSelectionEnd() < 0
                || (node.getTextSelectionEnd() == 0 && TextUtils.isEmpty(node.getText()));
    }

    /**
     * Reading the window list can throw NullPointerException; in that case no prompt is shown.
     */
    private void showAutofillPrompt(AccessibilityNodeInfo node) {
        List<AccessibilityWindowInfo> windows = null;
        try {
            windows = getWindows();
        } catch (NullPointerException e) {
            return;
        }
        int windowCount = windows != null ? windows.size() : 0;
        // Find the soft keyboard window
        Rect keyboardBounds = new Rect();
        // keyboardBounds stays empty when no input-method window is listed, and an empty rectangle
        // later forces placement below the node.
        for (int i = 0; i < windowCount; i++) {
            AccessibilityWindowInfo windowInfo = windows.get(i);
            if (windowInfo.getType() == AccessibilityWindowInfo.TYPE_INPUT_METHOD) {
                windowInfo.getBoundsInScreen(keyboardBounds);
                break;
            }
        }
        // Get the screen pos and size of the node that the prompt should be anchored to
        Rect nodeBounds = new Rect();
        node.getBoundsInScreen(nodeBounds);
        // Node coords are relative to the screen, so take the status bar into account
        Resources res = getResources();
        int statusBarHeight = 0;
        // The offset is 0 when the platform dimension is not found. Example: a field bottom at 500
        // with a 60 px status bar gives a prompt y of 440 when the prompt goes below.
        int statusBarId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarId > 0) {
            statusBarHeight = res.getDimensionPixelSize(statusBarId);
        }
        // Begin showing autofill prompt
        LayoutInflater inflater = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE));
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (windowManager != null && inflater != null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // TYPE_ACCESSIBILITY_OVERLAY lets an accessibility service draw over other apps from
            // API 22. Earlier versions fall back to TYPE_SYSTEM_ALERT.
            params.type = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            params.format = PixelFormat.TRANSLUCENT;
            // FLAG_NOT_FOCUSABLE keeps key input with the app field underneath, so the user can
            // keep typing while the prompt is shown.
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.gravity = Gravity.START | Gravity.TOP;
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Left edge aligned with the anchor field's left edge in screen coordinates.
            params.x = nodeBounds.left;
            boolean isNewPrompt = false;
            // The list and its adapter are built only on first show. Later calls keep the same
            // view and only move it.
            if (mAutofillPrompt == null) {
                mAutofillPrompt = (RecyclerView) inflater.inflate(R.layout.accessibility_dropdown, null);
                mAutofillPrompt.setLayoutManager(new LinearLayoutManager(this));
                mAutofillPrompt.setBackgroundResource(R.drawable.accessibility_prompt_bkg);
                mAutofillPrompt.setClipToOutline(true); // Clips canvas on view bounds
                mAutofillPrompt.setHasFixedSize(true);
                mAutofillPrompt.setElevation(res.getDimension(R.dimen.accessibility_unlock_elevation));

                // With preview on, rows are logins matching the package and URL. Passing this as
                // the callback means onRichIconsLoaded refreshes those rows once icons arrive.
                if (MyPreferencesMgr.isAutofillPreviewEnabled(this)) {
                    String urlString = getUrlNodeText();
                    boolean excludeCards = false;
                    final List<AutofillPreviewItem> matchingItems = AutofillUtils.getMatchingAutofillPreviewLogins(this, excludeCards, mPackageName, urlString, this);

                    CredentialPickerAdapter credentialPickerAdapter = new CredentialPickerAdapter(matchingItems,
                            (CredentialPickerAdapter.OnPreviewItemClickedListener) this,
                            (CredentialPickerAdapter.OnActionClickedListener) this);
                    credentialPickerAdapter.setIsAutofillPreviewDropdown();
                    credentialPickerAdapter.setShowSearchRow(true);

                    final int previewRowHeight = res.getDimensionPixelSize(R.dimen.list_row_single_line_height);
                    mAutofillPrompt.setAdapter(credentialPickerAdapter);
                    int previewItemCount = credentialPickerAdapter.getItemCount();
                    // At most three rows are shown. With a 48 px row height, 5 adapter rows give a
                    // height of 144, 2 rows give 96, and 0 rows give 0.
                    int showCount = previewItemCount >= 3 ? 3 : previewItemCount;
                    params.height = previewRowHeight * showCount;
                }
                else {
                    // With preview off, the list has a single unlock row and keeps its
                    // WRAP_CONTENT height.
                    mAutofillPrompt.setAdapter(new AccessibilityUnlockAdapter());
                }
                isNewPrompt = true;
            }
            else {
                // The prompt is already showing but the anchor node may have changed since last time
                params.height = mAutofillPrompt.getLayoutParams().height;
            }
            // Show prompt below node by default, but move above the node if it would overlap the keyboard
            // WRAP_CONTENT is negative, so the measured prompt height is used for placement
            int promptHeight = params.height;
            // Measuring with UNSPECIFIED lets the list report its full content height without any
            // parent limit.
            if (promptHeight < 0) {
                int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                mAutofillPrompt.measure(unspecified, unspecified);
                promptHeight = mAutofillPrompt.getMeasuredHeight();
            }
            // Example: field bottom 900, prompt height 144, keyboard top 1000. Since 1044 is
            // greater than 1000, the prompt goes above the field at top minus status bar minus
            // 144. If no keyboard window was found, the prompt always goes below.
            if (!keyboardBounds.isEmpty() && nodeBounds.bottom + promptHeight > keyboardBounds.top) {
                params.y = nodeBounds.top - statusBarHeight - promptHeight;
            }
            else {
                params.y = nodeBounds.bottom - statusBarHeight;
            }
            // addView runs once per prompt instance. After that, updateViewLayout moves the same
            // attached view.
            if (isNewPrompt) {
                windowManager.addView(mAutofillPrompt, params);
                LogUtils.logAccessibilityMsg("Displaying new autofill prompt");
            }
            else {
                windowManager.updateViewLayout(mAutofillPrompt, params);
                LogUtils.logAccessibilityMsg("Updating position of existing autofill prompt");
            }
        }
    }

    /**
     * Removes the overlay synchronously and drops the reference, so the next showAutofillPrompt
     * builds a new list and adapter.
     */
    private void hideAutofillPrompt() {
        if (mAutofillPrompt != null) {
            LogUtils.logAccessibilityMsg("Hiding autofill prompt");
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            wm.removeViewImmediate(mAutofillPrompt);
            mAutofillPrompt = null;
        }
    }

    /**
     * ACTION_SET_TEXT replaces the field's whole text with value rather than appending. A null
     * value is passed through unchanged as the action argument.
     */
    private void autofillNodeValue(AccessibilityNodeInfo node, String value) {
        if (node == null) {
            return;
        }

        Bundle injectArguments = new Bundle();
        injectArguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, value);
        node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, injectArguments);
    }

    /**
     * Recycles each saved node and nulls its field, so nothing is used after recycling.
     * onPostExecute relies on this running before it installs the new nodes.
     */
    private void clearLoginNodes() {
        LogUtils.logAccessibilityMsg("Clearing login nodes");
        if (mUrlNode != null) {
            recycleNode(mUrlNode);
            mUrlNode = null;
        }
        if (mPasswordNode != null) {
            recycleNode(mPasswordNode);
            mPasswordNode = null;
        }
        if (mConfirmPasswordNode != null) {
            recycleNode(mConfirmPasswordNode);
            mConfirmPasswordNode = null;
        }
        if (mUsernameNode != null) {
            recycleNode(mUsernameNode);
            mUsernameNode = null;
        }
        if (mOtpNode != null) {
            recycleNode(mOtpNode);
            mOtpNode = null;
        }
    }

    /**
     * recycle throws IllegalStateException when a node is already recycled. The exception is
     * logged instead of crashing the service.
     */
    private void recycleNode(AccessibilityNodeInfo node) {
        try {
            node.recycle();
        }
        catch (IllegalStateException ex) {
            LogUtils.logAccessibilityMsg("Exception prevented recycling of node (" + node.hashCode() + "): " + Utils.getExceptionName(ex));
        }
    }

    /**
     * Rewrites the service's event filter and notification timeout to match the new state. The
     * early return means repeating the current state neither reapplies the config nor resets
     * mFillingData.
     */
    private void setState(int state) {
        if (mState == state) {
            return; // State unchanged
        }

        mState = state;

        // Update service config using new state
        AccessibilityServiceInfo info = getServiceInfo();

        switch (mState) {
            case STATE_WAITING_FOCUS:
                LogUtils.logAccessibilityMsg("STATE: Waiting for focus event");
                // Only focus and window-state events are delivered, and each event type at most
                // once per second.
                info.eventTypes = AccessibilityEvent.TYPE_VIEW_FOCUSED | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
                info.notificationTimeout = 1000; // Look for login nodes every second
                mFillingData = new Bundle(); // Start fresh without any previous data
                break;
            case STATE_FIELDS_DETECTED:
                LogUtils.logAccessibilityMsg("STATE: Login fields detected");
                // Content and window-list changes are added so the prompt follows layout changes.
                // The 100 ms timeout keeps it responsive.
                info.eventTypes = AccessibilityEvent.TYPE_VIEW_FOCUSED | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED | AccessibilityEvent.TYPE_WINDOWS_CHANGED;
                info.notificationTimeout = 100; // Check for login nodes at a quicker polling rate
                break;
            case STATE_WAITING_USER_INPUT:
                LogUtils.logAccessibilityMsg("STATE: Waiting for user to choose login");
                // Only focus events arrive here, and onAccessibilityEvent drops them anyway while
                // in this state.
                info.eventTypes = AccessibilityEvent.TYPE_VIEW_FOCUSED;
                info.notificationTimeout = 100;
                break;
            case STATE_WAITING_TO_FILL:
                LogUtils.logAccessibilityMsg("STATE: Waiting to fill selected login");
                // Content changes are included so that the form redrawing after the picker closes
                // triggers the scan that fills it.
                info.eventTypes = AccessibilityEvent.TYPE_VIEW_FOCUSED | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED;
                info.notificationTimeout = 100;
                break;
            case STATE_FILLING_COMPLETED:
                LogUtils.logAccessibilityMsg("STATE: Filling completed or canceled");
                info.eventTypes = AccessibilityEvent.TYPE_VIEW_FOCUSED | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
                info.notificationTimeout = 1000;
                // The filled values are removed, but the node hashes stay, so onPostExecute can
                // still tell whether the same form is on screen.
                mFillingData.remove("username");
                mFillingData.remove("password");
                mFillingData.remove("otpNode");
                break;
            default:
                break;
        }

        setServiceInfo(info);
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so a key absent from both Bundles counts as
     * equal.
     */
    private boolean intValuesAreEqual(Bundle bundle1, Bundle bundle2, String key) {
        int value1 = bundle1.getInt(key);
        int value2 = bundle2.getInt(key);
        return value1 == value2;
    }

    /**
     * TextUtils.equals treats two nulls as equal and a null and a non-null as different.
     */
    private boolean stringValuesAreEqual(Bundle bundle1, Bundle bundle2, String key) {
        String value1 = bundle1.getString(key);
        String value2 = bundle2.getString(key);
        return TextUtils.equals(value1, value2);
    }

    //
    // RichIconCache.Callback
    //

    @Override
    public void onRichIconsLoaded() {
        // Refreshes the prompt rows when icons finish loading. Nothing happens if the prompt is
        // hidden or has no adapter.
        RecyclerView.Adapter adapter = (mAutofillPrompt != null) ? mAutofillPrompt.getAdapter() : null;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    //
    // CredentialPickerAdapter.OnActionClickedListener
    //

    @Override
    public void onActionClicked(Enumerations.AutofillActionType actionType) {
        // Only SEARCH and CREATE_NEW_ITEM open an activity, and any other action type is ignored.
        // No item is chosen here, so uuid is null and vaultId is -1.
        Class activityToLaunch = null;
        if (actionType == Enumerations.AutofillActionType.SEARCH) {
            activityToLaunch = AccessibilitySearchActivity.class;
        }
        else if (actionType == Enumerations.AutofillActionType.CREATE_NEW_ITEM) {
            activityToLaunch = AccessibilityNewItemActivity.class;
        }
        if (activityToLaunch != null) {
            onAutofillClicked(activityToLaunch, null, -1);
        }
    }

    //
    // CredentialPickerAdapter.OnItemClickedListener
    //

    @Override
    public void onItemClicked(GenericItemBase item) {
        // vaultId falls back to -1 when the item has no vault.
        String uuid = item.mUuId;
        long vaultId = (item.getVaultB5() != null) ? item.getVaultB5().mId : -1;
        onAutofillClicked(AccessibilityDecryptItemActivity.class, uuid, vaultId);
    }

    //
    // CredentialPickerAdapter.OnPreviewItemClickedListener
    //

    @Override
    public void onPreviewItemClicked(AutofillPreviewItem previewItem) {
        // Preview rows carry their own item id and vault id and open the decrypt activity
        // directly.
        onAutofillClicked(AccessibilityDecryptItemActivity.class, previewItem.getItemUuid(), previewItem.mVaultId);
    }

    //
    // ProcessNodesTask
    //

    private class ProcessNodesTask extends AsyncTask<Void, Void, Void> {
        /**
         * Root of the window being scanned. The nodes found are kept in task fields, so the
         * background thread never writes the service's node fields.
         */
        private AccessibilityNodeInfo mRoot;
        private AccessibilityNodeInfo mFoundPasswordNode = null;
        private AccessibilityNodeInfo mFoundConfirmPasswordNode = null;
        private AccessibilityNodeInfo mFoundUsernameNode = null;
        private AccessibilityNodeInfo mFoundOtpNode = null;
        private AccessibilityNodeInfo mFoundUrlNode = null;

        /**
         * Runs on the event thread before execution. It stores the root's package in mPackageName
         * and mFillingData, which the state checks and the ResultReceiver later compare against.
         */
        public ProcessNodesTask(AccessibilityNodeInfo root) {
            this.mRoot = root;
            CharSequence rootPackage = root.getPackageName();
            mPackageName = rootPackage.toString();
            mFillingData.putString("packageName", mPackageName);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Detected nodes are kept in the task and moved into the service fields on the main
            // thread in onPostExecute.
            mFoundPasswordNode = null;
            mFoundConfirmPasswordNode = null;
            mFoundUsernameNode = null;
            mFoundOtpNode = null;
            mFoundUrlNode = null;

            ArrayList<AccessibilityNodeInfo> textNodes = null;
            // Rechecks the package, then turns scanning off for windows that cannot be read or are
            // system windows.
            boolean checkForBrowserSupport = FillingUtils.isFillingAllowedInApp(mPackageName);
            if (checkForBrowserSupport) {
                // Skip windows that can't be resolved or that belong to the system
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AccessibilityWindowInfo windowInfo = null;
                    try {
                        windowInfo = mRoot.getWindow();
                    } catch (SecurityException | IllegalStateException ex) {
                        LogUtils.logAccessibilityMsg("Exception prevented getting window: " + Utils.getExceptionName(ex));
                    }
                    if (windowInfo == null || windowInfo.getType() == AccessibilityWindowInfo.TYPE_SYSTEM) {
                        checkForBrowserSupport = false;
                    }
                }
            }

            // On Android 8 and later, accessibility filling yields to an enabled autofill service.
            // The exception is a known browser that supports accessibility, lacks autofill, and is
            // not a reliable autofill-compatibility browser. Example: an unknown app with an
            // autofill service enabled has a null browser, so scanning is skipped.
            if (checkForBrowserSupport && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AutofillManager autofillManager = FillingAccessibilityService.this.getSystemService(AutofillManager.class);
                KnownBrowsers.KnownBrowser browser = KnownBrowsers.getKnownBrowser(FillingAccessibilityService.this, mPackageName);

                boolean autofillServiceEnabled = false;
                try {
                    // hasEnabledAutofillServices can throw; autofillServiceEnabled then stays
                    // false, which allows accessibility filling.
                    autofillServiceEnabled = autofillManager.hasEnabledAutofillServices();
                }
                catch (Exception e) {
                    // Treat as disabled to avoid crashing
                }

                // Use accessibility filling when no autofill service is enabled, or for known browsers
                // that support accessibility but not autofill
                checkForBrowserSupport = !autofillServiceEnabled
                        || (browser != null && browser.supportsAccessibility() && !browser.supportsAutofill()
                        && !KnownBrowsers.isReliableAutofillCompatibilityBrowser(FillingAccessibilityService.this, mPackageName));
            }

            if (checkForBrowserSupport) {
                // Text nodes are the only input to FillingNodeProcessor. Every node left in
                // textNodes is recycled at the end, so any node kept must first be removed from
                // the list.
                textNodes = collectTextNodes(mRoot);
                FillingNodeProcessor processor = new FillingNodeProcessor(FillingAccessibilityService.this, textNodes);
                processor.findLoginFields(true, true, true, true);
                FillingNode usernameNode = processor.getUsernameNode();
                FillingNode passwordNode = processor.getPasswordNode();
                FillingNode confirmPasswordNode = processor.getConfirmPasswordNode();
                FillingNode otpNode = processor.getOneTimePasswordNode();

                if (usernameNode != null || passwordNode != null || confirmPasswordNode != null || otpNode != null) {
                    // If one or more nodes is found, then there is enough info to fill the node, so do that
                    CharSequence nodePackageName = null;
                    // nodePackageName comes from the confirm node if found, then the password
                    // node, then the username node, then the OTP node. The confirm node overwrites
                    // the password node's value because it is assigned later without a check.
                    if (passwordNode instanceof AccessibilityNode) {
                        AccessibilityNodeInfo passwordNodeInfo = ((AccessibilityNode) passwordNode).getAccessibilityNodeInfo();
                        nodePackageName = passwordNodeInfo.getPackageName();
                        textNodes.remove(passwordNodeInfo); // don't recycle the password/username/url nodes since we will use them later
                        mFoundPasswordNode = passwordNodeInfo;
                    }
                    if (confirmPasswordNode instanceof AccessibilityNode) {
                        AccessibilityNodeInfo confirmPasswordNodeInfo = ((AccessibilityNode) confirmPasswordNode).getAccessibilityNodeInfo();
                        nodePackageName = confirmPasswordNodeInfo.getPackageName();
                        textNodes.remove(confirmPasswordNodeInfo); // don't recycle the password/username/url nodes since we will use them later
                        mFoundConfirmPasswordNode = confirmPasswordNodeInfo;
                    }
                    if (usernameNode instanceof AccessibilityNode) {
                        AccessibilityNodeInfo usernameNodeInfo = ((AccessibilityNode) usernameNode).getAccessibilityNodeInfo();
                        if (TextUtils.isEmpty(nodePackageName)) {
                            // if no password / passwordConfirm, get nodePackageName from username node
                            nodePackageName = usernameNodeInfo.getPackageName();
                        }
                        textNodes.remove(usernameNodeInfo); // don't recycle the password/username/url nodes since we will use them later
                        mFoundUsernameNode = usernameNodeInfo;
                    }
                    if (otpNode instanceof AccessibilityNode) {
                        AccessibilityNodeInfo otpNodeInfo = ((AccessibilityNode) otpNode).getAccessibilityNodeInfo();
                        if (TextUtils.isEmpty(nodePackageName)) {
                            // if no other node gave a package name, get nodePackageName from the otp node
                            nodePackageName = otpNodeInfo.getPackageName();
                        }
                        textNodes.remove(otpNodeInfo); // don't recycle the nodes we will use them later
                        mFoundOtpNode = otpNodeInfo;
                    }
                    // The URL node is searched only when some found node supplied a package name,
                    // and the search is keyed by that package.
                    if (nodePackageName != null) {
                        String packageName = nodePackageName.toString();
                        // Attempt to locate the browser url text field so the autofill prompt can find matching logins
                        FillingNode urlNode = processor.findUrlNodeForAccessibility(FillingAccessibilityService.this, packageName);
                        if (urlNode instanceof AccessibilityNode) {
                            AccessibilityNodeInfo urlNodeInfo = ((AccessibilityNode) urlNode).getAccessibilityNodeInfo();
                            mFoundUrlNode = urlNodeInfo;
                            textNodes.remove(urlNodeInfo); // don't recycle the nodes we will use them later
                        }
                    }
                }
                else {
                    // Nothing found, so onPostExecute clears the saved nodes on the main thread.
                }
            }

            // Recycles every unused text node. textNodes is still null when scanning was skipped,
            // and recycleNodes accepts null.
            recycleNodes(textNodes);
            return null;
        }

        /**
         * Runs on the main thread after doInBackground, and only if the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Void result) {
            // Replace the saved nodes on the main thread, where they are read
            clearLoginNodes();
            // The old nodes were recycled just above, so the service now holds only the nodes from
            // this scan, including nulls when nothing was found.
            mPasswordNode = mFoundPasswordNode;
            mConfirmPasswordNode = mFoundConfirmPasswordNode;
            mUsernameNode = mFoundUsernameNode;
            mOtpNode = mFoundOtpNode;
            mUrlNode = mFoundUrlNode;
            FillingInputMethodService keyboard = FillingInputMethodService.getSharedInstance();

            // Assess what's changed in terms of app state
            boolean formDetected = (mPasswordNode != null ||
                    mUsernameNode != null ||
                    mOtpNode != null ||
                    mConfirmPasswordNode != null);
            // The transitions below are worked out in updatedState and applied once through
            // setState at the end.
            int prevState = mState;
            int updatedState = prevState;

            // Let the keyboard know if there are login fields on screen
            if (keyboard != null) {
                // The keyboard is told about login fields whenever any node is found, regardless
                // of state.
                keyboard.setFillingDetected(formDetected);
            }

            // After filling, any present node whose hash differs from the stored one signals a new
            // form. Example: a stored usernameNodeHash of 123 and a scanned username node hashing
            // to 456 make formIsDifferent true, so the flow restarts.
            if (updatedState == STATE_FILLING_COMPLETED) {
                // Check if form is gone, different or actually done
                boolean formIsDifferent = (mPasswordNode != null &&
                        mPasswordNode.hashCode() != mFillingData.getInt("passwordNodeHash")) ||
                        (mConfirmPasswordNode != null &&
                        mConfirmPasswordNode.hashCode() != mFillingData.getInt("confirmPasswordNodeHash")) ||
                        (mUsernameNode != null &&
                        mUsernameNode.hashCode() != mFillingData.getInt("usernameNodeHash")) ||
                        (mOtpNode != null &&
                        mOtpNode.hashCode() != mFillingData.getInt("otpNodeHash"));
                if (!formDetected || formIsDifferent) {
                    // Form has changed or disappeared since filling was completed so start over
                    updatedState = STATE_WAITING_FOCUS;
                }
            }

            // A detected form moves waiting-for-focus straight to fields-detected in the same
            // pass, so the prompt can show right away.
            if (updatedState == STATE_WAITING_FOCUS && formDetected) {
                updatedState = STATE_FIELDS_DETECTED;
            }

            // The prompt anchors to the first qualifying node in the order username, password,
            // confirm password, OTP. If none qualifies, it is hidden while the state stays
            // fields-detected.
            if (updatedState == STATE_FIELDS_DETECTED) {
                if (!formDetected) {
                    updatedState = STATE_WAITING_FOCUS;
                }
                else if (shouldShowAutofillPrompt(mUsernameNode)) {
                    showAutofillPrompt(mUsernameNode);
                }
                else if (shouldShowAutofillPrompt(mPasswordNode)) {
                    showAutofillPrompt(mPasswordNode);
                }
                else if (shouldShowAutofillPrompt(mConfirmPasswordNode)) {
                    showAutofillPrompt(mConfirmPasswordNode);
                }
                else if (shouldShowAutofillPrompt(mOtpNode)) {
                    showAutofillPrompt(mOtpNode);
                }
                else {
                    hideAutofillPrompt();
                }
            }

            // Every state other than fields-detected removes the prompt, including
            // waiting-to-fill.
            if (updatedState != STATE_FIELDS_DETECTED) {
                hideAutofillPrompt();
            }

            // Handle waiting to fill
            if (updatedState == STATE_WAITING_TO_FILL) {
                // Each field is filled only if its current hash equals the one stored before the
                // picker opened, and the confirm field also receives the password. Example: a
                // stored passwordNodeHash of 77 and a scanned password node hashing to 77 gets
                // filled. If nothing matches, the state stays and the next scan tries again.
                boolean uiNodeWasFilled = false;
                if (mUsernameNode != null && mUsernameNode.hashCode() == mFillingData.getInt("usernameNodeHash")) {
                    LogUtils.logAccessibilityMsg("Filling value into username node: " + mUsernameNode.hashCode());
                    autofillNodeValue(mUsernameNode, mFillingData.getString("username"));
                    uiNodeWasFilled = true;
                }
                if (mPasswordNode != null && mPasswordNode.hashCode() == mFillingData.getInt("passwordNodeHash")) {
                    LogUtils.logAccessibilityMsg("Filling value into password node: " + mPasswordNode.hashCode());
                    autofillNodeValue(mPasswordNode, mFillingData.getString("password"));
                    uiNodeWasFilled = true;
                }
                if (mConfirmPasswordNode != null && mConfirmPasswordNode.hashCode() == mFillingData.getInt("confirmPasswordNodeHash")) {
                    LogUtils.logAccessibilityMsg("Filling value into confirm password node: " + mConfirmPasswordNode.hashCode());
                    autofillNodeValue(mConfirmPasswordNode, mFillingData.getString("password"));
                    uiNodeWasFilled = true;
                }
                if (mOtpNode != null && mOtpNode.hashCode() == mFillingData.getInt("otpNodeHash")) {
                    LogUtils.logAccessibilityMsg("Filling value into otp node: " + mOtpNode.hashCode());
                    autofillNodeValue(mOtpNode, mFillingData.getString("otpNode"));
                    uiNodeWasFilled = true;
                }
                // Filling any single field completes the flow.
                if (uiNodeWasFilled) {
                    updatedState = STATE_FILLING_COMPLETED;
                }
            }

            // Update accessibility service if state needs to change
            if (prevState != updatedState) {
                setState(updatedState);
            }

            // Null out current task
            mCurrentTask = null;
        }

        //
        // Private methods
        //

        private ArrayList<AccessibilityNodeInfo> collectTextNodes(AccessibilityNodeInfo root) {
            // Sub-nodes may be null, so need to be careful to handle null pointers
            ArrayList<AccessibilityNodeInfo> textNodes = new ArrayList<>();
            // A null root yields an empty list, never null.
            if (root == null) {
                return textNodes;
            }

            LogUtils.logAccessibilityMsg("Collecting text nodes for package: " + root.getPackageName());
            // Walk the tree iteratively with explicit stacks
            Stack<AccessibilityNodeInfo> nodeStack = new Stack<>();
            // nestingStack is pushed and popped in step with nodeStack, so layer holds the depth
            // of the node being visited: 0 for the root, 1 for its children.
            Stack<Integer> nestingStack = new Stack<>();
            nodeStack.push(root);
            nestingStack.push(0);
            int layer = 0;
            // Checking isCancelled on each step lets a newer event stop a long walk early. The
            // partial list is still returned.
            while (!nodeStack.isEmpty() && !isCancelled()) {
                final AccessibilityNodeInfo node = nodeStack.pop();
                layer = nestingStack.pop();
                if (node == null) {
                    // Skip null children
                    continue;
                }

                boolean recycleNode = true;
                final CharSequence className = node.getClassName();
                // Only text nodes are important for detecting if a page is a login page or not.
                if (className != null && (className.equals(EDIT_TEXT_CLASS_NAME) || className.equals(TEXT_VIEW_CLASS_NAME))) {
                    textNodes.add(node);
                    recycleNode = false;
                }

                // Push in reverse order so the nodes will be processed in the correct order
                for (int i = node.getChildCount() - 1; i >= 0; i--) {
                    // getChild can return null, which is pushed and then skipped when popped. A
                    // child that throws is logged and left out, and its depth is not pushed
                    // either, which keeps the two stacks aligned.
                    try {
                        nodeStack.push(node.getChild(i));
                        nestingStack.push(layer + 1);
                    }
                    catch (IllegalStateException ex) {
                        LogUtils.logAccessibilityMsg("Exception prevented getting child of node (" + node.hashCode() + "): " + Utils.getExceptionName(ex));
                    }
                }

                // Recycle all nodes other than text nodes right away to save memory
                if (recycleNode) {
                    // Recycling comes after the child loop because a recycled node can no longer
                    // be queried for its children.
                    recycleNode(node);
                }
            }

            LogUtils.logAccessibilityMsg("Collected " + textNodes.size() + " text nodes");
            return textNodes;
        }

        private void recycleNodes(ArrayList<AccessibilityNodeInfo> list) {
            if (list == null) {
                return;
            }

            for (AccessibilityNodeInfo entry : list) {
                recycleNode(entry);
            }
        }
    }

    /**
     * Single-row adapter used when preview is off. The row's layout id doubles as its view type,
     * so onCreateViewHolder inflates directly from viewType.
     */
    private class AccessibilityUnlockAdapter extends RecyclerView.Adapter {
        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new UnlockViewHolder(inflater.inflate(viewType, parent, false));
        }

        /**
         * Nothing to bind, because the row's content comes entirely from its layout.
         */
        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, int position) {
        }

        @Override
        public int getItemCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return R.layout.autofill_unlock_item;
        }

        /** The row that the user can tap to unlock and obtain the accessibility filling credentials. */
        private class UnlockViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            /**
             * The whole row is clickable and opens AccessibilityRetrieveActivity with a null item
             * id and a vaultId of -1.
             */
            public UnlockViewHolder(View parentView) {
                super(parentView);
                parentView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                onAutofillClicked(AccessibilityRetrieveActivity.class, null, -1);
            }
        }
    }
}
