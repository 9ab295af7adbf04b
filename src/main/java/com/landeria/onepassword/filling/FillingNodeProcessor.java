package com.landeria.onepassword.filling;

import android.app.assist.AssistStructure;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ViewStructure;
import android.view.accessibility.AccessibilityNodeInfo;

import com.landeria.onepassword.filling.accessibility.AccessibilityNode;
import com.landeria.onepassword.filling.autofill.AutofillNode;
import com.landeria.onepassword.support.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the username, password, confirm password and one-time password fields among the text nodes
 * of a screen. The nodes come from the accessibility service (AccessibilityNodeInfo) or from the
 * autofill service (AssistStructure.ViewNode) and are wrapped as FillingNodes, in screen order.
 */
public class FillingNodeProcessor {
    private static final int FIELD_OTHER = 0;
    private static final int FIELD_USERNAME = 1;
    private static final int FIELD_PASSWORD = 2;
    private static final int FIELD_CONFIRM_PASSWORD = 3;
    private static final int FIELD_OTP = 4;
    private static final int FIELD_IGNORED = 5;

    /**
     * Keywords are matched against the lower-cased text with spaces, '_', '-' and '.' removed, so
     * "One-time code", "one_time_code" and "oneTimeCode" all give "onetimecode".
     */
    private static final String[] OTP_KEYWORDS = {"otp", "onetime", "2fa", "totp", "mfa", "twofactor",
            "verificationcode", "authcode", "authenticationcode", "smscode"};
    private static final String[] PASSWORD_KEYWORDS = {"password", "passwd", "passwort", "pwd", "passphrase"};
    private static final String[] CONFIRM_KEYWORDS = {"confirm", "repeat", "retype", "reenter", "again", "verify"};
    private static final String[] USERNAME_KEYWORDS = {"user", "login", "mail", "account", "identifier"};
    /**
     * Search boxes and browser address bars are never login fields.
     */
    private static final String[] IGNORED_KEYWORDS = {"search", "url", "addressbar", "omnibar", "locationbar", "captcha"};

    /**
     * HTML attributes whose values describe the field.
     */
    private static final String[] HTML_DESCRIBING_ATTRIBUTES = {"name", "id", "autocomplete", "placeholder", "label", "aria-label"};

    private List<FillingNode> mNodes = new ArrayList<>();

    private FillingNode mUsernameNode;
    private FillingNode mPasswordNode;
    private FillingNode mConfirmPasswordNode;
    private FillingNode mOneTimePasswordNode;

    /**
     * @param nodes AccessibilityNodeInfo or AssistStructure.ViewNode objects, in screen order. Other
     *              objects and nulls are skipped.
     */
    public FillingNodeProcessor(Context context, List<?> nodes) {
        if (nodes != null) {
            for (Object node : nodes) {
                if (node instanceof AccessibilityNodeInfo) {
                    AccessibilityNodeInfo nodeInfo = (AccessibilityNodeInfo) node;
                    // AccessibilityNode reads the class name unguarded.
                    if (nodeInfo.getClassName() != null) {
                        mNodes.add(new AccessibilityNode(nodeInfo));
                    }
                } else if (node instanceof AssistStructure.ViewNode) {
                    mNodes.add(new AutofillNode((AssistStructure.ViewNode) node));
                }
            }
        }
    }

    /**
     * Classifies the editable nodes and keeps the fields asked for; the others stay null.
     */
    public void findLoginFields(boolean findUsername, boolean findPassword, boolean findConfirmPassword, boolean findOneTimePassword) {
        mUsernameNode = null;
        mPasswordNode = null;
        mConfirmPasswordNode = null;
        mOneTimePasswordNode = null;

        List<FillingNode> editableNodes = new ArrayList<>();
        List<Integer> fieldTypes = new ArrayList<>();
        for (FillingNode node : mNodes) {
            if (node.isEditable()) {
                editableNodes.add(node);
                fieldTypes.add(getFieldType(node));
            }
        }

        // Passwords in screen order; a field named like "confirm password" is the confirm field.
        List<Integer> passwordIndexes = new ArrayList<>();
        FillingNode passwordNode = null;
        FillingNode confirmPasswordNode = null;
        FillingNode otpNode = null;
        for (int i = 0; i < editableNodes.size(); i++) {
            int type = fieldTypes.get(i);
            if (type == FIELD_PASSWORD) {
                passwordIndexes.add(i);
            } else if (type == FIELD_CONFIRM_PASSWORD && confirmPasswordNode == null) {
                confirmPasswordNode = editableNodes.get(i);
            } else if (type == FIELD_OTP && otpNode == null) {
                otpNode = editableNodes.get(i);
            }
        }

        int passwordIndex = -1;
        if (!passwordIndexes.isEmpty()) {
            passwordIndex = passwordIndexes.get(0);
            passwordNode = editableNodes.get(passwordIndex);
            // Sign-up and change-password forms: the last of several password fields repeats the new
            // password.
            if (confirmPasswordNode == null && passwordIndexes.size() >= 2) {
                confirmPasswordNode = editableNodes.get(passwordIndexes.get(passwordIndexes.size() - 1));
            }
        } else if (confirmPasswordNode != null) {
            // A lone field named "confirm password" is still the password field.
            passwordIndex = editableNodes.indexOf(confirmPasswordNode);
            passwordNode = confirmPasswordNode;
            confirmPasswordNode = null;
        }

        // The username is the nearest username field above the password, then any username field,
        // then the nearest plain text field above the password.
        FillingNode usernameNode = null;
        int searchEnd = passwordIndex >= 0 ? passwordIndex : editableNodes.size();
        for (int i = searchEnd - 1; i >= 0; i--) {
            if (fieldTypes.get(i) == FIELD_USERNAME) {
                usernameNode = editableNodes.get(i);
                break;
            }
        }
        if (usernameNode == null) {
            for (int i = 0; i < editableNodes.size(); i++) {
                if (fieldTypes.get(i) == FIELD_USERNAME) {
                    usernameNode = editableNodes.get(i);
                    break;
                }
            }
        }
        if (usernameNode == null && passwordIndex > 0) {
            for (int i = passwordIndex - 1; i >= 0; i--) {
                if (fieldTypes.get(i) == FIELD_OTHER) {
                    usernameNode = editableNodes.get(i);
                    break;
                }
            }
        }

        mUsernameNode = findUsername ? usernameNode : null;
        mPasswordNode = findPassword ? passwordNode : null;
        mConfirmPasswordNode = findConfirmPassword ? confirmPasswordNode : null;
        mOneTimePasswordNode = findOneTimePassword ? otpNode : null;

        LogUtils.logMsg("FillingNodeProcessor: " + editableNodes.size() + " editable of " + mNodes.size() + " nodes;"
                + " username:" + (mUsernameNode != null) + " password:" + (mPasswordNode != null)
                + " confirm:" + (mConfirmPasswordNode != null) + " otp:" + (mOneTimePasswordNode != null));
    }

    public FillingNode getUsernameNode() {
        return mUsernameNode;
    }

    public FillingNode getPasswordNode() {
        return mPasswordNode;
    }

    public FillingNode getConfirmPasswordNode() {
        return mConfirmPasswordNode;
    }

    public FillingNode getOneTimePasswordNode() {
        return mOneTimePasswordNode;
    }

    /**
     * The browser's address bar among all nodes (editable or not), found by the resource id that
     * KnownBrowsers gives for the package. Null for a package that is not a known browser.
     */
    public FillingNode findUrlNodeForAccessibility(Context context, String packageName) {
        KnownBrowsers.KnownBrowser browser = KnownBrowsers.getKnownBrowser(context, packageName);
        if (browser == null || TextUtils.isEmpty(browser.getUrlFieldIdString())) {
            return null;
        }
        String urlFieldId = browser.getUrlFieldIdString();
        for (FillingNode node : mNodes) {
            if (urlFieldId.equals(node.getResourceIdName())) {
                return node;
            }
        }
        LogUtils.logAccessibilityMsg("No url field \"" + urlFieldId + "\" found for " + packageName);
        return null;
    }

    /**
     * True when the node's HTML element has a type attribute equal to the given type, ignoring case.
     */
    public static boolean matchesHtmlTypeAttribute(AutofillNode node, String type) {
        ViewStructure.HtmlInfo htmlInfo = node.getHtmlInfo();
        if (htmlInfo == null || htmlInfo.getAttributes() == null) {
            return false;
        }
        for (Pair<String, String> attribute : htmlInfo.getAttributes()) {
            if ("type".equalsIgnoreCase(attribute.first) && type.equalsIgnoreCase(attribute.second)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order matters: one-time password names win over password names ("one-time password"), and
     * password input types or names win over username names ("login_password").
     */
    private int getFieldType(FillingNode node) {
        String text = getDescribingText(node);
        boolean isPassword = node.isPasswordField();

        if (!isPassword && containsKeyword(text, IGNORED_KEYWORDS)) {
            return FIELD_IGNORED;
        }
        if (containsKeyword(text, OTP_KEYWORDS)) {
            return FIELD_OTP;
        }
        if (isPassword || containsKeyword(text, PASSWORD_KEYWORDS)) {
            return containsKeyword(text, CONFIRM_KEYWORDS) ? FIELD_CONFIRM_PASSWORD : FIELD_PASSWORD;
        }
        if (containsKeyword(text, USERNAME_KEYWORDS) || isEmailInputType(node.getInputType())
                || (node instanceof AutofillNode && matchesHtmlTypeAttribute((AutofillNode) node, "email"))) {
            return FIELD_USERNAME;
        }
        return FIELD_OTHER;
    }

    /**
     * Hint, resource id and content description, plus the autofill hints and describing HTML
     * attributes of autofill nodes, lower-cased with separators removed.
     */
    private static String getDescribingText(FillingNode node) {
        StringBuilder sb = new StringBuilder();
        appendText(sb, node.getHintText());
        appendText(sb, node.getResourceIdName());
        appendText(sb, node.getContentDescription());
        if (node instanceof AutofillNode) {
            AutofillNode autofillNode = (AutofillNode) node;
            String[] autofillHints = autofillNode.getAutofillHints();
            if (autofillHints != null) {
                for (String hint : autofillHints) {
                    appendText(sb, hint);
                }
            }
            ViewStructure.HtmlInfo htmlInfo = autofillNode.getHtmlInfo();
            if (htmlInfo != null && htmlInfo.getAttributes() != null) {
                for (Pair<String, String> attribute : htmlInfo.getAttributes()) {
                    for (String name : HTML_DESCRIBING_ATTRIBUTES) {
                        if (name.equalsIgnoreCase(attribute.first)) {
                            appendText(sb, attribute.second);
                            break;
                        }
                    }
                }
            }
        }
        return sb.toString().toLowerCase(Locale.ROOT).replaceAll("[\\s_.\\-]", "");
    }

    private static void appendText(StringBuilder sb, String text) {
        if (!TextUtils.isEmpty(text)) {
            // The separator keeps words of different sources from running together.
            sb.append(text).append('|');
        }
    }

    private static boolean containsKeyword(String text, String[] keywords) {
        for (String keyword : keywords) {
            if (text.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEmailInputType(int inputType) {
        if ((inputType & InputType.TYPE_MASK_CLASS) != InputType.TYPE_CLASS_TEXT) {
            return false;
        }
        int variation = inputType & InputType.TYPE_MASK_VARIATION;
        return variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;
    }
}
