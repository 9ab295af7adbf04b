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

    /**
     * Adapters that print their items show the caption.
     */
    @Override
    public String toString() {
        return mValue;
    }
}
