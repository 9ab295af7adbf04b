package com.landeria.onepassword.filling;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.EncryptionMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.support.Utils;

import org.openyolo.protocol.AuthenticationDomain;

/**
 * The state the filling jobs run in, on top of DataFixture: an installed app that asks for filling with its
 * login in the primary vault, the vault locked and unlocked again.
 */
public final class FillingFixture {
    public static final String APP_PACKAGE = "com.example.shop";
    public static final String APP_LABEL = "Shop";

    private FillingFixture() {
    }

    /** Locked as after the app's task was removed: the keys are in the stored profile only. */
    public static void lock() {
        RecordMgr.setEncrKeyRec(null);
    }

    /** Unlocked again with the master password, as the lock screens do. */
    public static void unlock(Context context) {
        Utils.loadEncrKeyRec(context);
        EncryptionMgr.validatePassword(RecordMgr.getEncrKeyRec(), DataFixture.MASTER_PWD, context);
    }

    /**
     * A fresh install with the app that asks for filling (APP_PACKAGE) installed, signed with its own
     * certificate, and its login "Shop" (ann@example.com, s3cret-shop, linked to the app as FillingSaveActivity
     * links a new login) saved in the unlocked primary vault. Returns the login.
     */
    public static GenericItem shopLogin() throws Exception {
        Context context = DataFixture.reset();
        PackageInfo info = new PackageInfo();
        info.packageName = APP_PACKAGE;
        info.versionName = "1.0";
        info.signatures = new Signature[]{new Signature(("cert of " + APP_PACKAGE).getBytes())};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = APP_PACKAGE;
        info.applicationInfo.name = APP_LABEL;
        info.applicationInfo.nonLocalizedLabel = APP_LABEL;
        shadowOf(context.getPackageManager()).installPackage(info);
        DataFixture.unlockedPrimaryVault(context);
        GenericItem login = DataFixture.newLogin(null, "Shop", "ann@example.com", "s3cret-shop", null);
        login.addAppId("Shop", FillingConstants.AUTOFILL_AUTH_TYPE,
                AuthenticationDomain.fromPackageName(context, APP_PACKAGE).toString());
        return DataFixture.save(context, login);
    }
}
