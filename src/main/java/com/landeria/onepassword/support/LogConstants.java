package com.landeria.onepassword.support;

/**
 * Interface fields are compile-time constants, so code guarded by a false flag is dropped at
 * compile time.
 */
public interface LogConstants {
    boolean SHOW_LOG = false;
    /**
     * Follows SHOW_LOG, so enabling SHOW_LOG also turns on SQL and attachment logging.
     */
    boolean SHOW_SQL_QUERY = SHOW_LOG;

    boolean SHOW_B5_LOG = false;
    boolean SHOW_PUBLIC_SUFFIX_LOG = false;

    boolean SHOW_NOTIFIER_LOG = false;
    boolean SHOW_ATTACH_LOG = SHOW_LOG;

    boolean SHOW_MEMORY_INFO = false;

    String MSG_TAG = "OPA";
    String MSG_TAG_WIFI = MSG_TAG + "_WIFI";    // Wi-Fi sync related messages
    String MSG_TAG_FWORK = MSG_TAG + "_FWORK";  // framework related messages
    String MSG_TAG_B5 = MSG_TAG + "_B5";      // B5 related messages
    String MSG_TAG_B5_DOC = MSG_TAG + "_DOC"; // B5 document messages
    String MSG_TAG_NOTIFIER = MSG_TAG + "_NTFR";     // notifier messages
    String MSG_TAG_ATTACH = MSG_TAG + "_ATTACH";     // attachment messages
    String MSG_TAG_LOCK = MSG_TAG + "_LOCK";     // lock messages
    String MSG_TAG_WS = MSG_TAG + "_WS";
}
