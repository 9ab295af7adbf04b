/*
 * Wraps a JSON object describing how a field's text input behaves (capitalization, correction and
 * keyboard kind) and answers which kind of keyboard the field expects by comparing the keyboard
 * string with enum values.
 */
package com.landeria.onepassword.b5.dataobj.templates;

import android.text.TextUtils;

import com.landeria.onepassword.enums.Enumerations;

import org.json.JSONObject;

public class InputTrait {
    private String mAutocapitalization;
    private String mAutocorrection;
    private String mKeyboard;
    private JSONObject mInputTraitsJson;

    /**
     * optString yields "" for missing keys. A null input leaves every field null, so asJson then
     * returns null and the getters return null.
     */
    public InputTrait(JSONObject input) {
        if (input != null) {
            mAutocapitalization = input.optString("autocapitalization");
            mAutocorrection = input.optString("autocorrection");
            mKeyboard = input.optString("keyboard");
            mInputTraitsJson = input;
        }
    }

    public String getAutocapitalization() {
        return mAutocapitalization;
    }

    public String getAutocorrection() {
        return mAutocorrection;
    }

    public String getKeyboard() {
        return mKeyboard;
    }

    /**
     * The emptiness check also covers the null keyboard left by a null input.
     */
    public boolean isKbNumeric() {
        return !TextUtils.isEmpty(mKeyboard) && mKeyboard.equals(Enumerations.KeyboardTypeEnum.NUMBER_PAD.getValue());
    }

    public boolean isEmail() {
        return !TextUtils.isEmpty(mKeyboard) && mKeyboard.equals(Enumerations.KeyboardTypeEnum.EMAIL.getValue());
    }

    public boolean isPhone() {
        return !TextUtils.isEmpty(mKeyboard) && mKeyboard.equals(Enumerations.KeyboardTypeEnum.NAME_PHONE.getValue());
    }

    public boolean isUrl() {
        return !TextUtils.isEmpty(mKeyboard) && mKeyboard.equals(Enumerations.KeyboardTypeEnum.URL.getValue());
    }

    /**
     * True when no keyboard is given, so text is the default. NAME_PHONE makes both isPhone and
     * isText true.
     */
    public boolean isText() {
        return TextUtils.isEmpty(mKeyboard) || mKeyboard.equals(Enumerations.KeyboardTypeEnum.TEXT.getValue()) ||
                mKeyboard.equals(Enumerations.KeyboardTypeEnum.NUMBER_AND_PUNCTUATION.getValue()) || mKeyboard.equals(Enumerations.KeyboardTypeEnum.NAME_PHONE.getValue());
    }

    public JSONObject asJson() {
        return mInputTraitsJson;
    }
}
