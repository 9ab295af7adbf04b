package com.landeria.onepassword.b5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.landeria.onepassword.AppStart;
import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.AccountMigrationDialog;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.activity.MainActivity;
import com.landeria.onepassword.activity.B5RestoreAccountActivity;
import com.landeria.onepassword.activity.OP8MigrationActivity;
import com.landeria.onepassword.activity.SettingsActivity;
import com.landeria.onepassword.activity.SettingsAdvancedFrag;
import com.landeria.onepassword.activity.SetupActivity;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.AccountKey;
import com.landeria.onepassword.b5.utils.B5BackupAgent;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.sync.SyncTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Iterator;
import java.util.List;

import accountserver.AccountServer;
import accountserver.Store;

/**
 * An account restored on a new device from the account details the backup brought back (B5RestoreAccountActivity),
 * and the local vault's items moved into the account's personal vault (OP8MigrationActivity, AccountMigrationDialog).
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreAndMigrationTest {
    private AccountServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = AccountJobsFixture.start(0);
    }

    @After
    public void tearDown() throws Exception {
        if (mServer != null) {
            AccountJobsFixture.stop(mServer);
        }
    }

    @Test
    public void accountRestoredFromBackedUpDetails() throws Exception {
        Context ctx = DataFixture.reset();
        Store.NewAccount made = mServer.store.addAccount("rita@example.com", AccountJobsFixture.PASSWORD, false);
        // what the backup service restores on the new device: the account details the old one backed up
        B5BackupAgent.B5AccountDetails details = new B5BackupAgent.B5AccountDetails("{}");
        details.accountName = "rita";
        details.serverUrl = mServer.getUrl();
        details.email = made.email;
        details.accountKey = new AccountKey(made.secretKey);
        details.accountUuid = made.accountUuid;
        details.userUuid = made.userUuid;
        MyPreferencesMgr.addAccountToB5Backup(ctx, made.userUuid, details);

        // first-run set-up, "sign in": the accounts the backup brought back are listed
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        setup.findViewById(R.id.sign_in_button).performClick();
        Intent toRestore = shadowOf(setup).getNextStartedActivityForResult().intent;
        B5RestoreAccountActivity restore = Robolectric.buildActivity(B5RestoreAccountActivity.class, toRestore).setup().get();
        TextView email = restore.findViewById(R.id.accountEmail);
        assertEquals(made.email, email.getText().toString());
        ((ViewGroup) restore.findViewById(R.id.accountContainer)).getChildAt(0).performClick();
        ((EditText) restore.findViewById(R.id.masterPasswordFld)).setText(AccountJobsFixture.PASSWORD);
        restore.findViewById(R.id.signInBtn).performClick();
        DataFixture.waitFor(() -> AccountsCollection.getAccount(made.accountUuid) != null
                || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        DataFixture.settle(0);
        assertNotNull(String.valueOf(AccountJobsFixture.shown()), AccountsCollection.getAccount(made.accountUuid));
        assertEquals(made.email, AccountsCollection.getAccount(made.accountUuid).mEmail);
        assertTrue(restore.findViewById(R.id.continueBtn).isEnabled());
    }

    /**
     * An install with a local OPVault synced through a folder signs in to an account: back on the main screen the
     * move is offered (OP8MigrationActivity); Continue copies the items into the account's personal vault, syncs
     * the local vault and removes it; back on the main screen, the account's vault lists them.
     */
    @Test
    public void localVaultItemsMovedIntoTheAccount() throws Exception {
        ActivityController<MainActivity> main = localVaultAndAccount("mo@example.com");
        String personal = AccountsCollection.getAccounts().get(0).getVaults().get(0).mUuid;
        OP8MigrationActivity screen = offeredMove(main);
        dialog(screen).requireView().findViewById(R.id.migration_pos_btn).performClick();
        DataFixture.waitFor(() -> screen.getString(R.string.b5_migration_success_title).equals(text(screen, R.id.migration_title))
                && items(mServer.store.vault(personal)) == 2 && MyPreferencesMgr.isB5OnlyMode(screen));
        AccountJobsFixture.syncsDone(screen);
        main.restart().start().resume();
        DataFixture.waitFor(() -> AppStart.visibleTexts(main.get().getWindow().getDecorView()).contains("Logins"));
        localVaultGone(screen);
    }

    /** The offered sheet's lower button, then "Cancel move" in its dialog: nothing moves and the offer is not made again. */
    @Test
    public void offeredMoveCancelled() throws Exception {
        ActivityController<MainActivity> main = localVaultAndAccount("cy@example.com");
        String personal = AccountsCollection.getAccounts().get(0).getVaults().get(0).mUuid;
        OP8MigrationActivity screen = offeredMove(main);
        dialog(screen).requireView().findViewById(R.id.migration_neg_btn).performClick();
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        int button = "Cancel move".equals(asked.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString())
                ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
        asked.getButton(button).performClick();
        DataFixture.waitFor(() -> dialog(screen) == null || MyPreferencesMgr.isB5OnlyMode(screen));
        AccountJobsFixture.syncsDone(screen);
        main.restart().start().resume();
        DataFixture.settle(0);

        assertEquals(0, items(mServer.store.vault(personal)));
        assertEquals(2, DbAdapter.getDbAdapter(screen).getRecordMgr().getAllItems().size());
        assertFalse(MyPreferencesMgr.isB5OnlyMode(screen));
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    /** Settings → Advanced → Remove Vault, the local vault's password and then the account's typed in its dialogs. */
    @Test
    public void localVaultRemovedInTheSettings() throws Exception {
        localVaultAndAccount("ria@example.com");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SettingsActivity.class).putExtra(SettingsActivity.SETTINGS_FRAG_NAME, "SettingsAdvancedFrag")).setup().get();
        SettingsAdvancedFrag advanced = (SettingsAdvancedFrag) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        advanced.findPreference("remove_vault").performClick();
        // each dialog names what the code fills in: the local vault's item count, then the account
        String[] passwords = {SyncTestSupport.MASTER_PWD, AccountJobsFixture.PASSWORD};
        String[] named = {" 2 items ", " " + AccountsCollection.getAccounts().get(0).mAccountName + "."};
        for (int i = 0; i < passwords.length; i++) {
            AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
            String shown = AppStart.visibleTexts(asked.getWindow().getDecorView()).toString();
            assertTrue(shown, shown.contains(named[i]));
            String password = passwords[i];
            ((EditText) asked.findViewById(R.id.pwdFld)).setText(password);
            asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            DataFixture.settle(0);
        }
        localVaultGone(settings);
    }

    /** A local OPVault synced through a folder with two logins; the main screen; an account signed in meanwhile. */
    private ActivityController<MainActivity> localVaultAndAccount(String email) throws Exception {
        Application app = SyncTestSupport.appWithMasterPwd();
        SyncTestSupport.createLocalVault(app);
        DataFixture.save(app, DataFixture.newLogin(null, "Mail", "mo", "Xk7#mQ2!vR9$wL4p", "https://mail.example.com"));
        DataFixture.save(app, DataFixture.newLogin(null, "Bank", "mo", "Xk7#mQ2!vR9$wL4q", "https://bank.example.com"));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        main.pause().stop();
        AccountJobsFixture.signIn(app, mServer, email);
        return main.restart().start().resume();
    }

    /** The move the main screen offered, opened over it, once its sheet counts the local vault's two items. */
    private static OP8MigrationActivity offeredMove(ActivityController<MainActivity> main) throws Exception {
        Intent offered = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(OP8MigrationActivity.class.getName(), offered.getComponent().getClassName());
        main.pause().stop();
        OP8MigrationActivity screen = Robolectric.buildActivity(OP8MigrationActivity.class, offered).setup().get();
        DataFixture.waitFor(() -> "2".equals(text(screen, R.id.migration_items_num)));
        return screen;
    }

    /**
     * The local vault is gone: its items, its sync; the app is in account-only mode, which after a restart unlocks
     * offline with the account's master password.
     */
    private void localVaultGone(Context ctx) throws Exception {
        DataFixture.waitFor(() -> MyPreferencesMgr.isB5OnlyMode(ctx));
        AccountJobsFixture.syncsDone(ctx);
        List<GenericItemBase> localItems = DbAdapter.getDbAdapter(ctx).getRecordMgr().getAllItems();
        assertTrue(String.valueOf(localItems), localItems == null || localItems.isEmpty());
        assertFalse(ActivityHelper.isReadyForSync(ctx));

        AccountJobsFixture.stop(mServer);
        mServer = null;
        AccountJobsFixture.unlockAfterRestart(AccountJobsFixture.PASSWORD);
        assertTrue(AccountsCollection.hasAccounts() && AccountsCollection.getAccounts().get(0).isUnlocked());
    }

    /** The migration sheet the screen shows. */
    private static AccountMigrationDialog dialog(OP8MigrationActivity screen) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AccountMigrationDialog) {
                return (AccountMigrationDialog) fragment;
            }
        }
        return null;
    }

    private static String text(OP8MigrationActivity screen, int id) {
        AccountMigrationDialog dialog = dialog(screen);
        TextView text = dialog == null || dialog.getView() == null ? null : dialog.getView().findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    private static int items(JSONObject vault) {
        int n = 0;
        for (Iterator<String> it = vault.optJSONObject("items").keys(); it.hasNext(); it.next()) {
            n++;
        }
        return n;
    }
}
