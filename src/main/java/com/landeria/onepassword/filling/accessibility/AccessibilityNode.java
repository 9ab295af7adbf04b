/*
 * Wraps an AccessibilityNodeInfo as a FillingNode: it hands the base class the class name, hint,
 * short view id, content description and input type, and keeps the original node available through
 * its getter.
 */
package com.landeria.onepassword.filling.accessibility;

import android.os.Build;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import com.landeria.onepassword.filling.FillingNode;

import java.util.regex.Pattern;

public class AccessibilityNode extends FillingNode {
    private AccessibilityNodeInfo mAccessibilityNodeInfo;
    public AccessibilityNode(AccessibilityNodeInfo node) {
        super(node.getClassName().toString(), getHintText(node), stripPackageNameFromResourceName(node), node.getContentDescription(), node.getInputType());
        mAccessibilityNodeInfo = node;
    }

    public AccessibilityNodeInfo getAccessibilityNodeInfo() {
        return mAccessibilityNodeInfo;
    }

    /**
     * Hint text is read only on API 26 (O) and later; on older versions, or when the node has no
     * hint, null is returned.
     */
    private static String getHintText(AccessibilityNodeInfo node) {
        String hint = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence cs = node.getHintText();
            if (cs != null) {
                hint = cs.toString();
            }
        }

        return hint;
    }

    /**
     * Drops the "<package>:id/" prefix, so "com.example:id/password" becomes "password". If either
     * the package name or the id is empty, the id is returned unchanged and may be null.
     */
    private static String stripPackageNameFromResourceName(AccessibilityNodeInfo node) {
        CharSequence packageName = node.getPackageName();
        String id = node.getViewIdResourceName();
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(id)) {
            // The greedy ".+" with replaceFirst removes everything up to the last ":id/" in the
            // name.
            Pattern p = Pattern.compile(".+:id/");
            id = p.matcher(id).replaceFirst("");
        }

        return id;
    }
}
