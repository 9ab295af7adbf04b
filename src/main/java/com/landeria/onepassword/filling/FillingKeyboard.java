/*
 * Builds an XML keyboard layout that remembers its enter, filling and shift keys while the keys
 * are parsed, so the input service can later swap their icons. setImeOptions picks the enter icon
 * from the editor's action, overrideEnterKeyAction picks it from a custom action, and the two
 * setters replace the shift and filling icons. Each method does nothing when the layout has no
 * such key, and none redraws, so the caller must invalidate the view.
 */
package com.landeria.onepassword.filling;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.support.v4.content.ContextCompat;
import android.view.inputmethod.EditorInfo;

import com.landeria.onepassword.R;

public class FillingKeyboard extends Keyboard {
    public static int KEYCODE_SPACE = ' ';
    public static int KEYCODE_FILLING = -9999;
    /**
     * The only custom actions overrideEnterKeyAction maps to icons.
     */
    public static int ACTION_UNLOCK = 1;
    public static int ACTION_SEARCH = 2;

    private Key mEnterKey;
    private Key mFillingKey;
    private Key mShiftKey;

    public FillingKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    public FillingKeyboard(Context context, int layoutTemplateResId,
                           CharSequence characters, int columns, int horizontalPadding) {
        super(context, layoutTemplateResId, characters, columns, horizontalPadding);
    }

    /**
     * The superclass calls this once per key while parsing the layout, so the key fields are set
     * when construction ends. Keys are told apart by their first code, special keys lose their
     * preview icon, and if two keys share a code the last one parsed is kept.
     */
    @Override
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
        Key key = new Key(res, parent, x, y, parser);
        if (key.codes[0] == KEYCODE_DONE) {
            key.iconPreview = null;
            mEnterKey = key;
        } else if (key.codes[0] == KEYCODE_SPACE) {
            key.iconPreview = null;
        } else if (key.codes[0] == KEYCODE_FILLING) {
            key.iconPreview = null;
            mFillingKey = key;
        } else if (key.codes[0] == KEYCODE_SHIFT) {
            key.iconPreview = null;
            mShiftKey = key;
        }
        return key;
    }

    void setImeOptions(Context context, int options) {
        if (mEnterKey != null) {
            final int drawableId;
            // The no-enter-action flag is kept in the mask, so a flagged field falls to default
            // and shows the plain enter icon.
            switch (options & (EditorInfo.IME_MASK_ACTION |
                    EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
                case EditorInfo.IME_ACTION_GO:
                    drawableId = R.drawable.kbd_go_key;
                    break;
                case EditorInfo.IME_ACTION_NEXT:
                    drawableId = R.drawable.kbd_next_key;
                    break;
                case EditorInfo.IME_ACTION_SEARCH:
                    drawableId = R.drawable.kbd_search_key;
                    break;
                case EditorInfo.IME_ACTION_SEND:
                    drawableId = R.drawable.kbd_send_key;
                    break;
                case EditorInfo.IME_ACTION_PREVIOUS:
                    drawableId = R.drawable.kbd_previous_key;
                    break;
                default:
                    drawableId = R.drawable.kbd_enter_key;
                    mEnterKey.iconPreview = null;
                    break;
            }

            mEnterKey.icon = ContextCompat.getDrawable(context, drawableId);
            mEnterKey.iconPreview = null;
        }
    }

    void overrideEnterKeyAction(Context context, int customAction) {
        if (mEnterKey != null) {
            // Any other action leaves drawableId at 0 and the current icon unchanged.
            int drawableId = 0;

            if (customAction == ACTION_UNLOCK) {
                drawableId = R.drawable.kbd_unlock_key;
            } else if (customAction == ACTION_SEARCH) {
                drawableId = R.drawable.kbd_search_key;
            }
            if (drawableId > 0) {
                mEnterKey.icon = ContextCompat.getDrawable(context, drawableId);
            }
        }
    }

    void setShiftKeyIcon(Drawable icon) {
        if (mShiftKey != null) {
            mShiftKey.icon = icon;
        }
    }

    void setFillingIcon(Drawable icon) {
        if (mFillingKey != null) {
            mFillingKey.icon = icon;
        }
    }
}
