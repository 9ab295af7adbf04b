package com.landeria.onepassword.control;

/**
 * A selector entry: the key is the stored value, the value is the caption shown to the user.
 */
public class KeyValuePair {
    private final String mKey;
    private final String mValue;

    public KeyValuePair(String key, String value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }
}
