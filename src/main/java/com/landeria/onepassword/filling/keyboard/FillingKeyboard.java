/*
 * A Keyboard subclass that, while the layout XML is parsed, remembers the enter, filling and shift
 * keys so their icons can be swapped later, and clears the preview icon of those keys and of
 * space. The service calls setImeOptions, setFillingIcon and setShiftKeyIcon, and each does
 * nothing if the layout lacks the key.
 */
package com.landeria.onepassword.filling.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;

import androidx.core.content.ContextCompat;

import com.landeria.onepassword.R;

public class FillingKeyboard extends Keyboard {

	private Key mEnterKey;
	private Key mFillingKey;
	private Key mShiftKey;

	// codes for special keys
	public static int KEYCODE_SPACE = ' ';

	/**
	 * Negative code that layouts give the filling key; the view and the service compare against
	 * it.
	 */
	public static int KEYCODE_FILLING = -9999;

	public FillingKeyboard(Context context, int xmlLayoutResId) {
		super(context, xmlLayoutResId);
	}

	@Override
	protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
		Key key = new Key(res, parent, x, y, parser);
		if (key.codes[0] == Keyboard.KEYCODE_DONE) {
			key.iconPreview = null;
			mEnterKey = key;
		} else if (key.codes[0] == KEYCODE_SPACE) {
			key.iconPreview = null;
		} else if (key.codes[0] == KEYCODE_FILLING) {
			key.iconPreview = null;
			mFillingKey = key;
		} else if (key.codes[0] == Keyboard.KEYCODE_SHIFT) {
			key.iconPreview = null;
			mShiftKey = key;
		}

		return key;
	}

	void setImeOptions(Context context, int imeOptions) {
		if (mEnterKey == null) {
			return;
		}

		// Uses the same mask as handleImeAction, so a field with the no-enter flag shows the plain
		// enter icon, matching the newline that is sent.
		int action = imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		int iconDrawableId;
		switch (action) {
		case EditorInfo.IME_ACTION_GO:
			iconDrawableId = R.drawable.kbd_go_key;
			break;
		case EditorInfo.IME_ACTION_NEXT:
			iconDrawableId = R.drawable.kbd_next_key;
			break;
		case EditorInfo.IME_ACTION_SEARCH:
			iconDrawableId = R.drawable.kbd_search_key;
			break;
		case EditorInfo.IME_ACTION_SEND:
			iconDrawableId = R.drawable.kbd_send_key;
			break;
		case EditorInfo.IME_ACTION_PREVIOUS:
			iconDrawableId = R.drawable.kbd_previous_key;
			break;
		case EditorInfo.IME_ACTION_DONE:
		default:
			iconDrawableId = R.drawable.kbd_enter_key;
			mEnterKey.iconPreview = null;
		}
		
		mEnterKey.icon = ContextCompat.getDrawable(context, iconDrawableId);
		mEnterKey.iconPreview = null;
	}

	void setFillingIcon(Drawable icon) {
		if (mFillingKey != null) {
			mFillingKey.icon = icon;
		}
	}

	void setShiftKeyIcon(Drawable icon) {
		if (mShiftKey != null) {
			mShiftKey.icon = icon;
		}
	}
}
