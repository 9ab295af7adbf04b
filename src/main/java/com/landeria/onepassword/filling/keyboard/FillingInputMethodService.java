/*
 * An input method that types ordinary keys into the focused field and can fill in a username and
 * password obtained from a retrieval activity. A tap on the filling key, once the checks pass,
 * starts AccessibilityRetrieveActivity with the current package and node hashes. Its
 * ResultReceiver stores the returned Bundle in mFillingData and starts a 30 second reset timer.
 * When setFillingDetected is next called and the stored hashes, URL and package still match, a
 * one-time autofill focuses each node through FillingAccessibilityService and commits text after a
 * short delay. Otherwise the filling bar lets the user insert the values by hand, and
 * resetKeyboard discards the data on screen off, timeout, the clear button and some lifecycle
 * events.
 */
package com.landeria.onepassword.filling.keyboard;

import android.app.Activity;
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
import android.text.InputType;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.landeria.onepassword.R;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.filling.FillingUtils;
import com.landeria.onepassword.filling.KnownBrowsers;
import com.landeria.onepassword.filling.accessibility.AccessibilityRetrieveActivity;
import com.landeria.onepassword.filling.accessibility.FillingAccessibilityService;
import com.landeria.onepassword.support.Utils;

public class FillingInputMethodService extends InputMethodService implements
FillingKeyboardView.OnFillingKeyboardActionListener {

	/**
	 * Time after a successful retrieval before resetKeyboard drops mFillingData.
	 */
	private static final int AUTO_RESET_DELAY = 30000; // ms
	/**
	 * Pause between focusing a node through the accessibility service and committing text, so that
	 * the text goes to the newly focused field.
	 */
	private static final int AUTOFILL_STEP_DELAY = 250; // ms

	/**
	 * Set in onCreate and cleared in onDestroy; callers outside the service reach the running
	 * keyboard through getSharedInstance.
	 */
	private static FillingInputMethodService sSharedInstance;

	private FillingKeyboardView mKeyboardView;
	private FillingKeyboard mCurrentKeyboard;
	private FillingKeyboard mQwertyKeyboard;
	private FillingKeyboard mSymbolsKeyboard;
	private FillingKeyboard mSymbolsShiftedKeyboard;
	private FillingKeyboard mNumericKeyboard;
	/**
	 * Row with the username, password and clear buttons; only resetKeyboard hides it, and
	 * onStartInputView shows it when the data belongs to the current package and allows manual
	 * filling.
	 */
	private View mFillingBar;

	private boolean mShift = false;
	private boolean mCaps = false;
	/**
	 * Time of the previous shift press, used by handleShiftKey to detect a double tap.
	 */
	private long mLastShiftTime;
	private int mImeOptions;

	/**
	 * Set through setFillingDetected; it colours the filling key and lets a short press of that
	 * key go ahead.
	 */
	private boolean mFillingDetected = false;
    private String mWordSeparators = null;
    /**
     * Package that owns the current input, resolved in onStartInput; it stays null when there is
     * no input binding.
     */
    private String mPackageName = null;
    /**
     * Result Bundle of the retrieval activity (username, password, packageName,
     * allowManualFilling, node hashes, URL) plus the TRY_AUTOFILL flag; null whenever no
     * credentials are held.
     */
    private Bundle mFillingData = null;

	private static final String SYSTEM_UI_PACKAGE = "com.android.systemui";
	/**
	 * Bundle key set once per retrieval and cleared by the first following setFillingDetected, so
	 * autofill is attempted at most once for each result.
	 */
	private static final String TRY_AUTOFILL = "tryAutofill";

    private BroadcastReceiver mReceiver = null;

	// autolock
	private Handler mHandler = null;
	/**
	 * Pending reset task, kept so cancelFillingAutolock can remove it.
	 */
	private Runnable mRunnable = null;

	public static FillingInputMethodService getSharedInstance() {
		return sSharedInstance;
	}

	/**
	 * Autofill runs only when every stored node hash, the URL text and the package equal the live
	 * values, so the credentials go only into the form they were retrieved for.
	 */
	public void setFillingDetected(boolean fillingDetected) {

        mFillingDetected = fillingDetected;
        updateFillingIcon();

		FillingAccessibilityService fillingService = FillingAccessibilityService.getSharedInstance();
		if (fillingService != null && mFillingData != null && mFillingData.getBoolean(TRY_AUTOFILL)) {
			if (fillingService.getPasswordNodeHash() == mFillingData.getInt("passwordNodeHash") &&
				fillingService.getUsernameNodeHash() == mFillingData.getInt("usernameNodeHash") &&
				fillingService.getUrlNodeHash() == mFillingData.getInt("urlNodeHash") &&
				TextUtils.equals(fillingService.getUrlNodeText(), mFillingData.getString("urlString")) &&
				TextUtils.equals(mPackageName, mFillingData.getString("packageName"))) {

                // The Handler binds to the calling thread's looper, and the delayed fill steps run
                // there.
                Handler handler = new Handler();
                if (fillingService.hasUsernameNode()) {
					fillUsernameAndPassword(handler, fillingService);
				} else if (fillingService.hasPasswordNode()) {
					fillPassword(handler, fillingService);
				}
			}
			// Cleared even when nothing matched, so a later detection never fills with this data.
			mFillingData.putBoolean(TRY_AUTOFILL, false);
		}
	}

    @Override
    public void onCreate() {
        super.onCreate();

        // Keys whose character is in this set are sent through sendKey and switch a one-shot shift
        // off.
        mWordSeparators = getResources().getString(R.string.word_separators);

        sSharedInstance = this;

        // Screen off clears any held credentials and hides the filling bar.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    resetKeyboard();
                }
            }
        };
        // Unregistered in onDestroy.
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }
	
	@Override
	public void onInitializeInterface() {
		// All four layouts are built here; onCreateInputView relies on mQwertyKeyboard already
		// existing.
		mQwertyKeyboard = new FillingKeyboard(this, R.xml.kbd_qwerty);
		mSymbolsKeyboard = new FillingKeyboard(this, R.xml.kbd_symbols);
		mSymbolsShiftedKeyboard = new FillingKeyboard(this, R.xml.kbd_symbols_shift);
		mNumericKeyboard = new FillingKeyboard(this, R.xml.kbd_numeric);
    }

	@Override
	public View onCreateInputView() {
		View view = getLayoutInflater().inflate(R.layout.filling_input_view, null);
		mKeyboardView = view.findViewById(R.id.keyboard);
		// Key previews are off; FillingKeyboard also strips preview icons from its special keys.
		mKeyboardView.setPreviewEnabled(false);
		mKeyboardView.setOnKeyboardActionListener(this);
		mKeyboardView.setKeyboard(mQwertyKeyboard);
        mFillingBar = view.findViewById(R.id.filling_bar);
        // With no data, fillString still clears the field but inserts nothing; the password button
        // behaves the same way.
        mFillingBar.findViewById(R.id.username_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                fillString(mFillingData != null ? mFillingData.getString("username") : null);
            }
        });
        mFillingBar.findViewById(R.id.password_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                fillString(mFillingData != null ? mFillingData.getString("password") : null);
            }
        });
        mFillingBar.findViewById(R.id.clear_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                resetKeyboard();
            }
        });
		return view;
    }

	@Override
	public void onStartInput(final EditorInfo attribute, final boolean restarting) {
		super.onStartInput(attribute, restarting);

        mPackageName = null;
		// A uid can map to several packages, so the one named in EditorInfo is preferred and the
		// first package of the uid is used only as a fallback.
		InputBinding inputBinding = getCurrentInputBinding();
		if (inputBinding != null) {
			int uid = inputBinding.getUid();
			String[] packages = getPackageManager().getPackagesForUid(uid);
			for (String pkg : packages) {
				if (pkg.equals(attribute.packageName)) {
					mPackageName = pkg;
					break;
				}
			}
			if (mPackageName == null) {
				mPackageName = packages[0];
			}
		}

		// determine keyboard type for input
		switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
			// Number and date fields get the numeric layout and phone fields get symbols; text and
			// every other class get qwerty with any one-shot shift cleared.
			case InputType.TYPE_CLASS_NUMBER:
			case InputType.TYPE_CLASS_DATETIME:
				mCurrentKeyboard = mNumericKeyboard;
				break;
			case InputType.TYPE_CLASS_PHONE:
				mCurrentKeyboard = mSymbolsKeyboard;
				break;
			case InputType.TYPE_CLASS_TEXT:
			default:
				mCurrentKeyboard = mQwertyKeyboard;
				updateShiftKeyState(attribute);
		}

		// The enter key icon on every built layout follows the new field's options.
		mImeOptions = attribute.imeOptions;
		updateEnterKeyState();

		// reset on switch to another app, otherwise inform about manual filling
        if (mFillingData != null) {
			// Data for another package is dropped, except when the input belongs to this app
			// itself, so its own screens can take input without losing the result.
			if (!TextUtils.equals(mPackageName, mFillingData.getString("packageName"))) {
				// package name has been changed
				if (!getPackageName().equals(mPackageName)) {
					resetKeyboard();
				}
			} else {
				// A manual-filling hint is shown only when no autofill is pending, automatic
				// filling is unavailable and the keyboard is not yet shown.
				if (mFillingData.getBoolean("allowManualFilling") &&
					!isInputViewShown() && !mFillingData.getBoolean(TRY_AUTOFILL) &&
					!FillingAccessibilityService.isAutoFillAvailable()) {
					Toast.makeText(this, R.string.filling_manual_instruction_toast, Toast.LENGTH_LONG).show();
				}
			}
        }
	}

	@Override
	public void onStartInputView(final EditorInfo info, final boolean restarting) {
		super.onStartInputView(info, restarting);

        // onStartInputView never hides the bar; data for another package leaves it as
        // resetKeyboard last set it.
        updateFillingIcon();
        if (mFillingData != null && TextUtils.equals(mPackageName, mFillingData.getString("packageName"))) {
			if (mFillingData.getBoolean("allowManualFilling")) {
                mFillingBar.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(this, R.string.missing_permission_manual_filling_msg, Toast.LENGTH_SHORT).show();
            }
        }
		// Applies the layout chosen in onStartInput and clears the view's leftover key state.
		mKeyboardView.setKeyboard(mCurrentKeyboard);
        mKeyboardView.closing(); // clear previous state
    }

    @Override
	public void onFinishInput() {
		super.onFinishInput();

		// back to the default keyboard
		mCurrentKeyboard = mQwertyKeyboard;
        // The view is null until onCreateInputView has run.
        if (mKeyboardView != null) {
            mKeyboardView.closing();
        }
    }

	@Override
	public void onUnbindInput() {
		// Data that belongs to a different package survives an unbind; data for the unbound
		// package, or no data at all, leads to a reset.
		if (mFillingData == null ||
			TextUtils.equals(mPackageName, mFillingData.getString("packageName"))) {
			resetKeyboard();
		}
		super.onUnbindInput();
	}

	@Override
	public void onWindowHidden() {
		// Hiding the window keeps any held credentials; they go only through the timer or another
		// reset.
		if (mFillingData == null) {
			resetKeyboard();
		}
		super.onWindowHidden();
	}

    @Override 
	public void onDestroy() {
        // Cleared first so nothing reaches this instance while it is torn down.
        sSharedInstance = null;
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

 	// Implementation of KeyboardViewListener
 	@Override
 	public void onKey(final int primaryCode, final int[] keyCodes) {
		// Checks run in order: filling key, Done, word separators, delete, shift, mode change, and
		// any other code is typed as a character.
		if (primaryCode == FillingKeyboard.KEYCODE_FILLING) {
			handleFillingKey(false);
        } else if (primaryCode == Keyboard.KEYCODE_DONE) {

			// process IME action (i.e. 'Next', 'Send', etc.)
			handleImeAction();

		} else if (isWordSeparator(primaryCode)) {

			// Separators are sent through sendKey, so digits and newlines become key events rather
			// than committed text.
			sendKey(primaryCode);
			updateShiftKeyState(getCurrentInputEditorInfo()); // also disable shift when word separator was input
		} else if (primaryCode == Keyboard.KEYCODE_DELETE) {

			handleBackspace();
		} else if (primaryCode == Keyboard.KEYCODE_SHIFT) {

			handleShiftKey();
		} else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE && mKeyboardView != null) {

			// switch to symbols
			Keyboard currentKeyboard = mKeyboardView.getKeyboard();
			FillingKeyboard newKeyboard;
			// Mode change leaves either symbol layout for qwerty; from qwerty or numeric it goes
			// to symbols.
			if (currentKeyboard == mSymbolsKeyboard || currentKeyboard == mSymbolsShiftedKeyboard) {
				newKeyboard = mQwertyKeyboard;
			} else {
				newKeyboard = mSymbolsKeyboard;
			}
			mKeyboardView.setKeyboard(newKeyboard);
		} else {
			handleCharacter(primaryCode, keyCodes);
			updateShiftKeyState(getCurrentInputEditorInfo());
		}
	}

	@Override
	public void onLongKey(int primaryCode, int[] keyCodes) {
		// A long press on the filling key skips the detection check in handleFillingKey; a long
		// press on space opens the system input method picker.
		if (primaryCode == FillingKeyboard.KEYCODE_FILLING) {
			handleFillingKey(true);
		} else if (primaryCode == FillingKeyboard.KEYCODE_SPACE) {
			InputMethodManager imeManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imeManager.showInputMethodPicker();
		}
	}

    @Override
    public void onPress(final int primaryCode) {
		// Haptic feedback on every key press, whatever the key.
		mKeyboardView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
	}

    @Override
    public void onRelease(final int primaryCode) {
    }

    @Override
    public void onText(final CharSequence text) {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeUp() {
    }

    private void handleImeAction() {
		// process IME action (i.e. 'Next', 'Send', etc.)
		int action = mImeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		switch (action) {
		case EditorInfo.IME_ACTION_DONE:
		case EditorInfo.IME_ACTION_GO:
		case EditorInfo.IME_ACTION_NEXT:
		case EditorInfo.IME_ACTION_SEARCH:
		case EditorInfo.IME_ACTION_SEND:
		case EditorInfo.IME_ACTION_PREVIOUS:
			InputConnection ic = getCurrentInputConnection();
			ic.performEditorAction(action);
			break;
		default:
			sendKey('\n'); // input ENTER instead of IME action
			updateShiftKeyState(getCurrentInputEditorInfo());
		}
	}
	/**
	 * Layouts that have not been built yet are skipped.
	 */
	private void updateEnterKeyState() {

		// update enter key states
		if (mQwertyKeyboard != null) {
			mQwertyKeyboard.setImeOptions(this, mImeOptions);
		}
		if (mSymbolsKeyboard != null) {
			mSymbolsKeyboard.setImeOptions(this, mImeOptions);
		}
		if (mSymbolsShiftedKeyboard != null) {
			mSymbolsShiftedKeyboard.setImeOptions(this, mImeOptions);
		}
		if (mNumericKeyboard != null) {
			mNumericKeyboard.setImeOptions(this, mImeOptions);
		}
	}
    
    private boolean isWordSeparator(final int primaryCode) {
        // The code is cast to char, so negative special codes are compared as large char values.
        return mWordSeparators.contains(String.valueOf((char)primaryCode));
    }
    
    /**
     * A newline becomes an Enter key event and a digit becomes a key event, for example '7' gives
     * 55 - 48 + KEYCODE_0 (7) = 14, which is KEYCODE_7; other characters are committed as text.
     */
    private void sendKey(final int keyCode) {
        switch(keyCode) {
        case '\n':
            keyDownUp(KeyEvent.KEYCODE_ENTER);
            break;
        default:
			if (keyCode >= '0' && keyCode <= '9') {
				keyDownUp(keyCode - '0' + KeyEvent.KEYCODE_0);
			} else {
				getCurrentInputConnection().commitText(String.valueOf((char)keyCode), 1);
			}
            break;
        }
    }

	/**
	 * Sends a down and then an up event, which makes one full key press.
	 */
	private void keyDownUp(final int keyEventCode) {
		getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
		getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
	}
	
	private void handleBackspace() {

		keyDownUp(KeyEvent.KEYCODE_DEL);
		updateShiftKeyState(getCurrentInputEditorInfo());
	}

	/**
	 * Clears only a one-shot shift on qwerty; caps lock stays because setShift leaves mCaps
	 * unchanged.
	 */
	private void updateShiftKeyState(final EditorInfo attr) {
		// auto-unshift after input
		if (mKeyboardView != null && mKeyboardView.getKeyboard() == mQwertyKeyboard && mShift) {
			setShift(false);
		}
	}

	/**
	 * Caps takes precedence over a one-shot shift in the icon choice.
	 */
	private void updateShiftKeyIcon() {
		int iconDrawableId;
		if (mCaps) {
			iconDrawableId = R.drawable.kbd_shift_key_caps;
		} else if (mShift) {
			iconDrawableId = R.drawable.kbd_shift_key_active;
		} else {
			iconDrawableId = R.drawable.kbd_shift_key_inactive;
		}
		mQwertyKeyboard.setShiftKeyIcon(ContextCompat.getDrawable(this, iconDrawableId));
	}

	/**
	 * A press within 500 ms of the previous one turns caps lock on; for example presses at 1000
	 * and 1300 ms. Because the time is recorded on every press, a third quick press keeps caps on.
	 * A slow press toggles shift, or turns caps off when caps is on.
	 */
	private void handleShiftKey() {
		long now = System.currentTimeMillis();
		// a second shift press within 500 ms turns on caps lock
		if ((mLastShiftTime+500) > now) {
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

		mLastShiftTime = now;
	}

	private void toggleShift() {
		setShift(!mShift);
	}

	/**
	 * On qwerty the shift state is stored and the view is shifted when either shift or caps is on.
	 * On the symbol layouts shift swaps the two layouts without touching mShift, and on numeric it
	 * does nothing.
	 */
	private void setShift(boolean shift) {
		if (mKeyboardView == null) {
			return;
		}
		Keyboard currentKeyboard = mKeyboardView.getKeyboard();
		if (mQwertyKeyboard == currentKeyboard) {
			mShift = shift;
			mKeyboardView.setShifted(mShift || mCaps);

			updateShiftKeyIcon();
		} else if (currentKeyboard == mSymbolsKeyboard) {
			mKeyboardView.setKeyboard(mSymbolsShiftedKeyboard);
		} else if (currentKeyboard == mSymbolsShiftedKeyboard) {
			mKeyboardView.setKeyboard(mSymbolsKeyboard);
		}
	}

    /**
     * Upper-cases only while the input view is shown and the view is shifted; the toUpperCase
     * result is cast back to a single char.
     */
    private void handleCharacter(final int primaryCode, final int[] keyCodes) {
        char code = (char)primaryCode;
		if (isInputViewShown()) {
			if (mKeyboardView.isShifted()) {
				code = (char)Character.toUpperCase(primaryCode);
			}
		}
		getCurrentInputConnection().commitText(String.valueOf(code), 1);
    }

	/**
	 * The bar and the view are created together, so a non-null view means mFillingBar is set too.
	 * This drops the credentials, cancels the reset timer and restores the enter icons.
	 */
	private void resetKeyboard() {
		if (mKeyboardView != null) {
			mFillingBar.setVisibility(View.GONE);
			mKeyboardView.setKeyboard(mCurrentKeyboard);
		}
		mFillingData = null;
        cancelFillingAutolock();
        updateEnterKeyState(); // restore IME action
    }

	/**
	 * The icon is grey when nothing is detected or the focused package is this app or system UI,
	 * and blue otherwise. invalidateAllKeys redraws the view with the new icon.
	 */
	private void updateFillingIcon() {
		if (mQwertyKeyboard == null) {
			return;
		}

		Drawable icon;
		if (!mFillingDetected || getPackageName().equals(mPackageName) ||
				SYSTEM_UI_PACKAGE.equals(mPackageName)) {
			icon = ContextCompat.getDrawable(this, R.drawable.kbd_filling_key_grey);
		} else {
			icon = ContextCompat.getDrawable(this, R.drawable.kbd_filling_key_blue);
		}
        mQwertyKeyboard.setFillingIcon(icon);
        if (mKeyboardView != null) {
            mKeyboardView.invalidateAllKeys();
        }
    }

	/**
	 * Checks run in order, and the toast names the first that fails: filling allowed for the
	 * package, then setup finished and Utils.loadEncrKeyRec true, then detection unless forced.
	 */
	private void handleFillingKey(boolean forceFilling) {

        if (!FillingUtils.isFillingAllowedInApp(mPackageName)) {
            Toast.makeText(this, R.string.filling_main_app_toast, Toast.LENGTH_SHORT).show();
        } else if (OnePassApp.isAppInSetup() || !Utils.loadEncrKeyRec(this)) {
            Toast.makeText(this, R.string.filling_setup_app_toast, Toast.LENGTH_SHORT).show();
        } else if (!forceFilling && !mFillingDetected) {
			if (FillingAccessibilityService.getSharedInstance() == null) {
	            Toast.makeText(this, R.string.filling_auto_not_enabled_toast, Toast.LENGTH_SHORT).show();
			} else {
	            Toast.makeText(this, R.string.filling_auto_unavailable_toast, Toast.LENGTH_SHORT).show();
			}
        } else {
            startAccessibilityRetrieveActivity();
        }
    }

	/**
	 * NEW_TASK is required to start an activity from a service context; the task is cleared and
	 * kept out of recents.
	 */
	private void startAccessibilityRetrieveActivity() {

        Intent intent = new Intent(this, AccessibilityRetrieveActivity.class);
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TASK
            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        intent.setFlags(flags);

        Bundle dataBundle = new Bundle();

        dataBundle.putString("packageName", mPackageName);

        final FillingAccessibilityService fillingService = FillingAccessibilityService.getSharedInstance();
        // Node hashes are sent only when a password node exists, and the URL only for known
        // browsers; setFillingDetected later compares these fields against the live ones.
        if (fillingService != null && fillingService.hasPasswordNode()) {
            dataBundle.putInt("passwordNodeHash", fillingService.getPasswordNodeHash());
            dataBundle.putInt("usernameNodeHash", fillingService.getUsernameNodeHash());
            if (KnownBrowsers.isKnownBrowser(this, mPackageName)) {
                dataBundle.putString("urlString", fillingService.getUrlNodeText());
                dataBundle.putInt("urlNodeHash", fillingService.getUrlNodeHash());
            }
        }

        intent.putExtra("fillingData", dataBundle);

        intent.putExtra("resultReceiver", new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(final int resultCode, final Bundle resultData) {
                if (resultCode == Activity.RESULT_OK && resultData != null) {
					// kept for the current session until the keyboard is reset
					mFillingData = resultData;
					// Autofill is armed only if the accessibility service runs when the result
					// arrives; each new result also restarts the reset timer.
					mFillingData.putBoolean(TRY_AUTOFILL, FillingAccessibilityService.getSharedInstance() != null);
                    setFillingAutolock();
                }
            }
        });

        startActivity(intent);
    }

    /**
     * Focuses the username node, waits one step, types the username, then chains to fillPassword
     * if a password node still exists, about 500 ms in all.
     */
    private void fillUsernameAndPassword(final Handler handler, final FillingAccessibilityService fillingService) {
        fillingService.focusUsernameNode();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fillString(mFillingData != null ? mFillingData.getString("username") : null);
                if (fillingService.hasPasswordNode()) {
                    fillPassword(handler, fillingService);
                }
            }
        }, AUTOFILL_STEP_DELAY);
    }

    private void fillPassword(final Handler handler, final FillingAccessibilityService fillingService) {
        fillingService.focusPasswordNode();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fillString(mFillingData != null ? mFillingData.getString("password") : null);
            }
        }, AUTOFILL_STEP_DELAY);
    }

	/**
	 * At most 100 characters on each side of the cursor are deleted, so longer existing content is
	 * only partly cleared; empty or null text inserts nothing.
	 */
	private void fillString(final String text) {
		InputConnection ic = getCurrentInputConnection();
		// try to clear input field before fill
		ic.deleteSurroundingText(100, 100);
		if (!TextUtils.isEmpty(text)) {
			ic.commitText(text, text.length());
		}
	}

	// autolock

	private void setFillingAutolock() {
		// The Handler is created lazily on first use, and any pending reset is cancelled so that
		// only one is queued.
		if (mHandler == null) {
			mHandler = new Handler();
		}
        cancelFillingAutolock();
		mRunnable = new Runnable() {
			@Override
			public void run() {
				resetKeyboard();
			}
		};
		mHandler.postDelayed(mRunnable, AUTO_RESET_DELAY);
	}

    /**
     * Can be called when nothing is scheduled.
     */
    private void cancelFillingAutolock() {
        if (mHandler != null && mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
		mRunnable = null;
    }
}
