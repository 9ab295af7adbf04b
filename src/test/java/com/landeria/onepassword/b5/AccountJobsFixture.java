package com.landeria.onepassword.b5;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.landeria.onepassword.AppStart;
import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.activity.B5AccountActivity;
import com.landeria.onepassword.activity.LockActivity;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.collection.B5SessionCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.service.AutosyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import accountserver.AccountServer;
import accountserver.Store;

/**
 * What the account jobs' tests share: the account server (in-process, with the host's part installed), an
 * account made by its add-account command and signed in on the account screen as a person does, and the syncs
 * of the accounts waited for.
 */
public final class AccountJobsFixture {
    public static final String PASSWORD = "pass word 1";

    private AccountJobsFixture() {
    }

    /** The account server on the port (0: a free one). */
    public static AccountServer start(int port) throws Exception {
        AccountServerHost.install();
        return AccountServer.start(port, null);
    }

    /** Stops the server once the app's syncs ended (see stopApp). */
    public static void stop(AccountServer server) throws Exception {
        stopApp(RuntimeEnvironment.getApplication());
        server.stop();
    }

    /** Waits for the app's syncs to end; its sessions and notifier connections go (as when its process ends). */
    public static void stopApp(Context ctx) throws Exception {
        syncsDone(ctx);
        DataFixture.waitFor(() -> !OnePassApp.isSyncInProgress() && DataFixture.backgroundIdle());
        B5SessionCollection.clearAllSessions();
        ((OnePassApp) ctx.getApplicationContext()).clearAllNotifiers();
    }

    /**
     * A new account on the server, signed in on B5AccountActivity (server URL, email, Secret Key, password). On a
     * fresh install (no local vault) in account-only mode, as the set-up screen's "sign in" choice sets it.
     */
    public static Account signIn(Context ctx, AccountServer server, String email) throws Exception {
        Store.NewAccount made = server.store.addAccount(email, PASSWORD, false);
        if (RecordMgr.getEncrKeyRec() == null) {
            MyPreferencesMgr.setB5OnlyMode(ctx);
        }
        B5AccountActivity screen = Robolectric.buildActivity(B5AccountActivity.class, new Intent(ctx, B5AccountActivity.class)
                .putExtra("_%TOKEN_LAUNCH_TYPE%_", Enumerations.LaunchTypeEnum.ADD)).setup().get();
        field(screen, 0).setText(server.getUrl());
        field(screen, 1).setText(made.email);
        field(screen, 2).setText(made.secretKey);
        field(screen, 3).setText(PASSWORD);
        // the screen takes no click in the first second of the device's clock (a double-click guard)
        DataFixture.settle(1000);
        screen.findViewById(R.id.accountSaveBtn).performClick();
        DataFixture.waitFor(() -> screen.isFinishing() || ShadowDialog.getLatestDialog() != null);
        syncsDone(ctx);
        Account account = AccountsCollection.getAccount(made.accountUuid);
        assertNotNull(String.valueOf(shown()), account);
        return account;
    }

    /**
     * The next start (no key in memory, no accounts or sessions loaded): the lock screen, the master password typed
     * and sent; returns once the screen finished.
     */
    public static void unlockAfterRestart(String password) throws Exception {
        RecordMgr.setEncrKeyRec(null);
        for (Account loaded : new ArrayList<>(AccountsCollection.getAccounts())) {
            AccountsCollection.removeAccount(loaded);
        }
        B5SessionCollection.clearAllSessions();
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        EditText field = lock.findViewById(R.id.pwdFld);
        field.setText(password);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        DataFixture.waitFor(lock::isFinishing);
    }

    /** The account screen's fields in order: server URL, email, Secret Key, password. */
    public static EditText field(B5AccountActivity screen, int index) {
        List<EditText> fields = new ArrayList<>();
        editTexts(screen.findViewById(R.id.accountDetailLayout), fields);
        return fields.get(index);
    }

    private static void editTexts(View view, List<EditText> out) {
        // the fields' labels are EditTexts too (without a hint)
        if (view instanceof EditText && ((EditText) view).getHint() != null) {
            out.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                editTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Waits until the condition holds, starting a sync of the accounts whenever none runs: the sync the screens
     * start is one of a kind (a running one keeps it from starting), and the server's notifier starts others.
     */
    public static void syncUntil(Context ctx, Callable<Boolean> condition) throws Exception {
        DataFixture.waitFor(() -> {
            if (condition.call()) {
                return true;
            }
            if (!OnePassApp.isSyncInProgress()) {
                ActivityHelper.launchSyncAllB5Accounts(ctx);
            }
            return false;
        });
        syncsDone(ctx);
    }

    /** Waits until the syncs the app started (its sync worker's runs) are done. */
    public static void syncsDone(Context ctx) throws Exception {
        DataFixture.waitFor(() -> {
            for (WorkInfo work : WorkManager.getInstance(ctx).getWorkInfosByTag(AutosyncService.class.getName()).get()) {
                if (!work.getState().isFinished()) {
                    return false;
                }
            }
            return true;
        });
        DataFixture.settle(0);
    }

    /** Waits until the activity finished, failing with the dialog it shows instead. */
    public static void finished(Activity activity) throws Exception {
        DataFixture.waitFor(() -> activity.isFinishing() || ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertTrue(String.valueOf(shown()), activity.isFinishing());
    }

    /** The texts of the dialog shown last (null when none). */
    public static List<String> shown() {
        return ShadowDialog.getLatestDialog() == null ? null
                : AppStart.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }
}
