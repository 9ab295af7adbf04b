package com.landeria.onepassword.support;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.ServerException;
import com.landeria.onepassword.BuildConfig;
import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.db.DbHelper;
import com.landeria.onepassword.diagnostics.DiagnosticReport;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.model.EncrKeyRec;
import com.landeria.onepassword.sync.exception.SyncException;
import com.landeria.onepassword.wifi.dataobj.LocalProfile;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.SSLException;

/**
 * Static helpers used across the app: logs and errors, strings, dates, device and network state,
 * encodings, ids and URLs, sorting, view effects, files and folders.
 */
public class Utils {

    //==============================================================================================
    // Date formats (shared instances; callers may change their time zone)
    //==============================================================================================

    /** Time prefix of diagnostic-report lines, e.g. "[14:03:22] ". */
    public static final SimpleDateFormat mDateFormatHHMMSS_DR = new SimpleDateFormat("'['HH:mm:ss']' ", Locale.US);
    /** Minutes and seconds, e.g. "03:22". */
    public static final SimpleDateFormat mDateFormatMMSS = new SimpleDateFormat("mm:ss", Locale.US);
    /** Date part of a date field, e.g. "2024-02-29". */
    public static final SimpleDateFormat mDateFormatyyyyMMdd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /** Time with hundredths, e.g. "12:01:00:00". */
    public static final SimpleDateFormat mDateFormatHHmmssSS = new SimpleDateFormat("HH:mm:ss:SS", Locale.US);
    /** Date and time usable in file and folder names, e.g. "2024-02-29 14.03.22". */
    public static final SimpleDateFormat mDateFormatForFilename = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US);

    private static final String CLIENT_NAME = "OnePass for Android";
    private static final String OS_NAME = "Android";
    private static final String[] SUPPORTED_LANGUAGES = {"en", "de", "es", "fr", "it", "ja", "ko", "nl", "pt", "ru", "zh"};
    private static final String DIAGNOSTICS_DIR = "/diagnostics";
    private static final int MAX_LOG_FILE_LENGTH = 256 * 1024;
    // key of the reversible obfuscation of values kept in preferences
    private static final byte[] OBFUSCATION_KEY = "com.landeria.onepassword.obfuscation".getBytes(StandardCharsets.UTF_8);
    // salt and cost of the PIN encoding
    private static final byte[] PIN_SALT = "com.landeria.onepassword.pin".getBytes(StandardCharsets.UTF_8);
    private static final int PIN_ITERATIONS = 10000;

    //==============================================================================================
    // Logs
    //==============================================================================================

    public static void logMsg(String msg) {
        LogUtils.logMsg(msg);
    }

    public static void logB5Msg(String msg) {
        LogUtils.logB5Msg(msg);
    }

    public static void logLockMsg(String msg) {
        LogUtils.logLockMsg(msg);
    }

    public static void logWiFiMsg(String msg) {
        LogUtils.logMsg("[WIFI]=>" + msg);
    }

    public static void logEncryptionMsg(String msg) {
        LogUtils.logB5Msg("[ENCR]=>" + msg);
    }

    /**
     * Appends msg to the app log of the diagnostic report (files/LAST_DR_APP_LOG).
     */
    public static void saveAppLogToFile(Context context, String msg) {
        appendToLogFile(context, CommonConstants.DR_APP_LOG_FILENAME, msg);
    }

    /**
     * Appends msg to the sync log of the diagnostic report (files/LAST_DR_SYNC_LOG).
     */
    public static void saveSyncLogToFile(Context context, String msg) {
        appendToLogFile(context, CommonConstants.DR_SYNC_LOG_FILENAME, msg);
    }

    public static void saveBiometricAuthExceptionToAppLog(Context context, Throwable e) {
        saveAppLogToFile(context, mDateFormatHHMMSS_DR.format(System.currentTimeMillis())
                + "Biometric authentication failed: " + getStacktraceString(e));
    }

    /**
     * Adds a time-stamped line to a diagnostic-report buffer and to the log.
     */
    public static void addDrMsgWithTimestamp(String msg, StringBuffer drMsgs) {
        LogUtils.logMsg(msg);
        drMsgs.append("\n").append(mDateFormatHHMMSS_DR.format(System.currentTimeMillis())).append(msg);
    }

    /**
     * The log files keep their newest MAX_LOG_FILE_LENGTH characters.
     */
    private static synchronized void appendToLogFile(Context context, String fileName, String msg) {
        if (context == null || TextUtils.isEmpty(msg)) {
            return;
        }
        File logFile = new File(context.getFilesDir(), fileName);
        try {
            String content = logFile.exists() ? new String(FileMgr.localFileToByteArray(logFile), StandardCharsets.UTF_8) : "";
            content += "\n" + msg;
            if (content.length() > MAX_LOG_FILE_LENGTH) {
                content = content.substring(content.length() - MAX_LOG_FILE_LENGTH);
            }
            FileMgr.byteArrayToLocalFile(content.getBytes(StandardCharsets.UTF_8), logFile, System.currentTimeMillis());
        } catch (IOException e) {
            LogUtils.logMsg("cannot write log file " + fileName + ": " + getExceptionName(e));
        }
    }

    //==============================================================================================
    // Exceptions
    //==============================================================================================

    /**
     * The exception's message (a SyncException gives its localized message, which callers compare
     * with string resources), or the class name when it has none.
     */
    public static String getExceptionName(Throwable e) {
        if (e == null) {
            return "";
        }
        String msg = e.getLocalizedMessage();
        return !TextUtils.isEmpty(msg) ? msg : e.getClass().getSimpleName();
    }

    /**
     * Class name and message, e.g. "IOException: No space left on device".
     */
    public static String getExceptionMsg(Throwable e) {
        if (e == null) {
            return "";
        }
        String msg = e.getLocalizedMessage();
        return e.getClass().getSimpleName() + (!TextUtils.isEmpty(msg) ? ": " + msg : "");
    }

    /**
     * The full stack trace, causes included.
     */
    public static String getStacktraceString(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    public static String getStackTrace(Throwable e) {
        return getStacktraceString(e);
    }

    /**
     * Class name and message, then one "at ..." line per frame of the exception and of each cause,
     * for the detailed (log) text of a message.
     */
    public static String getStackTraceFormatted(Throwable e) {
        StringBuilder sb = new StringBuilder();
        Throwable current = e;
        while (current != null) {
            if (sb.length() > 0) {
                sb.append("\nCaused by: ");
            }
            sb.append(getExceptionMsg(current));
            for (StackTraceElement element : current.getStackTrace()) {
                sb.append("\n    at ").append(element.toString());
            }
            current = current.getCause() != current ? current.getCause() : null;
        }
        return sb.toString();
    }

    /**
     * Maps a sync failure to a status. A known kind of failure also sets
     * SyncErrorEnum.sLastSyncErrorEnum, whose message the sync screens show: network failures
     * (worth trying again) give RECOVERABLE, SSL, storage, memory and keychain failures
     * KNOWN_ERROR. Anything else is FAILED.
     */
    public static Enumerations.SyncStatusEnum getSyncStatusEnum(Exception ex) {
        Throwable e = ex;
        while (e != null) {
            Enumerations.SyncErrorEnum syncErrorEnum = null;
            Enumerations.SyncStatusEnum status = Enumerations.SyncStatusEnum.KNOWN_ERROR;
            if (e instanceof SyncException && ((SyncException) e).getSyncErrorEnum() != null) {
                syncErrorEnum = ((SyncException) e).getSyncErrorEnum();
            } else if (e instanceof SSLException) {
                syncErrorEnum = Enumerations.SyncErrorEnum.SSL_ERROR;
            } else if (e instanceof SocketTimeoutException || e instanceof ConnectException
                    || e instanceof NoRouteToHostException || e instanceof SocketException
                    || e instanceof java.net.UnknownHostException
                    || e instanceof NetworkIOException || e instanceof RetryException || e instanceof ServerException) {
                syncErrorEnum = Enumerations.SyncErrorEnum.NETWORK_ERROR;
                status = Enumerations.SyncStatusEnum.RECOVERABLE;
            } else if (e instanceof IOException && e.getMessage() != null
                    && (e.getMessage().contains("ENOSPC") || e.getMessage().contains("No space left"))) {
                syncErrorEnum = Enumerations.SyncErrorEnum.NO_DISK_SPACE;
            } else if (e instanceof OutOfMemoryError) {
                syncErrorEnum = Enumerations.SyncErrorEnum.OUT_OF_MEMORY;
            }
            if (syncErrorEnum != null) {
                Enumerations.SyncErrorEnum.sLastSyncErrorEnum = syncErrorEnum;
                return status;
            }
            e = e.getCause() != e ? e.getCause() : null;
        }
        return Enumerations.SyncStatusEnum.FAILED;
    }

    //==============================================================================================
    // Strings
    //==============================================================================================

    /**
     * Replaces %1, %2, ... in str by params[0], params[1], ... (highest index first, so %1 does not
     * take the start of %10). A null parameter becomes "".
     */
    public static String getStringWithParams(String str, String... params) {
        if (str == null || params == null) {
            return str;
        }
        String result = str;
        for (int i = params.length; i >= 1; i--) {
            result = result.replace("%" + i, params[i - 1] != null ? params[i - 1] : "");
        }
        return result;
    }

    /**
     * {user text, log text} of a string resource written "user text|log text" (split at the first
     * '|'; without one both are the whole text), each with its placeholders replaced by params.
     */
    public static String[] getStringArr(Context context, int resId, String[] params) {
        return splitUserAndLogText(context.getString(resId), params);
    }

    public static String[] getStringArrWithStringParam(Context context, int resId, String param) {
        return getStringArr(context, resId, param == null ? null : new String[]{param});
    }

    /**
     * {user text, log text} of a plurals resource for quantity (the count fills %d / %1$d).
     */
    public static String[] getQuantityArr(Context context, int pluralsId, int quantity) {
        return splitUserAndLogText(context.getResources().getQuantityString(pluralsId, quantity, quantity), null);
    }

    private static String[] splitUserAndLogText(String text, String[] params) {
        int separator = text.indexOf('|');
        String userText = separator >= 0 ? text.substring(0, separator) : text;
        String logText = separator >= 0 ? text.substring(separator + 1) : text;
        return new String[]{getStringWithParams(userText, params), getStringWithParams(logText, params)};
    }

    public static char getLocaleUpperCase(char c) {
        return String.valueOf(c).toUpperCase(Locale.getDefault()).charAt(0);
    }

    /**
     * For logs: "NULL" for null, otherwise the value as text.
     */
    public static String printValue(Object value) {
        return value == null ? "NULL" : String.valueOf(value);
    }

    public static String getJsonProperty(JSONObject json, String key) {
        return json != null && json.has(key) && !json.isNull(key) ? json.optString(key) : null;
    }

    public static boolean isEmailValid(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isLanguageSupported(String language) {
        return !TextUtils.isEmpty(language) && Arrays.asList(SUPPORTED_LANGUAGES).contains(language.toLowerCase(Locale.US));
    }

    //==============================================================================================
    // Dates
    //==============================================================================================

    /** Now as the system locale's medium date and time. */
    public static String getCurrentDateTimeString() {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date());
    }

    /** Now as the system locale's medium time. */
    public static String getCurrentTimeString() {
        return DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date());
    }

    public static String getSystemLocaleFormattedDate(long timeMs) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(timeMs));
    }

    public static String getSystemLocaleFormattedDateTime(long timeMs) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(timeMs));
    }

    /**
     * Parses ISO 8601 / RFC 3339 date-times such as "2019-04-15T17:21:03Z",
     * "2019-04-15T17:21:03.123456Z" or "2019-04-15T19:21:03+02:00".
     */
    public static Date dateFromISO8601(String iso8601) throws ParseException {
        if (TextUtils.isEmpty(iso8601)) {
            throw new ParseException("empty date", 0);
        }
        String s = iso8601.trim();
        int timeStart = s.indexOf('T');
        if (timeStart < 0) {
            throw new ParseException("no time in " + iso8601, 0);
        }
        // zone: "Z" or +hh:mm / -hh:mm / +hhmm after the time
        String zone = "+0000";
        if (s.endsWith("Z") || s.endsWith("z")) {
            s = s.substring(0, s.length() - 1);
        } else {
            int zoneStart = Math.max(s.lastIndexOf('+'), s.lastIndexOf('-'));
            if (zoneStart > timeStart) {
                zone = s.substring(zoneStart).replace(":", "");
                s = s.substring(0, zoneStart);
            }
        }
        // fraction: milliseconds only
        String millis = "000";
        int dot = s.indexOf('.', timeStart);
        if (dot > 0) {
            millis = (s.substring(dot + 1) + "000").substring(0, 3);
            s = s.substring(0, dot);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        return format.parse(s + "." + millis + zone);
    }

    /**
     * UTC ISO 8601 text without fraction, e.g. "2019-04-15T17:21:03Z". (Formatting does not fail;
     * ParseException is declared because callers handle date errors of the pair together.)
     */
    public static String dateToISO8601(long timeMs) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timeMs));
    }

    //==============================================================================================
    // Device and client
    //==============================================================================================

    public static String getAppVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    public static String getClientVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public static int getClientVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    public static String getClientName() {
        return CLIENT_NAME;
    }

    /**
     * Client name and build sent to the account server, e.g. "OnePass for Android/70904004".
     */
    public static String getClientDescriptor() {
        return getClientName() + "/" + getClientVersionCode();
    }

    /**
     * e.g. "OnePass for Android/7.9.4 (Android 14; Pixel 7)".
     */
    public static String getUserAgent() {
        return getClientName() + "/" + getClientVersion() + " (" + getOsName() + " " + getOsVersion() + "; " + getDeviceModel() + ")";
    }

    /**
     * The device uuid this installation gives the account server: the installation id kept in
     * preferences, hashed (SHA-256) into the server's uuid form (26 lower-case base32 characters).
     * The same for every call until the preferences are cleared.
     */
    public static String getDeviceId(Context context) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(MyPreferencesMgr.getDeviceId(context).getBytes(StandardCharsets.UTF_8));
        return new Base32().encodeAsString(Arrays.copyOf(digest, 16)).replace("=", "").toLowerCase(Locale.US);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Manufacturer and model, e.g. "Google Pixel 7" (the model alone when it already names the
     * manufacturer).
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String model = Build.MODEL != null ? Build.MODEL : "";
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return model;
        }
        String name = manufacturer.isEmpty() ? manufacturer : manufacturer.substring(0, 1).toUpperCase(Locale.US) + manufacturer.substring(1);
        return (name + " " + model).trim();
    }

    public static String getOsName() {
        return OS_NAME;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDetailedDeviceInfo(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            am.getMemoryInfo(mi);
        }
        return "Device: " + getDeviceName() + " (" + Build.DEVICE + ")"
                + "\nOS: " + getOsName() + " " + getOsVersion() + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nABI: " + TextUtils.join(",", Build.SUPPORTED_ABIS)
                + "\nCPUs: " + Runtime.getRuntime().availableProcessors()
                + "\nMemory: " + (mi.availMem / 0x100000L) + " MB free of " + (mi.totalMem / 0x100000L) + " MB"
                + "\nJava heap max: " + (Runtime.getRuntime().maxMemory() / 0x100000L) + " MB"
                + "\nApp: " + getClientName() + " " + getAppVersionName() + " (" + getClientVersionCode() + ")";
    }

    public static boolean isProcessorTypeIntel() {
        return Build.SUPPORTED_ABIS.length > 0 && Build.SUPPORTED_ABIS[0].startsWith("x86");
    }

    public static boolean isLowOnMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.lowMemory;
    }

    //==============================================================================================
    // Network and installed apps
    //==============================================================================================

    /**
     * The active network, or null when there is none.
     */
    public static NetworkInfo getNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo netInfo = getNetworkConnection(context);
        return netInfo != null && netInfo.isConnected();
    }

    public static boolean isWiFiAvailable(Context context) {
        NetworkInfo netInfo = getNetworkConnection(context);
        return netInfo != null && netInfo.isConnected()
                && (netInfo.getType() == ConnectivityManager.TYPE_WIFI || netInfo.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    public static boolean isMobileNetworkAvailable(Context context) {
        NetworkInfo netInfo = getNetworkConnection(context);
        return netInfo != null && netInfo.isConnected() && netInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Only http and https pages may load in the app's web views.
     */
    public static boolean isWebRequestAllowed(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
    }

    public static boolean isWebViewInstalled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WebView.getCurrentWebViewPackage() != null;
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW);
    }

    public static boolean isBrowserInstalled(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean hasEmailAppInstalled(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * True when one of the app's accessibility services is turned on.
     */
    public static boolean isAccessibilityEnabled(Context context) {
        String enabledServices = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(enabledServices)) {
            return false;
        }
        for (String service : enabledServices.split(":")) {
            ComponentName componentName = ComponentName.unflattenFromString(service);
            if (componentName != null && context.getPackageName().equals(componentName.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the app's keyboard is among the enabled input methods.
     */
    public static boolean isKeyboardEnabled(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return false;
        }
        for (InputMethodInfo imi : imm.getEnabledInputMethodList()) {
            if (context.getPackageName().equals(imi.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    //==============================================================================================
    // Key record, crypto and encodings
    //==============================================================================================

    /**
     * Makes sure the key record is loaded and tells whether there is one ready for validation.
     * A record already in memory is kept (it may be unlocked); otherwise it is read from the
     * database. In account-only mode no record is stored: once an account has been saved, an empty
     * one is installed, which the account password validation fills (before that, during the first
     * sign-in, there is no key record).
     */
    public static boolean loadEncrKeyRec(Context context) {
        try {
            if (RecordMgr.getEncrKeyRec() == null) {
                RecordMgr.initEncrObjFromDb(context);
                // An OPVault keeps its keys in the local profile (the key table is emptied when the vault is made or joined)
                LocalProfile profile = RecordMgr.getEncrKeyRec() != null ? null
                        : DbAdapter.getDbAdapter(context).getRecordMgr().getLocalProfile(MyPreferencesMgr.getProfileUuid(context));
                if (profile != null) {
                    RecordMgr.setEncrKeyRec(profile.createEncryptionKeyRec());
                    RecordMgr.setLocalProfileAttrs(profile);
                }
                if (RecordMgr.getEncrKeyRec() == null && MyPreferencesMgr.isB5OnlyMode(context)
                        && DbAdapter.getDbAdapter(context).getRecordMgrB5().getMainAccount(context) != null) {
                    RecordMgr.setEncrKeyRec(new EncrKeyRec());
                }
            }
        } catch (Exception e) {
            LogUtils.logMsg("loadEncrKeyRec: cannot read key record: " + getExceptionName(e));
        }
        EncrKeyRec encrKeyRec = RecordMgr.getEncrKeyRec();
        return encrKeyRec != null && encrKeyRec.isReadyForValidation(context);
    }

    /**
     * The PIN stretched with PBKDF2 (HMAC-SHA1, fixed app salt); the same PIN always gives the same
     * bytes, so the stored digest can be compared without the vault key.
     */
    public static byte[] getPinEncoded(String pin) {
        try {
            PBEKeySpec spec = new PBEKeySpec((pin != null ? pin : "").toCharArray(), PIN_SALT, PIN_ITERATIONS, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new IllegalStateException("cannot encode PIN: " + getExceptionName(e), e);
        }
    }

    /**
     * Base64 of the SHA-256 digest of data.
     */
    public static String toBase64Digest(byte[] data) {
        try {
            return Base64.encodeBase64String(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    /**
     * Reversible obfuscation of a value kept in preferences: UTF-8 bytes XOR a fixed app key, as
     * URL-safe Base64. deobfuscate gives the value back.
     */
    public static String obfuscate(String value) {
        if (value == null) {
            return null;
        }
        return Base64.encodeBase64URLSafeString(xorWithObfuscationKey(value.getBytes(StandardCharsets.UTF_8)));
    }

    public static String deobfuscate(String obfuscated) {
        if (obfuscated == null) {
            return null;
        }
        return new String(xorWithObfuscationKey(Base64.decodeBase64(obfuscated)), StandardCharsets.UTF_8);
    }

    private static byte[] xorWithObfuscationKey(byte[] data) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ OBFUSCATION_KEY[i % OBFUSCATION_KEY.length]);
        }
        return result;
    }

    /**
     * Keys are held in memory as shorts; toByteAr(toShortAr(b)) gives b back.
     */
    public static short[] toShortAr(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        short[] shorts = new short[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            shorts[i] = bytes[i];
        }
        return shorts;
    }

    public static byte[] toByteAr(short[] shorts) {
        if (shorts == null) {
            return null;
        }
        byte[] bytes = new byte[shorts.length];
        for (int i = 0; i < shorts.length; i++) {
            bytes[i] = (byte) shorts[i];
        }
        return bytes;
    }

    public static byte[] copyOfRange(byte[] data, int from, int to) {
        return Arrays.copyOfRange(data, from, to);
    }

    //==============================================================================================
    // Ids and URLs
    //==============================================================================================

    /**
     * A random account-server uuid: 26 lower-case base32 characters (a-z, 2-7).
     */
    public static String getShortUuid() throws AppInternalError {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return new Base32().encodeAsString(bytes).replace("=", "").toLowerCase(Locale.US);
    }

    public static boolean isShortUuidValid(String uuid) {
        return uuid != null && uuid.matches("[a-z2-7]{26}");
    }

    /**
     * A random OPVault item uuid: 32 upper-case hex characters.
     */
    public static String getOPVItemUuid() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
    }

    /**
     * The URL as a URI with a host. Text without a scheme ("example.com/login") is read as an
     * https URL. Null when no host can be found (plain text, empty).
     */
    public static URI parseURIFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String trimmed = url.trim();
        try {
            URI uri = new URI(trimmed);
            if (uri.getHost() != null) {
                return uri;
            }
        } catch (URISyntaxException e) {
            // tried again with a scheme below
        }
        try {
            URI uri = new URI("https://" + trimmed);
            return uri.getHost() != null ? uri : null;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * The logins whose website (main URL or any URL field) has the same registrable domain as url.
     * Never null.
     */
    public static List<GenericItemBase> getLoginsForUrl(List<GenericItemBase> logins, String url) {
        List<GenericItemBase> result = new ArrayList<>();
        String domain = PublicSuffix.registrableDomainForUrl(url);
        if (logins == null || TextUtils.isEmpty(domain)) {
            return result;
        }
        for (GenericItemBase login : logins) {
            List<String> itemUrls = new ArrayList<>(login.getStringUrlList());
            itemUrls.add(login.mPrimaryUrl);
            for (String itemUrl : itemUrls) {
                if (!TextUtils.isEmpty(itemUrl) && domain.equals(PublicSuffix.registrableDomainForUrl(itemUrl))) {
                    result.add(login);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * True for an OPVault folder (".opvault"), also as a content URI of the folder.
     */
    public static boolean isKeychainFormatOpv(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        String decoded = Uri.decode(path);
        while (decoded.endsWith("/")) {
            decoded = decoded.substring(0, decoded.length() - 1);
        }
        return decoded.toLowerCase(Locale.US).endsWith(".opvault");
    }

    /**
     * A vault path for display: a content URI as a readable path, otherwise the path without a
     * trailing '/'.
     */
    public static String formatVaultPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        if (com.landeria.onepassword.mgr.StorageAccessMgr.isContentUri(path)) {
            return com.landeria.onepassword.mgr.StorageAccessMgr.printPath(Uri.parse(path));
        }
        String result = path;
        while (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * "/a/b/c" gives "/a/b", "/a" gives "" (the root as Dropbox names it). Null when the path has
     * no '/'.
     */
    public static String getParentDirectoryFromPath(String path) {
        if (path == null) {
            return null;
        }
        String trimmed = path;
        while (trimmed.length() > 1 && trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        int lastSlash = trimmed.lastIndexOf('/');
        return lastSlash >= 0 ? trimmed.substring(0, lastSlash) : null;
    }

    /**
     * The Help page URL with the diagnostics for the web (DiagnosticReport.getDiagnosticsForWeb)
     * added as the "diagnostics" query parameter; mask is passed on to the report.
     */
    public static String getSupportUrlWithDiagnostics(Activity activity, int urlStringResId, String mask) {
        String url = activity.getString(urlStringResId);
        String diagnostics = DiagnosticReport.getDiagnosticsForWeb(activity, mask);
        if (TextUtils.isEmpty(diagnostics)) {
            return url;
        }
        try {
            return url + (url.contains("?") ? "&" : "?") + "diagnostics=" + URLEncoder.encode(diagnostics, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }

    //==============================================================================================
    // Sorting
    //==============================================================================================

    public static <T> void doSort(List<T> list, Comparator<? super T> comparator) {
        if (list != null && list.size() > 1) {
            Collections.sort(list, comparator);
        }
    }

    /**
     * By title, in the order of the system locale, ignoring case and accents first.
     */
    public static void sortItems(List<GenericItemBase> items) {
        doSort(items, getTitleComparator());
    }

    public static Comparator<GenericItemBase> getTitleComparator() {
        return new Comparator<GenericItemBase>() {
            @Override
            public int compare(GenericItemBase lhs, GenericItemBase rhs) {
                return compareTitles(lhs.getDisplayListStrLine1(), rhs.getDisplayListStrLine1());
            }
        };
    }

    /**
     * Locale order, ignoring case and accents; titles equal in that sense are ordered by the full
     * collation. Null counts as "".
     */
    public static int compareTitles(String title1, String title2) {
        String t1 = title1 != null ? title1 : "";
        String t2 = title2 != null ? title2 : "";
        int result = OnePassApp.getCollatorPrimary().compare(t1, t2);
        return result != 0 ? result : OnePassApp.getCollatorDefault().compare(t1, t2);
    }

    /**
     * Category order: Logins, Secure Notes, Credit Cards, Identities, Passwords, Documents, then the
     * other built-in categories, then custom templates (and unknown or null uuids).
     */
    public static int getSortRankingByCategoryUuid(String categoryUuid) {
        if (categoryUuid == null) {
            return 100;
        }
        Enumerations.TemplateTypesEnum[] first = {
                Enumerations.TemplateTypesEnum.LOGIN,
                Enumerations.TemplateTypesEnum.SECURE_NOTE,
                Enumerations.TemplateTypesEnum.CCARD,
                Enumerations.TemplateTypesEnum.IDENTITY,
                Enumerations.TemplateTypesEnum.PASSWORD,
                Enumerations.TemplateTypesEnum.DOCUMENT};
        for (int i = 0; i < first.length; i++) {
            if (categoryUuid.equals(first[i].getUuid())) {
                return i;
            }
        }
        for (Enumerations.TemplateTypesEnum templateType : Enumerations.TemplateTypesEnum.values()) {
            if (categoryUuid.equals(templateType.getUuid())) {
                return 10;
            }
        }
        return 100;
    }

    //==============================================================================================
    // Views
    //==============================================================================================

    /**
     * Runs action on the main thread after delayMs.
     */
    public static void delayAction(Runnable action, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(action, delayMs);
    }

    /**
     * Shows view growing from 0 to its full height.
     */
    public static void animateExpandView(final View view, int durationMs, Animation.AnimationListener listener) {
        View parent = (View) view.getParent();
        int widthSpec = parent != null && parent.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(durationMs);
        if (listener != null) {
            animation.setAnimationListener(listener);
        }
        view.startAnimation(animation);
    }

    /**
     * Shrinks view to 0 height, then hides it (GONE).
     */
    public static void animateCollapseView(final View view, int durationMs, Animation.AnimationListener listener) {
        final int initialHeight = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                    view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(durationMs);
        if (listener != null) {
            animation.setAnimationListener(listener);
        }
        view.startAnimation(animation);
    }

    /**
     * The line under a text field takes the accent colour while the field has focus.
     */
    public static void highlightDelimForTextView(Context context, TextView textView, View delimiter, boolean hasFocus) {
        if (delimiter == null) {
            return;
        }
        delimiter.setBackgroundColor(ContextCompat.getColor(context, hasFocus ? R.color.colorPrimary : R.color.property_hint_color));
    }

    /**
     * Letters in letterColor, digits in digitColor, other characters in symbolColor.
     */
    public static CharSequence colorizePwd(String pwd, int letterColor, int digitColor, int symbolColor) {
        if (pwd == null) {
            return "";
        }
        SpannableString result = new SpannableString(pwd);
        for (int i = 0; i < pwd.length(); i++) {
            char c = pwd.charAt(i);
            int color = Character.isDigit(c) ? digitColor : Character.isLetter(c) ? letterColor : symbolColor;
            result.setSpan(new ForegroundColorSpan(color), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    /**
     * The code split in two halves joined by separator, e.g. "123•456"; digits in digitColor,
     * the separator in separatorColor.
     */
    public static CharSequence colorizeOTP(String otp, String separator, int digitColor, int separatorColor) {
        if (TextUtils.isEmpty(otp)) {
            return "";
        }
        int half = (otp.length() + 1) / 2;
        String text = otp.length() > 4 ? otp.substring(0, half) + separator + otp.substring(half) : otp;
        SpannableString result = new SpannableString(text);
        result.setSpan(new ForegroundColorSpan(digitColor), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (otp.length() > 4) {
            result.setSpan(new ForegroundColorSpan(separatorColor), half, half + separator.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    /**
     * The host of the URL in domainColor, the rest in remainderColor.
     */
    public static CharSequence colorizeUrl(CharSequence url, int domainColor, int remainderColor) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        String text = url.toString();
        SpannableString result = new SpannableString(text);
        result.setSpan(new ForegroundColorSpan(remainderColor), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        URI uri = parseURIFromUrl(text);
        String host = uri != null ? uri.getHost() : null;
        int start = host != null ? text.indexOf(host) : -1;
        if (start >= 0) {
            result.setSpan(new ForegroundColorSpan(domainColor), start, start + host.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    /**
     * The folders of a vault path in pathColor, the vault (last part) in fileColor.
     */
    public static CharSequence colorizeVaultPath(String path, int pathColor, int fileColor) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        SpannableString result = new SpannableString(path);
        int lastSlash = path.endsWith("/") ? path.lastIndexOf('/', path.length() - 2) : path.lastIndexOf('/');
        int fileStart = lastSlash + 1;
        if (fileStart > 0) {
            result.setSpan(new ForegroundColorSpan(pathColor), 0, fileStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        result.setSpan(new ForegroundColorSpan(fileColor), fileStart, path.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    /**
     * True when the screen point (x, y) lies outside the view.
     */
    public static boolean isPointOutsideView(View view, int x, int y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return x < location[0] || x > location[0] + view.getWidth()
                || y < location[1] || y > location[1] + view.getHeight();
    }

    /**
     * A first key press with Ctrl (or Meta) held: a keyboard shortcut.
     */
    public static boolean readyToAcceptShortcut(KeyEvent event) {
        return event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0
                && (event.isCtrlPressed() || event.isMetaPressed());
    }

    public static void showQRNotAvailableDialog(Activity activity, String title, String msg) {
        ActivityHelper.getAlertDialog(activity, title, msg).show();
    }

    /**
     * No file:// or content:// access from pages shown in the app.
     */
    public static void disableFileAccessInWebSettings(WebSettings settings) {
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
    }

    public static int getPendingItentFlags(int flags) {
        return flags | PendingIntent.FLAG_IMMUTABLE;
    }

    //==============================================================================================
    // Files and folders
    //==============================================================================================

    /** Decrypted attachments opened by viewers (cache/attachments). */
    public static File getAttachmentDirectory(Context context) {
        return new File(context.getCacheDir().getAbsolutePath() + CommonConstants.ATTACHMENT_DIR);
    }

    /** The emergency kit PDF (cache/emergency_kit). */
    public static File getEmergencyKitDirectory(Context context) {
        return new File(context.getCacheDir().getAbsolutePath() + CommonConstants.EMERGENCY_KIT_DIR);
    }

    /** Vault icons chosen while a vault is created or edited (cache/vault_icons). */
    public static File getVaultIconsDirectory(Context context) {
        return new File(context.getCacheDir().getAbsolutePath() + CommonConstants.VAULT_ICONS_DIR);
    }

    /** Diagnostic reports attached to e-mails (cache/diagnostics). */
    private static File getDiagnosticsDirectory(Context context) {
        return new File(context.getCacheDir().getAbsolutePath() + DIAGNOSTICS_DIR);
    }

    public static long getDirSize(File dir) {
        long size = 0;
        File[] files = dir != null ? dir.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                size += file.isDirectory() ? getDirSize(file) : file.length();
            }
        }
        return size;
    }

    /**
     * Deletes the file or folder with all its contents. True when it is gone.
     */
    public static boolean deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return true;
        }
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteDir(child);
                }
            }
        }
        return dir.delete();
    }

    public static void deleteAttachmentDir(Context context) {
        deleteDir(getAttachmentDirectory(context));
    }

    public static void deleteVaultIconsDir(Context context) {
        deleteDir(getVaultIconsDirectory(context));
    }

    public static void deleteDiagnosticsDir(Context context) {
        deleteDir(getDiagnosticsDirectory(context));
    }

    /**
     * Deletes the report files written for e-mails, keeping the folder.
     */
    public static void deleteDiagnosticReportsFromCache(Context context) {
        File[] reports = getDiagnosticsDirectory(context).listFiles();
        if (reports != null) {
            for (File report : reports) {
                deleteDir(report);
            }
        }
    }

    /**
     * Empties the external cache folder.
     */
    public static void deleteExternalCacheDir(Context context) {
        File externalCacheDir = context.getExternalCacheDir();
        File[] children = externalCacheDir != null ? externalCacheDir.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
    }

    /**
     * True when a download stream was received.
     */
    public static boolean downloadedFileOk(InputStream downloadedFile) {
        return downloadedFile != null;
    }

    /**
     * Sends the HTML report as an e-mail attachment to support (through the user's e-mail app).
     * The report is written to cache/diagnostics, which deleteDiagnosticReportsFromCache empties.
     */
    public static void sendEmailWithDiagnostics(Activity activity, String subject, String reportHtml) {
        try {
            long now = System.currentTimeMillis();
            File report = new File(getDiagnosticsDirectory(activity), "diagnostics " + mDateFormatForFilename.format(now) + ".html");
            FileMgr.byteArrayToLocalFile(reportHtml.getBytes(StandardCharsets.UTF_8), report, now);
            Uri reportUri = FileProvider.getUriForFile(activity, BuildConfig.FILE_PROVIDER_AUTHORITY, report);

            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType("text/html")
                    .putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.b5_migration_fail_after_email_support_body_email)})
                    .putExtra(Intent.EXTRA_SUBJECT, subject)
                    .putExtra(Intent.EXTRA_STREAM, reportUri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.SendMailMsg)), 0);
        } catch (Exception e) {
            LogUtils.logMsg("cannot send diagnostics: " + getStacktraceString(e));
            ActivityHelper.showToast(activity, getExceptionName(e));
        }
    }

    /**
     * Puts the app back in its first-run state: key record, databases, preferences, log files,
     * stored attachments and documents and the temporary folders are removed.
     */
    public static void restoreAppToPristineState(Context context) {
        LogUtils.logMsg("restoring app to pristine state...");
        RecordMgr.setEncrKeyRec(null);
        RecordMgr.setLocalProfileAttrs(null);
        OnePassApp.setOpvFormat(false);

        DbAdapter.closeDbAdapter(context);
        context.deleteDatabase(DbHelper.Database.DATABASE_NAME);
        context.deleteDatabase(DbHelper.DatabaseB5.DATABASE_NAME);
        context.deleteDatabase(DbHelper.DatabaseAutofillPreview.DATABASE_NAME);

        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().clear().commit();

        new File(context.getFilesDir(), CommonConstants.DR_APP_LOG_FILENAME).delete();
        new File(context.getFilesDir(), CommonConstants.DR_SYNC_LOG_FILENAME).delete();
        deleteDir(new File(context.getFilesDir().getAbsolutePath() + CommonConstants.ATTACHMENT_DIR));
        deleteDir(new File(B5Utils.getPathDocumentsDir(context)));
        deleteAttachmentDir(context);
        deleteVaultIconsDir(context);
        deleteDiagnosticsDir(context);
        deleteExternalCacheDir(context);
        LogUtils.logMsg("app restored to pristine state");
    }
}
