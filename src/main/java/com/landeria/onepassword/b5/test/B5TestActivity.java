/*
 * A test screen that runs account sync, unlocking, vault selection and item and category queries
 * against the B5 data layer, and prints each result as text into an info panel. The launching
 * intent's "phase" extra decides which button rows and layouts are visible. Clicks are routed
 * through doTest and doTest4. Background tasks report back through the SyncActionB5Iface callbacks
 * or the unlocking handler, and both handlers append text on the main thread through showFeedback.
 * Account state is read from the static AccountsCollection, and the chosen vault is kept in
 * mSelectedVaultB5 for the phase-4 queries.
 */
package com.landeria.onepassword.b5.test;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.AbstractActivity;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.collection.B5SessionCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.AccountKey;
import com.landeria.onepassword.b5.dataobj.Template;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.sync.B5IncrementalSyncTask;
import com.landeria.onepassword.b5.sync.B5SyncAccountTask;
import com.landeria.onepassword.b5.sync.SyncActionB5Iface;
import com.landeria.onepassword.b5.sync.obj.AccountSyncDelta;
import com.landeria.onepassword.b5.unlocking.UnlockingAcctTask;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.b5.utils.B5ImgUtils;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.item.Category;
import com.landeria.onepassword.item.CategoryList;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.result.SyncResult;

import java.io.InputStream;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class B5TestActivity extends AbstractActivity implements SyncActionB5Iface {

    private AssetManager mAssetManager;
    private TextView            mInfoPanel;
    private EditText            mEmailView;
    private EditText            mPwdView;
    private EditText            mAccountKeyView;
    private EditText            mUrlView;
    private Button              mDoBtn;
    TextView            mSelectedVaultNameView;
    /**
     * Null until a vault is picked, either automatically after an unlock or through
     * onActivityResult; the phase-4 queries refuse to run while it is null.
     */
    VaultB5                     mSelectedVaultB5;
    /**
     * Defaults to 2 when no extra is passed. Phase 3 hides rows 2 and 4 and the testBtn1 button,
     * phase 4 swaps in the phase-4 layout, and any other value hides rows 5 and 6.
     */
    private int                 mPhase                  = 2;
    /**
     * Starts null; the queries in this class go through getRecordMgrB5() rather than reading this
     * field directly.
     */
    RecordMgrB5                 mRecordMgrB5            = null;
    /**
     * Set in onCreate and used by onFinishB5Sync to post one notification per vault added during a
     * sync.
     */
    NotificationManager         notificationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b5_test_main);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        LogUtils.logB5Msg("Locale current=>" + getResources().getConfiguration().locale);

        // getIntExtra already falls back to 2, so this check only skips the lookup when the extra
        // is absent.
        if(getIntent().hasExtra("phase")){
            mPhase = getIntent().getIntExtra("phase", 2);
        }
        if(mPhase == 3){
            findViewById(R.id.btnRow2).setVisibility(View.GONE);
            findViewById(R.id.btnRow4).setVisibility(View.GONE);
            findViewById(R.id.testBtn1).setVisibility(View.INVISIBLE);
        } else if(mPhase == 4) {
            findViewById(R.id.layoutPhase4).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutPhase1).setVisibility(View.GONE);
            findViewById(R.id.entryPanel).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btnRow5).setVisibility(View.GONE);
            findViewById(R.id.btnRow6).setVisibility(View.GONE);
        }

        // The sync button; mHandler disables it when a sync starts and enables it again when the
        // sync stops.
        mDoBtn = (Button) findViewById(R.id.testBtn0);


        mAssetManager = getAssets();
        mInfoPanel = (TextView) findViewById(R.id.InfoPanel);
        // A long press on the panel copies all of its text to the clipboard, vibrates for 400 ms
        // and shows a toast, so test output can be pasted elsewhere.
        mInfoPanel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                String txt = "" + mInfoPanel.getText();
                ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData data = ClipData.newPlainText("Test Results", txt);
                clipboardManager.setPrimaryClip(data);
                Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(400);
                Toast.makeText(B5TestActivity.this, "Text results copied to clipboard", Toast.LENGTH_SHORT).show();
                // Returning false leaves the long press unconsumed, so the view's own long-click
                // handling still runs.
                return false;
            }
        });
        mEmailView = (EditText) findViewById(R.id.emailFld);
        mPwdView = (EditText) findViewById(R.id.pwdFld);
        mAccountKeyView = (EditText) findViewById(R.id.acctKeyFld);
        mUrlView = (EditText) findViewById(R.id.serverUrl);

        mSelectedVaultNameView = (TextView)findViewById(R.id.selectedVault);

    }

    /**
     * Click handler for the phase-4 buttons. Any exception thrown by a query is caught below and
     * shown as a toast naming the exception, so the screen does not crash.
     */
    public void doTest4(View v){
        try {
            switch (v.getId()) {

                case R.id.unlockAcct:
                    // Runs the unlock on the thread pool executor instead of AsyncTask's default
                    // serial queue; its progress and result arrive through
                    // mUnlockingAccountHandler.
                    UnlockingAcctTask unlockingTask = new UnlockingAcctTask(this, mUnlockingAccountHandler);
                    unlockingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;

                case R.id.chooseVault:
                    // Request code 0 with list case 3. The chosen vault comes back as the
                    // "vaultUuid" extra and is handled in onActivityResult.
                    startActivityForResult(new Intent(this, B5TestListActivity.class).putExtra("case", 3), 0);
                    break;

                case R.id.getAllItems:
                    if (mSelectedVaultB5 != null) {
                        mInfoPanel.setText("Selecting all items...\n");
                        // This query runs synchronously on the UI thread.
                        List<GenericItemBase> items = getRecordMgrB5().getAllItems(mSelectedVaultB5);
                        if (items == null || items.isEmpty()) {
                            showFeedback("The vault is empty !");
                        } else {
                            showFeedback("Selected " + items.size() + " items\n");
                            showItems(items);
                        }
                    } else {
                        Toast.makeText(this, "Need to select a vault !!!", Toast.LENGTH_SHORT).show();
                    }
                    break;

                case R.id.getFavorites:
                    if (mSelectedVaultB5 != null) {
                        mInfoPanel.setText("Selecting Favorites...\n");
                        List<GenericItemBase> items = getRecordMgrB5().getFavorites(mSelectedVaultB5);
                        if (items == null || items.isEmpty()) {
                            showFeedback("No favorites !");
                        } else {
                            showFeedback("Selected " + items.size() + " favorites\n");
                            showItems(items);
                        }
                    } else {
                        Toast.makeText(this, "Need to select a vault !!!", Toast.LENGTH_SHORT).show();
                    }
                    break;

                case R.id.getCategories:
                    if (mSelectedVaultB5 != null) {
                        mInfoPanel.setText("Selecting Categories...\n");
                        CategoryList items = getRecordMgrB5().getCategories(mSelectedVaultB5);
                        // A null category list produces no output at all, not even an empty-list
                        // message.
                        if(items != null){
                            items.arrangeCategories(getResources());
                            // Puts the "All items" category first and orders the rest by
                            // Category's own compareTo; for example, Notes, All items, Logins
                            // becomes All items followed by Logins and Notes in their natural
                            // order.
                            Utils.doSort(items, new Comparator<Category>() {
                                @Override
                                public int compare(Category c1, Category c2) {
                                    if(c1.getCategoryNameResId() == R.string.AllItemsLbl){
                                        return -1;
                                    }else if(c2.getCategoryNameResId() == R.string.AllItemsLbl){
                                        return 1;
                                    } else {
                                        return c1.compareTo(c2);
                                    }
                                }
                            });
                            showCategories(items);
                        }
                    } else {
                        Toast.makeText(this, "Need to select a vault !!!", Toast.LENGTH_SHORT).show();
                    }
                    break;

                case R.id.createJson:
                    mInfoPanel.setText("TEST CASE DELETED !");
                    break;
            }
        }catch(Exception e){
            Toast.makeText(this, "GOT ERROR:" + Utils.getExceptionName(e), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a single text block with one entry per item, separated by "---": the first display
     * line, the decrypted subtitle, a T/F favorite flag and whether a template is set. The block
     * is appended with one showFeedback call.
     */
    private void showItems(List<GenericItemBase> items) {
        String msg = "";
        for(GenericItemBase item: items){
            msg += "\n---\n"
                    + item.getDisplayListStrLine1() + "\n"
                    + item.getSubtitleDecrypted() + " (Fav=>" + (item.isFavorite() ? "T" : "F") + "  Icon set=>" + (item.getTemplate() == null ? "F" : "T") + ")";
        }
        showFeedback(msg);
    }

    /**
     * Same layout as showItems, but for categories: the name, the item count, and whether an icon
     * bitmap has been loaded.
     */
    private void showCategories(CategoryList items) {
        String msg = "";
        for(Category item: items){
            msg += "\n---\n"
                    + item.getCategoryName() + "\n"
                    + item.getNoOfItems() + " Image Loaded=>" + (item.getIconBitmap() != null ? "T" : "F");
        }
        showFeedback(msg);
    }

    /**
     * Receives bundles from UnlockingAcctTask. Progress bundles carry "unlockingShortMsg" and
     * "unlockingDetailedMsg"; the final bundle carries "unlockResult". Because it is created along
     * with the activity, it handles messages on the main thread.
     */
    private Handler mUnlockingAccountHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // A message with no bundle is ignored.
            if(bundle == null) return;
            if(bundle.containsKey("unlockingShortMsg")){
                String shortMsg = bundle.getString("unlockingShortMsg");
                String detailedMsg = bundle.getString("unlockingDetailedMsg");
                // Only the detailed text of a progress message is appended to the panel.
                showFeedback(detailedMsg);
            }
            if(bundle.containsKey("unlockResult")){
                String resultMsg = bundle.getString("unlockResult");
                // A null or empty result means every account unlocked; any other text is reported
                // as the unlocking errors.
                resultMsg = TextUtils.isEmpty(resultMsg) ? "accts unlocked ok" : "Errors during unlocking:" + resultMsg;
                showFeedback(resultMsg);

                showAccounts();

                // Auto-selection runs only while the vault label is showing. It takes the first
                // vault of the first account, and selects nothing when that account holds no vault.
                if(mSelectedVaultNameView.getVisibility() == View.VISIBLE) {
                    List<Account> accounts = AccountsCollection.getAccounts();

                    if (accounts.isEmpty()) {
                        Toast.makeText(B5TestActivity.this, "There are no accounts !", Toast.LENGTH_LONG).show();
                    } else {
                        Account acct = accounts.get(0);
                        if (!acct.getVaults().isEmpty()) {
                            mSelectedVaultB5 = acct.getVaults().get(0);
                            mSelectedVaultNameView.setText(mSelectedVaultB5.getName() + " (" + mSelectedVaultB5.getDescription() + ")");
                        }
                    }
                }
            }
        }
    };

    /**
     * Only the presence of "vaultUuid" is checked, not the result code. When the vault label is
     * showing, the vault with a matching uuid is searched for in the first account only; if none
     * matches, the previous selection stays. When the label is hidden, the uuid is only shown in a
     * toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(data != null && data.hasExtra("vaultUuid")){
            String uuid = data.getStringExtra("vaultUuid");

            if(mSelectedVaultNameView.getVisibility() == View.VISIBLE) {
                Account acct = AccountsCollection.getAccounts().get(0);
                for(VaultB5 vault: acct.getVaults()){
                    if(vault.mUuid.equals(uuid)) {
                        mSelectedVaultB5 = vault;
                        mSelectedVaultNameView.setText(mSelectedVaultB5.getName() + " (" + mSelectedVaultB5.getDescription() + ")");
                        break;
                    }
                }
            }else{
                Toast.makeText(this, "Selected VaultB5=" + uuid, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called by the sync task. The change is posted through mHandler so that the button and panel
     * are updated on the main thread.
     */
    @Override
    public void onStartB5Sync() {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("SyncStarted", "SyncStarted");
        msg.setData(bundle);
        this.mHandler.sendMessage(msg);
    }

    /**
     * Reads the password field at the moment the sync task asks for it, not at the moment the task
     * was created.
     */
    @Override
    public String getMasterPwd() {
        return mPwdView.getText().toString();
    }

    /**
     * Turns the sync status into a feedback line; a status not listed here leaves feedback null,
     * and no line is shown. It then posts a notification for each newly added vault, and finally
     * posts "SyncStopped" to mHandler.
     */
    @Override
    public void onFinishB5Sync(SyncResult result) {
        String feedback = null;
        switch (result.getSyncStatus()) {
            case SUCCESS:
                feedback = "Task Completed SUCCESS";
                break;
            case FAILED:
                feedback = "ERROR DURING SYNC:" + result.getDebugMsg();
                break;
            case INVALID_CREDENTIALS:
                feedback = "ERROR: VALIED VERIFICATION";
                break;
            case B5_ACCT_DELETED:
                feedback = "ERROR: ACCOUNT DELETED";
                break;
            case B5_ACCT_SUSPENDED:
                feedback = "ERROR: ACCOUNT SUSPENDED";
                break;
            case B5_FAILED_DIFFERENT_USER:
                feedback = "ERROR: DIFFERENT USER:" + result.getFinalMsg();
                break;
        }


        // For each account with a recorded delta, each added vault uuid is matched against the
        // account's vaults, and a notification is shown for the first match.
        List<Account> accounts = AccountsCollection.getAccounts();
        for (Account account : accounts) {
            AccountSyncDelta accountSyncDelta = account.getAccountSyncDelta();
            if (accountSyncDelta != null) {
                List<AccountSyncDelta.VaultDelta> vaultDeltas = accountSyncDelta.getAddedVaultDeltas();
                if (vaultDeltas != null) {
                    List<VaultB5> vaults = account.getVaults();
                    // iterate through accounts vaults that has changes
                    for (AccountSyncDelta.VaultDelta dt : vaultDeltas) {
                        // find the coresponding vault
                        for (VaultB5 vlt : vaults) {
                            if (vlt.mUuid.equals(dt.mVaultUuid)) {
                                B5Utils.showNotificationForVault(true, notificationManager, this,
                                        vlt.getName(), account.mAccountName, vlt.getIconBitmap());
                                break;
                            }
                        }
                    }
                    // The delta is cleared only when it held an added-vault list, so the same
                    // vaults are not announced again after a later sync.
                    account.resetAccountSyncDelta();
                }
            }
        }

        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("SyncStopped", "SyncStopped");
        // The key is left out when feedback is empty; mHandler shows feedback only when the key
        // holds text.
        if (!TextUtils.isEmpty(feedback)) {
            bundle.putString("feedback", feedback);
        }
        msg.setData(bundle);
        this.mHandler.sendMessage(msg);
    }

    @Override
    public void onCancelB5Sync(String msg) {

    }

    /**
     * Only the second value is shown. For example, {"a", "b"} appends "b", while a single value or
     * an empty second value appends nothing.
     */
    @Override
    public void updateB5Progress(String... values) {
        if (values != null && values.length > 1 && !TextUtils.isEmpty(values[1])) {
            showFeedback(values[1]);
        }
    }

    /**
     * Returns the application context rather than this activity, so a task that keeps the context
     * does not hold on to the screen.
     */
    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    public void refreshB5ResultSet() {

    }

    boolean mToastShown = false;
    /**
     * Appends any feedback first, then handles the start or stop marker. A start clears the panel
     * and disables mDoBtn; a stop enables it again.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle  = msg.getData();
            if (!TextUtils.isEmpty(bundle.getString("feedback"))) {
                showFeedback(bundle.getString("feedback"));
            }
            if (!TextUtils.isEmpty(bundle.getString("SyncStarted"))) {
                mDoBtn.setEnabled(false);
                mInfoPanel.setText("Sync task started\n");
            } else if (!TextUtils.isEmpty(bundle.getString("SyncStopped"))) {
                mDoBtn.setEnabled(true);
                showFeedback("Sync task stopped");
            }

        }
    };

    /**
     * Click handler for the numbered test buttons. It clears the panel first, and acct is the
     * first loaded account, or null when none are loaded. Exceptions not handled in a case end up
     * in the toast at the bottom.
     */
    public void doTest(View view) {
        try {
            mInfoPanel.setText("");
            Account acct = AccountsCollection.getAccounts().isEmpty() ? null : AccountsCollection.getAccounts().get(0);

            String emailTxt = mEmailView.getText().toString();
            switch (view.getId()) {
                case R.id.testBtn0:
                    B5SyncAccountTask syncTask = new B5SyncAccountTask(B5TestActivity.this
                            , mUrlView.getText().toString()
                            , emailTxt
                            , new AccountKey(mAccountKeyView.getText().toString()));
                    // The clicked view is mDoBtn (testBtn0), so mHandler enables it again when the
                    // sync stops.
                    syncTask.execute();
                    view.setEnabled(false);
                    break;
                case R.id.testBtn1:
                    loadTemplates();
                    break;
                case R.id.testBtn2:
                    // The sessions are printed before they are cleared, so the panel shows what
                    // was removed.
                    showFeedback(B5SessionCollection.printSessions());
                    showFeedback("\nClearing session data...");
                    B5SessionCollection.clearAllSessions();
                    showFeedback("Done !");
                    break;
                case R.id.testBtn3:
                    mInfoPanel.setText("Deleting acct....");

                    if(acct == null){
                        showFeedback("Account collection is empty, load accounts first");
                    }else{
                        try {
                            // The B5-only mode preference is passed to the delete. The account's
                            // image directory is removed afterward, and AppInternalError is
                            // reported here instead of in the generic toast.
                            getRecordMgrB5().deleteAccount(this, acct, MyPreferencesMgr.isB5OnlyMode(this));
                            B5ImgUtils.deleteAccountImgDir(this, acct);
                            showFeedback("Deleted");
                            showAccounts();
                        }catch(AppInternalError error){
                            String msg = "Unable to delete acct:" + Utils.getExceptionName(error);
                            showFeedback(msg);
                        }
                    }
                    break;
                case R.id.testBtn4:
                    mInfoPanel.setText("====Unlocking accounts Asynchronously===\n");
                    UnlockingAcctTask unlockingTask = new UnlockingAcctTask(this, mUnlockingAccountHandler);
                    unlockingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case R.id.testBtn5:{
                    mInfoPanel.setText("====Unlocking accounts Synchronously===\n");
                    // Runs the unlock synchronously on the UI thread, unlike testBtn4.
                    ActivityHelper.unlockB5Accounts(this);
                    showFeedback("done");
                    showAccounts();
                }
                break;
                case R.id.testBtn6:{
                    mInfoPanel.setText("====Incremental sync with the first avail account=====\n");
                    if(AccountsCollection.getAccounts().isEmpty()){
                        showFeedback("\nUnlock accounts first !!!");
                    }else{
                        // Runs an incremental sync with this activity as the callback, so results
                        // flow through onStartB5Sync and onFinishB5Sync.
                        B5IncrementalSyncTask incrementalSyncTask = new B5IncrementalSyncTask(this, null);
                        incrementalSyncTask.start();
                    }
                }
                break;
                case R.id.testBtn7:{
                    mInfoPanel.setText("====Updating user account with the new password======\n");
                    if (AccountsCollection.hasAccounts()) {
                        Account matchedAcct = null;
                        // Picks the first account whose server equals the URL field, ignoring
                        // case. It then overwrites that account's key and email with the field
                        // values before starting the sync task with its flag set to true.
                        for (Account ac : AccountsCollection.getAccounts()) {
                            if (mUrlView.getText().toString().equalsIgnoreCase(ac.mServer)) {
                                matchedAcct = ac;
                                break;
                            }
                        }
                        matchedAcct.setAcctKey(new AccountKey(mAccountKeyView.getText().toString()));
                        matchedAcct.mEmail = emailTxt;
                        B5SyncAccountTask changePassword = new B5SyncAccountTask(B5TestActivity.this, matchedAcct, true);
                        changePassword.execute();
                    }
                }
                break;
                case R.id.testBtn8:
                case R.id.testBtn9:
                case R.id.testBtn10:
                    int sel;
                    // Maps testBtn8, testBtn9 and testBtn10 to list cases 1, 2 and 3; the default
                    // branch cannot be reached from the outer cases.
                    switch (view.getId()){
                        case R.id.testBtn8:
                            sel = 1;
                            break;
                        case R.id.testBtn9:
                            sel = 2;
                            break;
                        case R.id.testBtn10:
                            sel = 3;
                            break;
                        default: sel = 1;
                    }

                    if (!AccountsCollection.getAccounts().isEmpty()) {
                        Intent intent = new Intent(this, B5TestListActivity.class).putExtra("case", sel);
                        startActivity(intent);
                    }else{
                        Toast.makeText(this, "Load & Unlock accounts first !!!", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.testBtn11:{
                    if(acct != null){
                        String msg = "Deleting acct images for acct:" + acct.mAccountName;
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        mInfoPanel.setText(msg);
                        // The return value of deleteAccountImgDir is appended to the message as
                        // its report.
                        msg += "\n" + B5ImgUtils.deleteAccountImgDir(this, acct);
                        showFeedback(msg);
                    }else{
                        Toast.makeText(this, "Cannot find real acct !!!", Toast.LENGTH_SHORT).show();
                    }
                }
                default:
                    break;
            }
        } catch(Exception e){
            Toast.makeText(this, "GOT ERROR:" + Utils.getExceptionName(e), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Appends msg plus a separator line, with no newline before msg. For example, a panel holding
     * "A" and msg "B" becomes "AB" followed by a newline, the separator and a newline. A null or
     * empty msg leaves the text unchanged.
     */
    private void showFeedback(String msg){
        String txt = mInfoPanel.getText().toString();
        if(!TextUtils.isEmpty(msg)) txt += msg + "\n================\n";
        mInfoPanel.setText(txt);
    }

    /**
     * Lists assets/templates and parses only a file named "B5Templates". The file is read as JSON
     * with an integer "version" and a "templates" array, and a Template is built for each entry
     * and its info appended. The output replaces the panel text. Parse errors propagate to
     * doTest's catch.
     */
    private void loadTemplates() throws Exception{
        String temp = "=============================\n====LOADING CATEGORIES====\n=============================\n";

        // verify if default template file exist
        String[] fileList = mAssetManager.list("templates");
        temp += fileList.length > 0 ? "\nFound template file " : "No template file !";
        InputStream inputStream;
        if (fileList.length > 0) {
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].equals("B5Templates")) {
                    inputStream = mAssetManager.open("templates/" + fileList[i]);
                    try {
                        JSONObject jsonObject = new JSONObject(FileMgr.inputStreamToString(inputStream));
                        temp += "\nLoading templates version:" + jsonObject.getInt("version") + " total:";
                        JSONArray jsonCatArray =  jsonObject.getJSONArray("templates");
                        temp += jsonCatArray.length() + " templates";
                        for (int n = 0; n < jsonCatArray.length(); n++) {
                            Template template = new Template(jsonCatArray.getJSONObject(n), getContext());
                            temp += template.printInfo();
                        }
                    } finally {
                        // Closes the stream even when the JSON parsing fails.
                        inputStream.close();
                    }
                }
            }
        }
        mInfoPanel.setText(temp);
    }

    /**
     * Appends a listing of every loaded account, or a "NO ACCOUNTS" note, to the existing panel
     * text without clearing it.
     */
    private void showAccounts() {
        String temp;
        if (!AccountsCollection.hasAccounts()) {
            temp = "\n====SHOW ACCOUNTS.....====\nNO ACCOUNTS !";
        } else {
            temp = "\n====SHOW ACCOUNTS.....====";
            for (Account acct : AccountsCollection.getAccounts()) {
                temp += "\n" + acct.printInfo();
            }
        }
        String info = mInfoPanel.getText().toString();
        mInfoPanel.setText(info + temp);
    }
}
