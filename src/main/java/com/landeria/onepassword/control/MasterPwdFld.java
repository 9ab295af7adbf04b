/*
 * Password input field that can briefly turn into a read-only message line. showMsg unmasks the
 * text, hides the cursor and blocks all typing. flashMsg does the same, then schedules
 * clearPwdFld. After the delay, clearPwdFld empties the field and restores password masking, the
 * layout's cursor setting and the normal text color, and can also reopen the keyboard.
 */
package com.landeria.onepassword.control;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.view.autofill.AutofillValue;
import android.widget.EditText;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.support.Utils;

public class MasterPwdFld extends EditText {

	private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
	private static final String CURSOR_VISIBLE = "cursorVisible";
	private static final int FLASH_CLEAR_DELAY = 600;

	/**
	 * Holds android:cursorVisible from the layout, true if absent, so clearPwdFld can restore it
	 * after showMsg has hidden the cursor.
	 */
	private boolean mCursorVisible;
	/**
	 * Passed to ActivityHelper.showKeyboard when clearPwdFld reopens the keyboard; resize applies
	 * until setSoftInputMode changes it.
	 */
	private int mSoftInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

	/**
	 * attrs is dereferenced, so the field must be built with a non-null attribute set, as in
	 * layout inflation.
	 */
	public MasterPwdFld(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Set the cursor visibility flag
		mCursorVisible = attrs.getAttributeBooleanValue(ANDROID_NAMESPACE, CURSOR_VISIBLE, true);
	}

	public void setSoftInputMode(int softInputMode) {
		mSoftInputMode = softInputMode;
	}

	public void flashMsg(int resId, boolean markError) {
		// Red marks an error; clearPwdFld later spots it by comparing the current color with
		// Color.RED and resets it.
		if (markError) {
			setTextColor(Color.RED);
		}
		flashMsg(getContext().getString(resId));
	}

	public void flashMsg(int resId) {
		flashMsg(resId, false);
	}

	public void flashMsg(int resId, int delay) {
		flashMsg(getContext().getString(resId), delay, false);
	}

	public void flashMsg(String msg) {
		showMsg(msg);
		clearPwdFld(FLASH_CLEAR_DELAY, false);
	}

	public void flashMsg(String msg, int delay) {
		flashMsg(msg, delay, false);
	}

	public void flashMsg(String msg, int delay, boolean openKeyboard, boolean markError) {
		if (markError) {
			setTextColor(Color.RED);
		}
		showMsg(msg);
		clearPwdFld(delay, openKeyboard);
	}

	public void flashMsg(String msg, int delay, boolean openKeyboard) {
		showMsg(msg);
		clearPwdFld(delay, openKeyboard);
	}

	public void showMsg(int resId) {
		showMsg(getContext().getString(resId));
	}

	/**
	 * TextView runs setText through the installed filters, so the reject-all filter from an
	 * earlier showMsg must go first or the new message would be blanked.
	 */
	public void setMsg(String msg) {
		// Reset input filters
		setFilters(new InputFilter[]{});
		setText(msg);
	}

	public void showMsg(String msg) {
		setCursorVisible(false);
		setMsg(msg);
		setTransformationMethod(new SingleLineTransformationMethod());
		// Installed after the text is set: every later insertion becomes an empty string, so the
		// message can't be typed over until clearPwdFld drops the filter.
		setFilters(new InputFilter[]{
				new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int start, int end,
											   Spanned dest, int dstart, int dend) {
						return "";
					}

				}
		});
	}

	public void clearPwdFld(boolean openKeyboard) {
		clearPwdFld(FLASH_CLEAR_DELAY, openKeyboard);
	}

	public void clearPwdFld() {
		clearPwdFld(FLASH_CLEAR_DELAY, false);
	}

	/**
	 * The reset runs only after the delay via Utils.delayAction, so the message stays visible
	 * until then.
	 */
	public void clearPwdFld(int delay, final boolean openKeyboard) {
		Utils.delayAction(new Runnable() {
			@Override
			public void run() {
				if (getCurrentTextColor() == Color.RED) {
					Resources res = getResources();
					setTextColor(res.getColor(R.color.setup_screen_color_text_primary));
				}
				setFilters(new InputFilter[]{});
				setText("");
				setMaxLines(1);
				setSingleLine(true);
				setCursorVisible(mCursorVisible);
				setTransformationMethod(new PasswordTransformationMethod());
				if (openKeyboard) {
					// The context is cast to Activity, so opening the keyboard needs the field to
					// sit in an Activity.
					Activity activity = (Activity) getContext();
					ActivityHelper.showKeyboard(activity, MasterPwdFld.this, mSoftInputMode);
				}
			}
		}, delay);
	}

	// Keep the field out of autofill
	@Override
	public String[] getAutofillHints() {
		return null;
	}

	@Override
	public int getAutofillType() {
		return AUTOFILL_TYPE_NONE;
	}

	@Override
	public AutofillValue getAutofillValue() {
		return null;
	}
}
