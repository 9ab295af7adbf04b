package com.landeria.onepassword.enums;

import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.utils.AppInternalError;

/**
 * The app's shared enumerations. Several of them are stored or passed by ordinal (noted on each);
 * their declaration order must not change.
 */
public class Enumerations {

    /**
     * Result of a sync, sign-in or setup step. Travels as a Serializable intent extra.
     */
    public enum SyncStatusEnum {
        SUCCESS,
        FAILED,
        CANCELLED,
        RECOVERABLE,
        KNOWN_ERROR,
        INVALID_LOGIN,
        INVALID_CREDENTIALS,
        INVALID_CREDENTIALS_MFA,
        INVALID_SECRET,
        ENCRYPTION_KEY_CHANGED,
        NO_PERMISSIONS,
        VAULT_MISMATCH,
        KEYCHAIN_FOUND,
        KEYCHAIN_NOT_FOUND,
        WI_FI_SERVER_ERROR,
        MIGRATION_READY_TO_PROCEED,
        MIGRATION_ERROR,
        MIGRATION_ALREADY_COMPLETED,
        MIGRATION_REQUIRED_SPACE_NOT_AVAILABLE,
        MFA_MUST_ENABLE,
        MFA_NOT_SUPPORTED,
        INDIVIDUAL_ACCOUNT_ALREADY_ADDED,
        B5_ACCT_DELETED,
        B5_MASTER_ACCT_DELETED,
        B5_ACCT_SUSPENDED,
        B5_ACCT_IN_RECOVERY,
        B5_ACCT_EMAIL_CHANGED,
        B5_DEVICE_DELETED,
        B5_DEVICE_F0R_MASTER_ACCOUNT_DELETED,
        B5_FAILED_DIFFERENT_USER,
        B5_FAILED_UPLOAD_ITEMS,
        B5_REPEAT_SYNC,
        B5_DEPRECATED_API,
        B5_FIREWALL_RULE,
        B5_SERVER_NOT_AVAILABLE,
        B5_SUCCESS_HAS_PACKAGES,
        B5_CREDENTIALS_CONFIRMATION_REQUIRED,
        B5_EMPTY_TRASH_SUCCESS,
        B5_EMPTY_TRASH_FAILED
    }

    /**
     * The kind of a known sync failure. Utils.getSyncStatusEnum(Exception) records the kind of the
     * last recognised failure in sLastSyncErrorEnum; the sync screens then show its message
     * (placeholders %1, %2: the exception name) and DetailedErrorViewerActivity opens its help page.
     */
    public enum SyncErrorEnum {
        ENCRYPTION_KEYS_NOT_FOUND(R.string.SyncErrorEncrKeysNotFoundMsg, R.string.SyncErrorEncrKeysNotFoundUrl),
        NETWORK_ERROR(R.string.SyncErrorNetworkMsg, R.string.SyncErrorNetworkUrl),
        SSL_ERROR(R.string.SyncErrorSslMsg, R.string.SyncErrorSslUrl),
        NO_DISK_SPACE(R.string.SyncErrorNoDiskSpaceMsg, R.string.SyncErrorNoDiskSpaceUrl),
        OUT_OF_MEMORY(R.string.SyncErrorOutOfMemoryMsg, R.string.SyncErrorOutOfMemoryUrl);

        public static SyncErrorEnum sLastSyncErrorEnum;

        private final int mMsgResId;
        private final int mURLResId;

        SyncErrorEnum(int msgResId, int urlResId) {
            mMsgResId = msgResId;
            mURLResId = urlResId;
        }

        public int getMsgResId() {
            return mMsgResId;
        }

        public int getURLResId() {
            return mURLResId;
        }
    }

    /**
     * Which kind of sync the worker runs. The ordinal travels in the worker's input Data.
     */
    public enum SyncTypeEnum {
        SYNC_ALL,
        SYNC_ALL_ACCOUNTS,
        SYNC_ONE_ACCOUNT,
        SYNC_PRIMARY_VAULT_ONLY,
        SYNC_PWD
    }

    /**
     * Where the local keychain is synced. Stored in preferences by ordinal: keep this order.
     */
    public enum KeychainLocationEnum {
        KEYCHAIN_UNKNOWN,
        KEYCHAIN_DROPBOX,
        KEYCHAIN_LOCALLY,
        KEYCHAIN_WIFI
    }

    public enum SetupStatusEnum {
        STATUS_CHOOSE_DROPBOX_LOCAL
    }

    /**
     * Item template (category) kinds. The uuid is the category code an item carries: the OPVault
     * "category" field and the B5 template uuid.
     */
    public enum TemplateTypesEnum {
        LOGIN("001"),
        CCARD("002"),
        SECURE_NOTE("003"),
        IDENTITY("004"),
        PASSWORD("005"),
        DOCUMENT("006"),
        TOMBSTONE("099"),
        SW_LICENSE("100"),
        BANK_ACCT("101"),
        DATABASE("102"),
        DRIVERS_LICENSE("103"),
        OUTDOOR_LICENSE("104"),
        MEMBERSHIP("105"),
        PASSPORT("106"),
        REWARDS("107"),
        SSN_US("108"),
        ROUTER("109"),
        SERVER("110"),
        EMAIL("111"),
        API_CREDENTIAL("112"),
        MEDICAL_RECORD("113"),
        SSH_KEY("114"),
        CRYPTO_WALLET("115");

        private final String mUuid;

        TemplateTypesEnum(String uuid) {
            mUuid = uuid;
        }

        public String getUuid() {
            return mUuid;
        }
    }

    /**
     * How an item screen is opened. Travels as a Serializable intent extra.
     */
    public enum LaunchTypeEnum {
        VIEW,
        EDIT,
        ADD,
        FILLING,
        B5_ASK_FOR_INPUT,
        B5_UPDATE_LOGIN
    }

    /**
     * The kind of control an item property is shown and edited with.
     */
    public enum ItemPropertyTypeEnum {
        TEXT,
        EMAIL,
        PHONE,
        NUMBER,
        DATE,
        LINK,
        COMMENT,
        COMMENT_INLINE,
        CCARD,
        B5_GENERIC_SELECTOR,
        BANK_TYPE,
        SEX,
        WIRELESS_SECURITY_TYPE,
        YESNO,
        AUTH_MTHD,
        SECURITY,
        POP_TYPE,
        COUNTRY,
        DB_TYPE,
        ACCT_TYPE,
        PWD,
        PWD_NO_GENERATOR,
        PWD_B5_NO_GENERATOR,
        PWD_NUMBER,
        PWD_NUMBER_NO_GENERATOR,
        PWD_SSH_PRIVATE_KEY,
        TOTP,
        APP_ID,
        TAGS,
        WEBFORM_EXTENED_FLD_DRIVER,
        ATTACHMENT,
        ADDRESS,
        REFERENCE,
        FILE,
        SSH_KEY,
        SECTION_HEADER,
        UNKNOWN;

        /**
         * The concealed kinds that hold a password (TOTP is concealed but is no password).
         */
        public boolean isPasswordType() {
            return this == PWD
                    || this == PWD_NO_GENERATOR
                    || this == PWD_B5_NO_GENERATOR
                    || this == PWD_NUMBER
                    || this == PWD_NUMBER_NO_GENERATOR
                    || this == PWD_SSH_PRIVATE_KEY;
        }
    }

    /**
     * Kinds of section fields in the item JSON: getValue() is the "k" code written and compared.
     * The types with a custom-field editor can be added by the user; FILE, a B5 feature, only
     * on B5 items.
     */
    public enum FieldTypeEnum {
        TEXT("string", R.string.lbl_Text, true, false),
        PASSWORD("concealed", R.string.lbl_Pwd, true, false),
        EMAIL("email", R.string.lbl_Email, true, false),
        URL("URL", R.string.lbl_Url, true, false),
        PHONE("phone", R.string.lbl_Phone, true, false),
        DATE("date", R.string.lbl_Date, true, false),
        MONTH_YEAR("monthYear", R.string.lbl_MonthYear, true, false),
        ADDRESS("address", R.string.lbl_Address, true, false),
        OTP("otp", R.string.lbl_OneTimePassword, true, false),
        FILE("file", R.string.lbl_File, true, true),
        MENU("menu", R.string.lbl_Menu, false, false),
        SEX("gender", R.string.lbl_Sex, false, false),
        CCARD("cctype", R.string.lbl_CardType, false, false),
        NUMBER("number", R.string.lbl_Number, false, false),
        REFERENCE("reference", R.string.lbl_Reference, false, false),
        SSH_KEY("sshKey", R.string.lbl_SshKey, false, false);

        private final String mValue;
        private final int mLabelResId;
        private final boolean mCanBeAdded;
        private final boolean mIsB5Feature;
        private String mLabelStr;

        FieldTypeEnum(String value, int labelResId, boolean canBeAdded, boolean isB5Feature) {
            mValue = value;
            mLabelResId = labelResId;
            mCanBeAdded = canBeAdded;
            mIsB5Feature = isB5Feature;
        }

        public String getValue() {
            return mValue;
        }

        public int getLabelResId() {
            return mLabelResId;
        }

        public String getLabelStr() {
            return mLabelStr;
        }

        /**
         * Keeps the localized label (set by the add-field sheet) and returns this.
         */
        public FieldTypeEnum setLabelStr(String labelStr) {
            mLabelStr = labelStr;
            return this;
        }

        public boolean isB5Feature() {
            return mIsB5Feature;
        }

        public boolean supportsAddingField(boolean isB5Item) {
            return mCanBeAdded && (isB5Item || !mIsB5Feature);
        }
    }

    /**
     * Items of the field popup menu. Used as the index into R.menu.popup_menu: the menu's items
     * must be in this order.
     */
    public enum PopupMenuEnum {
        COPY,
        REVEAL,
        LARGETYPE,
        EMAIL,
        PHONE,
        LOGIN,
        LAUNCH_DOCUMENT,
        REMOVE_DOCUMENT,
        DOWNLOAD_FILE
    }

    /**
     * Item list sort orders. Stored in preferences by ordinal and listed in this order by the
     * sorting sheet: keep this order.
     */
    public enum SortingType {
        TITLE(R.string.sorting_title, false),
        CATEGORY(R.string.sorting_category, false),
        WEBSITE(R.string.sorting_website, false),
        FAVORITE(R.string.sorting_favorite, true),
        DATE_MODIFIED(R.string.sorting_date_modified, true),
        DATE_CREATED(R.string.sorting_date_created, true),
        PASSWORD_STRENGTH(R.string.sorting_password_strength, false);

        private final int mLabelResId;
        private final boolean mDefaultDescending;

        SortingType(int labelResId, boolean defaultDescending) {
            mLabelResId = labelResId;
            mDefaultDescending = defaultDescending;
        }

        public int getLabelResId() {
            return mLabelResId;
        }

        /**
         * The direction a newly picked sort starts with: favorites first, newest first.
         */
        public boolean isDefaultDescending() {
            return mDefaultDescending;
        }
    }

    /**
     * How a multi-factor code is delivered. Passed between screens by ordinal.
     */
    public enum MFACodeType {
        TOTP(R.string.MFATotpMsg),
        EMAIL(R.string.MFAEmailMsg);

        private final int mMessageResId;

        MFACodeType(int messageResId) {
            mMessageResId = messageResId;
        }

        /**
         * The prompt above the digit boxes; %1 is the digit count text.
         */
        public int getMessageResId() {
            return mMessageResId;
        }

        public static MFACodeType getCodeType(int ordinal) {
            return values()[ordinal];
        }
    }

    /**
     * name() is the HTTP method.
     */
    public enum HttpRequestTypesEnum {
        GET,
        POST,
        PUT,
        PATCH,
        DELETE
    }

    public enum ValidationResultEnum {
        VALIDATION_OK,
        VALIDATION_FAILED,
        PWD_CHANGED
    }

    /**
     * Stages of the unlock screen, each with the message shown in the password field.
     */
    public enum LoginStageEnum {
        LOGIN_READY_TO_ENTER_PWD(R.string.MasterPwdHint),
        LOGIN_VALIDATING(R.string.ValidatingPwdMsg),
        LOGIN_VALIDATED_OK(R.string.PwdValidatedMsg),
        LOGIN_VALIDATION_FAILED(R.string.InvalidPwdSimpleMsg),
        LOGIN_LAST_ATTEMPT(R.string.LastLoginAttemptMsg),
        LOGIN_EXITING_APP(R.string.ExitingAppMsg);

        public final int hintResId;

        LoginStageEnum(int hintResId) {
            this.hintResId = hintResId;
        }
    }

    /**
     * Watchtower alert kinds with their title, description and colour. The EXPIRED and
     * EXPIRING_SOON descriptions take the item name (%1$s) and the date (%2$s).
     */
    public enum WatchtowerAlertEnum {
        COMPROMISED_LOGIN(R.string.wt_compromised_login_title, R.string.wt_compromised_login_desc, R.color.wt_alert_red),
        VULNERABLE_PASSWORD(R.string.wt_vulnerable_password_title, R.string.wt_vulnerable_password_desc, R.color.wt_alert_red),
        WEAK_PASSWORD(R.string.wt_weak_password_title, R.string.wt_weak_password_desc, R.color.wt_alert_orange),
        UNSECURED_WEBSITE(R.string.wt_unsecured_website_title, R.string.wt_unsecured_website_desc, R.color.wt_alert_orange),
        INACTIVE_2FA(R.string.wt_inactive_2fa_title, R.string.wt_inactive_2fa_desc, R.color.wt_alert_blue),
        EXPIRED(R.string.wt_expired_title, R.string.wt_expired_desc, R.color.wt_alert_red),
        EXPIRING_SOON(R.string.wt_expiring_soon_title, R.string.wt_expiring_soon_desc, R.color.wt_alert_orange);

        private final int mTitleResId;
        private final int mDescriptionResId;
        private final int mColorId;

        WatchtowerAlertEnum(int titleResId, int descriptionResId, int colorId) {
            mTitleResId = titleResId;
            mDescriptionResId = descriptionResId;
            mColorId = colorId;
        }

        public int getTitleResId() {
            return mTitleResId;
        }

        public int getDescriptionResId() {
            return mDescriptionResId;
        }

        public int getColorId() {
            return mColorId;
        }
    }

    /**
     * Extra actions offered in the autofill credential picker.
     */
    public enum AutofillActionType {
        SEARCH,
        CREATE_NEW_ITEM,
        GET_SMS_TOTP
    }

    /**
     * B5 account billing status; the constant is the server's one-letter status.
     */
    public enum BillingStatusEnum {
        TRIAL("T", "BillingStatusTrial", R.string.BillingStatusTrial),
        ACTIVE("A", "BillingStatusActive", R.string.BillingStatusActive),
        LAPSED("L", "BillingStatusLapsed", R.string.BillingStatusLapsed),
        CANCELLED("C", "BillingStatusCancelAtPeriodEnd", R.string.BillingStatusCancelAtPeriodEnd),
        FROZEN("F", "BillingStatusFrozen", R.string.BillingStatusFrozen);

        private final String mStatusConstant;
        private final String mName;
        private final int mDescriptionResId;

        BillingStatusEnum(String statusConstant, String name, int descriptionResId) {
            mStatusConstant = statusConstant;
            mName = name;
            mDescriptionResId = descriptionResId;
        }

        public String getStatusConstant() {
            return mStatusConstant;
        }

        public String getName() {
            return mName;
        }

        public int getDescriptionResId() {
            return mDescriptionResId;
        }

        /**
         * Maps a status letter to its constant, ignoring case. Null, empty or unknown input
         * throws AppInternalError.
         */
        public static BillingStatusEnum getBillingStatusForConstant(String statusConstant) throws AppInternalError {
            if (TextUtils.isEmpty(statusConstant)) {
                throw new AppInternalError("getBillingStatusForConstant, status constant is null or empty !");
            }
            for (BillingStatusEnum status : values()) {
                if (statusConstant.equalsIgnoreCase(status.getStatusConstant()))
                    return status;
            }
            throw new AppInternalError("getBillingStatusForConstant: Unknown status \"" + statusConstant + "\"");
        }
    }

    /**
     * B5 account state; getValue() is the server's "accountState" letter.
     */
    public enum AccountStateEnum {
        ACTIVE("A"),
        SUSPENDED("S");

        private final String mValue;

        AccountStateEnum(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * Keyboards named by a template field's inputTraits "keyboard" value.
     */
    public enum KeyboardTypeEnum {
        TEXT("default"),
        EMAIL("emailAddress"),
        URL("URL"),
        NAME_PHONE("namePhonePad"),
        NUMBER_PAD("numberPad"),
        NUMBER_AND_PUNCTUATION("numbersAndPunctuation");

        private final String mValue;

        KeyboardTypeEnum(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }
}
