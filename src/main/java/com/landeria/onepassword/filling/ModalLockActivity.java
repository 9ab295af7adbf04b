/*
 * Shows a modal lock screen over another activity and unlocks the app with a biometric prompt, a
 * PIN or the master password. onResume uses the biometric prompt when it is enabled, available and
 * the master password was entered recently; otherwise it shows the password field, and the Enter
 * key starts one of three background tasks chosen by validatePassword. Each task changes the
 * shared stage through updateStage, which drives the field's messages, and counts failures in
 * LockMgr until the app exits. A successful unlock goes through proceedWithActivity, which starts
 * the main screen or a sync and then finishes. Back, onStop or an allowed outside touch finish
 * with RESULT_CODE_CANCELLED.
 */
package com.landeria.onepassword.filling;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.AbstractActivity;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.activity.MainActivity;
import com.landeria.onepassword.activity.MasterPwdActivityAbs;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.sync.B5SyncAccountTask;
import com.landeria.onepassword.b5.sync.SyncActionB5Iface;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.control.MasterPwdFld;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.enums.Enumerations.LoginStageEnum;
import com.landeria.onepassword.enums.Enumerations.ValidationResultEnum;
import com.landeria.onepassword.mgr.BiometricAuthMgr;
import com.landeria.onepassword.mgr.EncryptionMgr;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.model.EncrKeyRec;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.result.SyncResult;

import java.security.InvalidKeyException;
import java.text.Normalizer;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;

/**
 * Also serves as the editor action listener for the password field and as the receiver of
 * biometric prompt results.
 */
public class ModalLockActivity extends AbstractActivity implements TextView.OnEditorActionListener,
        BiometricAuthMgr.AuthenticationCallback
{
    /**
     * Intent extra key. When true, the window lets outside touches through and treats them as a
     * cancel. It is read once in onCreate and defaults to false.
     */
    public static final String REQUEST_CANCEL_ON_TOUCH_OUTSIDE = "REQUEST_CANCEL_ON_TOUCH_OUTSIDE";

    /**
     * Result code set whenever the screen is left without unlocking: back, an outside touch,
     * onStop while not finishing, and the exit after too many failures.
     */
    public static final int RESULT_CODE_CANCELLED = 3;

    /**
     * Number of allowed failed attempts, loaded from an integer resource in onCreate. It is
     * static, so every instance shares the last value read.
     */
    public static int mMaxNoOfTries;
    private ImageView mLockRing;
    protected MasterPwdFld mPwdFld;
    /**
     * Current UI stage. It is changed only through updateStage, so the field's message stays in
     * step, and it is applied again after rotation.
     */
    protected LoginStageEnum mUiStage = LoginStageEnum.LOGIN_READY_TO_ENTER_PWD;
    /**
     * Read by the rotation's end listener. While true, each finished turn starts another, so
     * clearing it stops the spin after the turn in progress.
     */
    private boolean mShowUnlockAnimation;
    /**
     * Handle of the running biometric prompt, kept so onPause can cancel it. It is null when no
     * prompt is showing.
     */
    private BiometricAuthMgr.BiometricPromptCompat mBiometricPromptCompat;
    /**
     * Container of the lock UI. Its bounds decide whether a touch is outside, and it is hidden
     * while the biometric prompt is up.
     */
    private View mMainView;

    /**
     * Caller's request from the intent, kept so outside touches can be enabled again after the
     * biometric prompt closes.
     */
    private boolean mShouldCancelOnTouchOutside = false;
    /**
     * Mirrors whether the outside-touch window flags are set. Only
     * updateWindowFlagsForTouchOutside writes it, and onTouchEvent reads it.
     */
    private boolean mIsTouchOutsideWindowAllowed = false;

    // Touches outside the main view cancel this activity only when the caller asked for
    // "cancel on touch outside", and never while the biometric prompt is shown.

    AlertDialog mAlertDialog = null;

    /**
     * Reads the outside-touch request before setContentView so the window flags are set first,
     * then binds the views, loads the attempt limit and shows the empty password field.
     * mMaxNoOfTries must be loaded before any login task compares against it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This activity is only meant to be shown on top of another one.
        if (isTaskRoot()) {
            finish();
            return;
        }

        // Unless we specifically want to show a modal "lock view" that is clickable "outside of it"
        // to be canceled we do not want user to lose the locking experience...
        final Intent intent = getIntent();
        mShouldCancelOnTouchOutside = intent.getBooleanExtra(REQUEST_CANCEL_ON_TOUCH_OUTSIDE, false);
        updateWindowFlagsForTouchOutside(mShouldCancelOnTouchOutside);

        setContentView(R.layout.modal_lock_activity);

        mMainView = findViewById(R.id.main_view);
        mLockRing = (ImageView) mMainView.findViewById(R.id.lock_ring);

        mMaxNoOfTries = getResources().getInteger(R.integer.appProperty_loginAttempts);

        initControls();

        // The ready-to-enter stage makes updateUi clear the field, so the screen starts empty.
        updateStage(LoginStageEnum.LOGIN_READY_TO_ENTER_PWD);

        // Set auto-lock interval.
        LockMgr.setAutolockIntervalMin(MyPreferencesMgr.getAutolockInterval(this));
    }

    /**
     * Rebinds the field after a configuration change and puts back the typed text and cursor
     * position 600 ms later, so a partly typed password survives rotation. The keyboard is then
     * requested again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // prevent pwd jump during rotation
        final String pwd = mPwdFld.getText().toString();
        final int cursorPos = mPwdFld.getSelectionStart();
        // updateUi clears the field when the stage is ready-to-enter, which is why the text and
        // cursor were saved above and are restored after the delay.
        initControls();
        updateUi();
        if (!TextUtils.isEmpty(pwd)) {
            Utils.delayAction(
                    new Runnable() {
                        @Override
                        public void run() {
                            mPwdFld.setText(pwd);
                            mPwdFld.setSelection(cursorPos);
                        }
                    }, 600);
        }
        showKeyboard(true);
    }

    /**
     * Chooses between the biometric prompt and the password field on every resume. onPause cancels
     * the prompt, so coming back to the screen starts a new one.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (MyPreferencesMgr.useBiometricAuth(this)
                && BiometricAuthMgr.isBiometricAuthAvailable(this)
                && MyPreferencesMgr.masterpasswordRecentlyEntered(this)) {

            BiometricAuthMgr biometricAuthMgr = BiometricAuthMgr.getSharedInstance(this);

            try {
                // This activity is passed as the callback, so the outcome arrives in
                // onBiometricAuthenticated.
                mBiometricPromptCompat =
                        biometricAuthMgr.authenticateForDecryption(this, this);

                // Hide all UI controls except system prompt controls and toast messages
                showBiometricAuth(true);
            } catch (Exception e) {
                // An invalid key means biometric auth can no longer be used:
                // tell the user and clear the stored secrets.
                // For all other exceptions just show the password controls.
                // Both cases are logged.
                if (e instanceof InvalidKeyException) {
                    showBiometricAuthUnavailableDialog(R.string.biometric_auth_unavailable_dialog_enroll_message);
                    biometricAuthMgr.clearSecretsAndSettings();
                } else {
                    showBiometricAuth(false);
                }
                Utils.saveBiometricAuthExceptionToAppLog(this, e);
            }
        } else {
            // biometric auth not enabled: show controls
            initControls();

            // This also sets the window's outside-touch flags back to the caller's request and
            // shows the keyboard.
            showBiometricAuth(false);
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        // Cancelling and dropping the prompt here means no prompt stays open while paused, and
        // onResume starts a new one.
        if (mBiometricPromptCompat != null) {

            mBiometricPromptCompat.cancel();
            mBiometricPromptCompat = null;
        }
    }

    /**
     * Leaving the screen without unlocking counts as a cancel: the field is cleared and, unless
     * the activity is already finishing, it finishes with RESULT_CODE_CANCELLED so it is not left
     * in the task.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (mPwdFld != null) {
            // reset pwd field in case somebody opens activity choser
            // while this activity is on the visible screen
            mPwdFld.setText(null);
        }

        // Skipped when finish has already been called, so the result is not set a second time.
        if (!isFinishing()) {

            setResult(RESULT_CODE_CANCELLED);

            // We do NOT want to use this task as a host for app log in...
            finish();
        }
    }

    /**
     * Back always cancels and never falls through to the default handling.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CODE_CANCELLED);

        finish();
    }

    /**
     * Decides whether a touch dismisses the lock. With outside touches allowed, an ACTION_DOWN
     * outside mMainView cancels. With them not allowed, the same touch returns false and nothing
     * happens. Touches inside go to the default handler.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        final boolean touchOutsideView =
                Utils.isPointOutsideView(mMainView, (int) event.getRawX(), (int) event.getRawY());

        // Outside touches are not allowed right now, so ignore the touch.
        if (touchOutsideView && ! mIsTouchOutsideWindowAllowed) {
            return false;
        }

        // ACTION_OUTSIDE arrives only while FLAG_WATCH_OUTSIDE_TOUCH is set, that is, only when
        // outside touches are allowed.
        final boolean handleAsCancel =
                MotionEvent.ACTION_OUTSIDE == event.getAction()
                        || (MotionEvent.ACTION_DOWN == event.getAction() && touchOutsideView && mIsTouchOutsideWindowAllowed);

        if (handleAsCancel) {

            // A touch outside the view means the user dismissed the lock screen.
            // We report "cancelled" rather than an auth failure.
            ActivityHelper.hideKeyboard(this);
            setResult(RESULT_CODE_CANCELLED);
            finish();

            // Consume the event
            return true;
        } else {

            // Normal event processing
            return super.onTouchEvent(event);
        }
    }

    /**
     * Always returns true, so the action is consumed. Enter on an empty field does nothing.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (ActivityHelper.isEditorActionEnterKey(actionId, event) && mPwdFld.getText().toString().length() > 0) {
            validatePassword();
        }
        return true;
    }

    /**
     * Picks the check in order of precedence: a set PIN comes before B5-only mode, which comes
     * before the standard password check. Each task runs on the shared thread pool and applies its
     * result on the UI thread.
     */
    private void validatePassword() {
        final String pwd = mPwdFld.getText().toString();
        final Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;

        if (isPinLocked()) {
            // The PIN task reads the field itself in onPreExecute, so no argument is passed.
            new PinUnlockTask().executeOnExecutor(executor);
        } else if (MyPreferencesMgr.isB5OnlyMode(this)) {
            new LoginTaskB5Only(this).executeOnExecutor(executor, pwd);
        } else {
            new LoginTask().executeOnExecutor(executor, pwd);
        }
    }

    /**
     * Single entry point for stage changes. The new stage is stored before updateUi reads it.
     */
    public void updateStage(LoginStageEnum stage) {
        mUiStage = stage;
        updateUi();
    }

    /**
     * Maps the stage to the field. Validating and success show the stage's hint, ready clears the
     * field, failure and last attempt flash the hint, and exiting shows the hint and then calls
     * exitApp after 800 ms. Other stages leave the field unchanged.
     */
    private void updateUi() {
        final int hintId= mUiStage.hintResId;
        if (mUiStage == LoginStageEnum.LOGIN_VALIDATING
                || mUiStage == LoginStageEnum.LOGIN_VALIDATED_OK) {
            mPwdFld.showMsg(hintId);
        } else if (mUiStage == LoginStageEnum.LOGIN_READY_TO_ENTER_PWD) {
            mPwdFld.clearPwdFld();
        } else if (mUiStage == LoginStageEnum.LOGIN_VALIDATION_FAILED
                || mUiStage == LoginStageEnum.LOGIN_LAST_ATTEMPT) {
            mPwdFld.flashMsg(hintId);
        } else if (mUiStage == LoginStageEnum.LOGIN_EXITING_APP) {
            mPwdFld.setMsg(getString(hintId));
            Utils.delayAction(new Runnable() {
                @Override
                public void run() {
                    exitApp();
                }
            }, 800);
        }
    }

    /**
     * Replaces password masking with a single-line transformation so the exit message can be read
     * in the field. 100 ms later it cancels, finishes and asks ActivityHelper to exit the app.
     * With updateUi's delay, the app exits about 900 ms after the exiting stage is set.
     */
    private void exitApp() {
        mPwdFld.setTransformationMethod(new SingleLineTransformationMethod());
        mPwdFld.setText(R.string.ExitingAppMsg);
        Utils.delayAction(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_CODE_CANCELLED);
                finish();
                ActivityHelper.exitApp(ModalLockActivity.this);
            }
        }, 100);
    }

    /**
     * Runs after any successful unlock. As the task root it starts MainActivity, setting
     * preference defaults first if they were never set; otherwise it launches a sync of all
     * accounts. The keyboard is hidden either way, and 100 ms later the lock request is handled
     * and the activity finishes.
     */
    private void proceedWithActivity() {

        if (isTaskRoot()) {

            // Showing main activity as top-level one.
            // Set default values, so we can access them outside main preference activity
            if (!MyPreferencesMgr.hasSetDefaultValues(this)) {
                MyPreferencesMgr.setDefaultValues(this);
            }

            startActivityForResult(new Intent(this, MainActivity.class), 0);
        } else {

            if (OnePassApp.isUsingTabletLayout(this)) {
                // For tablet layout, hide keyboard immediately to prevent it from staying visible on new screen.
                ActivityHelper.hideKeyboard(this);
            }

            LogUtils.logB5Msg(getClass().getSimpleName() + ": launchSyncAll()...");
            ActivityHelper.launchSyncAll(this);
        }

        ActivityHelper.hideKeyboard(this);

        // Clear the app lock request shortly after, then finish.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                // When app moved to background and
                // locking would be based on 'onExit' rather than 'onInterval', leave the 'locking' as is
                if (!ActivityHelper.appMovedToBackground(ModalLockActivity.this)
                        || !MyPreferencesMgr.lockOnExit(ModalLockActivity.this)) {

                    // Example: if the app is in the background and lock-on-exit is enabled, the
                    // request stays set, so the lock shows again. In every other combination the
                    // request is cleared.
                    LockMgr.setRequestAppLock(false);
                }

                finish();
            }
        }, 100);

    }

    // UI initialization
    protected void initControls() {
        // Applied again after rotation and on resume. The input type and hint follow isPinLocked,
        // so the field uses a numeric password keyboard when a PIN is set.
        mPwdFld = (MasterPwdFld) findViewById(R.id.pwdFld);
        mPwdFld.setOnEditorActionListener(this);
        mPwdFld.setInputType(isPinLocked()
                ? (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        mPwdFld.setHint(isPinLocked() ? R.string.EnterPinHint : R.string.MasterPwdHint);
    }

    /**
     * Switches between the biometric prompt and the password UI. When showing the prompt, the main
     * view becomes invisible rather than gone, the dim drops from 0.8 to 0.4, outside touches are
     * turned off and the keyboard is hidden. false reverses each step.
     */
    void showBiometricAuth(boolean show) {
        // visibility of keyboard does not depend of the visibility of contents view
        // and must be set separately. We always only show keyboard if the main view is visible to user.
        mMainView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        getWindow().setDimAmount(show ? 0.4F : 0.80F);

        // Outside touches are never allowed while the biometric prompt is shown.
        updateWindowFlagsForTouchOutside(mShouldCancelOnTouchOutside && !show);

        showKeyboard(!show);
    }

    /**
     * Sets the soft input mode and also makes an explicit show or hide request. Focus moves to the
     * field before showing and is cleared after hiding. SOFT_INPUT_ADJUST_RESIZE is kept in both
     * cases, so the window resizes around the keyboard.
     */
    private void showKeyboard(boolean show) {

        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);

        int softInputParams;

        if (show) {

            // displays keyboard and moves window up
            softInputParams = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

            mPwdFld.requestFocus();
            inputMethodManager.showSoftInput(mPwdFld, 0);
        } else {

            // hides keyboard
            softInputParams = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

            inputMethodManager.hideSoftInputFromWindow(mPwdFld.getWindowToken(), 0);
            mPwdFld.clearFocus();
        }

        getWindow().setSoftInputMode(softInputParams);
    }

    /**
     * PIN mode needs all three conditions: a valid key record, the PIN preference on, and a stored
     * PIN value. If any one is missing, the master password is used instead.
     */
    private boolean isPinLocked() {
        return RecordMgr.hasValidEncrKeyRec() && MyPreferencesMgr.pinProtected(this)
                && !TextUtils.isEmpty(MyPreferencesMgr.getPin(this));
    }

    /**
     * Swaps the ring image and, when showing, rotates it once per second around its centre. The
     * end listener restarts the rotation while the flag is still set. This gives a loop that stops
     * after the turn in progress once the flag is cleared.
     */
    private void showUnlockAnimation(boolean show) {
        mShowUnlockAnimation = show;
        mLockRing.setImageResource(show ? R.drawable.openyolo_ring_spin : R.drawable.openyolo_ring_static);
        if (mShowUnlockAnimation) {
            RotateAnimation rotate = new RotateAnimation(0f, 360f,
                    Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setDuration(1000);
            rotate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (mShowUnlockAnimation) {
                        showUnlockAnimation(true);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mLockRing.startAnimation(rotate);
        }
    }


    // Called with the result of the biometric prompt; on success the cipher
    // is used to retrieve the stored keys.
    @Override
    public void onBiometricAuthenticated(boolean success, Cipher cipher, CharSequence reason) {
        if (success) {

            BiometricAuthMgr biometricAuthMgr = BiometricAuthMgr.getSharedInstance(this);

            try {
                // The cipher unlocked by the prompt decrypts the stored master key. The key and
                // the stored master password are written into the shared key record. The overview
                // key is derived from the master key only when the record reports isOpv.
                final byte[] decryptedMasterKey = biometricAuthMgr.retrieveMasterKey(cipher);
                final EncrKeyRec encKeyRec = RecordMgr.getEncrKeyRec();

                encKeyRec.setShortArr(decryptedMasterKey);
                encKeyRec.setMasterPwd(biometricAuthMgr.retrieveMasterPassword());

                if (encKeyRec.isOpv()) {

                    encKeyRec.setShortArrOv(
                            biometricAuthMgr.retrieveOverviewKey(decryptedMasterKey));
                }

                // Loads B5 accounts only when none are in memory, and saves the returned message
                // to the sync log when it is not empty.
                if (!AccountsCollection.hasAccounts()) {

                    final String drSyncCompleteMsg = ActivityHelper.unlockB5Accounts(this);
                    if (!TextUtils.isEmpty(drSyncCompleteMsg)) {
                        Utils.saveSyncLogToFile(this, drSyncCompleteMsg);
                    }
                }

                // Success resets the failed-attempt counter, as the password and PIN paths do.
                LockMgr.clearFailedUnlockCount();
                proceedWithActivity();
            } catch (Exception e) {

                // Retrieval failed: tell the user and clear the stored biometric secrets
                showBiometricAuthUnavailableDialog( (e instanceof InvalidKeyException)
                        ? R.string.biometric_auth_unavailable_dialog_enroll_message
                        : R.string.biometric_auth_unavailable_dialog_message);

                // Any retrieval failure clears the stored biometric secrets, not only an invalid
                // key; the two cases differ only in the dialog text.
                biometricAuthMgr.clearSecretsAndSettings();

                Utils.saveBiometricAuthExceptionToAppLog(this, e);
            }
        } else {
            // if user cancels request,
            // view should slide back into view
            showBiometricAuth(false);
        }
    }

    /**
     * Adds or clears both flags together and records the choice in mIsTouchOutsideWindowAllowed.
     * The field is updated even when there is no window yet.
     */
    private void updateWindowFlagsForTouchOutside(boolean ignoreOutside) {
        mIsTouchOutsideWindowAllowed = ignoreOutside;

        // When allowed, touches outside the window are passed on and reported to us.
        final Window window = getWindow();

        if (window != null) {

            if (ignoreOutside) {
                window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                window.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                window.clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
            }
        }
    }

    /**
     * Keeps at most one dialog open: any open one is dismissed before the new one is built, and
     * the reference is cleared on dismissal.
     */
    private void showBiometricAuthUnavailableDialog(int messageResId) {
        // Show alert dialog about biometrics being unavailable,
        // and upon its dismissal show the password controls again.

        if (mAlertDialog != null) {
            // Dismissing the old dialog runs its listener, which shows the password UI and nulls
            // the field before the new dialog is assigned.
            mAlertDialog.dismiss();
        }
        AlertDialog.Builder builder = ActivityHelper.getAlertDialogBuilder(this,
                getString(R.string.biometric_auth_unavailable_dialog_title),
                getString(messageResId),
                getString(R.string.Dismiss), null);

        // On dismiss show password controls again
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showBiometricAuth(false);
                mAlertDialog = null;
            }
        });
        // The 'Back' button does not dismiss the dialog.
        builder.setCancelable(false);

        mAlertDialog = builder.show();
    }

    /**
     * Standard check: validates the typed password against the shared key record off the UI
     * thread, then applies the result on the UI thread.
     */
    class LoginTask extends AsyncTask<String, Void, ValidationResultEnum> {
        @Override
        protected ValidationResultEnum doInBackground(String... param) {
            return EncryptionMgr.validatePassword(RecordMgr.getEncrKeyRec(), param[0], ModalLockActivity.this);
        }

        @Override
        protected void onPreExecute() {
            updateStage(LoginStageEnum.LOGIN_VALIDATING);
            showUnlockAnimation(true);
        }

        @Override
        protected void onPostExecute(ValidationResultEnum vre) {
            showUnlockAnimation(false);

            // PWD_CHANGED is treated as success once a toast has told the user.
            if (vre == ValidationResultEnum.PWD_CHANGED) {
                ActivityHelper.showToast(ModalLockActivity.this, R.string.KeychainPwdChangedMsg);
                vre = ValidationResultEnum.VALIDATION_OK;
            }

            // Any result other than these leaves the stage at validating, with the animation
            // stopped.
            if (vre == ValidationResultEnum.VALIDATION_OK) {

                updateStage(LoginStageEnum.LOGIN_VALIDATED_OK);
                LockMgr.clearFailedUnlockCount();
                // proceedWithActivity only schedules finish, so loading accounts afterwards still
                // runs before the activity goes away.
                proceedWithActivity();

                if (!AccountsCollection.hasAccounts()) {
                    final String drSyncCompleteMsg = ActivityHelper.unlockB5Accounts(ModalLockActivity.this);
                    if (!TextUtils.isEmpty(drSyncCompleteMsg)) {
                        Utils.saveSyncLogToFile(ModalLockActivity.this, drSyncCompleteMsg);
                    }
                }
            } else if (vre == ValidationResultEnum.VALIDATION_FAILED) {
                // Worked example with a limit of 3. Failures with the counter at 0 and 1 show the
                // failed stage. A failure at 2 shows the last-attempt stage and the hint toast.
                // The next failure, with the counter at 3, sets the exiting stage. Each failure
                // short of exit increments the counter.
                int failedUnlockCount = LockMgr.getFailedUnlockCount();
                if (failedUnlockCount >= mMaxNoOfTries) {
                    // If user exhausted all attempts, close app (block access to app);
                    updateStage(LoginStageEnum.LOGIN_EXITING_APP);
                } else {
                    if (failedUnlockCount == mMaxNoOfTries-1) {
                        updateStage(LoginStageEnum.LOGIN_LAST_ATTEMPT);
                        final String hint = RecordMgr.getEncrKeyRec().mHint;
                        if (!TextUtils.isEmpty(hint)) {
                            ActivityHelper.showToast(ModalLockActivity.this,
                                    Utils.getStringWithParams(getString(R.string.PwdHintToastMsg), hint));
                        }
                        LockMgr.incrementFailedUnlockCount();
                    } else {
                        updateStage(LoginStageEnum.LOGIN_VALIDATION_FAILED);
                        LockMgr.incrementFailedUnlockCount();
                    }
                }
                // Focus goes back to the field so the next attempt can be typed right away.
                mPwdFld.requestFocus();
            }
        }
    }

    /**
     * PIN check: digests the typed PIN and compares it with the stored value. It uses the same
     * failure counter and stages as the password path, but shows no hint toast.
     */
    class PinUnlockTask extends AsyncTask<Void, Void, Boolean> {
        private String mPIN;

        @Override
        protected Boolean doInBackground(Void... param) {
            // Add artificial delay to see full progress bar.
            synchronized (this) {
                // A 500 ms wait on the task's own monitor gives the animation time to show. An
                // interrupt just ends the wait early.
                try {wait(500);} catch (InterruptedException e) {}
            }
            // The stored PIN preference holds a Base64 digest of the encoded PIN, so the typed PIN
            // is digested the same way before the string comparison.
            return Utils.toBase64Digest(Utils.getPinEncoded(mPIN))
                    .equals(MyPreferencesMgr.getPin(ModalLockActivity.this));
        }

        @Override
        protected void onPreExecute() {
            // Read on the UI thread before the background step, since views must not be touched
            // from doInBackground.
            mPIN = mPwdFld.getText().toString();
            mPwdFld.showMsg(R.string.ValidatingPinMsg);
            showUnlockAnimation(true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showUnlockAnimation(false);

            if (result) {
                updateStage(LoginStageEnum.LOGIN_VALIDATED_OK);
                LockMgr.clearFailedUnlockCount();
                proceedWithActivity();
            } else {
                int failedUnlockCount = LockMgr.getFailedUnlockCount();
                if (failedUnlockCount >= mMaxNoOfTries) {
                    // If user exhausted all attempts, close app (block access to app);
                    updateStage(LoginStageEnum.LOGIN_EXITING_APP);
                } else {
                    if (failedUnlockCount == mMaxNoOfTries-1) {
                        updateStage(LoginStageEnum.LOGIN_LAST_ATTEMPT);
                        LockMgr.incrementFailedUnlockCount();
                    } else {
                        updateStage(LoginStageEnum.LOGIN_VALIDATION_FAILED);
                        LockMgr.incrementFailedUnlockCount();
                    }
                }
            }
        }
    }

    /**
     * B5-only login: validates against the main account. If that fails and a network is available,
     * it starts an account sync from the UI thread and blocks the background thread until the sync
     * reports back. A successful sync marks the password as changed, which onPostExecute treats as
     * success. Every step is logged into mDrSyncMsgs and saved to the sync log file at the end.
     */
    class LoginTaskB5Only extends AsyncTask<String, String, Void> implements SyncActionB5Iface {
        /**
         * The task's own reference to the field, looked up in onPreExecute; it shadows the
         * activity's field of the same name.
         */
        protected MasterPwdFld mPwdFld;
        /**
         * Starts as failed, so an interrupted wait ends as a failure unless a sync callback has
         * already changed it.
         */
        private ValidationResultEnum mValidationResultEnum = ValidationResultEnum.VALIDATION_FAILED;
        private ModalLockActivity mMasterPwdActivity;
        /**
         * StringBuffer is synchronized, which matters because both doInBackground and the
         * callbacks append to it.
         */
        private StringBuffer mDrSyncMsgs;
        private String mMsg;
        /**
         * Set by notifyLock. The wait loop rechecks it, so a wake-up without completion keeps
         * waiting.
         */
        private boolean mSyncTaskCompleted;
        /**
         * Normalized password given to the sync task through getMasterPwd.
         */
        private String mPwd;
        /**
         * Set when the task object is created, so the total in the final log also covers any time
         * before onPreExecute.
         */
        private long mTimestampStart = System.currentTimeMillis();
        private Account mMainAccount = null;

        public LoginTaskB5Only(ModalLockActivity masterPwdActivity) {
            mMasterPwdActivity = masterPwdActivity;
        }

        @Override
        protected void onPreExecute() {
            showUnlockAnimation(true);
            mMsg = "Login Task Started.";
            mDrSyncMsgs = new StringBuffer();
            mPwdFld = (MasterPwdFld) mMasterPwdActivity.findViewById(R.id.pwdFld);
            mMasterPwdActivity.updateStage(LoginStageEnum.LOGIN_VALIDATING);

            mDrSyncMsgs.append("\n" + mMsg);

            try {
                mMainAccount = mMasterPwdActivity.getRecordMgrB5().getMainAccount(mMasterPwdActivity);
                // With no main account the user is only shown a toast, and the task is cancelled.
                if (mMainAccount == null) {
                    throw new AppInternalError("There should be a valid B5 acct at this point !");
                }
            } catch (AppInternalError e) {
                ActivityHelper.showToastLong(mMasterPwdActivity,
                        "Cannot get main account:" + Utils.getExceptionName(e));
                showUnlockAnimation(false);
                mMasterPwdActivity.updateStage(LoginStageEnum.LOGIN_READY_TO_ENTER_PWD);
                // cancel(false) makes doInBackground return at once, and onCancelled runs instead
                // of onPostExecute, so no failure is counted.
                cancel(false);
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            if (isCancelled()) {
                return null;
            }
            final EncrKeyRec encrKeyRec = RecordMgr.getEncrKeyRec();

            // Trimmed and NFKD-normalized for the sync. Empty or null input becomes an empty
            // string.
            mPwd = !TextUtils.isEmpty(params[0])
                    ? Normalizer.normalize(params[0].trim(), Normalizer.Form.NFKD)
                    : "";

            final long now = System.currentTimeMillis();
            mMsg = "Validating password=> Main Account:" + mMainAccount.mUuid + " id("
                    + mMainAccount.mId + ") ...";

            mDrSyncMsgs.append("\n" + mMsg);

            mValidationResultEnum =
                    EncryptionMgr.validatePasswordB5OnlyMode(mMainAccount, encrKeyRec, params[0],
                            mMasterPwdActivity, mDrSyncMsgs);

            if (mValidationResultEnum == ValidationResultEnum.VALIDATION_FAILED) {
                // Password validation failed.
                // Try to sync accounts, which can fix the issue without need for user to login.

                if (Utils.isNetworkAvailable(mMasterPwdActivity)) {
                    mMsg = "Failed. Connecting to server...";
                    mDrSyncMsgs.append("\n" + mMsg + "\n");
                    // publishProgress hands the sync launch to onProgressUpdate on the UI thread.
                    // The token is only a marker.
                    publishProgress(LAUNCH_SYNC_TOKEN);

                    // Wait to post-login actions until all sync actions are completed
                    synchronized (mLock) {
                        // Loops on the flag, so the thread continues only after onFinishB5Sync or
                        // onCancelB5Sync calls notifyLock. An interrupt stops the wait and leaves
                        // the result unchanged.
                        while (!mSyncTaskCompleted) {
                            try {
                                mLock.wait();
                            } catch (InterruptedException e) {
                                mMsg = "Thread interrupted.";
                                mDrSyncMsgs.append("\n" + mMsg);
                                break;
                            }
                        }
                    }
                } else {
                    mDrSyncMsgs.append("Failed. No network is available.");
                }
            } else {
                mMsg = "Validated OK. for " + (System.currentTimeMillis() - now) + " ms.";
                mDrSyncMsgs.append("\n" + mMsg);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Runs on the UI thread after the background step, including after any sync wait has
            // ended.
            showUnlockAnimation(false);
            final long now = System.currentTimeMillis();

            if (mValidationResultEnum == ValidationResultEnum.PWD_CHANGED) {
                ActivityHelper.showToast(mMasterPwdActivity, R.string.KeychainPwdChangedMsg);
                mDrSyncMsgs.append("\nUser notified that password is updated.");
                mValidationResultEnum = ValidationResultEnum.VALIDATION_OK;
            }

            if (mValidationResultEnum == ValidationResultEnum.VALIDATION_OK) {

                mMasterPwdActivity.updateStage(LoginStageEnum.LOGIN_VALIDATED_OK);
                LockMgr.clearFailedUnlockCount();
                mMasterPwdActivity.proceedWithActivity();

                if (!AccountsCollection.hasAccounts()) {
                    mMsg = ActivityHelper.unlockB5Accounts(mMasterPwdActivity);
                    mDrSyncMsgs.append("\n" + mMsg);
                }
            } else if (mValidationResultEnum == ValidationResultEnum.VALIDATION_FAILED) {
                int failedUnlockCount = LockMgr.getFailedUnlockCount();

                // The limits work as in the other paths, but are compared against
                // MasterPwdActivityAbs.mMaxNoOfTries. At or above the limit the app exits, one
                // below gives the last-attempt stage, and each failure that does not exit
                // increments the counter.
                if (failedUnlockCount >= MasterPwdActivityAbs.mMaxNoOfTries) {
                    // If user exhausted all attempts, close app (block access to app);
                    mMasterPwdActivity.updateStage(LoginStageEnum.LOGIN_EXITING_APP);
                } else {
                    mMasterPwdActivity.updateStage(
                            (failedUnlockCount == MasterPwdActivityAbs.mMaxNoOfTries - 1)
                                    ? LoginStageEnum.LOGIN_LAST_ATTEMPT
                                    : LoginStageEnum.LOGIN_VALIDATION_FAILED);
                    LockMgr.incrementFailedUnlockCount();
                }
                mPwdFld.requestFocus();
            }

            final long now2 = System.currentTimeMillis();
            final String msg = "Login Task Completed: postExecute: " + (now2 - now) + " msec. Total:"
                    + (now2 - mTimestampStart) + " msec";
            mDrSyncMsgs.append("\n" + msg);

            // The log is saved on every run that reaches onPostExecute, whether it succeeded or
            // not.
            Utils.saveSyncLogToFile(mMasterPwdActivity, mDrSyncMsgs.toString());
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            final String progress = values[0];
            // Only the launch token starts work. The sync task gets this task as its callback
            // interface, so its results arrive in the methods below.
            if (progress.equals(LAUNCH_SYNC_TOKEN)) {
                // Launch sync-accounts
                new B5SyncAccountTask(this, mMainAccount, true)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }


        /**
         * Marker passed through publishProgress and matched with equals in onProgressUpdate.
         */
        private final String LAUNCH_SYNC_TOKEN = "_%%LAUNCH_SYNC_TOKEN_%%_";
        private final String TRACE_TAG = "LOGIN_TEST";

        // Signals completion of the sync task to the waiting background thread
        private Object mLock = new Object();

        /**
         * Sets the flag before notifying, so the woken thread's loop condition sees completion.
         */
        private void notifyLock() {
            mSyncTaskCompleted = true;
            synchronized (mLock) {
                mLock.notify();
            }
        }

        // Sync methods
        @Override
        public void onStartB5Sync() {
        }

        @Override
        public void onFinishB5Sync(SyncResult syncResult) {
            // A successful sync turns the earlier failure into PWD_CHANGED; any other status
            // leaves the result as failed. The waiting thread is released in both cases.
            if (syncResult.getSyncStatus() == Enumerations.SyncStatusEnum.SUCCESS) {
                mValidationResultEnum = ValidationResultEnum.PWD_CHANGED;
            }
            final String msg = "onFinishB5Sync: sync result =>"
                    + (syncResult.getSyncStatus() == Enumerations.SyncStatusEnum.SUCCESS ? "SUCCESS"
                    : "NOT SUCCESS");
            mDrSyncMsgs.append(msg);

            notifyLock();
        }

        @Override
        public void refreshB5ResultSet() {
        }

        @Override
        public void updateB5Progress(String... values) {
            // Only the second value is logged, and only when it is present and not empty.
            if (values != null && values.length > 1) {
                if (!TextUtils.isEmpty(values[1])) {
                    mDrSyncMsgs.append(values[1] + "\n");
                }
            }
        }

        @Override
        public void onCancelB5Sync(String acctId) {
            // A cancelled sync also releases the waiting thread and leaves the result as failed.
            mDrSyncMsgs.append(
                    getClass().getSimpleName() + " cancelSync for acct:" + acctId);
            notifyLock();
        }

        @Override
        public Context getContext() {
            // Returns the application context, not the activity.
            return mMasterPwdActivity.getApplicationContext();
        }

        @Override
        public String getMasterPwd() {
            // Empty when nothing was typed, and null until doInBackground has run.
            return mPwd;
        }
    }

}
