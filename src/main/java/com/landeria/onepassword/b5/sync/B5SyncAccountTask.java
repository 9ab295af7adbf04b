/*
 * Runs one sync of a single account as an Android AsyncTask. onPreExecute prepares the database
 * tables and normalizes the password on the UI thread. doInBackground then authenticates, or
 * reuses a stored session, and reads the account overview, account, templates, keysets and vault
 * attributes. After that it downloads changed items per vault inside a database transaction,
 * uploads local edits in batches and reports item usage. onPostExecute registers the account,
 * writes the backup and can review the login item that holds the account's own credentials. The
 * phases share mutable fields (mAccount, mServerUrl, mHexX, mUserPwd), so later steps depend on
 * values that earlier steps overwrite. Every step reports through updateProgress to the listener.
 */
package com.landeria.onepassword.b5.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.autofillpreview.AutofillPreviewPreferenceMgr;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.collection.B5SessionCollection;
import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.AccountKey;
import com.landeria.onepassword.b5.dataobj.ItemB5;
import com.landeria.onepassword.b5.dataobj.ItemUsage;
import com.landeria.onepassword.b5.dataobj.Keyset;
import com.landeria.onepassword.b5.dataobj.Template;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.document.AccountsForFileUploadCollection;
import com.landeria.onepassword.b5.document.UploadedItemsCountHolder;
import com.landeria.onepassword.b5.files.FileUploadUtils;
import com.landeria.onepassword.b5.mfa.MustEnableMfaException;
import com.landeria.onepassword.b5.mfa.UnsupportedMfaException;
import com.landeria.onepassword.b5.srp.SRP6Client;
import com.landeria.onepassword.b5.srp.SRP6Util;
import com.landeria.onepassword.b5.sync.command.B5CommandException;
import com.landeria.onepassword.b5.sync.command.GetAccount;
import com.landeria.onepassword.b5.sync.command.GetAccountKeysets;
import com.landeria.onepassword.b5.sync.command.GetItems;
import com.landeria.onepassword.b5.sync.command.GetOverview;
import com.landeria.onepassword.b5.sync.command.GetTemplates;
import com.landeria.onepassword.b5.sync.command.GetVaultAttrs;
import com.landeria.onepassword.b5.sync.command.PatchItems;
import com.landeria.onepassword.b5.sync.command.PostAuthStart;
import com.landeria.onepassword.b5.sync.command.PostDevice;
import com.landeria.onepassword.b5.sync.command.PostItemUsage;
import com.landeria.onepassword.b5.sync.command.ServerErrorCodes;
import com.landeria.onepassword.b5.sync.obj.AccountOverview;
import com.landeria.onepassword.b5.sync.obj.ItemUploadResult;
import com.landeria.onepassword.b5.sync.obj.VaultOverview;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.b5.utils.B5BackupAgent;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.model.EncrKeyRec;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.result.SyncResult;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TaskProgressMonitorIface so that each server command can take this task in
 * execute(this) and use it to report progress and check pause or cancel state. One instance
 * carries one sync, and its fields hold the state passed between the phases of doInBackground.
 */
public class B5SyncAccountTask extends AsyncTask<Void, String, SyncResult>
      implements TaskProgressMonitorIface {
    /**
     * Assigned in onPreExecute from the DbAdapter and used for every database write in
     * doInBackground and onPostExecute. It stays null if getting the adapter throws IOException
     * there.
     */
    private RecordMgrB5   mRecordMgrB5;
    private Context mContext            = null;
    private SyncActionB5Iface mActionListener     = null;

    /**
     * Null when the task was built from explicit credentials. doInBackground replaces it with the
     * GetAccount result whenever the account is new or its versions moved forward. An mId of zero
     * or less marks an account that is not yet stored locally.
     */
    private Account mAccount;

    /**
     * Email, password, server and key are copied from mAccount in doInBackground when an account
     * is present, so the constructor values matter mostly for the credentials-based paths.
     */
    private String mUserEmail;
    private String mUserPwd;
    private String mServerUrl;
    private AccountKey mAcctKey;
    /**
     * When true, doInBackground returns SUCCESS right after the account and session are saved. It
     * skips file-upload checks, item download and upload, and item-usage reporting. onPostExecute
     * also adds the account to AccountsCollection again.
     */
    private boolean mUpdateCredentialsOnly = false;

    /**
     * Skips the duplicate-uuid check for an account with mId 0, and makes onPostExecute review the
     * account's own login item after a successful sync.
     */
    private boolean mForPwdChange;

    /**
     * Set through setPaused and read by commands through isPaused. The task itself never checks
     * it.
     */
    private boolean mIsPaused;
    /**
     * Hex text of the SRP x value. It is taken from the stored account on incremental sync or
     * after a suspended account is reactivated. Otherwise it is filled from the SRP client after
     * the first exchange. When credentials are applied to the account it is parsed back with radix
     * 16 into setX.
     */
    String mHexX = null;

    /**
     * Mode flags set by the builder-style setters below. Each one makes doInBackground stop right
     * after authentication, with no overview or sync.
     */
    private boolean mCreateNewAdminSessionOnly = false;
    private boolean mCreateWebSessionOnly = false;

    /**
     * Takes the Context from the listener, so every public constructor needs a non-null listener.
     */
    private B5SyncAccountTask(SyncActionB5Iface actionListener) {
        super();
        mContext = actionListener.getContext();
        mActionListener = actionListener;
    }

    /**
     * Sync with explicitly provided credentials.
     *
     * @param actionListener    - progress listener
     * @param serverUrl         - remote server url
     * @param userEmail         - user email
     * @param acctKey           - account key
     */
    public B5SyncAccountTask(SyncActionB5Iface actionListener, String serverUrl, String userEmail, AccountKey acctKey)
            throws AppInternalError {
        // Sets up a sync for an account with no local state. mAccount stays null, so
        // doInBackground requires serverUrl and builds the account from GetAccount. The password
        // comes from the listener, and the task runs in credentials-only mode.
        this(actionListener);
        mUserEmail = userEmail;
        mAcctKey = acctKey;
        mUserPwd = actionListener.getMasterPwd();
        mServerUrl = serverUrl;
        mUpdateCredentialsOnly = true;
        mForPwdChange = false;
    }

    /**
     * Sets up an incremental sync of a stored account. No password is set, so onPreExecute turns
     * it into "" and keysets take the no-password path. SRP only proceeds when the salt and
     * iterations the server sends match the stored ones.
     */
    public B5SyncAccountTask(SyncActionB5Iface actionListener, Account acct) {
        this(actionListener);
        mAccount = acct;
    }

    /**
     * Copies server, email and key from acct but does not assign mAccount. doInBackground
     * therefore authenticates with these credentials as if for an account without local state and
     * takes the account from GetAccount. forPwdChange decides whether the duplicate-uuid check is
     * skipped and whether the login review runs.
     */
    public B5SyncAccountTask(SyncActionB5Iface actionListener, Account acct, boolean forPwdChange) {
        this(actionListener);
        mUserEmail = acct.mEmail;
        mAcctKey = acct.getAccountKey();
        mUserPwd = actionListener.getMasterPwd();
        mServerUrl = acct.mServer;
        mUpdateCredentialsOnly = true;
        mForPwdChange = forPwdChange;
    }

    /**
     * Like the constructor above, but with a caller-supplied key and email, and forPwdChange
     * always true. Only the server is read from acct, and mAccount is left null.
     */
    public B5SyncAccountTask(SyncActionB5Iface actionListener, Account acct, AccountKey acctKey, String userEmail)
            throws AppInternalError {
        this(actionListener);
        mUserEmail = userEmail;
        mAcctKey = acctKey;
        mUserPwd = actionListener.getMasterPwd();
        mServerUrl = acct.mServer;
        mUpdateCredentialsOnly = true;
        mForPwdChange = true;
    }

    /**
     * Makes doInBackground authenticate and store the new session as the admin session, then
     * return SUCCESS. For a stored account (mId > 0) it first fails with AppInternalError if an
     * admin session already exists. For other accounts that lookup is skipped.
     */
    public B5SyncAccountTask setCreateNewSessionOnly() {
        mCreateNewAdminSessionOnly = true;
        return this;
    }

    /**
     * Makes doInBackground always authenticate anew and store the session with updateWebSession,
     * returning SUCCESS without syncing. A stored web session is never reused.
     */
    public B5SyncAccountTask setCreateWebSessionOnly() {
        mCreateWebSessionOnly = true;
        return this;
    }

    @Override
    protected void onPreExecute() {
        mActionListener.onStartB5Sync();
        // Trim, then NFKD normalization, gives one byte form for visually equal input. For example
        // "é" as one code point becomes "e" followed by a combining acute accent, and the ligature
        // "ﬁ" becomes "fi". A null or empty password becomes "", which later code reads as "no
        // user password".
        mUserPwd = (TextUtils.isEmpty(mUserPwd)) ? "" : Normalizer.normalize(
                mUserPwd.trim(),
                Normalizer.Form.NFKD); //we do not want rogue characters in the pwd string

        final Locale cLocale = Locale.getDefault();
        final String cLang = cLocale.getLanguage();
        // Builds text such as "en-US" from language and country so it can be compared with the
        // locale string stored in preferences.
        String cLocaleStr = cLang + "-" + cLocale.getCountry();
        String msg = "Begin sync... " + Utils.getCurrentDateTimeString()
                + "\nLocale:" + cLocaleStr + " [" + cLocale.getDisplayName(Locale.ENGLISH) + "]";
        String prevLocale = MyPreferencesMgr.getStoredLocale(mContext);
        boolean localeNotSupported = false;

        if(!Utils.isLanguageSupported(cLang)) {
            localeNotSupported = true;
            msg += "locale " + cLang + " is not supported, using " + Locale.US.getLanguage()
                    + "-" + Locale.US.getCountry() + " instead.";
        }

        // A switch note is added only when a stored locale exists, the language is supported and
        // the stored value differs. With no stored locale the text says "localizing..." instead.
        if(!TextUtils.isEmpty(prevLocale)){
            msg += (localeNotSupported || prevLocale.equals(cLocaleStr)) ? "" : (" switching from " + prevLocale + "...");
        } else {
            msg += " localizing...";
        }

        LogUtils.logB5Msg("\n*****SyncTask (" + hashCode() + ") " + msg + "****\n");
        updateProgress(msg);

        // The autofill preview scripts run only when that preference is on, and their output is
        // appended to the main script result. setB5TablesCreated runs only when neither step
        // threw.
        try {
            DbAdapter dbAdapter = DbAdapter.getDbAdapter(mContext);
            mRecordMgrB5 = dbAdapter.getRecordMgrB5();
            String result = dbAdapter.runB5Scripts();

            if(AutofillPreviewPreferenceMgr.isAutofillPreviewEnabled(mContext)) {
                result += "\n" + dbAdapter.runAutofillPreviewScripts();
            }

            updateProgress(null, result);
            MyPreferencesMgr.setB5TablesCreated(mContext);
        } catch (IOException e) {
            // An IOException is only logged here. The sync still starts, and mRecordMgrB5 stays
            // unassigned.
            msg = "INTERNAL ERROR: Cannot create B5 database object:" +  Utils.getExceptionName(e);
            LogUtils.logMsg(msg);
        }
    }

    @Override
    protected SyncResult doInBackground(Void... params) {
        Enumerations.SyncStatusEnum result = Enumerations.SyncStatusEnum.FAILED;

        GetVaultAttrs vaultAttrsCmd;
        String msg;

        LogUtils.logB5Msg("\n*****SyncTask (" + hashCode() + ")  doInBackground() ****\n");

        try {
            boolean useStoredSession = false;

            // Without a stored account, the server URL from the constructor is the only place the
            // commands can be sent.
            if((this.mAccount == null) && TextUtils.isEmpty(mServerUrl)) {
                throw  new AppInternalError("Cannot sync: server link is not provided");
            }

            if((this.mAccount != null) && (mAccount.mId > 0)) {
                updateProgress(null, "Syncing account:"  + mAccount.mUuid + " user:" + mAccount.mUserUuid + " (" + mAccount.mId + ")");
            }

            updateProgress(null, "Connecting ...");

            if(this.mAccount != null) {
                // An incremental sync needs the account unlocked already. A suspended account
                // passes this check, and processAuth later requires it to be unlocked when it
                // reactivates it.
                if (!mAccount.isSuspended() && !mAccount.isUnlocked()) {
                    throw new AppInternalError(
                            "Incremental sync: acct:" + mAccount.mUuid + " must be unlocked first"
                    );
                }
                // For a stored account its own server, email and x value override whatever the
                // constructor set.
                mServerUrl = mAccount.mServer;
                mUserEmail = mAccount.mEmail;
                mHexX = mAccount.getHexX();
            }

            // Only one trailing slash is removed: a URL ending in "/" loses that character, and
            // one ending in "//" keeps a single slash.
            if( !TextUtils.isEmpty(mServerUrl) && mServerUrl.endsWith("/") ) {
                mServerUrl = mServerUrl.substring(0, mServerUrl.length()-1);
            }

            // Session choice applies only to stored accounts (mId > 0). Admin mode refuses an
            // existing admin session, web mode always starts fresh, and a normal sync reuses the
            // stored sync session if there is one.
            B5Session session = null;
            if( (mAccount != null) && (mAccount.mId > 0) ) {
                if(mCreateNewAdminSessionOnly) {
                    session = B5SessionCollection.getAdminSession(mAccount.mId);
                    if(session != null) {
                        throw new AppInternalError(
                                "Admin session already exists and should be used. [" + session.printSession() + "]"
                        );
                    }
                } else if(mCreateWebSessionOnly) { //a web session is always created anew
                    session = null;
                } else {
                    session = B5SessionCollection.getSyncSession(mAccount.mId);
                }
            }

            // useStoredSession later allows one re-authentication when the overview fails with a
            // non-networking error, since a stored session can be out of date.
            if(session != null) {
                useStoredSession = true;
                updateProgress(null, "Reusing stored session:" + session.getSessionId()
                        + " key len:" + session.getSessionKey().length
                        + " reqId:" + session.getRequestId());
            } else {
                session = new B5Session();
                // processAuth fills the session. A non-null return is a final outcome (deleted,
                // suspended, recovery, email change, invalid credentials or the SRP exchange
                // result), and the task ends with it as is.
                SyncResult res = processAuth(session);

                if(res!=null) {
                    return res;
                }

                // Admin-only mode stores the session and ends before any overview request.
                if(mCreateNewAdminSessionOnly) {
                    updateProgress(null, "created new Admin session [" + session.printSession() + "]");
                    B5SessionCollection.addAdminSession(session);
                    return new SyncResult(
                            Enumerations.SyncStatusEnum.SUCCESS,
                            "Created new sync session.",
                            "Created new sync session."
                    );
                }

                if(mCreateWebSessionOnly) {
                    updateProgress(null, "created new Web session [" + session.printSession() + "]");
                    B5SessionCollection.updateWebSession(session);
                    return new SyncResult(
                            Enumerations.SyncStatusEnum.SUCCESS,
                            "Created new web session.",
                            "Created new web session."
                    );
                }

            }

            // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so this
            // null result is never passed to onPostExecute, which dereferences its argument.
            if(this.isCancelled()) {
                return null;
            }
            GetOverview cmdGetOverview = new GetOverview(mContext, mServerUrl, session);
            boolean overviewFailed = false;
            // With a reused session, any exception from the overview is turned into a retry unless
            // the command reports a networking error. With a new session, every exception goes
            // straight up.
            try {
                cmdGetOverview.execute(this);
            } catch(Exception e){
                if(useStoredSession && !cmdGetOverview.hasNetworkingError()) {
                    updateProgress(null, "Got error for Overview (" + Utils.getExceptionName(e) + ")");
                    overviewFailed = true;
                } else {
                    throw e;
                }
            }

            // Three outcomes: success; a failure with a reused session, which triggers one fresh
            // authentication and overview; or a failure with a new session, which is thrown.
            if(!cmdGetOverview.hasError() && !overviewFailed) {
                updateProgress("Got acct overview", cmdGetOverview.printInfo());
            } else if(useStoredSession) {
                //the stored session may be stale, authenticate again
                updateProgress(null, "Retrying auth...");

                // Clears every stored session, not only this account's, before authenticating
                // again. A failure of the second overview is thrown with no further retry.
                B5SessionCollection.clearAllSessions();
                session = new B5Session();
                SyncResult res = processAuth(session);
                if(res!=null) {
                    return res;
                }

                cmdGetOverview = new GetOverview(mContext, mServerUrl, session);
                cmdGetOverview.execute(this);
                if(cmdGetOverview.hasError()) {
                    cmdGetOverview.throwError();
                } else {
                    updateProgress(null, "Got accout Overview with the new session " + session.getSessionId());
                }
            } else {
                cmdGetOverview.throwError();
            }

            if( (mAccount != null) &&  (mAccount.mId > 0) ) {
                updateProgress(null,  mAccount.printAllKeysetsKids());
            }
            AccountOverview acctOverview = cmdGetOverview.getAcctOverview();

            // The account is fetched when it is new or when either version increased. For example,
            // stored acctVer 5 and userVer 3 against overview 5 and 4 triggers GetAccount, while 5
            // and 3 against 5 and 3 goes to the else branch. That branch always has a non-null
            // mAccount.
            if( (mAccount == null) || (mAccount.mAcctVersion < acctOverview.mAcctVersion)
                    || (mAccount.mUserVersion < acctOverview.mUserVersion)) {
                if(mAccount != null) {
                    updateProgress(
                            null,
                            "account changed: acctVer ( " + mAccount.mAcctVersion + " => " + acctOverview.mAcctVersion
                                    + ") userVer (" + mAccount.mUserVersion + " => " + acctOverview.mUserVersion + ")"
                    );
                }

                GetAccount cmdAcct = (mAccount != null) ? new GetAccount(mContext, mAccount, session)
                        : new GetAccount(mContext, mServerUrl, session);

                cmdAcct.execute(this);
                if(cmdAcct.hasError()) {
                    cmdAcct.throwError();
                } else {
                    // From here on mAccount is the server's version of the account. For the
                    // credentials constructors it is the first non-null value.
                    mAccount = cmdAcct.getB5Acct();
                }
            } else {
                updateProgress(null, "no changes for the account: acct ver:" + mAccount.mAcctVersion + " userVer:" + mAccount.mUserVersion);
            }

            // A new account (mId 0) whose uuid already exists locally is refused unless this is a
            // password change. Account type "I" maps to INDIVIDUAL_ACCOUNT_ALREADY_ADDED, and any
            // other type maps to B5_FAILED_DIFFERENT_USER.
            if( (mAccount.mId == 0) && !mForPwdChange ) {
                Account acct = AccountsCollection.getAccount(mAccount.mUuid);
                if(acct!= null) {
                    String errMsg = "Cannot add new account ( " + mAccount.mUuid + " ) because another account with the same uuid exists: " + acct.mUuid;
                    updateProgress(null, errMsg );
                    result = acct.mAcctType.equals("I") ?
                            Enumerations.SyncStatusEnum.INDIVIDUAL_ACCOUNT_ALREADY_ADDED : Enumerations.SyncStatusEnum.B5_FAILED_DIFFERENT_USER;
                    return new SyncResult(result, null, errMsg);
                }
            }

            // Credentials are applied to the account only when both key and password are present.
            // The SRP parameters come from the session's auth data, and x from mHexX if it is
            // known. A password without a key is an error, and neither present is the plain
            // incremental path.
            if((mAcctKey != null) && (!TextUtils.isEmpty(mUserPwd))) {
                mAccount.setAcctKey(mAcctKey);
                if (session.getUserAuthData() != null) {
                    mAccount.setSRPParams(session.getUserAuthData());
                }

                if (!TextUtils.isEmpty(mHexX)) {
                    mAccount.setX(new BigInteger(mHexX, 16));
                    updateProgress(null, "Stored hexX");
                }
            } else if(!TextUtils.isEmpty(mUserPwd) && (mAcctKey == null)) { //initial sync or confirm credentials situation
                throw new AppInternalError("AcctKey is not provided for initial sync or confirm credentials situation");
            }

            // The sync delta is reset, and the fresh overview attached, before the template,
            // keyset and vault checks that read the overview.
            mAccount.resetAccountSyncDelta();
            mAccount.setAcctOverview(cmdGetOverview.getAcctOverview());

            // A new account takes the server URL as it stands now, which may already be rewritten
            // by a domain change in processAuth.
            if(mAccount.mId <= 0) {//initial sync
                mAccount.mServer = mServerUrl;
            }

            //get all templates
            if(mAccount.needsTemplatesUpdate(mContext)) {
                updateProgress("Getting templates...");
                GetTemplates cmdTemplates = new GetTemplates(mContext, mServerUrl, mAccount, session);
                cmdTemplates.execute(this);

                if(cmdTemplates.hasError()) {
                    cmdTemplates.throwError();
                } else {
                    updateProgress("Got " + mAccount.getTemplates().size() + " templates");
                }
            }

            // Keysets are fetched only when the account says they need processing. With an empty
            // password they are decrypted through decryptKeysetsNoPwd, otherwise with the
            // password. If any keyset stays encrypted the sync fails.
            if(mAccount.needsKeysetsProcessing())
            {
                msg = "Getting keysets...";

                GetAccountKeysets cmdKeysets = new GetAccountKeysets(mContext, mServerUrl, mAccount, session);
                cmdKeysets.execute(this);

                boolean bDecryptionNoPwdOnly = false;
                if(cmdKeysets.hasError()) {
                    cmdKeysets.throwError();
                } else {
                    if(TextUtils.isEmpty(mUserPwd)) {
                        bDecryptionNoPwdOnly = true;
                        msg += "Total " + mAccount.getKeysets().size() + " keysets."
                                + " Keysets update is required for acct:" + mAccount.mUuid
                                + " from ver:" +  mAccount.mKeysetVersion
                                + " to ver:" + mAccount.getAcctOverview().mKeysetVersion;
                    } else {
                        msg += "\nGot " + mAccount.getKeysets().size() + " keysets.";
                    }

                    updateProgress(null, cmdKeysets.printKeysetInfo());
                    updateProgress(null,msg);

                    if (!bDecryptionNoPwdOnly) {
                        mAccount.decryptKeysets(mUserPwd, this);
                    } else {
                        mAccount.decryptKeysetsNoPwd(this);
                    }

                    updateProgress(null, mAccount.printAllKeysetsKids());

                    if(!mAccount.allKeysetsDecrypted()) {
                        msg = "some keysets were not decrypted for acct:" + mAccount.mUuid;
                        throw new AppInternalError(msg);
                    }

                    updateProgress(null, "All " + mAccount.getKeysets().size() + " keysets are decrypted ok");

                    // In B5-only mode, for the first account only, the key of the keyset whose
                    // mEncrBy is "mp" is stored as the app's encryption key record. If that keyset
                    // is missing or not decrypted, the sync fails.
                    if (MyPreferencesMgr.isB5OnlyMode(mContext)
                            && !AccountsCollection.hasAccounts()) //only set pwd if it is the first account
                    {
                        Keyset masterKs = null;
                        for (Keyset ks : mAccount.getKeysets()) {
                            if (ks.mEncrBy.equals("mp")) {
                                masterKs = ks;
                                break;
                            }
                        }

                        if(masterKs == null || !masterKs.isDecrypted()) {
                            msg = "cannot set master key for acct:" + mAccount.mUuid;
                            throw new AppInternalError(msg);
                        }

                        EncrKeyRec encrKeyRec = new EncrKeyRec();
                        encrKeyRec.setShortArr( masterKs.getJsonWebKeySymm().getKey().getEncoded() );
                        encrKeyRec.setKId(masterKs.getJsonWebKeySymm().getKeyId());
                        RecordMgr.setEncrKeyRec(encrKeyRec);
                    }
                }
            } else {
                updateProgress(null, "All " + mAccount.getKeysets().size()
                        + " keysets are up-to-date (ver:" +  mAccount.mKeysetVersion + ")" );
            }

            acctOverview = cmdGetOverview.getAcctOverview();
            ((OnePassApp)mContext.getApplicationContext())
                    .setNotifierIfNeeded(this.getClass().getSimpleName() + "@" + hashCode(), acctOverview.mNotifier,
                            session.getSessionId(), acctOverview.mAccountUuid);

            // A new account processes every vault in the overview. A stored account processes only
            // vaults that are unknown locally or whose attribute or access version differs.
            Map<String, VaultOverview>  mpOverviewsToProcess;
            if(mAccount.mId <= 0) {
                mpOverviewsToProcess = acctOverview.getVaultOverviews();
                updateProgress(null, "Getting data for all account vaults...");
            } else {
                mpOverviewsToProcess = getVaultOverviewsToProcess(mAccount, acctOverview.getVaultOverviews());
            }

            if(mpOverviewsToProcess.size() > 0) {
                for (String vaultUuid : mpOverviewsToProcess.keySet()) {
                    VaultOverview vaultOverview = mpOverviewsToProcess.get(vaultUuid);
                    updateProgress(null, "Getting data for vault:" + vaultOverview.mUuid);
                    // One GetVaultAttrs request per selected vault, each given mAccount. The first
                    // error thrown aborts the sync.
                    vaultAttrsCmd = new GetVaultAttrs(mContext, mServerUrl, mAccount, session, vaultOverview.mUuid);
                    vaultAttrsCmd.execute(this);

                    if (vaultAttrsCmd.hasError()) {
                        vaultAttrsCmd.throwError();
                    }
                }

                msg = "***Got attributes from server for " + mpOverviewsToProcess.size() + " vaults***";
            } else {
                msg = "***No updates to vault attributes***";
            }

            updateProgress(null, msg);
            updateProgress(null, "\n==Vault info==\n" + mAccount.printVaultsInfo());

            // A server user uuid that differs from the stored one ends the sync before vault
            // decryption or any save. The check is skipped if either uuid is empty.
            if(!TextUtils.isEmpty(mAccount.mUserUuid) && !TextUtils.isEmpty(acctOverview.mUserUuid)
                    && !acctOverview.mUserUuid.equals(mAccount.mUserUuid) ) {
                msg = "user uuid " + acctOverview.mUserUuid + " does not match stored for this user (" + mAccount.mUserUuid + ")";
                return new SyncResult(Enumerations.SyncStatusEnum.B5_FAILED_DIFFERENT_USER, msg, msg);
            }

            // Vaults are decrypted and the account saved before the session is tied to
            // mAccount.mId.
            mAccount.decryptVaults(this, mpOverviewsToProcess);

            final String saveRes = mRecordMgrB5.processAccount(mContext, mAccount);
            updateProgress("saved", saveRes);

            // A session with no account id comes from fresh authentication in this run. Only such
            // sessions are stored as the sync session, and a reused one is left as is.
            if(session.getAccountId() <= 0) {//new acct || incremental
                session.setAccountId(mAccount.mId);
                B5SessionCollection.addSyncSession(session);
            }

            updateProgress(null, "Stored session info");

            if(mUpdateCredentialsOnly) {
                return new SyncResult(Enumerations.SyncStatusEnum.SUCCESS, null, null);
            }

            updateProgress("checking if there are files for upload...");
            // The account is queued for file upload only once, and only when FileUploadUtils
            // reports pending files for it.
            if ( !AccountsForFileUploadCollection.hasAcctForUpload(mAccount.mUuid)
                    && FileUploadUtils.INSTANCE.hasAccountFilesForUpload(mContext, mAccount.mUuid) ) {
                updateProgress(null, "Files are available for uploaded for " + mAccount.mUuid);
                AccountsForFileUploadCollection.addAccount(mAccount);
            }

            //***get items for every vault***

            updateProgress("getting items...");
            int itemsCount = 0;
            int deletedItemsCount = 0;
            int uploadedItems = 0;
            int failedUploads = 0;
            DownloadItemsCollection downloadedItems = null;

            // Every vault of the account gets the download step (when its content version changed)
            // and then the upload step.
            if(mAccount != null
                    && (mAccount.getVaults() != null && !mAccount.getVaults().isEmpty()) ) {
                for (VaultB5 vault  : mAccount.getVaults()) {
                    VaultOverview vaultOverview = acctOverview.getVaultOverview(vault.mUuid);
                    // Equal content versions mean nothing to download for this vault. The upload
                    // step below still runs.
                    if(vault.mContentVersion == vaultOverview.mContentVersion){
                        updateProgress(null, "Vault:" + vault.mUuid + " (" + vault.mId + ")" + (vault.isPersonal()? " P" : vault.isEveryone()? " E" : "") + " ver:" + vault.mContentVersion + " same");
                    } else {
                        msg = "\nGetting items for vault " + vault.mUuid + "(" + vault.mId + ")" + (vault.isPersonal()? " P" : vault.isEveryone()? " E" : "") + " from ver:" + vault.mContentVersion + " to ver:" +  vaultOverview.mContentVersion;
                        updateProgress(null, msg);

                        // getItemsFromServer moves vault.mContentVersion forward as batches
                        // arrive. The original value is kept so that a failed save can set the
                        // version back and the next sync downloads the same range again.
                        final int origContentVersion = vault.mContentVersion;
                        downloadedItems = new DownloadItemsCollection(vault);
                        getItemsFromServer(downloadedItems, session);
                        updateProgress(null, downloadedItems.printInfo());


                        List<ItemB5> items = downloadedItems.getItems();
                        // One transaction covers the item saves, the tombstones and the vault
                        // version update, so either all of them are committed or the version stays
                        // at origContentVersion.
                        mRecordMgrB5.beginTransaction();

                        boolean transactionFailed = false;
                        if(items != null && !items.isEmpty()) {
                            Set<Long> relatedWebItemIds = null;
                            boolean isAutofillItemAnalyzerEnabled = AutofillPreviewPreferenceMgr.isAutofillPreviewEnabled(mContext);

                            for(int i=0; i<items.size(); i++) {
                                ItemB5 itemB5 = items.get(i);

                                try {
                                    // The first item that fails to save marks the transaction as
                                    // failed and stops the loop. The rest of the batch is not
                                    // attempted.
                                    String saveDetails = mRecordMgrB5.saveItem(mContext, itemB5);
                                    updateProgress(null, saveDetails);

                                    if( (itemB5.mTemplateUuid.equals(Enumerations.TemplateTypesEnum.LOGIN.getUuid()))
                                            && (isAutofillItemAnalyzerEnabled) ) {
                                        if(relatedWebItemIds == null) {
                                            relatedWebItemIds = new HashSet<>();
                                        }

                                        relatedWebItemIds.add(itemB5.mId);
                                    }

                                    // Refreshes the list periodically during large downloads. With
                                    // a refresh count N the refresh fires at indexes N+1, 2N+1,
                                    // 3N+1 and so on; with N = 20 that is 21, 41 and 61.
                                    if((i > CommonConstants.B5_REFRESH_LIST_VIEW_RECORDS_COUNT) && ((i % CommonConstants.B5_REFRESH_LIST_VIEW_RECORDS_COUNT) == 1)) {
                                        mActionListener.refreshB5ResultSet();
                                    }

                                    LogUtils.logB5Msg(saveDetails);
                                } catch (Exception e) {
                                    transactionFailed = true;
                                    updateProgress(null, "cannot save Item:" + i + " " + itemB5.mItemUuid + Utils.getExceptionName(e));
                                    break;
                                }
                            }

                            itemsCount += items.size();

                            // Only login-template items are collected, and only when autofill
                            // preview is enabled. They are queued once per vault after the loop.
                            if(relatedWebItemIds != null) {
                                AutofillPreviewPreferenceMgr.addItemIdsForAutofillDbLoad(mContext, relatedWebItemIds);
                            }
                        }

                        // Tombstones run even if an item save already failed. Empty uuids are
                        // skipped, and a false result is logged as "skipped" and not counted. An
                        // exception marks the transaction failed and stops the loop.
                        List<String> deletedItems = downloadedItems.getTombstonedItemUuids();
                        if( (deletedItems != null) && !deletedItems.isEmpty()) {
                            for(int i=0; i<deletedItems.size(); i++) {
                                String itemUuid = deletedItems.get(i);

                                if(TextUtils.isEmpty(itemUuid)) {
                                    continue;
                                }

                                try {
                                    msg = "Tombstoning item:" + itemUuid + "... ";
                                    boolean bSet = mRecordMgrB5.tombstoneItem(mContext, itemUuid, vault.mId);
                                    updateProgress(null, msg + (bSet ? "done" : "skipped"));

                                    if(bSet)
                                        deletedItemsCount++;

                                } catch (Exception e) {
                                    transactionFailed = true;

                                    msg = "internal error while setting tombstone on item " + itemUuid + "(" + Utils.getExceptionName(e) + ")";
                                    updateProgress(null, msg);

                                    break;
                                }
                            }
                        }

                        // On failure the transaction is rolled back and the in-memory version
                        // restored. On success the new content version is written inside the
                        // transaction before the commit.
                        if(transactionFailed) {
                            mRecordMgrB5.endTransactionWithFailure();
                            vault.mContentVersion = origContentVersion;
                        } else {
                            mRecordMgrB5.updateVaultContentVersion(vault);
                            mRecordMgrB5.endTransactionWithSuccess();
                            updateProgress(null, "updated vault:" + vault.mUuid + " (" + vault.mId + ")" + (vault.isPersonal()? " P" : vault.isEveryone()? " E" : "") + " with contentVer:" + vault.mContentVersion + " saved items:" + ((items != null) ? items.size() : 0)  + ((deletedItems != null && !deletedItems.isEmpty()) ? " deleted items:" + deletedItems.size() : ""));
                        }
                    }

                    //upload local changes in chunks of 100 records
                    List<ItemB5> itemsForUpload = mRecordMgrB5.getUpdatedItems(vault);
                    // Runs for every vault, including one whose download was skipped or rolled
                    // back.
                    if(itemsForUpload != null && !itemsForUpload.isEmpty()) {
                        JSONArray arChunk = new JSONArray();

                        for(int i=0; i<itemsForUpload.size(); i++) {
                            ItemB5 itemB5 = itemsForUpload.get(i);
                            boolean bIncludeInUploadRecords = true;
                            String validationError = itemB5.validateBeforeUpload();
                            // A validation error is logged and fixItemForUpload is applied. The
                            // item is still considered for upload afterwards.
                            if(!TextUtils.isEmpty(validationError)) {
                                updateProgress(null, validationError);

                                String validationFixDetails = mRecordMgrB5.fixItemForUpload(itemB5);
                                updateProgress(null, validationFixDetails);
                            }

                            // An item rejected in some build is retried only from a different
                            // build. For example, rejected in build 120 and now running 121 means
                            // it is uploaded; still on 120 means it is skipped.
                            if(itemB5.mRejectedBuildVer != 0) {
                                bIncludeInUploadRecords = false;
                                msg = "Item:" + itemB5.mItemUuid + "(" + itemB5.mId + ") was rejected in ver:" + itemB5.mRejectedBuildVer + ". ";
                                if (itemB5.mRejectedBuildVer != Utils.getClientVersionCode()) {
                                    bIncludeInUploadRecords = true;
                                    msg += "Try in ver:" + Utils.getClientVersion() + " (" + Utils.getClientVersionCode() + ")";
                                } else {
                                    msg += "Skip till next upgrade.";
                                }
                                updateProgress(null, msg);
                            }

                            if(bIncludeInUploadRecords) {
                               // A null JSON form leaves the item out of the batch. For a document
                               // item whose encrypted file still exists under the pending-upload
                               // directory, the account is queued for file upload instead, unless
                               // it is already queued.
                               JSONObject jsonItem = itemB5.toJson(this);

                                if (jsonItem != null) {
                                    arChunk.put(jsonItem);
                                } else {
                                    if (!AccountsForFileUploadCollection.hasAcctForUpload(mAccount.mUuid)
                                            && itemB5.mTemplateUuid.equals(Enumerations.TemplateTypesEnum.DOCUMENT.getUuid())) {
                                        String oldFilePath = B5Utils.getPendingDocumentUploadDir(mContext) + File.separator + itemB5.getParent().getParent().mUuid + File.separator + itemB5.mItemUuid + File.separator + "file.1Pencr";
                                        File f = new File(oldFilePath);
                                        if (f.exists()) {
                                            updateProgress(null, "some files to be uploaded for account " + mAccount.mUuid);
                                            AccountsForFileUploadCollection.addAccount(mAccount);
                                        }
                                    }
                                }
                            }

                            // Items that are left out or have no JSON do not fill the chunk, so a
                            // batch is sent when the chunk reaches B5_UPLOAD_BATCH_SIZE or at the
                            // last item. With a size of 100 and 250 uploadable items, the batches
                            // are 100, 100 and 50.
                            boolean bPerformUpload = ((arChunk.length() == CommonConstants.B5_UPLOAD_BATCH_SIZE) || (i == itemsForUpload.size()-1));
                            if(bPerformUpload && (arChunk.length() > 0)) {
                                UploadedItemsCountHolder updatedItemsCountHolder;
                                try {
                                    updatedItemsCountHolder = uploadItems(mRecordMgrB5, vault, itemsForUpload, session, arChunk);
                                } catch (B5CommandException e) {
                                    // Sets the status before rethrowing, so the command catch
                                    // below reports B5_FAILED_UPLOAD_ITEMS unless it maps the
                                    // error to deprecated API, firewall or server unavailable.
                                    result = Enumerations.SyncStatusEnum.B5_FAILED_UPLOAD_ITEMS;
                                    throw e;
                                }

                                // A version conflict ends the whole task at once with
                                // B5_REPEAT_SYNC and the account attached. Remaining batches,
                                // vaults and the usage report are not processed.
                                if(updatedItemsCountHolder.getRepeatSyncFlag()) {
                                    msg = "Repeating sync processing for account " + mAccount.mUuid;
                                    updateProgress(null, msg + " ...");
                                    return new SyncResult(Enumerations.SyncStatusEnum.B5_REPEAT_SYNC, msg, msg, mAccount);
                                }

                                uploadedItems += updatedItemsCountHolder.getUploadedItems();
                                failedUploads += updatedItemsCountHolder.getFailedUploadItems();
                                arChunk = new JSONArray();
                            }
                        }
                    }
                }
            }

            // Summary such as "down:12/up:3/failed:0", with "/tomb:n" added only when tombstones
            // were set.
            if((itemsCount > 0) || (uploadedItems > 0) || (deletedItemsCount > 0) || failedUploads > 0) {
                msg = "down:" + itemsCount + "/up:" + uploadedItems + "/failed:" + failedUploads;
                if(deletedItemsCount > 0)
                    msg += "/tomb:" +  deletedItemsCount;
            } else {
                msg = "No changes to any items.";
            }

            updateProgress(null, msg);
            // Any exception thrown while reporting item usage goes to the catch blocks and fails
            // the sync, even though items were already saved.
            processItemUsage(session);
            result = (failedUploads > 0) ? Enumerations.SyncStatusEnum.B5_FAILED_UPLOAD_ITEMS : Enumerations.SyncStatusEnum.SUCCESS;
            String title = Utils.getStringWithParams(mContext.getString(R.string.B5SyncCompletedSuccessMsg), mAccount.mAccountName);
            // The account is attached to the result only when some uploads failed.
            SyncResult res = new SyncResult(result, title, msg, (failedUploads > 0) ? mAccount : null);

            // downloadedItems is reassigned per vault, so only the collection of the last vault
            // that downloaded anything is attached.
            if(downloadedItems != null) {
                res.setDownloadItemsCollection(downloadedItems);
            }

            // The list view refresh flag is set only for downloads or tombstones, not for uploads.
            if( (itemsCount > 0) || (deletedItemsCount > 0) ) {
                res.setRefreshListView();
            }

            msg = "Completed sync with success";
            updateProgress(msg);

            return (addAcctInfoToSyncResult(res));
        } catch (B5CommandException | B5EncryptionException | AppInternalError e) {
            if(e instanceof B5EncryptionException) {
                msg = ((B5EncryptionException) e).getDetailedMsg();
            } else if (e instanceof B5CommandException){
                B5CommandException ce = (B5CommandException)e;
                msg = ce.getDetailedMsg();
                if(B5Utils.usesDeprecatedApi(ce.getServerStatus(), ce.getServerErrorCode())) {
                    result  = Enumerations.SyncStatusEnum.B5_DEPRECATED_API;
                } else if(ce.isFirewallRule()) {
                    result  = Enumerations.SyncStatusEnum.B5_FIREWALL_RULE;
                } else if(ce.getServerStatus() > 500) {
                    result  = Enumerations.SyncStatusEnum.B5_SERVER_NOT_AVAILABLE;
                }
            } else {
                msg = Utils.getStacktraceString(e);
            }

            updateProgress(msg);
            String errMsg = Utils.getStringWithParams(
                    this.mContext.getString(R.string.B5SyncCompletedFailureMsg),
                    Utils.getExceptionName(e)
            );

            return addAcctInfoToSyncResult(new SyncResult(result, errMsg, msg));
        } catch (Exception e) {
            if(e instanceof MustEnableMfaException) {
                result = Enumerations.SyncStatusEnum.MFA_MUST_ENABLE;
                msg = "MustEnableMfaException";
            } else if(e instanceof UnsupportedMfaException) {
                result = Enumerations.SyncStatusEnum.MFA_NOT_SUPPORTED;
                final String unsupportedMfaMethod = ((UnsupportedMfaException) e).getUnsupportedMfaMethod();
                msg = "Unsupported MFA method (" + unsupportedMfaMethod +")";
            } else {
                msg = "UNKNOWN ERROR:" + Utils.getExceptionName(e) + "\n\n" + Utils.getStacktraceString(e);
            }

            updateProgress(msg);
            String errMsg = Utils.getStringWithParams(
                    this.mContext.getString(R.string.B5SyncCompletedFailureMsg),
                    msg
            );
            return addAcctInfoToSyncResult(new SyncResult(result, errMsg, msg));
        }
    }

    /**
     * Fills the account name, uuid and server when mAccount exists. Otherwise it fills only the
     * server URL, if one is known.
     */
    private SyncResult addAcctInfoToSyncResult(SyncResult res) {
        if(mAccount != null) {
            res.setAccountName(mAccount.mAccountName);
            res.setAccountUuid(mAccount.mUuid);
            res.setAccountServerUrl(mAccount.mServer);
        } else if(!TextUtils.isEmpty(mServerUrl)) {
            res.setAccountServerUrl(mServerUrl);
        }

        return res;
    }

    /**
     * Repeats GetItems on the same collection until the command reports the last batch. Each
     * command adds to the collection and moves the vault's content version forward. Any failure
     * restores the version the vault had on entry and rethrows.
     */
    private void getItemsFromServer(DownloadItemsCollection  downloadedItems, B5Session session)
            throws B5CommandException, AppInternalError, B5EncryptionException {
        final int origVaultVer = downloadedItems.getVault().mContentVersion;
        try {
            updateProgress("Getting items from vault:" + downloadedItems.getVault().mUuid + " (ver:" + origVaultVer + ") ...");

            boolean hasMoreItems = true;
            int iterations = 0;

            while(hasMoreItems) {
                GetItems cmdGetItems = new GetItems(mContext, mServerUrl, downloadedItems, session);
                cmdGetItems.execute(this);

                // The last-batch flag is read before the error check, but an error throws at once,
                // so the loop condition is used only on success.
                hasMoreItems = !cmdGetItems.isLastBatch();

                if(cmdGetItems.hasError()) {
                    cmdGetItems.throwError();
                }else {
                    int currItems = ((downloadedItems.getItems() == null) || downloadedItems.getItems().isEmpty()) ?
                            0 : downloadedItems.getItems().size();
                    String msg;
                    // iterations counts only batches after which the collection holds items, so it
                    // starts at 0 for the first non-empty batch.
                    if(currItems > 0) {
                        msg = "Got already " + downloadedItems.getItems().size()
                                + " items to ver " + downloadedItems.getVault().mContentVersion
                                + ". (batch " + iterations + ":" + cmdGetItems.noOfItemsFromServer() + " items)";
                        iterations++;
                    } else {
                        msg = "No items";
                    }

                    updateProgress(null, msg);
                }
            }

            updateProgress("Got all items up to ver:" + downloadedItems.getVault().mContentVersion);
        } catch(Exception e) {
            updateProgress("getItemsFromServer: error " + Utils.getExceptionName(e)
                    + " Reset vault ver from " + downloadedItems.getVault().mContentVersion + " to " + origVaultVer);
            downloadedItems.getVault().mContentVersion = origVaultVer;
            // Java's precise rethrow lets this catch of Exception rethrow under the method's
            // narrower throws clause, because only those checked exceptions can come from the try
            // block.
            throw e;
        }
    }

    @Override
    protected void onPostExecute(SyncResult res) {
       if(res.getSyncStatus() == Enumerations.SyncStatusEnum.SUCCESS) {
           MyPreferencesMgr.setLastAppUpgradeDialogShowing(mContext, 0);

           // Only an unlocked account is added to AccountsCollection and backed up. A backup error
           // is only reported to the listener.
           if((mAccount != null) && mAccount.isUnlocked()) {
               res.setAccountUuid(mAccount.mUuid).setAccountName(mAccount.mAccountName).setAccountNewEmail(mAccount.mEmail);
               if (!AccountsCollection.getAccounts().stream().anyMatch(acct -> acct.mUuid.equals(mAccount.mUuid))) {
                   String msg = "Added account " + mAccount.mUuid + " to accounts collection.";
                   mActionListener.updateB5Progress(null, msg);
                   AccountsCollection.addAcct(mAccount);
               }

               if (this.mUpdateCredentialsOnly) {
                   AccountsCollection.addAcct(mAccount);
               }

               try {
                   B5BackupAgent.putB5DetailsBackup(mContext, mAccount);
               } catch (AppInternalError e) {
                   mActionListener.updateB5Progress(null, Utils.getExceptionName(e));
               }
           }

           if(mAccount != null) {
               // An overview that reports packages replaces the status with
               // B5_SUCCESS_HAS_PACKAGES. This can also replace a status already set above, since
               // it runs after it.
               if( (mAccount.getAcctOverview() != null) && mAccount.getAcctOverview().mHasPackages ) {
                   mActionListener.updateB5Progress(null, "Acccount " + mAccount.mUuid + " (" + mAccount.mId + ") has packages.");
                   res.setSyncStatus(Enumerations.SyncStatusEnum.B5_SUCCESS_HAS_PACKAGES);
                   res.setAccountUuid(mAccount.mUuid).setAccountName(mAccount.mAccountName);
               }

               // Reviews only the first login in the personal vault that isUserAccountLogin
               // reports as the user's own. The review needs the account not frozen, a login
               // template and a personal vault. Any exception is appended to the message, not
               // thrown.
               if(this.mForPwdChange) { //review the system login item against the new credentials
                   String msg = "Performing login review...";
                   try {
                       VaultB5 personal = null;
                       for (VaultB5 vault : mAccount.getVaults()) {
                           if (vault.isPersonal()) {
                               personal = vault;
                               break;
                           }
                       }

                       Template accountLoginTemplate = mAccount.getTemplates().get(Enumerations.TemplateTypesEnum.LOGIN.getUuid());
                       if(!mAccount.isFrozen() && (accountLoginTemplate != null) && (personal != null )) {
                           List<GenericItemBase> logins = mRecordMgrB5.getItemsForTemplate(accountLoginTemplate, personal);
                           if(!logins.isEmpty()) {
                               msg += "\nReviewing " + logins.size() + " login items...";
                               boolean systemLoginFound = false;
                               for(GenericItemBase itemBase : logins) {
                                   if (!itemBase.isUserAccountLogin() ){
                                        continue;
                                   }

                                   msg += "\nFound system login";
                                   ItemB5 systemItem = mRecordMgrB5.queryItem(itemBase.mUuId, personal.mId);
                                   // The stored item is decrypted before the review, which reads
                                   // its overview and secure content as JSON.
                                   systemItem.decrypt();
                                   StringBuilder logMsg = new StringBuilder();
                                   boolean updated = performLoginReview(logMsg, systemItem, personal);
                                   msg += logMsg.toString();

                                   if(!updated) {
                                       msg += "\nNo updates to system login";
                                   } else {
                                       msg += "\nUpdating system login...";
                                       mRecordMgrB5.saveItem(mContext, systemItem);
                                       msg += " Done.";
                                   }

                                   //process one record only
                                   systemLoginFound = true;
                                   break;
                               }

                               if(!systemLoginFound) {
                                   msg += "\nNo system login found in personal vault";
                               }
                           } else {
                               // Replaces msg completely, which is why the heading text is
                               // repeated here.
                               msg = "Performing login review..." + "\nNo logins found in personal vault";
                           }
                       }
                   } catch (Exception e) {
                       msg += "\nError performing login review: " + Utils.getExceptionName(e);
                   }

                   mActionListener.updateB5Progress(null, msg);
               }
           }
        } else {
            // Any status other than SUCCESS drops all stored sessions, so the next sync
            // authenticates from scratch.
            B5SessionCollection.clearAllSessions();
       }

       String msg = "Sync task finished. Status: [" + res.getSyncStatus().toString() + "]";
       mActionListener.updateB5Progress(null, msg);

       LogUtils.logB5Msg("***Sync task (" + hashCode() + ") finished. Status: [" + res.getSyncStatus().toString() + "]\n");

       mActionListener.onFinishB5Sync(res);
   }

    @Override
    public void updateProgress(String fileMsg) {
        updateProgress(fileMsg, fileMsg);
    }

    @Override
    public void updateProgress(String fileMsg, String logMsg) {
        updateProgress(fileMsg, logMsg, logMsg);
    }

    @Override
    public void updateProgress(String crashlyticsMsg, String fileMsg, String logMsg) {
        String logMsgToSend = (!TextUtils.isEmpty(logMsg)) ? logMsg : !TextUtils.isEmpty(fileMsg) ? fileMsg: crashlyticsMsg;
        LogUtils.logB5Msg(logMsgToSend);

        String currTime = Utils.mDateFormatHHMMSS_DR.format(System.currentTimeMillis());
        if (!TextUtils.isEmpty(fileMsg)) {
            fileMsg = currTime + fileMsg;
        }

        if (!TextUtils.isEmpty(logMsg)) {
            logMsg = currTime + logMsg;
        }

        publishProgress(crashlyticsMsg, fileMsg, logMsg);
    }

    @Override
    public void setPaused(boolean bPaused) {
        mIsPaused = bPaused;
        LogUtils.logB5Msg(getClass().getSimpleName() + ":" + hashCode() + " set paused:" + mIsPaused);
    }

    @Override
    public boolean isPaused() {
        return mIsPaused;
    }


    @Override
    public boolean isTaskCancelled() {
        return this.isCancelled();
    }

    @Override
    public void putTaskToSleep() {
        LogUtils.logB5Msg(this.getClass().getSimpleName() + "(" + hashCode() + ") putTaskToSleep()....");
        B5Utils.putTaskToSleep(this);
    }

   @Override
   public void cancelTask(String acctUuid) {
       mActionListener.onCancelB5Sync(acctUuid);
       super.cancel(true);
   }


   @Override
   protected void onProgressUpdate(String... values) {
      super.onProgressUpdate(values);
      mActionListener.updateB5Progress(values);
   }

    /**
     * Sends one batch with PatchItems. An incorrect-version error returns a holder flagged for a
     * repeat sync with zero counts, and any other error is thrown. On success it updates failed
     * and uploaded items locally and saves the vault content version that the server returned.
     */
    private UploadedItemsCountHolder uploadItems(RecordMgrB5 recordMgrB5, VaultB5 vault,
                                                 List<ItemB5> updatedItems, B5Session session, JSONArray itemUploadRecordsPayload)
            throws AppInternalError, B5EncryptionException, B5CommandException {
        String msg = "Uploading " + itemUploadRecordsPayload.length() + " items for the vault " + vault.mUuid + " (" + vault.mId + ")" + (vault.isPersonal()? " P" : vault.isEveryone()? " E" : "") + " ...";
        updateProgress(null, msg);

        PatchItems cmd = new PatchItems(mContext, mServerUrl, vault, session, itemUploadRecordsPayload);
        cmd.execute(this);

        if(cmd.hasError()) {

            int errCode =  cmd.getServerErrorCode();
            int status = cmd.getServerStatus();

            // incorrect version or conflict: the items have to be synced again
            if( ((errCode == ServerErrorCodes.INCORRECT_VERSION_INCREMENT) && (status == ServerErrorCodes.SERVER_STATUS_APP_ERROR))
                    || (status == ServerErrorCodes.SERVER_STATUS_INCORRECT_VERSION_INCREMENT_ERROR) ){
                msg = "Server reported Incorrect Version value (" + cmd.printInfo() + ") repeat items sync...";
                updateProgress(null, msg);
                return new UploadedItemsCountHolder(0,0).setRepeatSyncFlag();
            }

            cmd.throwError();
            return null;
        } else {
            ItemUploadResult itemUploadResult = cmd.getItemUploadResult();

            msg = "Uploaded " + itemUploadResult.mUpdatedItemsMap.size() + " items for the vault " + vault.mUuid + " (" + vault.mId + ") ";
            updateProgress(null, msg);

            if (itemUploadResult.mFailedItemsMap.size() > 0) {
                for (String itemUuid : itemUploadResult.mFailedItemsMap.keySet()) {
                    String errMsg = "" + itemUploadResult.mFailedItemsMap.get(itemUuid);
                    msg = "Failed to upload " + itemUuid + " (" + errMsg + ")";
                    // Each failed item is marked locally with the server's error text, and the
                    // result of that update is logged with the failure.
                    updateProgress(null, msg + "\n" + mRecordMgrB5.updateFailedItemAfterUpload(itemUuid, errMsg ));
                }
            }

            if (itemUploadResult.mUpdatedItemsMap.size() > 0) {
                // Each uploaded uuid is matched against the whole local list. An item with
                // mIsTrashed == 2 is tombstoned first, then gets the server version through
                // updateItemAfterUpload.
                for (String itemUuid : itemUploadResult.mUpdatedItemsMap.keySet()) {
                    int version = itemUploadResult.mUpdatedItemsMap.get(itemUuid);
                    updateProgress(null, "Uploaded " + itemUuid + " (" + version + ")");

                    for (ItemB5 item : updatedItems) {
                        if (item.mItemUuid.equals(itemUuid)) {
                            if (item.mIsTrashed == 2) {
                                recordMgrB5.tombstoneItem(mContext, item.mItemUuid, item.mVaultId);
                            }

                            msg = recordMgrB5.updateItemAfterUpload(item, version);
                            updateProgress(null, msg);

                            break;
                        }
                    }
                }
            }

            msg = "Updating vault content version from " + vault.mContentVersion + " to " + itemUploadResult.mVaultContentVersion + "... ";
            // The vault version is overwritten with the server's value after each batch and
            // written outside the download transaction.
            vault.mContentVersion = itemUploadResult.mVaultContentVersion;
            recordMgrB5.updateVaultContentVersion(vault);
            msg += " Done.";
            updateProgress(null, msg);

            return new UploadedItemsCountHolder(itemUploadResult.mUpdatedItemsMap.size(), itemUploadResult.mFailedItemsMap.size());
        }
    }

    /**
     * Returns the server vault overviews keyed by uuid that need their attributes fetched. For
     * example, a local vault with attrVersion 3 and accessVersion 2 against a server overview with
     * 3 and 3 is included, 3 and 2 is not, and an unknown uuid is always included.
     */
    private Map<String, VaultOverview> getVaultOverviewsToProcess(Account acct, Map<String, VaultOverview> vaultOverviewsFromServer
    ) {
        String msg;

        Map<String, VaultOverview> mpOverviewsToProcess = new HashMap<String, VaultOverview>();
        for(String vaultUuid : vaultOverviewsFromServer.keySet()) {
            // vaults not known locally are always updated
            boolean bUpdateVault = true;
            msg = "";

            VaultOverview overviewFromServer = vaultOverviewsFromServer.get(vaultUuid);

            for(VaultB5 vault: acct.getVaults()) {
                if(overviewFromServer.mUuid.equals(vault.mUuid)) {
                    bUpdateVault = overviewFromServer.mAttrVersion != vault.mAttrVersion
                            || overviewFromServer.mAccessVersion != vault.getAccessVersion();

                    break;
                }
            }

            if(bUpdateVault) {
                mpOverviewsToProcess.put(overviewFromServer.mUuid, overviewFromServer);
                msg = "Will update defn for vault:" + overviewFromServer.mUuid + " ...";
            }else {
                msg = "Vault " + overviewFromServer.mUuid + ": same defn.";
            }

            if(!TextUtils.isEmpty(msg)) {
                updateProgress(null, msg);
            }
        }

        return mpOverviewsToProcess;
    }

    /**
     * Authenticates into session. It runs auth start, handles deleted, suspended and recovery
     * states, reactivates a suspended account, registers or re-registers the device, applies a
     * domain change and runs the SRP exchange. It returns null when sync may continue, or a final
     * SyncResult.
     */
    private SyncResult processAuth(B5Session session) throws Exception{
        final PostAuthStart cmdAuthStart = new PostAuthStart(
                mContext,
                mServerUrl,
                mUserEmail,
                (mAcctKey != null) ? mAcctKey : mAccount.getAccountKey(),
                (mAccount != null) ? mAccount.mUserUuid : null
        );

        cmdAuthStart.execute(this);

        if(cmdAuthStart.hasError()) {
            // A deleted account is removed locally, with its backup, when it is stored. Otherwise
            // only the backup for these credentials is removed. Deleting the master account in
            // B5-only mode gets its own status.
            if(cmdAuthStart.isAcctDeleted()) {
                boolean isMasterAccountDeleted = false;
                String msg = "";

                if ((mAccount != null) && (mAccount.mId > 0)) {
                    isMasterAccountDeleted = MyPreferencesMgr.isB5OnlyMode(mContext) &&
                            AccountsCollection.isMasterAccount(mAccount.mUuid);
                    msg = B5Utils.deleteAccount(mContext, mAccount);
                    B5BackupAgent.removeB5DetailsBackup(mContext, mAccount.mUserUuid);
                    updateProgress(null, msg);
                } else {
                    B5BackupAgent.removeB5DetailsBackup(mContext, mServerUrl, mUserEmail, mAcctKey);
                }

                msg = "Account " + ((((mAccount != null) && (mAccount.mId > 0))) ? mAccount.mUuid : "")
                            + " is deleted";
                updateProgress(msg);

                return new SyncResult(
                        isMasterAccountDeleted ?
                                Enumerations.SyncStatusEnum.B5_MASTER_ACCT_DELETED : Enumerations.SyncStatusEnum.B5_ACCT_DELETED,
                        msg, msg, mAccount
                );
            } else if(cmdAuthStart.isAcctSuspended()) {
                // The suspended status is reported only when there is no account or a stored one
                // not yet marked. That case is also persisted. An account already marked suspended
                // returns SUCCESS, so repeated syncs do not report it again.
                boolean acctJustSuspended  = (mAccount == null) || ((mAccount.mId > 0) && !mAccount.isSuspended());
                if((mAccount != null) && acctJustSuspended) {
                    mAccount.setSuspended();
                    mRecordMgrB5.changeSuspendAcctStatus(mAccount);
                }

                String msg = "Account "
                        + ((((mAccount != null) && (mAccount.mId > 0)) ) ? mAccount.mUuid : "")
                        + " is suspended";
                updateProgress(msg);

                return new SyncResult(
                        acctJustSuspended ? Enumerations.SyncStatusEnum.B5_ACCT_SUSPENDED : Enumerations.SyncStatusEnum.SUCCESS,
                        msg, msg, mAccount
                );
            } else if(cmdAuthStart.isAcctInRecovery()) {
                String msg = "Account "
                        + ((((mAccount != null) && (mAccount.mId > 0))) ? mAccount.mUuid : "")
                        + " is in recovery";

                return new SyncResult(
                        Enumerations.SyncStatusEnum.B5_ACCT_IN_RECOVERY,
                        msg, msg, mAccount
                );
            } else {
                cmdAuthStart.throwError();
            }
        } else {
            // A successful first auth start fills the session right away. Otherwise the session is
            // filled after the device steps below.
            session.setSessionId(cmdAuthStart.getSessionId());
            session.setUserAuthData(cmdAuthStart.getUserAuthData());
            updateProgress(null, cmdAuthStart.printInfo());
        }

        // A suspended account that gets this far is set ACTIVE and persisted. It must already be
        // unlocked, and its stored x value is taken for SRP.
        if( (mAccount != null) && (mAccount.isSuspended())) {
            mAccount.mAcctState = Enumerations.AccountStateEnum.ACTIVE.getValue();
            mRecordMgrB5.changeSuspendAcctStatus(mAccount);
            String msg = "Reactivating suspended account " + mAccount.mUuid + " unlocking ...";
            updateProgress(null, msg + " done.");

            if(!mAccount.isUnlocked()) {
                throw new AppInternalError("Suspended acct:" + mAccount.mUuid + " is not unlocked properly !");
            }

            mHexX = mAccount.getHexX();
        }

        // After registering or re-authorizing the device, the same auth start command is executed
        // again so that its session data and flags reflect the device's new state.
        if(cmdAuthStart.isDeviceNotRegistered()) {
            updateProgress("Device is not yet registered, registering....");

            final PostDevice cmdDevice = new PostDevice(mContext, mServerUrl, session);
            cmdDevice.execute(this);

            if(cmdDevice.hasError()) {
                cmdDevice.throwError();
            } else {
                updateProgress("Registered", "Registered device:" + cmdDevice.printInfo());
                cmdAuthStart.execute(this);
            }
        } else if(cmdAuthStart.isDeviceDeleted()) {
            // A device deletion for a stored account removes the account locally and ends the
            // task. Without a stored account the device is re-authorized and the sync continues.
            if((mAccount != null) && (mAccount.mId > 0)) {
                boolean isMasterAccountDeleted = MyPreferencesMgr.isB5OnlyMode(mContext) &&
                        AccountsCollection.isMasterAccount(mAccount.mUuid);
                String msg = B5Utils.deleteAccount(mContext, mAccount);
                updateProgress(null, msg);

                msg = "Device unregistered. Account " + (((mAccount != null) && (mAccount.mId > 0))  ? mAccount.mUuid : "") + " is deleted";
                updateProgress(msg);
                return new SyncResult(
                        isMasterAccountDeleted ?
                                Enumerations.SyncStatusEnum.B5_DEVICE_F0R_MASTER_ACCOUNT_DELETED : Enumerations.SyncStatusEnum.B5_DEVICE_DELETED,
                        msg, msg, mAccount
                );
            }

            final PostDevice cmdDevice = new PostDevice(mContext, mServerUrl, session);
            cmdDevice.adjustUrlForReauthorize().execute(this);
            if(cmdDevice.hasError()) {
                cmdDevice.throwError();
            } else {
                updateProgress("Re-registered", "Re-registered device:" + cmdDevice.printInfo());
                cmdAuthStart.execute(this);
            }
        }

        if(cmdAuthStart.hasError()) {
            cmdAuthStart.throwError();
        }

        // Filled here when the first auth start failed and was repeated after the device step.
        if( session.getUserAuthData() == null ) {
            session.setUserAuthData(cmdAuthStart.getUserAuthData());
            session.setSessionId(cmdAuthStart.getSessionId());
        }

        updateProgress(null, null, cmdAuthStart.printInfo());
        updateProgress("Authorized to proceed with sync. Authenticating...");

        // A new host or domain rewrites mServerUrl, and for an existing account also its server.
        // Every later command in this task uses the rewritten URL.
        if( !TextUtils.isEmpty(cmdAuthStart.getNewDomain()) || !TextUtils.isEmpty(cmdAuthStart.getNewHost()) ) {
            String domainString;
            String oldServerUrl = mServerUrl;

            mServerUrl = B5Utils.replaceDomain(oldServerUrl, cmdAuthStart.getNewHost(), cmdAuthStart.getNewDomain());
            domainString =
                    "Got new domain: \"" + cmdAuthStart.getNewDomain() + "\"" +
                            (!TextUtils.isEmpty(cmdAuthStart.getNewHost()) ? " Host: \"" + cmdAuthStart.getNewHost() + "\"" : "");

            if(mAccount != null) {
                mAccount.mServer = mServerUrl;
                updateProgress(
                        null,
                        domainString + " Switching to " + mAccount.mServer + "\"..."
                );
            } else {
                updateProgress(
                        null,
                        "Setting new account to use new domain :" + cmdAuthStart.getNewDomain()
                                + ".\nSwitching to "  + mServerUrl + " from "  + oldServerUrl + "..."
                );
            }
        }

        updateProgress(
                null,
                "Got secret key uuId:" + cmdAuthStart.getAccountKeyUuid(),
                "GetAccount key=" + cmdAuthStart.getAccountKeyUuid()
        );
        updateProgress(null, session.getUserAuthData().printInfo());

        String msg;
        //proceed with SRP when the email is unchanged and the SRP params are the same or the pwd is user-provided
        if( TextUtils.isEmpty(cmdAuthStart.getNewEmail())
                && (!TextUtils.isEmpty(mUserPwd) //user-initiated
                    || (mAccount == null)
                    || (session.getUserAuthData().mSalt.equals(mAccount.getSalt())
                        && (session.getUserAuthData().mIterations == mAccount.getIterations())))
        )
        {
            if(!TextUtils.isEmpty(mUserPwd) && !TextUtils.isEmpty(cmdAuthStart.getNewEmail())
                    && !mUserEmail.equals(cmdAuthStart.getNewEmail())) {
                updateProgress(null, "Disallow adding account with incorrect email :" + mUserEmail
                        + " ( new email:" + cmdAuthStart.getNewEmail() + ")");
                return new SyncResult(Enumerations.SyncStatusEnum.B5_ACCT_EMAIL_CHANGED);
            }

            boolean err = false;
            String userPwd = mUserPwd;
            // "SRP-" methods prehash the password with SRP6Util, and "SRPg-" methods use it as
            // typed. Any other or empty method is an error. "SRPg-x" does not start with "SRP-",
            // because its fourth character is 'g'.
            if(!TextUtils.isEmpty(session.getUserAuthData().mMethod)) {
                if(session.getUserAuthData().mMethod.startsWith("SRP-")) {
                    userPwd = SRP6Util.prehashPassword(mUserPwd);
                    msg = session.getUserAuthData().mMethod + " pwd hashed";
                    LogUtils.logB5Msg(msg);
                } else if(session.getUserAuthData().mMethod.startsWith("SRPg-")) {
                    msg = session.getUserAuthData().mMethod + " no pwd hashing needed";
                    LogUtils.logB5Msg(msg);
                } else
                {
                    err = true;
                }
            } else {
                err = true;
            }

            if(err) {
                msg = "invalid SRP method (" + (!TextUtils.isEmpty(session.getUserAuthData().mMethod) ? session.getUserAuthData().mMethod : "NULL") + ")";
                throw new AppInternalError(msg);
            }

            final SRP6Client srp6Client = new SRP6Client(session.getUserAuthData().mMethod);
            // The SRP exchange completes authentication for the session, and its result is
            // returned as is, so null lets the sync continue. The x value is used from mHexX when
            // known, otherwise the client's computed x is kept.
            final SyncResult newSyncResult = B5Utils.processSRPExchange(
                                                    mContext,
                                                    this,
                                                    session,
                                                    mHexX,
                                                    mAcctKey,
                                                    mUserEmail,
                                                    userPwd,
                                                    mServerUrl,
                                                    mAccount,
                                                    srp6Client
                                         );

            if(TextUtils.isEmpty(mHexX)) {
                mHexX = srp6Client.getHexX().toString(16);
            }

            return newSyncResult;
        } else {
            // A null new email means the parameter mismatch came from changed credentials. A new
            // email means the password must be confirmed again, and the result carries the new
            // email.
            if(cmdAuthStart.getNewEmail() == null) {
                updateProgress(null, "Different SRP params indicate that Secret Key and/or Master Password have been changed!");
                return new SyncResult(Enumerations.SyncStatusEnum.INVALID_CREDENTIALS, null, null, mAccount);
            }

            if((mAccount != null) && !mAccount.mEmail.equals(cmdAuthStart.getNewEmail())) {
                updateProgress(null, "Email changed password needs to be re-confirmed");
                msg = "Account '"  + mAccount.mUuid + "' : email changed, pwd to be re-confirmed";
                return new SyncResult(
                        Enumerations.SyncStatusEnum.B5_ACCT_EMAIL_CHANGED,
                        msg, msg, mAccount, cmdAuthStart.getNewEmail()
                );
            } else {
                return new SyncResult(
                        Enumerations.SyncStatusEnum.B5_ACCT_EMAIL_CHANGED,
                        "Email changed.", "Email changed.", null, cmdAuthStart.getNewEmail()
                );
            }
        }
    }

    public Context getContext() {
        return mContext;
    }

    @SuppressWarnings("ConstantConditions")
    private boolean performLoginReview(StringBuilder logInfo, ItemB5 loginItem, VaultB5 vault) {
        boolean needsUpdate = false;

        String msg = "\nReviewing login " + loginItem.mItemUuid + "...";
        try {
            JSONObject overview = new JSONObject(loginItem.getOverview());
            JSONObject details = new JSONObject(loginItem.getSecureContent());

            if( overview.has("b5UserUUID") &&  overview.getString("b5UserUUID").equals(mAccount.mUserUuid) ) {
                msg += "\nVerifying acct credentials ...";

                //process overview
                msg += "\n--Overview--";
                String url = overview.optString("url");
                AccountKey acctKey = mAccount.getAccountKey();

                if(acctKey == null) {
                    throw new AppInternalError("performLoginReview(): acct" + mAccount.mUuid + " (" + mAccount.mUserUuid + ") does not have acctKey set !");
                }

                // The URL is compared case-insensitively. On a difference the first entry of
                // "URLs", if there is one, gets the same value under "u".
                if(!TextUtils.isEmpty(url)) {
                    if(url.equalsIgnoreCase(mServerUrl)) {
                        msg  += "\nUrl: OK.";
                    } else {
                        needsUpdate = true;
                        msg += "\nUpdating Url...";
                        overview.put("url", mServerUrl);

                        if(overview.has("URLs")) {
                            JSONArray array = overview.getJSONArray("URLs");
                            if(array.length() > 0) {
                                JSONObject urlObj = array.getJSONObject(0);
                                urlObj.put("u", mServerUrl);
                            }
                        }
                    }
                }

                // A missing "ainfo" counts as a match, so only an existing, different value is
                // replaced.
                if( !overview.has("ainfo") || overview.getString("ainfo").equalsIgnoreCase(mUserEmail) ) {
                    msg  += "\nEmail: OK.";
                } else {
                    needsUpdate = true;
                    msg += "\nUpdating email...";
                    overview.put("ainfo", mUserEmail);
                }

                //process details
                msg += "\n--Secure Content--";
                if(details.has("sections")) {
                    JSONArray array = details.getJSONArray("sections");

                    boolean accountKeyFound = false;
                    // Sections are searched until the first field named "account-key", and only
                    // that field is checked or replaced.
                    for(int i=0; (i < array.length()) && !accountKeyFound; i++) {
                        JSONObject obj = array.getJSONObject(i);

                        if(obj.has("fields") ) {
                            JSONArray fields = obj.getJSONArray("fields");

                            if(fields.length() > 0) {
                                for(int j=0; j<fields.length(); j++) {
                                    obj = fields.getJSONObject(j);
                                    if(obj.has("n") && obj.getString("n").equals("account-key")) {
                                        final String akStr = obj.optString("v");
                                        if(!TextUtils.isEmpty(akStr) && new AccountKey(akStr).equals(acctKey)) {
                                            msg += "\nSecret key: OK.";
                                        } else {
                                            needsUpdate = true;
                                            msg += "\nUpdating secret key...";
                                            obj.put("v", mAcctKey.getKeyFull());
                                        }

                                        accountKeyFound = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }


                // top-level fields
                if(details.has("fields")) {
                    JSONArray array = details.getJSONArray("fields");
                    if(array.length() > 0) {
                        String type;
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);

                            if (!item.has("type")) {
                              continue;
                            }

                            type = item.getString("type");

                            // Username matches ignore case. The password is compared exactly and
                            // only for fields of type "P". A field without "value" is treated as a
                            // mismatch and gets the current value.
                            if(item.has("designation") && (item.getString("designation").equalsIgnoreCase("username"))) {
                                if(item.has("value") && (item.getString("value").equalsIgnoreCase(mUserEmail))) {
                                    msg += "\nEmail: OK";
                                } else {
                                    needsUpdate = true;
                                    msg += "\nUpdating email...";
                                    item.put("value", mUserEmail);
                                }
                            } else if(item.has("designation") && item.getString("designation").equalsIgnoreCase("password")
                                    && type.equalsIgnoreCase("P")) {
                                if(item.has("value") && item.getString("value").equals(mUserPwd)) {
                                    msg += "\nPassword: OK";
                                } else {
                                    needsUpdate = true;
                                    msg += "\nUpdating password...";
                                    item.put("value", mUserPwd);
                                }
                            } else if(item.has("name") && item.getString("name").equalsIgnoreCase("account-key")) {
                                if(item.has("value") && (new AccountKey(item.getString("value")).equals(acctKey))) {
                                    msg += "\nAccount key: OK";
                                } else {
                                    needsUpdate = true;
                                    msg += "\nUpdating account key...";
                                    item.put("value", acctKey.getKeyFull());
                                }
                            }
                        }
                    }
                }

                if(needsUpdate) {
                    loginItem.mLocalEditCount++;
                    loginItem.mUpdatedAt = System.currentTimeMillis() / 1000;
                    final byte[] vaultKeyBa = vault.getDecryptedVaultKeyBa();
                    final String vaultKeyId = vault.getVaultKey().getKeyId();

                    msg += "\nReencrypting the record properties...";
                    // Both parts are encrypted again from the edited JSON objects, because the
                    // item stores only the encrypted forms.
                    loginItem.mEncryptedOverview = B5CryptoUtils.encryptAes256Gcm(overview.toString(), vaultKeyBa, vaultKeyId);
                    loginItem.mEncryptedDetails = B5CryptoUtils.encryptAes256Gcm(details.toString(), vaultKeyBa, vaultKeyId);

                    msg += "\nLogin credentials are updated.";
                } else {
                    msg += "\nLogin credentials are reviewed (OK).";
                }
            } else {
                needsUpdate = false;
                msg += " skipped.";
            }
        } catch (JSONException | B5EncryptionException | AppInternalError e) {
            msg += "Error reviewing login " + loginItem.mItemUuid + " :" +  Utils.getExceptionName(e);
        }

        logInfo.append(msg);
        return needsUpdate;
    }


    /**
     * Converts each usage with its own toJson, keeping the list order.
     */
    private JSONArray getItemUsageJsonAr(List<ItemUsage> usages) {
        JSONArray array = new JSONArray();
        for (ItemUsage usage : usages) {
            array.put(usage.toJson());
        }
        return array;
    }

    /**
     * Runs only when the overview says item usage is supported. For each vault it sends usages in
     * chunks of up to 100, flushing when i % 100 == 99 or at the last index, so 250 usages go as
     * 100, 100 and 50. A failed chunk is only logged, and a successful one is marked through
     * updateItemUsageAfterSync.
     */
    private void processItemUsage(B5Session session) throws AppInternalError, B5EncryptionException,
            B5CommandException {

        String msg  = "Reporting item usage...";
        updateProgress(null, msg);
        String errMsg;

        if( (mAccount.getAcctOverview() != null) && mAccount.getAcctOverview().mSupportsItemUsage) {
            Map<String, VaultOverview> mpOverviews = mAccount.getAcctOverview().getVaultOverviews();
            if(!mpOverviews.isEmpty()) {
                for(String vaultUuid : mpOverviews.keySet()) {
                    VaultOverview vaultOverview = mpOverviews.get(vaultUuid);
                    VaultB5 vault = mAccount.getVault(vaultOverview.mUuid);
                    List<ItemUsage> usages = mRecordMgrB5.getItemUsagesForVault(vault, true);

                    msg = "vault " + vaultOverview.mUuid;
                    if(usages.isEmpty()) {
                        updateProgress(null, msg  + " : no usage.");
                        continue;
                    }

                    List<ItemUsage> chunk = new ArrayList<>();

                    for(int i=0; i<usages.size(); i++) {
                        chunk.add(usages.get(i));
                        boolean performUpdate = (i % 100 == 99) || (i == usages.size() - 1);

                        if(performUpdate) {
                            updateProgress(null, msg + " : " + chunk.size() + " usages.");
                            PostItemUsage usageRec = new PostItemUsage(mContext, mServerUrl, vault, session, getItemUsageJsonAr(chunk));
                            usageRec.execute(this);

                            if (usageRec.hasError()) {
                                errMsg = usageRec.printInfo();
                                updateProgress(null, "cannot save usage for vault:" + vault.mUuid + " (" + vault.mId + " =>" + errMsg );
                            } else {
                                updateProgress(null, "\n" + mRecordMgrB5.updateItemUsageAfterSync(chunk));
                            }

                            // The chunk is cleared after each send, whatever the outcome, so a
                            // failed chunk is not retried in this run.
                            chunk.clear();
                        }
                    }
                }
            }
        } else {
            updateProgress(null, "account does not support item usage.");
        }
    }
}
