package com.landeria.onepassword.filling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.filling.autofill.AutofillUtils;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.EncryptionMgr;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.support.Utils;

import org.robolectric.shadows.ShadowLooper;
import org.solsalin.protocol.AuthenticationDomain;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The state the filling jobs run in, set up through the app's own code: the primary vault made and unlocked
 * (DataFixture), logins saved the way the filling save screen builds them, an installed app that asks for
 * filling; and the list rows of the filling screens, laid out and clicked as the user does.
 */
public final class FillingFixture {
    public static final String MASTER_PASSWORD = DataFixture.MASTER_PWD;
    public static final String APP_PACKAGE = "com.example.shop";
    public static final String APP_LABEL = "Shop";

    private FillingFixture() {
    }

    /** Clears what the app keeps in static fields, so each test starts from a fresh install. */
    public static Context reset() {
        Context context = DataFixture.reset();
        OnePassApp.setAppInSetup(false);
        LockMgr.setRequestAppLock(false);
        LockMgr.clearFailedUnlockCount();
        return context;
    }

    /** The primary vault (OPV) made and unlocked with its master password (see DataFixture). */
    public static void createVault(Context context) throws Exception {
        DataFixture.unlockedPrimaryVault(context);
    }

    /** Locked as after the app's task was removed: the keys are in the stored profile only. */
    public static void lock() {
        RecordMgr.setEncrKeyRec(null);
    }

    /** Unlocked again with the master password, as the lock screens do. */
    public static void unlock(Context context) {
        Utils.loadEncrKeyRec(context);
        EncryptionMgr.validatePassword(RecordMgr.getEncrKeyRec(), MASTER_PASSWORD, context);
    }

    /** Installs an app signed with its own certificate; returns its app id string. */
    public static String installApp(Context context, String packageName, String label) {
        return installApp(context, packageName, label, "cert of " + packageName);
    }

    /** Installs (or replaces) an app signed with the given certificate; returns its app id string. */
    public static String installApp(Context context, String packageName, String label, String certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.signatures = new Signature[]{new Signature(certificate.getBytes())};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = label;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
        return AuthenticationDomain.fromPackageName(context, packageName).toString();
    }

    /**
     * A login in the primary vault, built like FillingSaveActivity builds a new one and saved through the
     * record manager. url or appPackage may be null.
     */
    public static GenericItem addLogin(Context context, String title, String username, String password,
                                       String url, String appPackage) throws Exception {
        GenericItem item = DataFixture.newLogin(null, title, username, password, url);
        if (appPackage != null) {
            item.addAppId(title, FillingConstants.AUTOFILL_AUTH_TYPE,
                    AuthenticationDomain.fromPackageName(context, appPackage).toString());
        }
        item.prepareForSave(context, title);
        AutofillUtils.getRecordMgr(context).saveItem(item);
        return item;
    }

    /** Runs background tasks and the main looper until the condition holds (at most 5 s). */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Lays out the screen's list and clicks the row showing the given title. */
    public static void clickRow(Activity activity, RecyclerView list, String text) {
        View row = findRow(list, text);
        if (row == null) {
            throw new AssertionError("no row \"" + text + "\" in " + rowTexts(list));
        }
        row.performClick();
    }

    /** The texts of the rows' titles, in order. */
    public static List<String> rowTexts(RecyclerView list) {
        layout(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.actionTitle)).getText().toString());
        }
        return texts;
    }

    /** The texts the screen shows (visible text views), in layout order. */
    public static List<String> shownTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectShownTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectShownTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectShownTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static View findRow(RecyclerView list, String text) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.actionTitle);
            if (title != null && text.contentEquals(title.getText())) {
                return row;
            }
        }
        return null;
    }

    private static void layout(ViewGroup view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}
