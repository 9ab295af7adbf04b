/*
 * Runs an input method that types characters from swappable keyboards and, once the user picks a
 * login in a separate activity, fills the stored username and password into the target app's
 * fields. The keyboard view reports taps through onKey and onLongKey, and handlers send key events
 * or commit text through the current input connection. The chosen credentials, the target package
 * and two fill flags live in fields that onStartInput and onStartInputView act on when a field of
 * that package starts input. They either drive the accessibility service through timed
 * focus-and-fill steps or show a bar with username and password buttons. resetKeyboard clears that
 * state on screen-off, on the clear button, thirty seconds after a login is chosen, and on some
 * input lifecycle events.
 */
package com.landeria.onepassword.filling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.activity.SelectItemActivity;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.support.Utils;

public class FillingInputMethodService extends InputMethodService
        implements FillingKeyboardView.OnFillingKeyboardActionListener {
    /**
     * Package for which the filling key always keeps its grey icon, as it does for this app's own
     * package.
     */
    private static final String SYSTEM_UI_PACKAGE = "com.android.systemui";
    /**
     * Milliseconds (30 000) after a login is chosen before resetKeyboard discards the credentials.
     */
    private static final int AUTO_RESET_DELAY = 30 * 1000;
    /**
     * Milliseconds between each focus and fill step of autofill, so a username-and-password fill
     * takes four steps, about one second.
     */
    private static final int AUTOFILL_STEP_DELAY = 250;
    /**
     * Set in onCreate and cleared in onDestroy; null while no instance of the service is alive.
     */
    private static FillingInputMethodService sSharedInstance;
    private FillingKeyboardView mKeyboardView;
    /**
     * Layout picked for the current field's input class; onStartInputView and resetKeyboard put
     * the view back on it.
     */
    private FillingKeyboard mCurrentKeyboard;
    private FillingKeyboard mQwertyKeyboard;
    private FillingKeyboard mSymbolsKeyboard;
    private FillingKeyboard mSymbolsShiftedKeyboard;
    private FillingKeyboard mNumericKeyboard;
    /**
     * Time in milliseconds of the previous shift tap, compared in handleShiftKey to detect a
     * double tap.
     */
    private long mLastShiftTime;
    private boolean mShift = false;
    private boolean mCaps = false;
    /**
     * Set from outside through setFillingDetected; it picks the filling key's icon and lets a
     * short press open the item picker.
     */
    private boolean mFillingDetected = false;
    private String mWordSeparators = null;
    private String mPackageName = null;
    /**
     * Login state delivered by SelectItemActivity; a non-null mLoginPackageName means a login is
     * waiting to be filled into that package.
     */
    private boolean mTryAutofill = false;
    private boolean mAllowManualFilling = false;
    private String mLoginPackageName = null;
    private String mUsername = null;
    private String mPassword = null;
    private View mFillingBar;
    /**
     * The editor's imeOptions, copied in onStartInput and used both for the enter key's icon and
     * for the action it performs.
     */
    private int mImeOptions;
    private BroadcastReceiver mReceiver = null;
    /**
     * Handler and runnable for the delayed reset; mRunnable is null when no reset is pending.
     */
    private Handler mHandler = null;
    private Runnable mRunnable = null;

    public static FillingInputMethodService getSharedInstance() {
        return sSharedInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWordSeparators = getResources().getString(R.string.word_separators);
        sSharedInstance = this;
        // Dropping the credentials when the screen turns off; onDestroy unregisters this receiver.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    resetKeyboard();
                }
            }
        };
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onDestroy() {
        sSharedInstance = null;
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onPress(int primaryCode) {
        mKeyboardView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    @Override
    public void onRelease(int primaryCode) {
        // Nothing to do.
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // Dispatch order: filling key, done key, word separators, delete, shift, mode change, then
        // any other code is typed as a character. Separators go through sendKey so digits become
        // key events and a newline becomes an enter press.
        if (primaryCode == FillingKeyboard.KEYCODE_FILLING) {
            handleFillingKey(false);
        } else {
            if (primaryCode == Keyboard.KEYCODE_DONE) {
                handleImeAction();
            } else {
                if (isWordSeparator(primaryCode)) {
                    sendKey(primaryCode);
                    // After a typed key a one-shot shift is released while caps lock stays on.
                    updateShiftKeyState(getCurrentInputEditorInfo());
                } else {
                    if (primaryCode == Keyboard.KEYCODE_DELETE) {
                        handleBackspace();
                    } else {
                        if (primaryCode == Keyboard.KEYCODE_SHIFT) {
                            handleShiftKey();
                        } else {
                            if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE
                                    && mKeyboardView != null) {
                                Keyboard currentKeyboard = mKeyboardView.getKeyboard();
                                FillingKeyboard nextKeyboard;
                                // Either symbols layout switches back to qwerty; qwerty and the
                                // numeric layout switch to the unshifted symbols layout.
                                if (currentKeyboard == mSymbolsKeyboard
                                        || currentKeyboard == mSymbolsShiftedKeyboard) {
                                    nextKeyboard = mQwertyKeyboard;
                                } else {
                                    nextKeyboard = mSymbolsKeyboard;
                                }
                                mKeyboardView.setKeyboard(nextKeyboard);
                            } else {
                                handleCharacter(primaryCode, keyCodes);
                                updateShiftKeyState(getCurrentInputEditorInfo());
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onText(CharSequence text) {
        // Nothing to do.
    }

    @Override
    public void swipeDown() {
        // Nothing to do.
    }

    @Override
    public void swipeLeft() {
        // Nothing to do.
    }

    @Override
    public void swipeRight() {
        // Nothing to do.
    }

    @Override
    public void swipeUp() {
        // Nothing to do.
    }

    @Override
    public void onLongKey(int primaryCode, int[] keyCodes) {
        // A long press on the filling key always opens the item picker, skipping the detection
        // check a short press needs.
        if (primaryCode == FillingKeyboard.KEYCODE_FILLING) {
            handleFillingKey(true);
        } else {
            if (primaryCode == FillingKeyboard.KEYCODE_SPACE) {
                InputMethodManager imeManager =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imeManager.showInputMethodPicker();
            }
        }
    }

    @Override
    public View onCreateInputView() {
        View view = getLayoutInflater().inflate(R.layout.filling_input_view, null);
        mKeyboardView = (FillingKeyboardView) view.findViewById(R.id.keyboard);
        // Key previews are off, and createKeyFromXml also clears preview icons on the special
        // keys.
        mKeyboardView.setPreviewEnabled(false);
        mKeyboardView.setOnKeyboardActionListener(this);
        // Starts on qwerty; onStartInputView swaps in the layout chosen for the field.
        mKeyboardView.setKeyboard(mQwertyKeyboard);
        mFillingBar = view.findViewById(R.id.filling_bar);

        mFillingBar.findViewById(R.id.username_btn)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Replaces the focused field's text with the chosen username; the bar is
                        // only visible while a login is held.
                        fillString(mUsername);
                    }
                });

        mFillingBar.findViewById(R.id.password_btn)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fillString(mPassword);
                    }
                });

        mFillingBar.findViewById(R.id.clear_btn)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Hides the bar and discards the chosen login.
                        resetKeyboard();
                    }
                });

        return view;
    }

    @Override
    public void onFinishInput() {
        super.onFinishInput();
        // closing dismisses any popup still open on the view.
        mCurrentKeyboard = mQwertyKeyboard;
        if (mKeyboardView != null) {
            mKeyboardView.closing();
        }
    }

    @Override
    public void onInitializeInterface() {
        mQwertyKeyboard = new FillingKeyboard(this, R.xml.kbd_qwerty);
        mSymbolsKeyboard = new FillingKeyboard(this, R.xml.kbd_symbols);
        mSymbolsShiftedKeyboard = new FillingKeyboard(this, R.xml.kbd_symbols_shift);
        mNumericKeyboard = new FillingKeyboard(this, R.xml.kbd_numeric);
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);

        mPackageName = attribute.packageName;

        // Layout by input class: number and datetime get the numeric layout, phone gets symbols,
        // text and every other class get qwerty with one-shot shift released.
        switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_NUMBER:
            case InputType.TYPE_CLASS_DATETIME:
                mCurrentKeyboard = mNumericKeyboard;
                break;

            case InputType.TYPE_CLASS_PHONE:
                mCurrentKeyboard = mSymbolsKeyboard;
                break;

            case InputType.TYPE_CLASS_TEXT:
                mCurrentKeyboard = mQwertyKeyboard;
                updateShiftKeyState(attribute);
                break;
            default:
                mCurrentKeyboard = mQwertyKeyboard;
                updateShiftKeyState(attribute);
                break;
        }

        mImeOptions = attribute.imeOptions;
        updateEnterKeyState();

        // With a login pending, a field of the target package either starts autofill or, when
        // manual filling is allowed, the keyboard isn't shown yet and accessibility autofill is
        // unavailable, shows how to fill by hand. A field of another app discards the login, while
        // fields of this app keep it so the picker's own input does not clear it.
        if (mLoginPackageName != null) {
            if (mLoginPackageName.equals(mPackageName)) {
                if (mTryAutofill) {
                    autofillLogin();
                } else if (mAllowManualFilling && !isInputViewShown()
                        && !FillingAccessibilityService.isAutoFillAvailable()) {
                    ActivityHelper.showToastLong(this, R.string.filling_manual_instruction_toast);
                }
            } else if (!getPackageName().equals(mPackageName)) {
                resetKeyboard();
            }
        }
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);

        updateFillingIcon();

        // The pending login is handled once here: the filling bar shows if manual filling is
        // allowed, and mLoginPackageName is then cleared whatever the outcome. The username and
        // password stay in memory for the bar's buttons until the next reset.
        if (mLoginPackageName != null) {
            if (mLoginPackageName.equals(mPackageName)) {
                if (mAllowManualFilling) {
                    mFillingBar.setVisibility(View.VISIBLE);
                } else {
                    ActivityHelper.showToast(this, R.string.missing_permission_manual_filling_msg);
                }
            }
            mLoginPackageName = null;
        }

        mKeyboardView.setKeyboard(mCurrentKeyboard);
        mKeyboardView.closing();
    }

    @Override
    public void onUnbindInput() {
        // The login is kept only while it is pending for a different package, as when input
        // unbinds from the picker before the target app gets focus.
        if (mLoginPackageName == null || mLoginPackageName.equals(mPackageName)) {
            resetKeyboard();
        }
        super.onUnbindInput();
    }

    @Override
    public void onWindowHidden() {
        // Hiding the keyboard keeps a pending login so leaving the picker does not discard it;
        // once onStartInputView has consumed it, hiding resets.
        if (mLoginPackageName == null) {
            resetKeyboard();
        }
        super.onWindowHidden();
    }

    /**
     * Called by other components to report whether a fillable form was found; the icon is
     * refreshed at once.
     */
    public void setFillingDetected(boolean fillingDetected) {
        mFillingDetected = fillingDetected;
        updateFillingIcon();
    }

    private boolean isWordSeparator(int code) {
        String separators = mWordSeparators;
        // Matches the code cast to a char against the separator characters from resources.
        return separators.contains(String.valueOf((char) code));
    }

    private void keyDownUp(int keyEventCode) {
        // Sends both down and up so the editor sees a complete key press.
        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
    }

    private void sendKey(int keyCode) {
        switch (keyCode) {
            case '\n':
                keyDownUp(KeyEvent.KEYCODE_ENTER);
                break;
            default:
                if (keyCode >= '0' && keyCode <= '9') {
                    // Digits become key events: '7' is 55, 55 - 48 + KEYCODE_0 gives KEYCODE_7.
                    // Other characters are committed as text.
                    keyDownUp(keyCode - '0' + KeyEvent.KEYCODE_0);
                } else {
                    getCurrentInputConnection().commitText(String.valueOf((char) keyCode), 1);
                }
                break;
        }
    }

    private void handleFillingKey(boolean isLongPress) {
        // Checks in order: a field of this app, then an app still in setup or with no encryption
        // key record loaded, then whether a login may be picked. The last branch's message depends
        // on whether the accessibility service is running.
        if (getPackageName().equals(mPackageName)) {
            ActivityHelper.showToast(this, R.string.filling_main_app_toast);
        } else if (OnePassApp.isAppInSetup() || !Utils.loadEncrKeyRec(this)) {
            ActivityHelper.showToast(this, R.string.filling_setup_app_toast);
        } else if (isLongPress || mFillingDetected) {
            startSelectItemActivity();
        } else {
            if (FillingAccessibilityService.getSharedInstance() == null) {
                ActivityHelper.showToast(this, R.string.filling_auto_not_enabled_toast);
            } else {
                ActivityHelper.showToast(this, R.string.filling_auto_unavailable_toast);
            }
        }
    }

    private void handleImeAction() {
        // The IME_FLAG_NO_ENTER_ACTION bit is kept in the mask, so a field with that flag matches
        // no case and gets a newline. For example IME_ACTION_DONE with that flag falls to default,
        // as do IME_ACTION_NONE and IME_ACTION_UNSPECIFIED.
        int action = mImeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        switch (action) {
            case EditorInfo.IME_ACTION_SEND:
            case EditorInfo.IME_ACTION_DONE:
            case EditorInfo.IME_ACTION_GO:
            case EditorInfo.IME_ACTION_NEXT:
            case EditorInfo.IME_ACTION_PREVIOUS:
            case EditorInfo.IME_ACTION_SEARCH: {
                getCurrentInputConnection().performEditorAction(action);
                break;
            }
            default: {
                sendKey('\n');
                updateShiftKeyState(getCurrentInputEditorInfo());
                break;
            }
        }
    }

    private void handleBackspace() {
        keyDownUp(KeyEvent.KEYCODE_DEL);
        updateShiftKeyState(getCurrentInputEditorInfo());
    }

    private void handleCharacter(int primaryCode, int[] keyCodes) {
        char c = (char) primaryCode;
        // The view reports shifted for caps lock too, because setShift passes mShift || mCaps.
        if (isInputViewShown() && mKeyboardView.isShifted()) {
            c = Character.toUpperCase(c);
        }
        getCurrentInputConnection().commitText(String.valueOf(c), 1);
    }

    /**
     * Trace: a tap at 1000 ms with caps off sets one-shot shift. A tap at 1300 ms is within 500
     * ms, so caps lock turns on and mShift turns off. A tap at 2000 ms turns caps lock off.
     */
    private void handleShiftKey() {
        long when = System.currentTimeMillis();
        // A second tap within 500 ms turns on caps lock
        if (mLastShiftTime + 500 > when) {
            mCaps = true;
            setShift(false);
        } else {
            if (!mCaps) {
                toggleShift();
            } else {
                mCaps = false;
                setShift(false);
            }
        }
        mLastShiftTime = when;
    }

    /**
     * Only on qwerty does the argument matter; on either symbols layout any shift call swaps to
     * the other symbols layout, and the numeric layout is left alone.
     */
    private void setShift(boolean shift) {
        if (mKeyboardView != null) {
            Keyboard currentKeyboard = mKeyboardView.getKeyboard();

            if (mQwertyKeyboard == currentKeyboard) {
                mShift = shift;
                mKeyboardView.setShifted(mShift || mCaps);
                updateShiftKeyIcon();
            } else {
                if (currentKeyboard == mSymbolsKeyboard) {
                    mKeyboardView.setKeyboard(mSymbolsShiftedKeyboard);
                } else {
                    if (currentKeyboard == mSymbolsShiftedKeyboard) {
                        mKeyboardView.setKeyboard(mSymbolsKeyboard);
                    }
                }
            }
        }
    }

    private void toggleShift() {
        setShift(!mShift);
    }

    private void updateEnterKeyState() {
        // All four layouts get the icon so switching layout keeps the same enter key.
        mQwertyKeyboard.setImeOptions(this, mImeOptions);
        mSymbolsKeyboard.setImeOptions(this, mImeOptions);
        mSymbolsShiftedKeyboard.setImeOptions(this, mImeOptions);
        mNumericKeyboard.setImeOptions(this, mImeOptions);
    }

    private void updateShiftKeyState(EditorInfo attribute) {
        // Clears only one-shot shift on qwerty; caps lock is untouched because mCaps is left as
        // is.
        if (mKeyboardView != null && mKeyboardView.getKeyboard() == mQwertyKeyboard && mShift) {
            setShift(false);
        }
    }

    private void updateShiftKeyIcon() {
        int resId;
        // Caps lock takes precedence over one-shot shift; only the qwerty layout's shift icon is
        // changed.
        if (mCaps) {
            resId = R.drawable.kbd_shift_key_caps;
        } else {
            if (mShift) {
                resId = R.drawable.kbd_shift_key_active;
            } else {
                resId = R.drawable.kbd_shift_key_inactive;
            }
        }

        mQwertyKeyboard.setShiftKeyIcon(ContextCompat.getDrawable(this, resId));
    }

    private void updateFillingIcon() {
        // Does nothing until onInitializeInterface has built the layouts; the keys are redrawn so
        // the new icon shows at once.
        if (mQwertyKeyboard != null) {
            Drawable icon;
            if (mFillingDetected && !getPackageName().equals(mPackageName)
                    && !SYSTEM_UI_PACKAGE.equals(mPackageName)) {
                icon = ContextCompat.getDrawable(this, R.drawable.kbd_filling_key_blue);
            } else {
                icon = ContextCompat.getDrawable(this, R.drawable.kbd_filling_key_grey);
            }
            mQwertyKeyboard.setFillingIcon(icon);
            if (mKeyboardView != null) {
                mKeyboardView.invalidateAllKeys();
            }
        }
    }

    private void startSelectItemActivity() {
        Intent intent = new Intent(this, SelectItemActivity.class);
        // A service must start an activity in a new task; the picker is also kept out of recents
        // and replaces any earlier task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("PACKAGE_NAME", mPackageName);
        intent.putExtra("RESULT_RECEIVER", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // The result code is ignored; mTryAutofill records whether accessibility autofill
                // was available when the login was chosen, and the 30-second reset timer starts.
                mUsername = resultData.getString("LOGIN_USERNAME");
                mPassword = resultData.getString("LOGIN_PASSWORD");
                mLoginPackageName = resultData.getString("PACKAGE_NAME");
                mAllowManualFilling = resultData.getBoolean("ALLOW_MANUAL_FILLING");
                mTryAutofill = FillingAccessibilityService.isAutoFillAvailable();
                setFillingAutolock();
            }
        });
        startActivity(intent, null);
    }

    private void autofillLogin() {
        // The flag is cleared first so a later onStartInput for the same package does not start a
        // second fill.
        mTryAutofill = false;
        if (FillingAccessibilityService.isAutoFillAvailable()) {
            final FillingAccessibilityService service =
                    FillingAccessibilityService.getSharedInstance();
            final Handler handler = new Handler();
            // With a username field the fill covers both fields; with only a password field it
            // covers just that.
            if (service.hasUsernameNode()) {
                fillUsernameAndPassword(handler, service);
            } else if (service.hasPasswordNode()) {
                fillPassword(handler, service);
            }
        }
    }

    private void fillUsernameAndPassword(
            final Handler handler,
            final FillingAccessibilityService service) {
        // Each field is focused first and written one delay later, so the focus change has time to
        // reach this service's input connection before fillString writes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                service.focusUsernameNode();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fillString(mUsername);
                        if (service.hasPasswordNode()) {
                            fillPassword(handler, service);
                        }
                    }
                }, AUTOFILL_STEP_DELAY);
            }
        }, AUTOFILL_STEP_DELAY);
    }

    private void fillPassword(
            final Handler handler,
            final FillingAccessibilityService service) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                service.focusPasswordNode();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fillString(mPassword);
                    }
                }, AUTOFILL_STEP_DELAY);
            }
        }, AUTOFILL_STEP_DELAY);
    }

    private void fillString(String value) {
        InputConnection connection = getCurrentInputConnection();
        // Deletes up to 100 characters on each side of the cursor to replace the field's content;
        // a null or empty value leaves the field cleared.
        connection.deleteSurroundingText(100, 100);
        if (!TextUtils.isEmpty(value)) {
            connection.commitText(value, value.length());
        }
    }

    private void resetKeyboard() {
        if (mKeyboardView != null) {
            // mFillingBar is set together with mKeyboardView in onCreateInputView, so it is
            // non-null here.
            mFillingBar.setVisibility(View.GONE);
            mKeyboardView.setKeyboard(mCurrentKeyboard);
        }
        mTryAutofill = false;
        mAllowManualFilling = false;
        mLoginPackageName = null;
        mUsername = null;
        mPassword = null;
        // Enter icons are reapplied from mImeOptions so every layout matches the current field
        // again.
        cancelFillingAutolock();
        updateEnterKeyState();
    }

    private void setFillingAutolock() {
        if (mHandler == null) {
            mHandler = new Handler();
        }

        // A previous timer is cancelled first, so picking another login restarts the 30-second
        // window instead of leaving two resets queued.
        cancelFillingAutolock();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                resetKeyboard();
            }
        };
        mHandler.postDelayed(mRunnable, AUTO_RESET_DELAY);
    }

    private void cancelFillingAutolock() {
        if (mHandler != null && mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        mRunnable = null;
    }
}
