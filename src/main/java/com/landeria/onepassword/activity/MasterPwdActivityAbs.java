/*
 * Runs the lock screen that unlocks the app with a typed master password or PIN, or with a
 * biometric prompt, and then hands off to the main screen. Typed input goes through
 * validatePassword, which plays the key-opening animation and then starts LoginTask, or
 * LoginTaskB5Only in that mode, on a background executor. The task's result moves the UI through
 * LoginStageEnum stages via updateStage and ends in unlock() or lock(). A biometric success
 * arrives in onBiometricAuthenticated, which loads the keys into the shared EncrKeyRec and calls
 * unlock(). The flags mValidating, mUnlockedOk, mUnlockedWithBiometricAuth and mInterruptUnlocking
 * are shared by lifecycle callbacks, the global layout listener and the task; onStop sets
 * mInterruptUnlocking so late results and pending login steps are dropped until onResume resets
 * the screen.
 */
package com.landeria.onepassword.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.SingleLineTransformationMethod;
import android.transition.Transition;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import com.landeria.onepassword.R;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.b5only.LoginTaskB5Only;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.control.MasterPwdFld;
import com.landeria.onepassword.enums.Enumerations.LoginStageEnum;
import com.landeria.onepassword.enums.Enumerations.ValidationResultEnum;
import com.landeria.onepassword.mgr.BiometricAuthMgr;
import com.landeria.onepassword.mgr.EncryptionMgr;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.model.EncrKeyRec;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.migration.MigrationTask;

import java.io.File;
import java.security.InvalidKeyException;
import java.util.Date;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;

/**
 * Base class for master password and PIN activities
 */
public class MasterPwdActivityAbs extends AbstractActivity implements TextView.OnEditorActionListener,
        BiometricAuthMgr.AuthenticationCallback {

    /**
     * Set true at the end of onResume, so only the first resume of a subclass other than
     * LoginActivity delays the biometric prompt.
     */
    private boolean mResumed;
    protected ImageView mKeyholeIcon;
    protected ImageView mKeyholeFrame;
    protected ImageView mLockIcon;
    protected View mSlideBg;
    protected View mSlideColorBg;
    /**
     * Recomputed on every layout pass by the global layout listener; proceedWithUnlocking reads it
     * to decide whether the keyboard must be hidden before login continues.
     */
    private boolean mIsKeyboardUp;
    /**
     * Guards against a second validation while one is in flight. It is set in validatePassword and
     * cleared only at the end of lock()'s animations or in onResume; it also blocks
     * authenticateWithBiometrics.
     */
    private boolean mValidating;
    /**
     * True once a password or biometric unlock succeeded; it blocks further validation and tells
     * the layout listener to hide a reappearing keyboard and to continue the login. onStop clears
     * it.
     */
    private boolean mUnlockedOk;
    /**
     * Marks a biometric unlock, which continues the login from unlock() directly, so the layout
     * listener must not start it a second time.
     */
    private boolean mUnlockedWithBiometricAuth;
    /**
     * Set from the SKIP_ENTRY_ANIMATION extra or by onStop; when set, onResume shows the keyboard
     * at once instead of waiting for the enter transition to end.
     */
    private boolean skipEntryAnim;
    protected static final int REQUEST_CODE_SPLASH_ACTIVITY = 10;
    /**
     * Set by onStop. LoginTask.onPostExecute, proceedWithUnlocking and proceedWithLogin return
     * early while it is set, and the layout listener skips the login; onResume consumes it to
     * rebuild the ready-to-enter screen.
     */
    private boolean mInterruptUnlocking;
    protected MasterPwdFld mPwdFld;
    /**
     * Current login stage; updateUi maps it to how the field's hint message is shown.
     */
    protected LoginStageEnum mUiStage = LoginStageEnum.LOGIN_READY_TO_ENTER_PWD;
    private ImageButton mBiometricAuthButton;
    /**
     * Pending delayed call to authenticateWithBiometrics posted on mKeyholeIcon, kept so onPause
     * can remove it if the activity leaves first.
     */
    private Runnable mBiometricAuthRunnable;
    /**
     * Non-null while a biometric prompt is open. onResume opens a prompt only when it is null,
     * onPause cancels it, and onBiometricAuthenticated clears it.
     */
    private BiometricAuthMgr.BiometricPromptCompat mBiometricPromptCompat;
    /**
     * Currently shown biometric error dialog, replaced when a new one is shown and dismissed in
     * onPause.
     */
    private AlertDialog mAlertDialog;
    protected View mPwdLayout;
    private Guideline mGuideline;
    protected TextView mMessageTxt;
    /**
     * Handle of the validation task, so onStop can cancel it while it is pending or running.
     */
    private AsyncTask mLoginTask;

    /**
     * Maximum failed attempts, read from resources in onCreate and compared with LockMgr's failed
     * unlock count in LoginTask.onPostExecute.
     */
    public static int mMaxNoOfTries;

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only Enter or the keyboard's action key starts validation; returning true for every
        // action keeps the field from running its own default action handling.
        if (ActivityHelper.isEditorActionEnterKey(actionId, event)) {
            validatePassword();
        }
        //consume the action in any case
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back moves the whole task to the background instead of finishing this activity, so it
        // never closes the lock screen to expose the activity below it.
        moveTaskToBack(true);
    }

    /**
     * Validate password using background thread
     */
    private void validatePassword() {
        //validate password using background thread
        if (!mValidating && !mUnlockedOk && !TextUtils.isEmpty(mPwdFld.getText())) {
            // Set before the animation starts, so further Enter presses or lock icon taps during
            // the animation and validation are ignored.
            mValidating = true;
            // LoginTask reads RecordMgr.getEncrKeyRec(), so the key record must be in memory
            // first; if it cannot be loaded, the app exits instead of validating.
            if (!RecordMgr.hasValidEncrKeyRec()) {
                if (!Utils.loadEncrKeyRec(MasterPwdActivityAbs.this)) {
                    //failed to load security data
                    ActivityHelper.exitApp(MasterPwdActivityAbs.this);
                    return;
                }
            }
            // Input is frozen while the key animation and validation run, so the submitted text
            // cannot be edited or resubmitted; lock() turns it back on after a failure.
            mLockIcon.setEnabled(false);
            mPwdFld.setFocusable(false);
            mPwdFld.clearFocus();
            // The background check starts only from the animation's completion Runnable, so the
            // animation always finishes before any result arrives.
            ActivityHelper.openKeyAnimationSupport(mKeyholeIcon, mLockIcon, mPwdFld, mSlideBg, mSlideColorBg,
                    CommonConstants.KEYHOLE_ANIMATION_MSEC, new Runnable() {
                        @Override
                        public void run() {
                            // The field is non-focusable at this point, so the text read here is
                            // the value that was submitted.
                            String pwdStr = mPwdFld.getText().toString();
                            //TODO: this does not guarantee order of background task execution. Use single background thread instead
                            Executor exec = android.os.AsyncTask.THREAD_POOL_EXECUTOR;
                            // Both task classes receive the entered text as their only parameter
                            // and store their handle in mLoginTask for cancellation in onStop.
                            if (MyPreferencesMgr.isB5OnlyMode(MasterPwdActivityAbs.this)) {
                                mLoginTask = new LoginTaskB5Only(MasterPwdActivityAbs.this).executeOnExecutor(exec, pwdStr);
                            } else {
                                mLoginTask = new LoginTask().executeOnExecutor(exec, pwdStr);
                            }
                        }
                    });
        }
    }

    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        //custom entry transition
        ActivityHelper.configureLockScreenActivityTransitions(this);
        Intent i = getIntent();
        LogUtils.logMsg(getClass().getSimpleName() + ".onCreate() flags=>" + i.getFlags() + " action=" + i.getAction() + " pack=" + i.getPackage());
        setContentView(R.layout.login_activity);
        //in multiple window mode choose masterpassword style for pin, too
        if (ActivityHelper.isInMultiWindowMode(this) ||
                ActivityHelper.isHardwareKeyboardActive(getResources().getConfiguration())) {
            Guideline guideline = findViewById(R.id.main_guideline);
            guideline.setGuidelinePercent(ResourcesCompat.getFloat(getResources(), R.dimen.guideline_percent_hw_keyboard));
        }

        ActivityHelper.requestPortraitOrientationOnPhone(this);

        // Read before the first validation can finish, because LoginTask.onPostExecute compares
        // the failure count against it.
        mMaxNoOfTries = getResources().getInteger(R.integer.appProperty_loginAttempts);
        // Views must be bound before updateStage, because updateUi calls methods on mPwdFld.
        initControls();
        //move to correct UI state
        updateStage(LoginStageEnum.LOGIN_READY_TO_ENTER_PWD);

        //set Autolock Interval
        LockMgr.setAutolockIntervalMin(MyPreferencesMgr.getAutolockInterval(this));

        final View decorView = getWindow().getDecorView();
        // Fires on every layout pass of the window. It is how the activity notices the soft
        // keyboard and how a password unlock continues once the keyboard has been hidden.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Remembers that the keyboard was down since the last forced relayout, so the relayout
            // below runs once per down-then-up cycle.
            boolean requestLayout = false;
            @Override
            public void onGlobalLayout() {
                Rect visibleFrame = new Rect();
                decorView.getWindowVisibleDisplayFrame(visibleFrame);
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // The keyboard counts as up when the visible frame ends above the display height;
                // for example, heightPixels 2000 with a visible bottom of 1200 means up, and a
                // bottom of 2000 means down.
                mIsKeyboardUp = metrics.heightPixels != visibleFrame.bottom;
                if (!mIsKeyboardUp) {
                    requestLayout = true;
                }
                // A keyboard that appears after a successful unlock is hidden again, so it does
                // not cover the closing screen.
                if (mIsKeyboardUp && mUnlockedOk) {
                    //keyboard comes up after unlocking - hide it
                    ActivityHelper.showHideKeyboard(false, MasterPwdActivityAbs.this, mPwdFld);
                }
                // On API 23 and lower, a relayout is forced when the keyboard returns; clearing
                // requestLayout keeps the resulting layout pass from forcing another one.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && mIsKeyboardUp && requestLayout) {
                    //force re-layout when the keyboard comes back up
                    decorView.requestLayout();
                    requestLayout = false;
                }
                // Second half of the password unlock path: proceedWithUnlocking hid the keyboard,
                // and on this later pass the listener removes itself so it cannot start the login
                // again, then continues the login.
                if (mUnlockedOk && !mInterruptUnlocking) {
                    //biometric unlock proceeds with login on its own
                    if (mUnlockedWithBiometricAuth) {
                        //do nothing
                    } else {
                        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        proceedWithLoginInternal();
                    }
                }
            }
        });

        Intent intent = getIntent();
        // The caller can skip the entry animation; removing the enter transition and setting
        // skipEntryAnim makes onResume show the keyboard at once.
        if (intent.getBooleanExtra("SKIP_ENTRY_ANIMATION", false)) {
            skipEntryAnim = true;
            getWindow().setEnterTransition(null);
        }
        //delete all decrypted documents at startup
        B5Utils.removeDecryptedDocumentFiles(this, new File(B5Utils.getPathDocumentsDir(this)));
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        LogUtils.logMsg("==onNewIntent activity: " + getClass().getSimpleName() +
                "   flags=" + newIntent.getFlags()
                + " act=" + newIntent.getAction() + " pac=" + newIntent.getPackage());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any validation from before the stop is no longer running, because onStop cancelled it,
        // so a new attempt must be allowed.
        mValidating = false;
        // After onStop cut off an unlock, controls are rebound, animations are reset and input is
        // re-enabled, giving the ready-to-enter state.
        if (mInterruptUnlocking) {
            //restore original state
            mInterruptUnlocking = false;
            initControls();
            mUiStage = LoginStageEnum.LOGIN_READY_TO_ENTER_PWD;
            updateUi();
            ActivityHelper.clearLockAnimations(mKeyholeIcon, mKeyholeFrame, mLockIcon, mPwdFld, mPwdLayout,
                    mSlideBg, mSlideColorBg);
            mLockIcon.setEnabled(true);
            mPwdFld.setFocusableInTouchMode(true);
            mPwdFld.requestFocus();
        }
        // A biometric prompt opens only when none is already open, the screen is on, the user
        // enabled biometric unlock, the hardware supports it and the master password was entered
        // recently; the password field is hidden meanwhile.
        if (mBiometricPromptCompat == null && ActivityHelper.isScreenOn(this) &&
                MyPreferencesMgr.useBiometricAuth(this) && BiometricAuthMgr.isBiometricAuthAvailable(this) &&
                MyPreferencesMgr.masterpasswordRecentlyEntered(this)) {
            showMasterPasswordField(false);
            mMessageTxt.setVisibility(View.GONE);
            // On the first resume of activities other than LoginActivity, the prompt is delayed by
            // 500 ms; onPause removes the pending call if the activity leaves before then.
            if (!mResumed && !(this instanceof LoginActivity)) {
                //delay the biometric prompt on first resume
                mBiometricAuthRunnable =  new Runnable() {
                    @Override
                    public void run() {
                        authenticateWithBiometrics();
                        mBiometricAuthRunnable = null;
                    }
                };
                mKeyholeIcon.postDelayed(mBiometricAuthRunnable, 500);
            } else {
                authenticateWithBiometrics();
            }
        } else {
            // When a master password timeout is set and biometrics or, outside PinActivity, a
            // stored PIN with a loaded key record is configured, the user is told the master
            // password is required this time.
            if (MyPreferencesMgr.getMasterpasswordTimeoutMinutes(this) > 0 &&
                    ((MyPreferencesMgr.useBiometricAuth(this) && BiometricAuthMgr.isBiometricAuthAvailable(this)) ||
                    (MyPreferencesMgr.pinProtected(this) && RecordMgr.hasValidEncrKeyRec() && !TextUtils.isEmpty(MyPreferencesMgr.getPin(this)) &&
                    !(this instanceof PinActivity)))) {
                mMessageTxt.setVisibility(View.VISIBLE);
                mMessageTxt.setText(getResources().getString(R.string.MasterPasswordRequiredMessage));
            }
            // With an enter transition still running, the keyboard is shown only when the
            // transition ends, so it does not rise during the animation.
            Transition transition = getWindow().getEnterTransition();
            if (transition != null && !skipEntryAnim) {
                //postpone bringing up keyboard till enter transition is completed
                transition.addListener(new Transition.TransitionListener() {
                    @Override
                    public void onTransitionStart(Transition transition) {
                    }

                    @Override
                    public void onTransitionEnd(Transition transition) {
                        //time to bring keyboard
                        ActivityHelper.showHideKeyboard(true, MasterPwdActivityAbs.this, mPwdFld);
                    }

                    @Override
                    public void onTransitionCancel(Transition transition) {
                    }

                    @Override
                    public void onTransitionPause(Transition transition) {
                    }

                    @Override
                    public void onTransitionResume(Transition transition) {
                    }
                });
            } else {
                //if no enter transition - proceed immediately
                if (!mUnlockedOk) {
                    // Skipped after an unlock, so the keyboard does not rise over a finished
                    // login.
                    ActivityHelper.showHideKeyboard(true, this, mPwdFld);
                }
            }
        }
        mResumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Everything that could outlive the visible activity is torn down, and the fields are
        // nulled so the next onResume can open a fresh prompt.
        if (mBiometricAuthRunnable != null) {
            mKeyholeIcon.removeCallbacks(mBiometricAuthRunnable);
            mBiometricAuthRunnable = null;
        }
        if (mBiometricPromptCompat != null) {
            mBiometricPromptCompat.cancel();
            mBiometricPromptCompat = null;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityHelper.hideKeyboard(this);
        // Collects the steps taken here into a single log message.
        String statusMsg = "Interrupted login. finishing:" + isFinishing();
        if (mPwdFld != null) {
            mPwdFld.setText(null);
            statusMsg += "\nCleared status message";
        }
        // Later async steps now see the interruption and stop; the unlock state is reset so the
        // next resume asks again, and the entry animation is skipped because the window was
        // already shown.
        mInterruptUnlocking = true;
        mUnlockedOk = false;
        skipEntryAnim = true;
        mPwdFld.clearPwdFld();
        //if LoginTask is still running or pending - cancel it
        if (mLoginTask != null) {
            statusMsg += "\nLogin task status:" + mLoginTask.getStatus();
            // Only a task that is pending or running and not yet cancelled is cancelled;
            // cancel(true) may interrupt the worker thread, and a cancelled AsyncTask does not
            // deliver onPostExecute.
            if (!mLoginTask.isCancelled() && (mLoginTask.getStatus() == AsyncTask.Status.PENDING || mLoginTask.getStatus() == AsyncTask.Status.RUNNING)) {
                statusMsg += "\nLogin task cancelled:" + mLoginTask.cancel(true);
            }
        }
        LogUtils.logMsg(statusMsg);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Tablets re-inflate the layout on a configuration change; initControls then rebinds all
        // fields and listeners to the current views, and the keyboard is shown 100 ms later.
        if (OnePassApp.isTabletDevice(this)) {
            setContentView(R.layout.login_activity);
        }
        initControls();
        Utils.delayAction(new Runnable() {
            @Override
            public void run() {
                ActivityHelper.showHideKeyboard(true, MasterPwdActivityAbs.this, mPwdFld);
            }
        }, 100);
    }

    @Override
    public void onBiometricAuthenticated(boolean success, Cipher cipher, CharSequence authErrorMessage) {
        // The prompt has closed either way, so the reference is cleared and onResume may open
        // another one.
        mBiometricPromptCompat = null;
        if (success) {
            //load master key & password from Keystore
            final BiometricAuthMgr biometricAuthMgr = BiometricAuthMgr.getSharedInstance(MasterPwdActivityAbs.this);
            try {
                // The cipher unlocked by the biometric check yields the master key, which is
                // stored with the master password on the shared EncrKeyRec; for an Opv record the
                // overview key is derived from shortArr as well.
                byte[] shortArr = biometricAuthMgr.retrieveMasterKey(cipher);
                //save master key to record
                EncrKeyRec encrKeyRec = RecordMgr.getEncrKeyRec();
                encrKeyRec.setShortArr(shortArr);
                encrKeyRec.setMasterPwd(biometricAuthMgr.retrieveMasterPassword());
                //if OPV vault - fetch and save the overview key as well
                if (encrKeyRec.isOpv()) {
                    encrKeyRec.setShortArrOv(biometricAuthMgr.retrieveOverviewKey(shortArr));
                }
                //sanity test - load B5 accounts
                if (!AccountsCollection.hasAccounts()) {
                    //try loading B5 accounts & items
                    String msg = ActivityHelper.unlockB5Accounts(this);
                    if (!TextUtils.isEmpty(msg)) {
                        Utils.saveSyncLogToFile(this, msg);
                    }
                }
                // Set before the animation, so unlock() takes the biometric branch and the layout
                // listener does not start the login a second time.
                mUnlockedWithBiometricAuth = true;
                ActivityHelper.keyHoleAnimationSupport(mKeyholeIcon, CommonConstants.KEYHOLE_ANIMATION_MSEC, new Runnable() {
                    @Override
                    public void run() {
                        unlock();
                    }
                });
            } catch (Exception e) {
                // An InvalidKeyException gets the enroll message, and any other error gets the
                // general message; in both cases the stored biometric secrets and settings are
                // cleared and the exception is logged.
                int messageId = e instanceof InvalidKeyException ? R.string.biometric_auth_unavailable_dialog_enroll_message :
                        R.string.biometric_auth_unavailable_dialog_message;
                showBiometricAuthUnavailableDialog(messageId);
                biometricAuthMgr.clearSecretsAndSettings();
                Utils.saveBiometricAuthExceptionToAppLog(this, e);
            }
        } else {
            // A failure that comes with a message is shown in a dialog whose dismissal brings back
            // the password field; without a message the field is shown directly.
            if (authErrorMessage != null) {
                //show dialog with the error message
                showBiometricAuthUnavailableDialog(authErrorMessage);
            } else {
                //show password UI
                mPwdFld.setFocusableInTouchMode(true);
                mPwdFld.requestFocus();
                showMasterPasswordField(true);
            }
        }

    }

    /**
     * Updates Login UI
     * @param stage login stage
     */
    public void updateStage(LoginStageEnum stage) {
        // The stage is stored first, because updateUi reads mUiStage rather than taking a
        // parameter.
        mUiStage = stage;
        updateUi();
    }

    private void updateUi() {
        // Validating and validated-OK show a permanent message, ready-to-enter clears the field, a
        // failure or the last attempt flashes the message for 850 ms, and exiting shows it and
        // calls exitApp 800 ms later; any other stage changes nothing.
        int newMessageId = mUiStage.hintResId;
        if (mUiStage == LoginStageEnum.LOGIN_VALIDATING || mUiStage == LoginStageEnum.LOGIN_VALIDATED_OK) {
            //use permanently shown message for the following stages
            mPwdFld.showMsg(newMessageId);
        } else if (mUiStage == LoginStageEnum.LOGIN_READY_TO_ENTER_PWD) {
            mPwdFld.clearPwdFld();
        } else if (mUiStage == LoginStageEnum.LOGIN_VALIDATION_FAILED || mUiStage == LoginStageEnum.LOGIN_LAST_ATTEMPT) {
            mPwdFld.flashMsg(newMessageId, 850);
        } else if (mUiStage == LoginStageEnum.LOGIN_EXITING_APP) {
            mPwdFld.setMsg(getString(newMessageId));
            Utils.delayAction(new Runnable() {
                @Override
                public void run() {
                    exitApp();
                }
            }, 800);
        }
    }

    /**
     * Marks the activity as unlocked and proceeds with login.
     */
    public void unlock() {
        // mUnlockedOk is set first, so the layout listener sees the unlock when hiding the
        // keyboard triggers a layout pass.
        mUnlockedOk = true;
        //if unlocked using biometric auth
        if (mUnlockedWithBiometricAuth) {
            proceedWithLoginInternal();
        } else {
            //deactivate tablet keyboard first (GlobalLayoutListener)
            proceedWithUnlocking();
        }
    }

    /**
     * Plays the failed-unlock animation and re-enables password entry.
     */
    public void lock() {
        //authentication failure animation
        ActivityHelper.authFailAnimationSupport(mPwdLayout, mKeyholeFrame, mSlideColorBg, CommonConstants.AUTH_ERROR_ANIMATION_MSEC, new Runnable() {
            @Override
            public void run() {
                ActivityHelper.closeKeyAnimationSupport(mKeyholeIcon, mKeyholeFrame, mLockIcon,
                        mPwdFld, mSlideBg, mSlideColorBg, CommonConstants.KEYHOLE_ANIMATION_MSEC, CommonConstants.AUTH_ERROR_ANIMATION_MSEC, new Runnable() {
                            @Override
                            public void run() {
                                mValidating = false;
                                mSlideColorBg.setVisibility(View.INVISIBLE);
                                mLockIcon.setEnabled(true);
                                mPwdFld.setFocusableInTouchMode(true);
                                mPwdFld.requestFocus();
                                mSlideBg.requestLayout();
                                mSlideColorBg.requestLayout();
                            }
                        });
            }
        });
    }

    private void exitApp() {
        // Replacing the password transformation makes the exit message show as readable text
        // instead of masked characters.
        mPwdFld.setTransformationMethod(new SingleLineTransformationMethod());
        mPwdFld.setText(R.string.ExitingAppMsg);
        // The 100 ms delay lets the message be drawn before the app exits.
        Utils.delayAction(new Runnable() {
            @Override
            public void run() {
                ActivityHelper.exitApp(MasterPwdActivityAbs.this);
            }
        }, 100);
    }

    /**
     * Proceed with login.
     * <p>
     * If the keyboard is up, it is hidden first and the layout listener continues the login.
     */
    private void proceedWithUnlocking() {
        // After onStop interrupted the unlock, nothing proceeds until onResume has reset the
        // screen.
        if (mInterruptUnlocking) {
            return;
        }
        // With the keyboard up, it is hidden first; the layout listener then sees mUnlockedOk with
        // the keyboard gone and calls proceedWithLoginInternal.
        if (mIsKeyboardUp) {
            mUnlockedOk = true;
            ActivityHelper.showHideKeyboard(false, this, mPwdFld);
        } else {
            //proceed with launching Main activity
            proceedWithLogin();
        }
    }

    /**
     * Launch main activity
     */
    private void proceedWithLogin() {
        if (mInterruptUnlocking) {
            return;
        }
        LogUtils.logMsg("proceedWithLogin unlocked ok:" + mUnlockedOk);
        // As task root the lock screen is the app's entry point, so MainActivity is started;
        // otherwise it sits above existing activities, and finishing it reveals them while a sync
        // of all B5 accounts starts if no migration is running.
        if (isTaskRoot()) {
            if (!MyPreferencesMgr.hasSetDefaultValues(this)) {
                //Set default values for Preference Fragments
                MyPreferencesMgr.setDefaultValues(this);
            }
            Intent intent = new Intent(this, MainActivity.class);
            startActivityForResult(intent, 0);
        } else {
            //check if using tablet layout - hide keyboard if needed
            if (OnePassApp.isUsingTabletLayout(this)) {
                ActivityHelper.hideKeyboard(this);
            }
            if (!MigrationTask.MIGRATION_ALREADY_IN_PROGRESS) {
                //if Migration task hasn't started - start syncing  all B5 accounts
                ActivityHelper.launchSyncAll(this);
            }
        }
        // Both branches clear the lock request and then close this screen with its exit
        // transition.
        setRequestLockFlag();
        finishAfterTransition();
    }

    /**
     * Called from onCreate, from onResume after an interrupted unlock, and from
     * onConfigurationChanged, so every view reference and listener is re-fetched from the current
     * layout each time.
     */
    protected void initControls() {
        mKeyholeIcon = findViewById(R.id.keyhole);
        mKeyholeFrame = findViewById(R.id.keyhole_frame);
        mLockIcon = findViewById(R.id.lock_icon);
        mLockIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validatePassword();
            }
        });
        mSlideBg = findViewById(R.id.slide_bg);
        mSlideColorBg = findViewById(R.id.slide_color_bg);
        mPwdFld = findViewById(R.id.pwdFld);
        mPwdFld.setOnEditorActionListener(this);
        // The hint follows isInputPwd, so the same layout serves master password and PIN entry.
        mPwdFld.setHint(isInputPwd() ? R.string.MasterPwdHint : R.string.EnterPinHint);
        mPwdLayout = findViewById(R.id.pwd_fld_layout);
        mBiometricAuthButton = findViewById(R.id.biometric_auth_btn);
        mBiometricAuthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authenticateWithBiometrics();
            }
        });
        // Devices with face unlock get a face icon on the biometric button.
        if (BiometricAuthMgr.hasFaceUnlock(this)) {
            mBiometricAuthButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_face_black));
        }
        mGuideline = findViewById(R.id.main_guideline);
        mMessageTxt = findViewById(R.id.msg_text);
    }

    /**
     * Clears the app lock request, then after 0.2 sec requests an app lock
     * if the app moved to background and lock on exit is enabled.
     */
    protected void setRequestLockFlag() {
        //we got here after successful password validation. Clean all lock related stuff
        LockMgr.setRequestAppLock(false);
        // The 200 ms delay gives the app time to settle; if it went to the background in the
        // meantime and lock on exit is enabled, a new app lock is requested.
        Utils.delayAction(new Runnable() {
            @Override
            public void run() {
                if (ActivityHelper.appMovedToBackground(MasterPwdActivityAbs.this)) {
                    LogUtils.logLockMsg("LoginActivity is moved to bkg");
                    if (MyPreferencesMgr.lockOnExit(MasterPwdActivityAbs.this)) {
                        LogUtils.logLockMsg("LoginActivity setRequestAppLock(true)");
                        LockMgr.setRequestAppLock(MasterPwdActivityAbs.this, true);
                    }
                }
            }
        }, 200);
    }

    /**
     * true selects the master password hint and the EncryptionMgr check in LoginTask; false
     * selects the PIN hint and the stored PIN comparison.
     */
    public boolean isInputPwd() {
        return true;
    }

    private void showMasterPasswordField(final boolean show) {
        // The biometric button appears only together with the password field, and only when the
        // same conditions that allow a biometric prompt in onResume hold; its label follows the
        // button's visibility.
        mBiometricAuthButton.setVisibility(show && MyPreferencesMgr.useBiometricAuth(this)
                && BiometricAuthMgr.isBiometricAuthAvailable(this)
                && MyPreferencesMgr.masterpasswordRecentlyEntered(this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.biometric_auth_btn_label).setVisibility(mBiometricAuthButton.getVisibility());
        mPwdLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        // The guideline moves between two fixed positions depending on whether the password field
        // is shown.
        float percent = show ? 0.4f : 0.26f;
        mGuideline.setGuidelinePercent(percent);
        //enable / dismiss keyboard
        Utils.delayAction(new Runnable() {
            @Override
            public void run() {
                ActivityHelper.showHideKeyboard(show, MasterPwdActivityAbs.this, mPwdFld);
            }
        }, 20);
    }

    private void authenticateWithBiometrics() {
        // No prompt opens while the activity is finishing or a typed password is being validated.
        if (!isFinishing() && !mValidating) {
            showMasterPasswordField(false);
            //hide keyboard
            ActivityHelper.hideKeyboard(this);
            final BiometricAuthMgr biometricAuthMgr = BiometricAuthMgr.getSharedInstance(this);
            try {
                // The activity passes itself as the callback, so the result arrives in
                // onBiometricAuthenticated; the returned prompt is kept for onPause.
                mBiometricPromptCompat = biometricAuthMgr.authenticateForDecryption(this, this);
            } catch (Exception e) {
                // An invalid key gets the enroll dialog and its stored secrets cleared; other
                // errors fall back to the password field.
                if (e instanceof InvalidKeyException) {
                    showBiometricAuthUnavailableDialog(R.string.biometric_auth_unavailable_dialog_enroll_message);
                    biometricAuthMgr.clearSecretsAndSettings();
                } else {
                    showMasterPasswordField(true);
                }
                Utils.saveBiometricAuthExceptionToAppLog(this, e);
            }
        }
    }

    private void showBiometricAuthUnavailableDialog(int messageResId) {
        showBiometricAuthUnavailableDialog(getString(messageResId));
    }

    private void showBiometricAuthUnavailableDialog(CharSequence message) {
        // Any earlier dialog is dismissed first, so at most one is on screen.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        AlertDialog.Builder builder = ActivityHelper.getAlertDialogBuilder(this, getString(R.string.biometric_auth_unavailable_dialog_title),
                message, getString(R.string.Dismiss), null);
        // Closing the dialog brings back the password field and clears the reference.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showMasterPasswordField(true);
                mAlertDialog = null;
            }
        });
        // Back presses and outside touches cannot close it, so the dialog closes only through its
        // Dismiss button or an explicit dismiss.
        builder.setCancelable(false);
        mAlertDialog = builder.show();
    }

    private void proceedWithLoginInternal() {
        // On a phone without a hardware keyboard or multi-window, the guideline is animated to the
        // middle over 350 ms after a 20 ms start delay, and the login follows after 500 ms, once
        // the animation has ended; other devices wait 500 ms without the animation.
        if (!OnePassApp.isTabletDevice(this) &&
                !ActivityHelper.isHardwareKeyboardActive(getResources().getConfiguration()) &&
                !ActivityHelper.isInMultiWindowMode(this)) {
            Utils.delayAction(new Runnable() {
                @Override
                public void run() {
                    //animate guideline to the middle of the screen
                    ConstraintLayout mainLayout = findViewById(R.id.main_layout);
                    ConstraintSet set = new ConstraintSet();
                    set.clone(mainLayout);
                    set.setGuidelinePercent(R.id.main_guideline, 0.5f);
                    AutoTransition autoTransition = new AutoTransition();
                    autoTransition.setDuration(350);
                    autoTransition.setStartDelay(20);
                    TransitionManager.beginDelayedTransition(mainLayout, autoTransition);
                    set.applyTo(mainLayout);
                    Utils.delayAction(new Runnable() {
                        @Override
                        public void run() {
                            proceedWithLogin();
                        }
                    }, 500);
                }
            }, 0);
        } else {
            Utils.delayAction(new Runnable() {
                @Override
                public void run() {
                    proceedWithLogin();
                }
            }, 500);
        }
    }

    /**
     * Validates the entered password or PIN on a background thread.
     */
    class LoginTask extends AsyncTask<String, Void, ValidationResultEnum> {

        /**
         * Creation time of the task, used to log how long validation and the whole task took.
         */
        long mTimestampStart;

        LoginTask() {
            mTimestampStart = System.currentTimeMillis();
        }

        @Override
        protected ValidationResultEnum doInBackground(String... params) {
            // Password mode checks the entered text against the shared encryption key record.
            if (isInputPwd()) {
                ValidationResultEnum validationResult = EncryptionMgr.validatePassword(RecordMgr.getEncrKeyRec(), params[0], MasterPwdActivityAbs.this);
                LogUtils.logMsg("LoginTask: pwd validated for " + (new Date().getTime() - mTimestampStart) +
                        " msec. ( " + (validationResult == ValidationResultEnum.VALIDATION_OK ? "OK" :
                        (validationResult == ValidationResultEnum.VALIDATION_FAILED ? "FAILED" : "PWD_CHANGED")) + ")");
                return validationResult;
            } else {
                //imitate some work
                synchronized (this) {
                    try {
                        this.wait(500);
                    } catch (InterruptedException e) {
                        //ignore and continue with validation
                    }
                }
                //validate pin
                String encrEnteredVal = Utils.toBase64Digest(Utils.getPinEncoded(params[0]));
                return encrEnteredVal.equals(MyPreferencesMgr.getPin(MasterPwdActivityAbs.this)) ? ValidationResultEnum.VALIDATION_OK : ValidationResultEnum.VALIDATION_FAILED;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, so the validating message is on
            // screen for the whole check.
            updateStage(LoginStageEnum.LOGIN_VALIDATING);
        }

        @Override
        protected void onPostExecute(ValidationResultEnum result) {
            // A result that arrives after onStop is dropped, so the restarted screen is not
            // changed by it.
            if (mInterruptUnlocking) {
                return;
            }
            if (result == ValidationResultEnum.PWD_CHANGED) {
                //treat a changed password as a success
                result = ValidationResultEnum.VALIDATION_OK;
            }
            // A successful check resets the failure count, records when the password was entered,
            // unlocks, then loads B5 accounts if none are in memory.
            if (result == ValidationResultEnum.VALIDATION_OK) {
                updateStage(LoginStageEnum.LOGIN_VALIDATED_OK);
                //clear fail login counter, first
                LockMgr.clearFailedUnlockCount();
                MyPreferencesMgr.setMasterpasswordEnteredTimestamp(MasterPwdActivityAbs.this, System.currentTimeMillis());
                unlock();
                //sanity test - load B5 accounts
                if (!AccountsCollection.hasAccounts()) {
                    //load B5 accounts & items if not already loaded
                    String msg = ActivityHelper.unlockB5Accounts(MasterPwdActivityAbs.this);
                    if (!TextUtils.isEmpty(msg)) {
                        Utils.saveSyncLogToFile(MasterPwdActivityAbs.this, msg);
                    }
                }
            } else if (result == ValidationResultEnum.VALIDATION_FAILED) {
                //Validation failed.
                //If it was a last attempt - exit app
                //If it was 2nd to last attempt - show last attempt message and a hint
                //otherwise - show password error message
                int unlockCount = LockMgr.getFailedUnlockCount();
                if (unlockCount >= mMaxNoOfTries) {
                    updateStage(LoginStageEnum.LOGIN_EXITING_APP);
                } else if (unlockCount == (mMaxNoOfTries - 1)) {
                    updateStage(LoginStageEnum.LOGIN_LAST_ATTEMPT);
                    //show hint toast if a hint exists
                    String hint = RecordMgr.getEncrKeyRec().mHint;
                    if (!TextUtils.isEmpty(hint)) {
                        ActivityHelper.showToast(MasterPwdActivityAbs.this, Utils.getStringWithParams(getString(R.string.PwdHintToastMsg), hint));
                    }
                    //increment fail count
                    LockMgr.incrementFailedUnlockCount();
                } else {
                    updateStage(LoginStageEnum.LOGIN_VALIDATION_FAILED);
                    //increment fail count
                    LockMgr.incrementFailedUnlockCount();
                }
                // Every failure, including the exiting stage, plays the failure animation and
                // re-enables input.
                lock();
            }
            // Logged for every finished result, including a failure that leads to exiting the app.
            LogUtils.logMsg("LoginTask: completed for " + (System.currentTimeMillis() - mTimestampStart) + " msec");
        }
    }
}
