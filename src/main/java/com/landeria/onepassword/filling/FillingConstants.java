/*
 * Shared string keys for the extras and bundle entries passed between the filling screens, plus
 * fixed values for two auth types, a saving id and the names of a details section and its fields.
 */
package com.landeria.onepassword.filling;

public class FillingConstants {
    public static final String FILL_REQUEST_ID = "fillRequestId";
    /**
     * Key of the Bundle extra from which FillingBaseActivity reads the window bounds.
     */
    public static final String FILLING_DATA = "fillingData";
    /**
     * Key of a Rect inside the FILLING_DATA bundle, read only on ChromeOS with a hardware
     * keyboard.
     */
    public static final String FILLING_WINDOW_BOUNDS = "fillingWindowBounds";
    public static final String RESULT_RECEIVER = "resultReceiver";

    public static final String IS_AUTOFILL_SAVE_REQUEST = "isAutofillSaveRequest";
    public static final String ALLOW_AUTOFILL_FROM_SMS = "allowAutofillFromSms";

    /**
     * Each node comes with a hash key and an id key, except OTP, whose second key is OTP_NODE.
     */
    public static final String USERNAME_NODE_HASH = "usernameNodeHash";
    public static final String USERNAME_NODE_ID = "usernameNodeId";
    public static final String PASSWORD_NODE_HASH = "passwordNodeHash";
    public static final String PASSWORD_NODE_ID = "passwordNodeId";
    public static final String CONFIRM_PASSWORD_NODE_HASH = "confirmPasswordNodeHash";
    public static final String CONFIRM_PASSWORD_NODE_ID = "confirmPasswordNodeId";
    public static final String OTP_NODE_HASH = "otpNodeHash";
    public static final String OTP_NODE = "otpNode";

    public static final String APP_NAME = "appName";
    public static final String URL_NODE_HASH = "urlNodeHash";
    public static final String SHOW_SAVE_AS_NEW_ITEM = "showSaveAsNewItem";
    public static final String ALLOW_MANUAL_FILLING = "allowManualFilling";

    public static final String AUTOFILL_AUTH_TYPE = "autofill://login";
    public static final String ACCESSIBILITY_AUTH_TYPE = "accessibility://login";

    public static final String PRIMARY_VAULT_SAVING_UUID = "-1";

    public static final String SECTION_DETAILS_NAME = "SolsaLin_Details";
    public static final String FIELD_DISPLAY_NAME = "SolsaLin_DisplayName";
    public static final String FIELD_DISPLAY_PIC = "SolsaLin_DisplayPic";
}
