/*
 * Base class for synchronous JSON requests to the sync server. Each subclass supplies a URL path,
 * an optional request body and its own response parsing. execute() opens the connection, sets
 * headers (session id, language, MAC), sends the body, reads the reply and records the status and
 * error details in fields. Callers then check hasError(), getServerStatus() or
 * hasNetworkingError(), and can call throwError() to turn a failed reply into a
 * B5CommandException. execute() needs mCommandName and mRequestType to be set first, because it
 * dereferences both. Connection and encryption failures are retried with a growing delay.
 */
package com.landeria.onepassword.b5.sync.command;

import android.content.Context;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.b5.sync.TaskProgressMonitorIface;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * execute() - B5 commands basic interface.
 *
 */
public abstract class B5Command implements B5CommandIface {

    //Server API urls and pathes
    protected static final String URL_PATH_AUTH = "/api/v1/auth";
    /**
     * The version in each path selects the server API. For example, the auth endpoint exists here
     * as v1, v2 and the v3 "start" path.
     */
    protected static final String URL_PATH_AUTH_V2 = "/api/v2/auth";
    protected static final String URL_PATH_AUTH_V3 = "/api/v3/auth/start";
    protected static final String URL_PATH_VERIFY = "/api/v2/auth/verify";
    protected static final String URL_PATH_DEVICE = "/api/v1/device";
    protected static final String URL_PATH_ACCOUNT = "/api/v1/account/attrs";
    protected static final String URL_PATH_ACCOUNT_KEYSETS = "/api/v1/account/keysets";
    protected static final String URL_PATH_FILE_V1 = "/api/v1/file/";
    protected static final String URL_PATH_FILE_V2 = "/api/v2/file/";
    protected static final String URL_PATH_OVERVIEW = "/api/v1/overview";
    protected static final String URL_PATH_GROUP_ATTRS = "/api/v1/group/";
    protected static final String URL_PATH_VAULT_ATTRS = "/api/v2/vault/";
    protected static final String URL_PATH_TEMPLATES = "/api/v2/templates";
    protected static final String URL_PATH_FILE_KEY = "/api/v2/filekey/";
    protected static final String URL_PATH_UPLOAD_FILE = "/api/v2/file";
    protected static final String URL_PATH_ITEM_USAGE = "/api/v1/user/itemusage";
    protected static final String URL_PATH_UPLOAD_IMAGE = "/api/v1/image";
    protected static final String URL_PATH_SUBSCRIPTIONS = "/api/v1/subscriptions/playstore";
    protected static final String URL_PATH_MFA_VERIFY = "/api/v1/auth/mfa";
    protected static final String URL_PATH_SEND_MFA = "/api/v1/user/mfa/code";
    protected static final String URL_MFA_CONFIG = "/api/v1/user/mfa/config";
    protected static final String URL_PATH_DISABLE_MFA = "/api/v1/user/mfa/all";
    protected static final String URL_PATH_VAULT_CREATE = "/api/v1/vault";
    protected static final String URL_PATH_VAULT_CREATE_PREFLIGHT = "/api/v1/vault/preflight/create";
    protected static final String URL_PATH_VAULT_DELETE = "/api/v4/vault/%_vaultUuid_%";
    /**
     * URL_PATH_ITEMS is a shared template, so the PATCH and GET item paths differ only in their
     * prefix: "/api/v3/" versus "/api/v1/". The %_..._% tokens are literal text and nothing in
     * this class replaces them.
     */
    private static final String URL_PATH_ITEMS = "vault/%_vaultUuid_%/%_modifiedSinceContentVersion%_/items";
    protected static final String URL_PATH_PATCH_ITEMS = "/api/v3/"+URL_PATH_ITEMS;
    protected static final String URL_PATH_GET_ITEMS = "/api/v1/"+URL_PATH_ITEMS;
    protected static final String URL_PATH_VAULT_UPDATE = "/api/v1/vault/%_vaultUuid_%/attrs";
    protected static final String URL_PATH_VAULT_OVERVIEWS = "/api/v1/vault/%_vaultUuid_%/items/overviews";
    protected static final String URL_TEST_DEPRECATED = "/api/v1/test/deprecated";

    // HTTP Request types
    protected Enumerations.HttpRequestTypesEnum mRequestType;

    // Others sync related data
    public static final String HEADER_CLIENT = "X-LandeRia-Client";
    public static final String HEADER_USER_AGENT = "User-Agent";
    public static final String HEADER_LANDERIA_MAC = "X-LandeRia-MAC";
    public static final String HEADER_LANDERIA_SESSION_ID = "X-LandeRia-Session-ID";
    public static final String HEADER_ACCEPT = "Accept";
    public static final String HEADER_ACCEPT_LANGUAGE = "Accept-Language";
    public static final String HEADER_METHOD_OVERRIDE = "X-HTTP-Method-Override";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_CONTENT_LENGTH = "Content-Length";

    public static final String SERVER_CONTENT_TYPE_JSON = "application/json";
    /**
     * Both media types sit in one header value, so this constant accepts either a binary or a JSON
     * reply.
     */
    public static final String SERVER_CONTENT_TYPE_JSON_OCTET_STREAM = "application/octet-stream, application/json";
    public static final String SERVER_CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";
    /**
     * Set only when every attempt in execute() ends in an IOException or B5EncryptionException. It
     * lets callers tell a connection failure apart from a server error status.
     */
    private boolean mIsNetworkingError = false;

    protected Context mContext;
    protected String mCommandName;
    protected String mRequestUrl;
    protected String mServerUrl;
    protected int mApiVerNo;
    protected B5Session mB5Session;
    /**
     * Starts at 0, so hasError() reports true before execute() has run. The finally block in
     * execute() may replace a 403 with one of the ServerErrorCodes values.
     */
    protected int mServerStatus;                //HTTP response code from server
    protected int mServerErrorCode;             //Error code returned by server
    protected String mServerErrorMsg;
    protected String mServerGenericErrorMsg;
    protected String mRequestDataErrorMsg;
    protected int mRequestId;
    /**
     * Captured once at construction and used only to decrypt responses. The MAC is computed from
     * the session's key as read at send time.
     */
    protected byte[] mSessionKey;

    /**
     * Four attempts in total, so up to three sleeps between them.
     */
    public static final int TOTAL_NO_OF_TRIES = 4;
    public static final int CONNECTION_RETRY_TIME_INTERVAL_MS = 2000;
    protected TaskProgressMonitorIface mTaskProgressMonitorIface;
    protected String mDecryptedResponse;
    /**
     * Subclasses clear this and fill mRequestDataErrorMsg to make execute() fail before any
     * network access.
     */
    protected boolean mHasValidRequestData = true;

    //Send command request
    protected B5Command(Context context,
                        String serverUrl,
                        B5Session session,
                        int apiVerNo) {
        // getUrlPath() is called from this constructor, before any subclass field initializers
        // run. Its result must therefore not depend on subclass instance fields.
        mApiVerNo = apiVerNo;
        mB5Session = session;
        mContext = context;
        mRequestUrl = serverUrl + getUrlPath();
        mServerUrl = serverUrl.toLowerCase(Locale.US).replace("https://", "");
        if (session != null) {
            mSessionKey = session.getSessionKey();
            printSyncSession(session);
        }
    }

    //Send command request
    protected B5Command(Context context,
                        String serverUrl,
                        B5Session session) {
        // Delegates with API version 1.
        this(context,
                serverUrl,
                session, 1);
    }

    /**
     * Runs the command synchronously, retrying on connection failures.
     *
     * @throws B5CommandException
     */
    @Override
    public void execute(TaskProgressMonitorIface taskProgressMonitorIface) throws B5CommandException, AppInternalError {
        // Fails before any connection is opened, and the message includes the subclass's reason.
        if (!mHasValidRequestData) {
            String errorMsg = getCommandName() + " does not have a valid request data [" + mRequestDataErrorMsg + "]";
            throw new B5CommandException(0, 0, errorMsg);
        }
        mTaskProgressMonitorIface = taskProgressMonitorIface;

        // The reply body is collected here one line at a time, with the line breaks dropped.
        StringBuffer sb = new StringBuffer();
        String sessionId = "";
        HttpURLConnection connection = null;
        InputStreamReader in = null;
        DataOutputStream wr = null;
        int tryCount = 0;
        while (tryCount < TOTAL_NO_OF_TRIES) {
            try {
                String task = "Sending: " + getCommandName();
                // The timestamp is added on every attempt, before the MAC is computed, so the
                // signed URL matches the one actually requested.
                mRequestUrl = B5Utils.addUnixTimestampToUrl(mRequestUrl);
                connection = (HttpURLConnection) (new URL(mRequestUrl).openConnection());
                connection.setRequestMethod(mRequestType.name());
                connection.setRequestProperty(HEADER_USER_AGENT, Utils.getUserAgent());
                if (mB5Session != null) {
                    connection.setRequestProperty(HEADER_LANDERIA_SESSION_ID, mB5Session.getSessionId());
                }
                connection.setRequestProperty(HEADER_ACCEPT, SERVER_CONTENT_TYPE_JSON);
                String langCode = "en";
                String countryCode = "US";
                Locale userLocale = Locale.getDefault();
                // Falls back to "en-US" when the device language is not supported.
                if (Utils.isLanguageSupported(userLocale.getLanguage())) {
                    langCode = userLocale.getLanguage();
                    countryCode = userLocale.getCountry();
                }

                connection.setRequestProperty(HEADER_ACCEPT_LANGUAGE, langCode + "-" + countryCode); //e.g. "de-DE"

                // PATCH and PUT also carry their method name in the override header, besides the
                // request method itself.
                if (mRequestType == Enumerations.HttpRequestTypesEnum.PATCH ||
                        mRequestType == Enumerations.HttpRequestTypesEnum.PUT) {
                    connection.setRequestProperty(HEADER_METHOD_OVERRIDE, mRequestType.name());
                }
                // Runs after the common headers and before the AUTH, MAC and Content-Type headers.
                // A subclass can replace Accept here, but not the headers set later.
                setAdditionalRequestProperties(connection);          //Override this method to customize each call

                //Only used for the first cmd AUTH
                if (mCommandName.equals("AUTH")) {
                    // A literal name comparison, so this branch applies only when the subclass
                    // sets mCommandName to exactly "AUTH".
                    String clientDetails = Utils.getClientDescriptor();
                    mTaskProgressMonitorIface.updateProgress(null, "Authorizing \"" + clientDetails + "\"");
                    connection.setRequestProperty(HEADER_CLIENT, clientDetails);
                }

                //MAC and session
                if (mB5Session != null && mB5Session.getSessionKey() != null) {
                    // The MAC covers the method name, session key, session id, the id from
                    // getNextRequestId() and the final URL. It is recomputed on each retry.
                    String mac = B5CryptoUtils.calculateMAC(mRequestType.name(), mB5Session.getSessionKey(),
                            mB5Session.getSessionId(), mB5Session.getNextRequestId(), mRequestUrl);
                    connection.setRequestProperty(HEADER_LANDERIA_MAC, mac);
                    sessionId = " req:" + mB5Session.getRequestId();
                    LogUtils.logB5Msg("Task: (" + mTaskProgressMonitorIface.hashCode() + ") " + task + " hmac: [" + mac + "] session:" + mB5Session.getSessionId());
                }

                // Only POST, PATCH and PUT send a body. GET and other types go straight to reading
                // the response.
                if (mRequestType == Enumerations.HttpRequestTypesEnum.POST ||
                        mRequestType == Enumerations.HttpRequestTypesEnum.PATCH ||
                        mRequestType == Enumerations.HttpRequestTypesEnum.PUT) {
                    connection.setRequestProperty(HEADER_CONTENT_TYPE, SERVER_CONTENT_TYPE_JSON);
                    printRequestProperties(connection);
                    // Get request data and send it
                    String data = getRequestData();

                    // An empty or null body throws a B5CommandException, which none of the catch
                    // clauses handle. The command fails at once without a retry, although the
                    // finally block still runs.
                    if (!TextUtils.isEmpty(data)) {
                        connection.setDoOutput(true);
                        wr = new DataOutputStream(connection.getOutputStream());
                        wr.write(data.getBytes());      //UTF-8
                        wr.flush();
                    } else
                        throw new B5CommandException(0, 0, "No request data for POST request");
                } else
                    printRequestProperties(connection);

                if (mTaskProgressMonitorIface != null)
                    mTaskProgressMonitorIface.updateProgress(null, task + sessionId);

                InputStream responseStream = null;
                // Status 500 itself falls through to the error-stream branch. Only codes above 500
                // throw, and that exception is not retried.
                mServerStatus = connection.getResponseCode();
                if (mServerStatus > 500) {
                    String errorMsg = getCommandName() + " Server \"" + mServerUrl + "\" is unavailable" + " [Err:" + mServerStatus + "]";
                    throw new B5CommandException(mServerStatus, 0, errorMsg);
                } else if (mServerStatus == HttpURLConnection.HTTP_OK)
                    responseStream = connection.getInputStream();
                else
                    responseStream = connection.getErrorStream();

                in = new InputStreamReader(responseStream);
                BufferedReader bufferedReader = new BufferedReader(in);

                String decodedString;
                while ((decodedString = bufferedReader.readLine()) != null) {
                    sb.append(decodedString);
                }

                // hasError() is true for any status other than 200, so 201 or 204 are also treated
                // as errors here.
                task = "Response: " + getCommandName() + (hasError() ? "ERROR!" : "");
                if (mTaskProgressMonitorIface != null)
                    mTaskProgressMonitorIface.updateProgress(null, task);

                LogUtils.logB5Msg("Task: (" + mTaskProgressMonitorIface.hashCode() + ") Response: [" + mCommandName + "] has error:" + hasError());
                //Parse response only if success
                if (!TextUtils.isEmpty(sb.toString())) {
                    String content = sb.toString();
                    JSONObject jobject = new JSONObject(content);

                    if (!hasError()) {
                        task = "Parsing response " + getCommandName() + "...";
                        parseResponse(jobject);
                        task += " Done.";
                        mTaskProgressMonitorIface.updateProgress(null, task, task);
                    } else {
                        // On error the raw body is kept for printInfo(). The code is read from
                        // "errorCode", and the message from "errorMessage", or from "reason" if
                        // that is empty. For example, {"reason":"deprecated"} with status 403 is
                        // later mapped in the finally block.
                        mServerGenericErrorMsg = sb.toString();
                        mServerErrorCode = jobject.optInt("errorCode");
                        mServerErrorMsg = jobject.optString("errorMessage");
                        if (TextUtils.isEmpty(mServerErrorMsg) && jobject.has("reason"))
                            mServerErrorMsg = jobject.getString("reason");
                    }
                    // Read from both success and error replies. optInt gives 0 when the field is
                    // missing.
                    mRequestId = jobject.optInt("requestId");
                } else
                    mServerGenericErrorMsg = "UNKNOWN_VALUE";

                break;      //Break the while loop

            } catch (IOException | B5EncryptionException e) {
                // On the fourth failure tryCount is 3, which equals TOTAL_NO_OF_TRIES - 1, so the
                // networking flag is set and the exception propagates.
                if (tryCount >= TOTAL_NO_OF_TRIES - 1) {

                    mIsNetworkingError = true; //NetworkingError
                    mTaskProgressMonitorIface.updateProgress("Still cannot connect bailing out...", "Still cannot connect bailing out...",
                            "Still cannot connect bailing out...");
                    String msg = getCommandName() + "Failed to connect " + Utils.getExceptionName(e);
                    throw new B5CommandException(mServerStatus, mServerErrorCode, msg);
                }

                tryCount++;
                // The delay grows linearly with tryCount: 1 gives 2000 ms, 2 gives 4000 ms and 3
                // gives 6000 ms, so up to 12 seconds are spent sleeping in total.
                String task = getCommandName() + "Failed to connect " + Utils.getExceptionName(e) + " retrying in " + (tryCount * CONNECTION_RETRY_TIME_INTERVAL_MS) / 1000 + " sec...";
                mTaskProgressMonitorIface.updateProgress(task, task, task);

                long sleepTime = tryCount * CONNECTION_RETRY_TIME_INTERVAL_MS;
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ex) {
                }     // retry 3 times after max 6 seconds
            } catch (JSONException e) {
                // Malformed JSON in the reply is not retried.
                throw new B5CommandException(mServerStatus, mServerErrorCode, "Unable to parse server response");
            } finally {

                // Disconnect the connection.
                if (connection != null) {
                    // Runs after every attempt, whether it succeeded, threw or is about to retry.
                    connection.disconnect();
                }

                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                if (wr != null) {
                    try {
                        wr.close();
                    } catch (IOException e) {
                    }
                }

                //Map some 403 to disabled
                if (mServerStatus == HttpURLConnection.HTTP_FORBIDDEN && !TextUtils.isEmpty(mServerErrorMsg)) {
                    if (mServerErrorMsg.equals("deprecated")) {
                        mServerStatus = ServerErrorCodes.SERVER_STATUS_DEPRECATED_API_ERROR;
                    } else if (mServerErrorMsg.equals("user_deleted")) {
                        mServerStatus = ServerErrorCodes.SERVER_STATUS_ACCT_DELETED_USER_ERROR;
                    } else if (mServerErrorMsg.equals("recovery_accepted")) {
                        mServerStatus = ServerErrorCodes.SERVER_STATUS_RECOVERY_ACCEPTED_ERROR;
                    } else if (mServerErrorMsg.equals("user_suspended")) {
                        mServerStatus = ServerErrorCodes.SERVER_STATUS_ACCT_SUSPENDED_USER_ERROR;
                    }
                }
            }
        }
    }

    /**
     * True for every status except 200, including the mapped ServerErrorCodes values, and also
     * before any request has been made.
     */
    @Override
    public boolean hasError() {
        return !(mServerStatus == HttpURLConnection.HTTP_OK);
    }

    /**
     * Meaningful only after execute() has thrown following its last failed attempt.
     */
    public boolean hasNetworkingError() {
        return mIsNetworkingError;
    }

    public int getServerErrorCode() {
        return mServerErrorCode;
    }

    /**
     * May return a ServerErrorCodes value in place of 403, as mapped in execute().
     */
    public int getServerStatus() {
        return mServerStatus;
    }

    @Override
    public void throwError() throws B5CommandException {
        // The long message embeds printInfo(), and the short one only the command name. Both come
        // from string resources, so they are translated.
        String errorMsg = Utils.getStringWithParams(mContext.getString(R.string.ServerErrorMsg), new String[]{mCommandName, printInfo()});
        String shortMsg = Utils.getStringWithParams(mContext.getString(R.string.ServerErrorShortMsg), mCommandName);
        B5CommandException cmdException = new B5CommandException(mServerStatus, mServerErrorCode, shortMsg, errorMsg);
        // The exception is flagged when the server reported "firewall_rule" as its error message.
        if (!TextUtils.isEmpty(mServerErrorMsg))
            if (mServerErrorMsg.equals("firewall_rule"))
                cmdException.setFirewallRule();
        throw cmdException;
    }

    @Override
    public String getSessionId() {
        // Returns null for commands built without a session.
        return mB5Session != null ? mB5Session.getSessionId() : null;
    }

    public String printInfo() {
        // The detailed form is chosen only when the server sent a positive errorCode. Otherwise
        // the raw body or "UNKNOWN_VALUE" is shown, for example "[AUTH] ERROR:401 (UNKNOWN_VALUE)
        // ".
        String err = getCommandName() + "ERROR:" + mServerStatus;
        if (mServerErrorCode > 0) {
            err += "\n ErrorCode=" + mServerErrorCode + "\n ErrorMessage=" + (!TextUtils.isEmpty(mServerErrorMsg) ? mServerErrorMsg : "UNKNOWN_VALUE") +
                    "\n RequestId=" + mRequestId + "\n Url=" + mRequestUrl;
        } else
            err += " (" + mServerGenericErrorMsg + ") ";
        return err;
    }

    public String getCommandName() {
        // Returns the name in brackets with a trailing space, for example "[AUTH] ", so it can
        // prefix log and error text directly.
        return "[" + mCommandName + "] ";
    }

    /**
     * Appended to the server URL in the constructor. See the note there about when it is called.
     */
    protected abstract String getUrlPath();

    @Override
    public String getRequestData() throws B5EncryptionException {
        return null;
    }

    protected void parseResponse(JSONObject jObject) throws B5CommandException, B5EncryptionException {
        // Runs only for 200 replies with a non-empty JSON body. It decrypts the whole JSON text
        // with the session id and the key captured at construction, and leaves the plaintext in
        // mDecryptedResponse.
        LogUtils.logB5Msg(getClass().getSimpleName() + ".parseResponse() => Raw server response len:" + jObject.toString().length());
        if (decryptResponse())
            mDecryptedResponse = B5CryptoUtils.decryptTraffic(jObject.toString(), mB5Session.getSessionId(), mSessionKey);
    }

    protected void setAdditionalRequestProperties(HttpURLConnection connection) throws AppInternalError {
    }

    /**
     * Returning true requires a non-null session, because parseResponse() dereferences mB5Session.
     * Commands without a session should override this to return false.
     */
    protected boolean decryptResponse() {
        return true;
    }

    /**
     * Called from the constructor, and only when a session is given.
     */
    protected void printSyncSession(B5Session session) {
    }

    /**
     * Called just before the body is sent, or before the response is read for requests without a
     * body.
     */
    private void printRequestProperties(HttpURLConnection connection) {
    }
}
