package com.landeria.onepassword.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.landeria.onepassword.AppStart;
import com.landeria.onepassword.R;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.AccountJobsFixture;
import com.landeria.onepassword.b5.AccountServerHost;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.collection.B5SessionCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.control.MFAPanel;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.service.AutosyncService;
import com.landeria.onepassword.sync.result.SyncResult;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import accountserver.AccountServer;
import accountserver.Crypto;
import accountserver.Store;

/**
 * The account jobs against the account server's stand-in (stubs/servers/accountserver, in-process on a free
 * port): sign-in on the account screen with the first sync, MFA, incremental sync both ways, account-only unlock.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String PASSWORD = "Horse Battery 7";

    private AccountServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = DataFixture.reset();
        AccountServerHost.install();
        mServer = AccountServer.start(0, null);
        // as first-run setup's "sign in" does
        MyPreferencesMgr.setB5OnlyMode(mApp);
    }

    @After
    public void tearDown() throws Exception {
        // the app's syncs end before the server does; the sessions and sockets of this process go with it
        DataFixture.waitFor(() -> syncsDone() && !OnePassApp.isSyncInProgress() && DataFixture.backgroundIdle());
        B5SessionCollection.clearAllSessions();
        ((OnePassApp) mApp).clearAllNotifiers();
        mServer.stop();
    }

    /** Whether the sync worker has no work waiting or running. */
    private boolean syncsDone() throws Exception {
        for (WorkInfo work : WorkManager.getInstance(mApp).getWorkInfosByTag(AutosyncService.class.getName()).get()) {
            if (!work.getState().isFinished()) {
                return false;
            }
        }
        return true;
    }

    /** The account screen as "add account" opens it, its fields filled as a person types them and Save pressed. */
    private B5AccountActivity signIn(Store.NewAccount account, String password) throws Exception {
        B5AccountActivity screen = Robolectric.buildActivity(B5AccountActivity.class, new Intent(mApp, B5AccountActivity.class)
                .putExtra("_%TOKEN_LAUNCH_TYPE%_", Enumerations.LaunchTypeEnum.ADD)).setup().get();
        List<EditText> fields = new ArrayList<>();
        collectFields(screen.findViewById(R.id.accountDetailLayout), fields);
        fields.get(0).setText(mServer.getUrl());
        fields.get(1).setText(account.email);
        fields.get(2).setText(account.secretKey);
        fields.get(3).setText(password);
        // the screen takes no second press within a second of the last one
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        screen.findViewById(R.id.accountSaveBtn).performClick();
        return screen;
    }

    private static void collectFields(View view, List<EditText> fields) {
        if (view instanceof EditText && view.getId() == R.id.data) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectFields(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    /** An account with one login, signed in from the account screen. */
    private Store.NewAccount signedIn(boolean totp) throws Exception {
        Store.NewAccount account = mServer.store.addAccount("alice@example.com", PASSWORD, totp);
        putItem(account, Store.newUuid(), "Bank", 0);
        B5AccountActivity screen = signIn(account, PASSWORD);
        DataFixture.waitFor(screen::isFinishing);
        // the sync the screen starts when it is done brings the vault's items
        DataFixture.waitFor(() -> localTitles().contains("Bank") && !OnePassApp.isSyncInProgress());
        return account;
    }

    /** The titles of the items the app holds in the account's vault. */
    private List<String> localTitles() throws Exception {
        List<Account> accounts = AccountsCollection.getAccounts();
        return accounts.isEmpty() ? List.of() : DataFixture.titles(DbAdapter.getDbAdapter(mApp).getRecordMgrB5()
                .getItemsForTemplate(null, accounts.get(0).getVaults().get(0)));
    }

    /** Another client's login as it sends it (PATCH): encrypted under the vault key. */
    private void putItem(Store.NewAccount a, String uuid, String title, int version) throws Exception {
        byte[] key = Crypto.unb64(a.vaultKey.getString("k"));
        String kid = a.vaultKey.getString("kid");
        JSONObject overview = new JSONObject().put("title", title).put("ainfo", "alice")
                .put("url", "https://" + title.toLowerCase() + ".example.com");
        JSONObject details = new JSONObject().put("fields", new JSONArray()
                .put(new JSONObject().put("designation", "username").put("name", "username").put("type", "T").put("value", "alice"))
                .put(new JSONObject().put("designation", "password").put("name", "password").put("type", "P").put("value", "pw")));
        JSONObject item = new JSONObject().put("uuid", uuid).put("templateUuid", "001").put("itemVersion", version)
                .put("encryptedBy", kid).put("trashed", "N").put("createdAt", Store.now()).put("updatedAt", Store.now())
                .put("encOverview", Crypto.encrypt(key, overview.toString().getBytes(StandardCharsets.UTF_8), kid))
                .put("encDetails", Crypto.encrypt(key, details.toString().getBytes(StandardCharsets.UTF_8), kid));
        JSONObject result = mServer.store.putItems(mServer.store.vault(a.vaultUuid), new JSONArray().put(item), a.userUuid);
        assertTrue(result.has("updatedItems"));
    }

    /** The titles of the items the main screen's search lists. */
    private static List<String> searchTitles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        RightFrag frag = (RightFrag) main.getSupportFragmentManager().findFragmentById(R.id.mainView);
        ListAdapter adapter = frag instanceof SearchFrag ? frag.getListView().getAdapter() : null;
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof GenericItemBase) {
                titles.add(((GenericItemBase) adapter.getItem(i)).getDisplayListStrLine1());
            }
        }
        return titles;
    }

    private MainActivity mainSearch() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(mApp, MainActivity.class)).setup().get();
        DataFixture.settle(500);
        shadowOf(main).clickMenuItem(R.id.menu_launch_search);
        return main;
    }

    /** The titles of the items the server holds in the vault (not trashed). */
    private List<String> serverTitles(Store.NewAccount a) throws Exception {
        List<String> titles = new ArrayList<>();
        JSONObject items = mServer.store.vault(a.vaultUuid).getJSONObject("items");
        byte[] key = Crypto.unb64(a.vaultKey.getString("k"));
        for (Iterator<String> it = items.keys(); it.hasNext(); ) {
            JSONObject item = items.getJSONObject(it.next());
            titles.add(new JSONObject(new String(Crypto.decrypt(key, item.getJSONObject("encOverview")), StandardCharsets.UTF_8))
                    .getString("title"));
        }
        titles.sort(null);
        return titles;
    }

    /** Sign-in with email, Secret Key and password, the first sync, and the vault's item in the main lists. */
    @Test
    public void signsInAndListsTheVaultsItems() throws Exception {
        signedIn(false);
        assertEquals(1, AccountsCollection.getAccounts().size());

        MainActivity main = mainSearch();
        DataFixture.waitFor(() -> searchTitles(main).equals(List.of("Bank")));
    }

    /** A wrong password: the server refuses the proof and the screen says to check the details typed. */
    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Store.NewAccount account = mServer.store.addAccount("bob@example.com", PASSWORD, false);
        B5AccountActivity screen = signIn(account, "not the password");
        DataFixture.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        List<String> shown = AppStart.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(String.valueOf(shown), shown.contains(mApp.getString(R.string.b5DialogTypedLoginFailedMsg)));
        assertFalse(screen.isFinishing());
        assertTrue(AccountsCollection.getAccounts().isEmpty());
    }

    /**
     * TOTP asked after the password and answered on the screen's panel; the device is then remembered: the next
     * sign-in passes MFA with its dsecret, unasked, and the account screen turns MFA off.
     */
    @Test
    public void asksForTotpThenRemembersTheDevice() throws Exception {
        Store.NewAccount account = mServer.store.addAccount("carol@example.com", PASSWORD, true);
        B5AccountActivity screen = signIn(account, PASSWORD);
        MFAPanel panel = codePanel(screen);
        // "Enter the 6-digit code from your authenticator app"
        assertTrue(((TextView) panel.findViewById(R.id.totpLbl)).getText().toString().contains("6"));
        panel.onDataEntryComplete(code(account));
        DataFixture.waitFor(screen::isFinishing);
        assertNotNull(MyPreferencesMgr.getDsecret(mApp, account.userUuid));

        DataFixture.waitFor(() -> !OnePassApp.isSyncInProgress() && DataFixture.backgroundIdle());
        B5SessionCollection.clearAllSessions();
        ActivityHelper.launchSyncB5Account(mApp, account.accountUuid);
        long accountId = AccountsCollection.getAccounts().get(0).mId;
        DataFixture.waitFor(() -> B5SessionCollection.getSyncSession(accountId) != null);

        B5AccountActivity view = Robolectric.buildActivity(B5AccountActivity.class, new Intent(mApp, B5AccountActivity.class)
                .putExtra("_%TOKEN_LAUNCH_TYPE%_", Enumerations.LaunchTypeEnum.VIEW)
                .putExtra("_%TOKEN_ACCOUNT_UUID%_", account.accountUuid)).setup().get();
        View disable = view.findViewById(R.id.disableMfaBtn);
        DataFixture.waitFor(() -> disable.getVisibility() == View.VISIBLE);
        disable.performClick();
        DataFixture.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DataFixture.waitFor(() -> !mServer.store.account(account.email).optBoolean("mfaEnabled"));
    }

    /**
     * A sync asks for the code on the account screen; the person backs out, keeps the screen in the confirmation
     * and then enters the code: the sync goes on with it and the device is remembered.
     */
    @Test
    public void codeEnteredAfterKeepingTheScreenOpenIsUsed() throws Exception {
        Store.NewAccount account = mServer.store.addAccount("dan@example.com", PASSWORD, true);
        B5AccountActivity screen = signIn(account, PASSWORD);
        codePanel(screen).onDataEntryComplete(code(account));
        DataFixture.waitFor(() -> screen.isFinishing() && !OnePassApp.isSyncInProgress() && DataFixture.backgroundIdle());

        // the device forgotten: the next sign-in asks for the code again
        MyPreferencesMgr.clearDsecret(mApp, account.userUuid);
        B5SessionCollection.clearAllSessions();
        boolean[] asked = {false};
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                asked[0] = true;
            }
        }, new IntentFilter("_%BROADCAST_ASK_FOR_INPUT_SYNC%_"));
        ActivityHelper.launchSyncB5Account(mApp, account.accountUuid);
        DataFixture.waitFor(() -> asked[0]);

        B5AccountActivity ask = Robolectric.buildActivity(B5AccountActivity.class, new Intent(mApp, B5AccountActivity.class)
                .putExtra("_%TOKEN_LAUNCH_TYPE%_", Enumerations.LaunchTypeEnum.B5_ASK_FOR_INPUT)
                .putExtra("_%TOKEN_ACCOUNT_UUID%_", account.accountUuid)).setup().get();
        ask.onBackPressed();
        DataFixture.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // a person takes a moment before typing the code
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertFalse(ask.isFinishing());

        MFAPanel panel = ask.findViewById(R.id.totpPanel);
        panel.onDataEntryComplete(code(account));
        DataFixture.waitFor(() -> ask.isFinishing() && syncsDone() && DataFixture.backgroundIdle());
        assertNotNull(MyPreferencesMgr.getDsecret(mApp, account.userUuid));
    }

    /**
     * A wrong code refused, the person presses Save again and is asked again, then backs out: the sign-in ends
     * instead of waiting for a code.
     */
    @Test
    public void backingOutOfTheSecondCodePromptEndsTheSignIn() throws Exception {
        Store.NewAccount account = mServer.store.addAccount("erin@example.com", PASSWORD, true);
        B5AccountActivity screen = signIn(account, PASSWORD);
        MFAPanel panel = codePanel(screen);
        panel.onDataEntryComplete(String.format("%06d", (Integer.parseInt(code(account)) + 1) % 1000000));
        DataFixture.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && !OnePassApp.isSyncInProgress() && DataFixture.backgroundIdle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        screen.findViewById(R.id.accountSaveBtn).performClick();
        DataFixture.waitFor(() -> panel.getVisibility() == View.VISIBLE);
        screen.onBackPressed();
        DataFixture.waitFor(() -> screen.isFinishing() && DataFixture.backgroundIdle());
        assertTrue(AccountsCollection.getAccounts().isEmpty());
    }

    /**
     * While an account is being added, a sync of another account fails and the screen's error dialog offers
     * Review: it opens that account's login for review.
     */
    @Test
    public void reviewAfterAnotherAccountsSyncFailsOpensThatAccount() throws Exception {
        B5AccountActivity screen = Robolectric.buildActivity(B5AccountActivity.class, new Intent(mApp, B5AccountActivity.class)
                .putExtra("_%TOKEN_LAUNCH_TYPE%_", Enumerations.LaunchTypeEnum.ADD)).setup().get();
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent("_%BROADCAST_B5_SYNC_STOPPED%_").putExtra("SYNC_DATA",
                new SyncResult(Enumerations.SyncStatusEnum.B5_SERVER_NOT_AVAILABLE).setAccountUuid("other-account")));
        DataFixture.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent review = shadowOf(screen).getNextStartedActivity();
        assertEquals(Enumerations.LaunchTypeEnum.B5_UPDATE_LOGIN, review.getSerializableExtra("_%TOKEN_LAUNCH_TYPE%_"));
        assertEquals("other-account", review.getStringExtra("_%TOKEN_ACCOUNT_UUID%_"));
    }

    /** An item made in the app goes up; one another client changed comes down when the notifier says so. */
    @Test
    public void syncsItemsBothWays() throws Exception {
        Store.NewAccount account = signedIn(false);
        Account local = AccountsCollection.getAccounts().get(0);
        GenericItem made = DataFixture.newLogin(local.getVaults().get(0), "Mail", "al", "pw2", "https://mail.example.com");
        DataFixture.save(mApp, made);
        ActivityHelper.launchSyncB5Account(mApp, local.mUuid);
        DataFixture.waitFor(() -> serverTitles(account).equals(List.of("Bank", "Mail")) && !OnePassApp.isSyncInProgress());

        putItem(account, Store.newUuid(), "Shop", 0);
        // told again while no sync runs: one in progress (a notice of the app's own upload) drops the request
        DataFixture.waitFor(() -> {
            if (!OnePassApp.isSyncInProgress()) {
                mServer.notifier.itemsChanged(account.accountUuid, "another session");
            }
            return localTitles().contains("Shop");
        });
    }

    /** The notifier drops the app's socket: the app connects again and hears of changes, and its other sockets stay open. */
    @Test
    public void notifierConnectsAgainAfterADrop() throws Exception {
        Store.NewAccount account = signedIn(false);
        DataFixture.waitFor(() -> mServer.notifier.getConnections().size() == 1);
        // another socket on the app's shared client, as the WiFi sync opens one
        WebSocket other = AsyncHttpClient.getDefaultInstance().websocket(mServer.notifier.url("other-account"), "wss", null).get();
        for (org.java_websocket.WebSocket socket : mServer.notifier.getConnections()) {
            if (socket.getResourceDescriptor().endsWith(account.accountUuid)) {
                socket.close();
                DataFixture.waitFor(() -> !mServer.notifier.getConnections().contains(socket));
            }
        }
        putItem(account, Store.newUuid(), "Shop", 0);
        DataFixture.waitFor(() -> {
            if (!OnePassApp.isSyncInProgress()) {
                mServer.notifier.itemsChanged(account.accountUuid, "another session");
            }
            return localTitles().contains("Shop");
        });
        assertTrue(other.isOpen());
        other.close();
    }

    /**
     * After a restart the lock screen unlocks the account with the master password alone (LoginTaskB5Only), and
     * the next sync signs in again with what the first sign-in stored: an item made elsewhere comes down.
     */
    @Test
    public void unlocksAfterRestartAndSyncsAgain() throws Exception {
        Store.NewAccount account = signedIn(false);
        putItem(account, Store.newUuid(), "Shop", 0);

        AccountJobsFixture.unlockAfterRestart(PASSWORD);
        assertTrue(AccountsCollection.getAccounts().get(0).isUnlocked());

        ActivityHelper.launchSyncB5Account(mApp, account.accountUuid);
        DataFixture.waitFor(() -> localTitles().contains("Shop"));
    }

    /** The account screen's code panel, once the sign-in asks for the code. */
    private static MFAPanel codePanel(B5AccountActivity screen) throws Exception {
        MFAPanel panel = screen.findViewById(R.id.totpPanel);
        DataFixture.waitFor(() -> panel.getVisibility() == View.VISIBLE);
        return panel;
    }

    /** The account's current TOTP code, as an authenticator app shows it. */
    private static String code(Store.NewAccount account) throws Exception {
        return Crypto.totp(account.totpSecret, System.currentTimeMillis() / 30000);
    }
}
