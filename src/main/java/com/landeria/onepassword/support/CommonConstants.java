/*
 * Collects the string keys, token and broadcast action values, file and path names, request and
 * result codes, size limits, timing values and crypto parameters that several classes share, all
 * as fields of one interface. Every field of an interface is implicitly public, static and final.
 * Classes either implement the interface to use the names unqualified or refer to them through it.
 * Primitive and String fields set from constant expressions are compile-time constants, which the
 * compiler copies into each class that uses them, so changing one means recompiling every user.
 * The two Charset fields and the byte array are not such constants; they are created once, when
 * the interface is initialized.
 */
package com.landeria.onepassword.support;

import java.nio.charset.Charset;

/*
 * Constants holds data used by multiple classes
*/
public interface CommonConstants {

    /**
     * Nested enums in an interface are implicitly static; values() returns these seven in
     * declaration order and ordinal() follows that position, so inserting or reordering entries
     * changes the ordinal of later ones.
     */
    enum ActionType {ARCHIVE, FAVORITE, UNFAVORITE, BROWSE, COPY, EDIT, RESTORE}

    String TITLE = "title";
    String URL = "url";
    String URL_STRING = "urlString";
    /**
     * Most token values wrap a name in _% and %_; changing a value's text alters every string
     * comparison made against it, while renaming the constant alone does not.
     */
    String TOKEN = "_%TOKEN%_";
    String UNDEFINED_TOKEN = "_%UNDEFINED%_";
    /**
     * Unlike its neighbours, this value has no _% %_ wrapping.
     */
    String NEW_ITEM_TOKEN = "NEW_ITEM_TOKEN";
    String NEW_DOCUMENT_CREATED_TOKEN = "_%NEW_DOCUMENT_CREATED_TOKEN%_";
    String TOKEN_PWD = "_%PASSWORD_TOKEN%_";
    String TOKEN_ACCOUNT_UUID = "_%TOKEN_ACCOUNT_UUID%_";
    String TOKEN_ACCOUNT_NEW_EMAIL = "_%TOKEN_ACCOUNT_NEW_EMAIL%_";
    String TOKEN_RESOLUTION_SUCCESS = "_%SERVICE_RESOLVED%_";
    String TOKEN_RESOLUTION_FAILED = "_%FALIED_RESOLUTION%_";
    /**
     * This value begins with the whole TOKEN_RESOLUTION_FAILED text, so a prefix or contains check
     * for that token also matches this one; only an equality check tells them apart.
     */
    String TOKEN_RESOLUTION_FAILED_ERR_CODE = "_%FALIED_RESOLUTION%_ERR_CODE%_";
    String TOKEN_CONFIRM_MERGE = "_%TOKEN_CONFIRM_MERGE%_";
    String TOKEN_REJECT_MERGE = "_%TOKEN_REJECT_MERGE%_";
    String TOKEN_PWD_VALIDATED = "_%PASSWORD_VALIDATED_TOKEN%_";
    String TOKEN_PWD_CANCEL = "_%PWD_CANCEL_TOKEN%_";
    String TOKEN_SECRET = "_%SECRET_TOKEN%_";
    String TOKEN_SECRET_CANCEL = "_%SECRET_CANCEL_TOKEN%_";
    String TOKEN_MFA_FALLBACK_METHOD = "_%TOKEN_MFA_FALLBACK_METHOD%_";
    String TOKEN_TASK_CONTINUE = "_%TOKEN_TASK_CONTINUE%_";
    String TOKEN_TASK_CANCEL = "_%TOKEN_TASK_CANCEL%_";
    String TOKEN_LAUNCH_TYPE = "_%TOKEN_LAUNCH_TYPE%_";
    String TOKEN_DATA_DUO_AUTH_URL = "_%TOKEN_DATA_DUO_AUTH_URL%_";
    String TOKEN_DATA_DUO_HOST = "_%TOKEN_DATA_DUO_HOST%_";
    String TOKEN_DATA_DUO_SIG_REQUEST = "_%TOKEN_DATA_DUO_SIG_REQUEST%_";
    String TOKEN_DATA_TOTP_DIGITS_NO = "_%TOKEN_DATA_TOTP_DIGITS_NO%_";
    String TOKEN_SERVER_URL = "_%TOKEN_SERVER_URL%_";
    String TOKEN_SIG_RESPONSE = "_%TOKEN_SIG_RESPONSE%_";
    String TOKEN_ALL_ITEMS = "_%ALL_ITEMS%_";
    String TOKEN_WEBAUTHN_CHALLENGE = "_%TOKEN_WEBAUTHN_CHALLENGE%_";
    String TOKEN_WEBAUTHN_RPID = "_%TOKEN_WEBAUTHN_RPID%_";
    String TOKEN_WEBAUTHN_KEY_HANDLES = "_%TOKEN_WEBAUTHN_KEY_HANDLES%_";
    String TOKEN_WEBAUTHN_RESPONSE = "_%WEBAUTHN_RESPONSE%_";
    String TOKEN_WEB_VIEW_NAVIGATION_PATH = "_%TOKEN_WEB_VIEW_NAVIGATION_PATH%_";
    String TOKEN_ASK_FOR_MERGE = "_%ASK_FOR_MERGE_TOKEN%_";
    String TOKEN_METHOD_TYPE = "_%TOKEN_METHOD_TYPE%_";
    String IGNORE_DELAY_TOKEN = "_%IGNORE_DELAY_TOKEN%_";
    String UNKNOWN_VALUE_STRING = "UNKNOWN_VALUE";
    String NEW_KEYCHAIN_PATH = "NEW_KEYCHAIN_PATH";
    String PACKAGE_NAME = "packageName";
    String HTML_ACTION = "htmlAction";
    String KEYCHAIN_FILE_LOCATION = "keychainFileLocation";
    String INITIAL_DATA_LOAD = "INITIAL_DATA_LOAD";
    String SHOW_EXTENDED_FIELDS = "SHOW_EXTENDED_FIELDS";
    String FOLDERS_BAND = "FOLDERS";
    String SKIP_ENTRY_ANIMATION = "SKIP_ENTRY_ANIMATION";
    String SELECTED_ITEM_UUID = "SELECTED_ITEM_UUID";
    String SELECTED_CATEGORY = "SELECTED_CATEGORY";
    String SELECTED_LEFT_MENU_ITEM = "SELECTED_LEFT_MENU_ITEM";
    String SELECTED_URL = "SELECTED_URL";
    String SHOW_ITEM_REQUEST = "SHOW_ITEM_REQUEST";
    String MASTER_PWD = "MASTER_PWD";
    String IGNORE_LOCKING = "IGNORE_LOCKING";
    String FILE_UPLOAD_STATUS = "FILE_UPLOAD_STATUS";
    String SYNC_STATUS_ENUM = "SYNC_STATUS_ENUM";
    String FRAG_TO_SHOW = "FRAG_TO_SHOW";
    String INVOKED_FROM_SETTINGS_TOKEN = "INVOKED_FROM_SETTINGS_TOKEN";
    String CREATE_NEW_KEYCHAIN = "CREATE_NEW_KEYCHAIN";
    String TEMPLATE_UUID = "TEMPLATE_UUID";
    /**
     * The value text differs from the constant name, so searching stored data or logs by the name
     * will not find it.
     */
    String LAUNCH_INIT_SYNC_SCREEN_AUTH_ONLY = "AUTHENTICATION_ONLY";
    String VERSION_CODE = "VERSION_CODE";

    /**
     * Broadcast values serve as intent action strings, and an Android intent filter matches an
     * action by exact string equality, so sender and receiver must use the same constant.
     */
    String BROADCAST_SYNC_STOPPED = "_%BROADCAST_SYNC_STOPPED%_";
    String BROADCAST_EXIT_APP = "_%BROADCAST_EXIT_APP%_";
    String BROADCAST_REPLACE_FRAG = "_%BROADCAST_REPLACE_FRAGMENT%_";
    String BROADCAST_RELOAD_ITEM_FRAG = "_%BROADCAST_RELOAD_ITEM_FRAG%_";
    /**
     * As with LAUNCH_INIT_SYNC_SCREEN_AUTH_ONLY, the value text here does not match the constant
     * name.
     */
    String BROADCAST_REQUIRED_VALUE_PROVIDED = "_%BROADCAST_MASTER_PWD_PROVIDED%_";
    String BROADCAST_EMAIL_CODE_DIGITS_PROVIDED = "_%BROADCAST_EMAIL_CODE_DIGITS_PROVIDED%_";
    String BROADCAST_DUO_PROVIDED = "_%BROADCAST_DUO_PROVIDED%_";
    String BROADCAST_DUO_RESPONSE_RECEIVED = "_%BROADCAST_DUO_RESPONSE_RECEIVED%_";
    String BROADCAST_REFRESH_VIEW = "_%BROADCAST_REFRESH_VIEW%_";
    String BROADCAST_CLOSE_QA_WINDOW = "_%BROADCAST_CLOSE_QA_WINDOW%_";
    String BROADCAST_ASK_FOR_INPUT_SYNC = "_%BROADCAST_ASK_FOR_INPUT_SYNC%_";
    String BROADCAST_ASK_FOR_EMAIL_CODE_DIGITS = "_%BROADCAST_ASK_FOR_EMAIL_CODE_DIGITS%_";
    String BROADCAST_LAUNCH_DUO_PAGE = "_%LAUNCH_DUO_PAGE%_";
    String BROADCAST_ASK_FOR_WEBAUTHN = "_%BROADCAST_ASK_FOR_WEBAUTHN%_";
    String BROADCAST_SHOW_EXTENDED_FLDS = "_%BROADCAST_SHOW_EXTENDED_FLDS%_";
    String BROADCAST_REMOVE_PRIMARY_VAULT = "_%BROADCAST_REMOVE_PRIMARY_VAULT%_";
    String BROADCAST_LOAD_SETTINGS_FRAG = "_%BROADCAST_LOAD_SETTINGS_FRAG%_";
    String BROADCAST_REFRESH_BULLETIN_SERVICE = "_%BROADCAST_REFRESH_BULLETIN_SERVICE%_";
    String BROADCAST_SET_CONTROLS_MENU = "_%BROADCAST_SET_CONTROLS_MENU%_";
    String BROADCAST_SYNC_STARTED = "_%BROADCAST_SYNC_STARTED%_";
    String BROADCAST_WATCHTOWER_COMPROMISED_ITEMS = "_%BROADCAST_WATCHTOWER_COMPROMISED_ITEMS%_";
    String BROADCAST_SYNC_CANCELLED = "_%BROADCAST_SYNC_CANCELLED%_";
    String BROADCAST_APP_GOES_TO_BACKGROUND = "_%BROADCAST_APP_GOES_TO_BACKGROUND%_";
    String BROADCAST_DISMISS_ERROR_DIALOG = "_%BROADCAST_DISMISS_ERROR_DIALOG%_";

    /**
     * These values differ from the refresh, sync-started and sync-stopped actions above, so a
     * receiver registered for one set does not get broadcasts sent with the other.
     */
    String BROADCAST_B5_REFRESH_VIEW = "_%BROADCAST_REFRESH_B5_VIEW%_";
    String BROADCAST_B5_SYNC_STARTED = "_%BROADCAST_B5_SYNC_STARTED%_";
    String BROADCAST_B5_SYNC_STOPPED = "_%BROADCAST_B5_SYNC_STOPPED%_";

    String VAULT_ID = "vaultId";
    String VAULT_UUID = "VAULT_UUID";
    String VAULT_IMAGE_RES_ID = "vault_image_res_id";

    String CUSTOM_HOST_DUO_AUTH = "mfa";

    // file delivery
    String FILE_UPLOAD_DATA = "FILE_UPLOAD_DATA";
    String FILE_UPLOAD_ACTION_FINISH = "FILE_UPLOAD_ACTION_FINISH";
    // sync operation
    String SYNC_ACTION_FINISH = "SYNC_ACTION_FINISH";
    String SYNC_DATA = "SYNC_DATA";

    String ITEM_UUID = "itemUuid";

    String DIAGNOSTIC_REPORT_FILENAME_PREFIX = "Android_Diagnostic_Report";

    // file paths
    String CONTENTS_FILE = "contents.js";
    String OPV_PROFILE_NAME = "profile.js";
    String ATTACHMENTS_FOLDER_1PASS = "a";
    String ATTACHMENTS_DEFAULT_FOLDER_1PASS = "default";
    String ATTACHMENTS_FILES_FOLDER_1PASS = "files";
    /**
     * Built from the three names above, this resolves to /a/default/files; because it is a
     * constant expression, it is still a compile-time constant.
     */
    String ATTACHMENTS_FOLDER_SUBPATH_1PASS = "/" + ATTACHMENTS_FOLDER_1PASS + "/" + ATTACHMENTS_DEFAULT_FOLDER_1PASS + "/" + ATTACHMENTS_FILES_FOLDER_1PASS;
    String ENC_KEYS_1PASS = "encryptionKeys.js";
    String PASSWORD_KEYS_FILE = "1password.keys";
    String INSTALLATION_FILE_NAME = "INSTALLATION";
    String DR_APP_LOG_FILENAME = "LAST_DR_APP_LOG";
    String DR_SYNC_LOG_FILENAME = "LAST_DR_SYNC_LOG";
    /**
     * A value that begins with a slash can be appended directly to a parent path that lacks a
     * trailing one; bare names such as DATA_FOLDER_1PASS or FILES_UPLOAD_ROOT_DIR need a separator
     * added.
     */
    String EMERGENCY_KIT_DIR = "/emergency_kit";
    String APPS_DIR = "/Apps";
    String DATA_FOLDER_1PASS = "data";
    /**
     * Resolves to /data/default.
     */
    String DATA_DEFAULT_FOLDER_SUBPATH_1PASS = "/" + DATA_FOLDER_1PASS + "/default";
    String DATA_FILE_EXT_1PASS = ".1password";
    String ICONS_DIR = "/icons";
    String VAULT_ICONS_DIR = "/vault_icons";
    String ATTACHMENT_DIR = "/attachments";
    String TEMP_DIR = "/temp";
    /**
     * Equals BACKUP_ROOT_DIR_NAME with a slash on each side, but it is written as its own literal,
     * so changing one does not change the other.
     */
    String BACKUP_ROOT_DIR = "/1PasswordExports/";
    String BACKUP_ROOT_DIR_NAME = "1PasswordExports";
    String BACKUP_OP_VAULT_NAME = "1Password.opvault";
    String ICONS_RESOURCES_DIR = "icons_binary";
    String FILES_UPLOAD_ROOT_DIR = "filesToUpload";
    String FILES_SAVE_ROOT_DIR = "filesToSave";
    String ATTACHMENT_MIGRATION_DIR = "attachmentsMigration";
    String FOLDERS_OPV = "folders.js";

    // local path prefix
    String LOCAL_PATH_PREFIX = "/storage/emulated/0/";

    String DATAFILE_FOLDER_NAME_OPV = "OPVSYNC";
    /**
     * The value ends with a space, so any text appended to it is separated from the name by that
     * space.
     */
    String BACKUP_FOLDER_NAME = "1Password ";


    // keychain file
    String KEYCHAIN_DEFAULT_PATH = "/1Password/1Password.agilekeychain";
    /**
     * This equals APPS_DIR followed by KEYCHAIN_DEFAULT_PATH, and the next line follows the same
     * layout ending in KEYCHAIN_FILE_EXT_OPV; both are literals, so editing APPS_DIR or the
     * extensions leaves them unchanged.
     */
    String KEYCHAIN_DEFAULT_PATH_FOR_CREATE_NEW = "/Apps/1Password/1Password.agilekeychain";
    String KEYCHAIN_DEFAULT_PATH_OPV = "/Apps/1Password/1Password.opvault";
    String KEYCHAIN_FILE_EXT_1PASS = ".agilekeychain";
    String KEYCHAIN_FILE_EXT_1PASS_LEGACY = ".legacyagilekeychain";
    /**
     * This value starts with a slash and DATAFILE_DEFAULT_OPV does not, so the two must be joined
     * to a folder path differently.
     */
    String DATAFILE_DEFAULT_1PASS = "/1Password.agilekeychain";
    String DATAFILE_FOLDER_NAME = "1Password";
    String KEYCHAIN_FILE_EXT_OPV = ".opvault";
    String LOCAL_STORAGE_VAULT_LIST = "Local STORAGE vault list";
    String LOCAL_STORAGE_VAULT_SELECTED = "Local storage selected vault";
    String DATAFILE_DEFAULT_OPV = "1Password.opvault";
    String VAULT_NAME = "VAULT_NAME";

    // Dropbox sync
    int DROPBOX_RETRY_INTERVAL = 300;
    /**
     * Three attempts means the first try plus at most two more.
     */
    int DROPBOX_MAX_ATTEMPTS_PER_REQUEST = 3;
    String DROPBOX_SETTINGS_FILE = ".ws.agile.1Password.settings";
    int ITERACTIONS_COMM = 1000;

    // custom schemes
    String CUSTOM_SCHEME_ONEPASSWORD = "onepassword";
    String CUSTOM_SCHEME_ONEPASSWORD7 = "onepassword7";
    String CUSTOM_SCHEME_ONEPASSWORD_HELP = "onepassword-help";

    // custom hosts
    String CUSTOM_HOST_REPORT = "report";
    String CUSTOM_HOST_DIAGNOSTICS_REPORT = "diagnostics";
    /**
     * Entries named CUSTOM_QUERY are query parameter names, not hosts. The item and vault keys for
     * notifications, itemUUID and vaultUUID, differ only in case or wording from ITEM_UUID and
     * VAULT_UUID. String keys are case-sensitive, so each must be read with the exact one it was
     * written with.
     */
    String CUSTOM_QUERY_REFERENCE_KEY = "reference";
    String CUSTOM_QUERY_WATCHTOWER_NOTIFICATION_VAULT_UUID = "vaultUUID";
    String CUSTOM_QUERY_WATCHTOWER_NOTIFICATION_ITEM_UUID = "itemUUID";
    String CUSTOM_QUERY_WATCHTOWER_NOTIFICATION_COUNT = "count";
    String CUSTOM_QUERY_LEGACY_DUO_RESPONSE = "duoSigResponse";
    String CUSTOM_HOST_OP8_STANDALONE_MIGRATION = "migrateStandalone";
    String CUSTOM_HOST_TEAM_ACCOUNT = "team-account";
    String CUSTOM_HOST_NOTIFICATION_COMPROMISED_LIST = "notification-compromised-list";
    String CUSTOM_HOST_NOTIFICATION_COMPROMISED_ITEM = "notification-compromised-item";
    String CUSTOM_QUERY_DUO_V4_CODE = "code";
    String CUSTOM_QUERY_DUO_V4_STATE = "state";
    String DUO_V4_CODE_RESPONSE = "_%DUO_V4_CODE_RESPONSE%_";
    String WEB_VIEW_NAVIGATION_PATH_PROFILE = "/profile";

    // items
    String LOCATION = "location";
    String NOTES = "notesPlain";
    String CREDIT_CARD_NUM = "ccnum";
    String DESIGNATION = "designation";
    String INPUT_TRAITS_FLD_NAME = "inputTraits";
    String EMAIL = "email";
    String HINT = "HINT";
    String ITEM_TAGS_KEY = "tags";
    /**
     * This value is identical to B5_MIGRATION_INFO_UUID_PREFIX, so a UUID starting with it matches
     * both prefixes.
     */
    String ITEM_MIGRATION_UUID_PREFIX = "1password_migration_information_";

    String B5_MIGRATION_INFO_UUID_PREFIX = "1password_migration_information_";

    // item json field names
    String ITEM_URLS_JSON_KEY = "URLs";
    String ITEM_URLS_AGK_LABEL_KEY = "label";
    String ITEM_URLS_AGK_VALUE_KEY = "url";
    /**
     * The short keys l and u are different strings from label and url above, so a lookup with one
     * pair does not find entries written with the other.
     */
    String ITEM_URLS_LABEL_KEY = "l";
    String ITEM_URLS_VALUE_KEY = "u";
    String ITEM_APPIDS_KEY = "appIds";

    // custom icon directory path
    String CUSTOM_ICON_SUB_DIR = "customIcon";

    // other
    int UNKNOWN_VALUE = -999;
    /**
     * 43,200,000 ms is 12 hours (12 × 3,600,000) and 60,000 ms is one minute, giving 43,260,000
     * ms; the sum fits in int and is widened to long.
     */
    long MSEC_FOR_TWELVE_HOURS_PLUS_ONE_MIN = 43200000 + 60000;
    /**
     * These custom result codes are positive, unlike the platform's Activity.RESULT_OK of -1, so a
     * result must be checked against these constants rather than RESULT_OK;
     * RESULT_CODE_MASTER_ACCOUNT_CHANGED shares the value 1 with RESULT_CODE_OK.
     */
    int RESULT_CODE_OK = 1;
    int RESULT_CODE_ERROR = 2;
    int RESULT_CODE_FINISH_ACTIVITY = 16;
    /**
     * A request code comes back unchanged with the activity result. MAIL_SENDING_ACTIVITY_CODE,
     * REQUEST_CODE_QR_DISPLAY and REQUEST_CODE_ITEM_DETAIL_ACTIVITY all share the value 2, so a
     * result carrying 2 shows which of them it answers only through what that screen started.
     */
    int MAIL_SENDING_ACTIVITY_CODE = 2;
    int SETUP_NEWDB_ACTIVITY = 11;
    int REQUEST_CODE_LOCK_SCREEN_ACTIVITY = 10;
    int REQUEST_CODE_QR_DISPLAY = 2;
    int REQUEST_CODE_QR_SCAN = 1;
    int REQUEST_CODE_LAUNCH_EXTERNAL_VIEWER = 16;
    int REQUEST_CODE_DUO_ACTIVITY = 4;
    int REQUEST_CODE_SIGN_IN = 5;
    int REQUEST_CODE_SIGN_UP = 6;
    int REQUEST_CODE_EDIT_TAGS = 45;
    int REQUEST_CODE_TAG_RENAME_ACTIVITY = 44;
    int REQUEST_CODE_ITEM_DETAIL_ACTIVITY = 2;
    int REQUEST_CODE_SETUP_EXISTING_USER_ACTIVITY = 12;
    int REQUEST_CODE_PICK_IMAGE = 637;
    int REQUEST_CODE_PICK_GALLERY_IMAGE = 638;
    int REQUEST_CODE_DELETE_VAULT = 639;
    int REQUEST_CODE_WATCHTOWER_NOTIFICATION = 640;
    int REQUEST_CODE_IGNORE_LOCKING_ACTIVITY = 888;
    /**
     * Permission request codes return through the permission result callback, a separate path from
     * activity results, so their values 1 to 3 do not collide with activity request codes of the
     * same numbers.
     */
    int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 1;
    int REQUEST_PERMISSION_CAMERA = 2;
    int REQUEST_PERMISSION_SMS = 3;
    int RESULT_CODE_RELOAD = 46;
    int RESULT_CODE_MASTER_ACCOUNT_CHANGED = 1;
    int REQUEST_CODE_FILE_BROWSER_ACTIVITY = 887;
    int OPEN_VAULT_SELECTOR_ACTIVITY = 155;
    int REQUEST_CODE_WEBAUTHN_SIGN = 123;
    int REQUEST_CODE_CHOOSE_FILE_FOR_UPLOAD = 3;

    // uuids string values
    String ACCOUNT_UUID = "ACCOUNT_UUID";
    // B5 test token
    String B5_TEST_TOKEN = "_%B5_TEST%_";
    // B5 ACL test token
    String B5_ACL_TEST_TOKEN = "_%B5_ACL_TEST%_";
    String ACCOUNT_PREFS_NAME = "prefs";

    // add account extras
    String ADD_ACCOUNT_AUTO_SIGN_IN = "ADD_ACCOUNT_AUTO_SIGN_IN";
    String ADD_ACCOUNT_MP = "ADD_ACCOUNT_MP";
    String ADD_ACCOUNT_URL = "ADD_ACCOUNT_URL";
    String EXTRA_DOMAIN = "com.landeria.onepassword.EXTRA_DOMAIN";
    String EXTRA_EMAIL = "com.landeria.onepassword.EXTRA_EMAIL";
    String EXTRA_FULL_NAME = "com.landeria.onepassword.EXTRA_FULL_NAME";
    String EXTRA_SECRET_KEY = "com.landeria.onepassword.EXTRA_SECRET_KEY";
    String EXTRA_SERVER = "com.landeria.onepassword.EXTRA_SERVER";
    String EXTRA_SETUP_URL = "com.landeria.onepassword.EXTRA_SETUP_URL";

    // B5 related constants
    int B5_UPLOAD_BATCH_SIZE = 100;
    int B5_REFRESH_LIST_VIEW_RECORDS_COUNT = 20;
    String B5_PASSWORD_CHANGE = "com.landeria.onepassword.b5passwordchange";
    String B5_ACCOUNT_KEY_FORMAT_VERSION_A2 = "A2";
    String B5_ACCOUNT_KEY_FORMAT_VERSION_A3 = "A3";
    /**
     * Matches the length of both version strings A2 and A3; the A2 key length is one shorter than
     * the A3 one, and the default length equals the A3 length.
     */
    int B5_ACCOUNT_KEY_FORMAT_VERSION_LENGTH = 2;
    int B5_ACCOUNT_KEY_DEFAULT_LENGTH = 34;
    int B5_ACCOUNT_KEY_A2_LENGTH = 33;
    int B5_ACCOUNT_KEY_A3_LENGTH = 34;

    String SECURITY_LEVEL_SL3 = "SL3";
    String SECURITY_LEVEL_SL5 = "SL5";

    /**
     * 1,048,576 is 1024 × 1024, that is KILOBYTE squared.
     */
    int MEGABYTE = 1048576;
    int KILOBYTE = 1024;


    /**
     * 5 × 1,048,576 = 5,242,880 bytes; the limit two lines down is one fifth of that, 1,048,576
     * bytes.
     */
    int MAX_ATTACHMENT_SIZE_BYTES = 5 * MEGABYTE;

    int MAX_ATTACHMENT_SIZE_INTEL_PROCESSOR_BYTES = MEGABYTE;

    int MIN_DOWNLOADED_ITEM_SIZE_BYTES = 3;
    /**
     * 256,000 equals 250 × KILOBYTE, not a whole number of MEGABYTE.
     */
    int MAX_DOWNLOADED_ITEM_SIZE_BYTES = 256000;
    /**
     * 50 × 1024 = 51,200 bytes.
     */
    int MAX_DR_LOG_FILE_SIZE = 50 * KILOBYTE;

    String CONSUMER_KEY = "YOUR_DROPBOX_APP_KEY";
    String CONSUMER_SECRET = "YOUR_DROPBOX_APP_SECRET";

    int MAX_TIME_FOR_KDF2_OPERATION_MSEC = 1000; // 1s
    /**
     * Iteration counts for key derivation; the cost of each derivation grows in proportion to its
     * count, so 50,000 takes about five times as long as 10,000 on the same device.
     */
    int NO_OF_ITERATIONS_MASTER_KEY = 10000;
    int MIN_KDF2_ITERATIONS_ALLOWED = 25000;
    int NO_OF_ITERATIONS_NEW_EXTERNAL_KEY = 50000;

    // file upload
    String UPLOAD_FAILED_NOT_ENOUGH_STORAGE_TOKEN = "%FAILED_NOT_ENOUGH_STORAGE%";
    /**
     * These two tokens use a single % on each side without underscores, unlike the _%...%_ tokens
     * elsewhere.
     */
    String UPLOAD_FAILED_FILE_TOO_BIG_TOKEN = "%FAILED_FILE_TOO_BIG%";

    String HINT_FILENAME = ".password.hint";
    String HINT_FILENAME_CPY = ".passwordCPY.hint";


    int DELAY_MSEC_DEFAULT = 600;
    int NOTIFICATION_DISMISS_DELAY_MSEC = 8000;

    //enable and disable icon alpha value
    int ENABLED_ICON_ALPHA = 0xFF;
    /**
     * 0xFF is 255, full opacity; 0.3f × 256 = 76.8, which the int cast truncates toward zero to
     * 76, about 30% of 255.
     */
    int DISABLED_ICON_ALPHA = (int) (0.3f * 256);

    int ENFORCE_LOCKING_CODE = 1;

    /**
     * With a 30 s interval each code stays the same for 30 s, and 6 digits give values from 000000
     * to 999999.
     */
    int TOTP_DEFAULT_INTERVAL_SEC = 30;
    int TOTP_DIGITS_NUMBER_DEFAULT = 6;
    int TOTP_PANEL_ANIMATION_TIME_MSEC = 400;


    int TRANSITION_START_DELAY = 150;
    int TRANSITION_DURATION = 350;
    int TRANSITION_ANIMATION_DELAY_MSEC = 500;

    String PROCESSING_PACKAGES_TOKEN = "_%PROCESSING_PACKAGES_TOKEN%_";
    /**
     * UTF-8 and ISO-8859-1 are charsets every Java platform must support, so forName does not
     * throw for these names; both lookups run once, when the interface is initialized.
     */
    Charset UTF_8 = Charset.forName("UTF-8");
    Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

    String USE_ALPHA_MODE = "com.landeria.onepassword.usealphamode";

    // key store names
    String ANDROID_KEY_STORE = "AndroidKeyStore";
    String ACCESS_KEY_NAME = "ACCESS_KEY";
    String ACCESS_SECRET_NAME = "ACCESS_SECRET";
    String SESSION_JSON_TOKEN = "_%SESSION_JSON_TOKEN%_";

    /**
     * A DNS-SD service type: an underscore-prefixed service label, then the _tcp protocol label
     * and a trailing dot.
     */
    String WI_FI_SERVICE_TYPE = "_1password4._tcp.";

    // wifi SYNC keys
    byte[] WIFI_SYNC_KDF_SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};

    String DEFAULT_USERNAME = "username";
    String DEFAULT_PASSWORD = "password";
    String DEFAULT_KEYWORD = "default";

    String REQUIRE_PWD_VERIFICATION = "com.landeria.onepassword.requirepwdverification";

    /**
     * Being a false compile-time constant, an if on this flag is a constant condition, and the
     * compiler may leave the guarded code out of the class file.
     */
    boolean USE_AUTOLOCK_DEBUG_TIME = false;

    String MANUFACTURER_SAMSUNG = "samsung";

    // Animate keyhole on authentication error
    int AUTH_ERROR_ANIMATION_MSEC = 350;
    int KEYHOLE_ANIMATION_MSEC = 250;
    int COMMAND_DELAY_MIGRATION_MSEC = 200;

    // 15 minutes
    int APP_UPGRADE_DIALOG_SHOWING_INTERVAL_SEC = 15 * 60;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000, computed in int (below Integer.MAX_VALUE of 2,147,483,647)
     * and then widened to long.
     */
    long MSEC_IN_DAY = 24 * 60 * 60 * 1000;

    /**
     * Integer.MAX_VALUE is 2,147,483,647; adding 1 to it in int arithmetic wraps to
     * -2,147,483,648.
     */
    int FAV_INDEX_UPPER_LIMIT = Integer.MAX_VALUE;

    /**
     * Android replaces a posted notification that has the same id and tag, so these six distinct
     * ids, 1 to 6, let each kind be shown beside the others without replacing them.
     */
    int NOTIFICATION_ID_SYNC_GENERAL = 1;
    int NOTIFICATION_ID_SYNC_FAILURE = 2;
    int NOTIFICATION_ID_FILE_UPLOAD_GENERAL = 3;
    int NOTIFICATION_ID_FILE_UPLOAD_FAILURE = 4;
    int NOTIFICATION_ID_TOTP = 5;
    int NOTIFICATION_ID_WATCHTOWER = 6;

    /**
     * A SimpleDateFormat pattern: hh is the 12-hour clock (01 to 12), so only the a marker
     * separates morning from evening times; zz gives the short time-zone name.
     */
    String PATTERN_DETAILED_TIMESTAMP = "dd-MM-yyyy hh:mm:ss a zz";

    //file stuff
    long DOCUMENT_MAX_SIZE_ALLOWED_BYTES = 200 * MEGABYTE;

    /**
     * Equals the literal file followed by ENCRYPTED_DOC_FILE_EXTENSION, but it is written out
     * separately, so changing the extension does not update this name.
     */
    String CREATED_DOCUMENT_FILE_NAME = "file.1Pencr";
    String FILES_SUB_DIR = "files";
    String DOCUMENTS_DIRECTORY = "documents";
    String DOCUMENTS_UPLOAD_DIRECTORY = "documentsToUpload";
    String ENCRYPTED_DOC_FILE_EXTENSION = ".1Pencr";
    /**
     * GCM is defined for ciphers with a 16-byte (128-bit) block.
     */
    int GCM_BLOCK_SIZE = 16;
    /**
     * 16,384 is 1,024 blocks of 16 bytes, so every chunk of this size holds a whole number of
     * blocks.
     */
    int GCM_BLOCK_READ_WRITE_SIZE = 16384;
    /**
     * 100,000 is twice NO_OF_ITERATIONS_NEW_EXTERNAL_KEY and ten times
     * NO_OF_ITERATIONS_MASTER_KEY.
     */
    int BACKUP_KEYCHAIN_ITERATIONS = 100000;

}
