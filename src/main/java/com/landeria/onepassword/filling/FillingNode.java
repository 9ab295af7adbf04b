/*
 * Describes one view node by its class name, hint, resource id name, content description and input
 * type. From these it derives whether the node is an EditText and whether its input type is a
 * password variation.
 */
package com.landeria.onepassword.filling;

import android.text.InputType;

public abstract class FillingNode {
    private static final String EDIT_TEXT_CLASS_NAME = "android.widget.EditText";

    private String mHintText;
    private String mResourceIdName;
    private String mClassName;
    private String mContentDescription;
    private int mInputType;

    protected FillingNode(String className, String hintText, String resourceIdName, CharSequence contentDescription, int inputType) {
        mClassName = className;
        mHintText = hintText;
        mResourceIdName = resourceIdName;
        // The content description is turned into a String once; null stays null.
        mContentDescription = contentDescription == null ? null : contentDescription.toString();
        mInputType = inputType;
    }

    String getHintText() {
        return mHintText;
    }

    String getResourceIdName() {
        return mResourceIdName;
    }

    public void setInputType(int inputType) {
        mInputType = inputType;
    }

    public int getInputType() {
        return mInputType;
    }

    public String getContentDescription() {
        return mContentDescription;
    }

    public boolean isEditable() {
        // Exact class-name match, so a node that reports the name of an EditText subclass is not
        // editable.
        return EDIT_TEXT_CLASS_NAME.equals(mClassName);
    }

    public boolean isPasswordField() {
        // AutoFill input_type can be "textPassword" or "textWebPassword"
        int value = mInputType & InputType.TYPE_MASK_VARIATION;
        // Only the variation bits are compared. TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD
        // (0x81) masks to 0x80 and matches, while a numeric password (0x12) masks to 0x10 and does
        // not.
        return (value == InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || (value == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
    }
}
