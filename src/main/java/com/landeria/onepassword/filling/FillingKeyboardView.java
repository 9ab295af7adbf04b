/*
 * Keyboard view that sends long presses on the filling and space keys to an extra listener
 * callback, onLongKey; every other long press, or any press when the listener lacks that callback,
 * gets the default handling.
 */
package com.landeria.onepassword.filling;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

public class FillingKeyboardView extends KeyboardView {
    public interface OnFillingKeyboardActionListener extends OnKeyboardActionListener {
        void onLongKey(int primaryCode, int[] keyCodes);
    }

    public FillingKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FillingKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean onLongPress(Keyboard.Key popupKey) {
        boolean result;
        OnKeyboardActionListener listener = getOnKeyboardActionListener();
        // Returning true tells KeyboardView the long press is handled, so no popup keyboard opens
        // for these two keys.
        if (listener instanceof OnFillingKeyboardActionListener
                && (popupKey.codes[0] == FillingKeyboard.KEYCODE_FILLING
                    || popupKey.codes[0] == FillingKeyboard.KEYCODE_SPACE)) {
            ((OnFillingKeyboardActionListener) listener).onLongKey(
                    popupKey.codes[0], popupKey.codes);
            result = true;
        } else {
            result = super.onLongPress(popupKey);
        }
        return result;
    }
}
