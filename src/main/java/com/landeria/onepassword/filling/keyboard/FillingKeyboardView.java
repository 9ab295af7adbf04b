/*
 * A KeyboardView that sends long presses on the filling and space keys to onLongKey when the
 * listener implements the extended interface. Every other long press keeps the default behaviour.
 */
package com.landeria.onepassword.filling.keyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

public class FillingKeyboardView extends KeyboardView {

	public FillingKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FillingKeyboardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public interface OnFillingKeyboardActionListener extends OnKeyboardActionListener {
		public void onLongKey(int primaryCode, int[] keyCodes);
	}

	@Override
	protected boolean onLongPress(Keyboard.Key key) {

		OnKeyboardActionListener listener = getOnKeyboardActionListener();

		if (listener instanceof OnFillingKeyboardActionListener) {
			if (key.codes[0] == FillingKeyboard.KEYCODE_FILLING ||
				key.codes[0] == FillingKeyboard.KEYCODE_SPACE) {
				((OnFillingKeyboardActionListener)listener).onLongKey(key.codes[0], key.codes);
				// Returning true consumes the press, so the default long-press handling is
				// skipped.
				return true;
			}
		}

		return super.onLongPress(key);
	}
}
