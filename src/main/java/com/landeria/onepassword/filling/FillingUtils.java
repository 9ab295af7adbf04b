/*
 * Static helpers for the filling flow: whether filling is allowed in a package, whether the app is
 * locked, and loading full items from either record store depending on whether the item has a
 * VaultB5. They also turn app ids into package names, app labels and launches.
 * getGeneratedOtpValue computes the current TOTP, which is used by the clipboard copy with a timed
 * restore and notifications and by putItemDataInBundle when it fills a Bundle with the username,
 * password and OTP.
 */
package com.landeria.onepassword.filling;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.core.XplatformUtils;
import com.landeria.onepassword.core.generated.TotpGeneratorResponse;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.model.EncrKeyRec;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.TotpException;
import com.landeria.onepassword.support.Utils;

import java.util.concurrent.TimeUnit;

import org.openyolo.protocol.AuthenticationDomain;

public class FillingUtils {

  private static final String CORE_APP_PACKAGE_NAME = "com.onepassword.android";
  private static final String CORE_APP_DEBUG_PACKAGE_NAME = "com.onepassword.android.debug";

  /**
   * Delay, 30 000 ms, before the clipboard is checked and the copied code is cleaned up.
   */
  private static long TOTP_CLEAR_CLIPBOARD_INTERVAL_MSEC = TimeUnit.SECONDS.toMillis(30);

  /**
   * Filling is refused in this app's own package, compared without case, and in the two fixed
   * package names, compared exactly.
   */
  public static boolean isFillingAllowedInApp(String packageName) {
    //Don't show the credentials picker if we're already showing 1password activities
    return !OnePassApp.getAppContext().getPackageName().equalsIgnoreCase(packageName) &&
           !CORE_APP_PACKAGE_NAME.equals(packageName) &&
           !CORE_APP_DEBUG_PACKAGE_NAME.equals(packageName);
  }

  public static boolean isAppLocked() {
    EncrKeyRec encrKeyRec = RecordMgr.getEncrKeyRec();
    // Any one condition is enough to count as locked: no key record, a key that is not ready to
    // decrypt, or a pending lock request.
    return encrKeyRec == null || !encrKeyRec.isReadyToDecrypt() || LockMgr.isAppLockRequested();
  }

  public static GenericItem getGenericItemFromBase(@NonNull Context context, @NonNull GenericItemBase item) throws Exception {
    // Items with no VaultB5 are read from the Opv record manager by uuid, and the others from the
    // B5 manager with their vault; unlike getGenericItem, exceptions reach the caller.
    return item.getVaultB5() == null ? getRecordMgr(context).getItem(item.mUuId).fillProperties(context) :
           getRecordMgrB5(context).getItem(item.mUuId, item.getVaultB5()).fillProperties(context);
  }

  public static GenericItem getGenericItem(@NonNull Context context, String itemUuid, String vaultUuid) {
    try {
      // A null or empty vaultUuid selects the Opv store; any exception during lookup or
      // fillProperties makes the method return null.
      GenericItem gItem = !TextUtils.isEmpty(vaultUuid) ? getRecordMgrB5(context).getItem(itemUuid,
                          AccountsCollection.getVaultB5(vaultUuid)) : getRecordMgr(context).getItem(itemUuid);
      return gItem.fillProperties(context);
    } catch (Exception e) {
      return null;
    }
  }

  private static RecordMgrOpv getRecordMgr(@NonNull Context context) {
    return DbAdapter.getDbAdapter(context).getRecordMgr();
  }

  private static RecordMgrB5 getRecordMgrB5(@NonNull Context context) {
    return DbAdapter.getDbAdapter(context).getRecordMgrB5();
  }

  public static String getPackageNameFromAppId(String appId) {
    return !TextUtils.isEmpty(appId) ? appId.substring(appId.lastIndexOf("@") + 1) : "";
  }

  public static void launchAppForAppId(Context context, String appId) {
    String packageName = getPackageNameFromAppId(appId);
    if (!TextUtils.isEmpty(packageName)) {
      AuthenticationDomain ad = AuthenticationDomain.fromPackageName(context, packageName);
      // The app is launched only when the domain built from the installed package prints exactly
      // as appId; nothing happens if the package has no launch intent.
      if (ad != null && ad.toString().equals(appId)) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
          context.startActivity(intent);
        }
      }
    }
  }

  public static boolean canSaveAppId(GenericItem item) {
    VaultB5 vault = item.getVaultB5();
    // Because && binds tighter than ||, items outside a vault can be saved only in Opv format, and
    // vault items only when the vault allows updates.
    return vault == null && OnePassApp.isOpvFormat() || vault != null && vault.canUpdate();
  }

  public static String getAppNameFromPackageName(Context context, String packageId) {
    try {
      final PackageManager pm = context.getPackageManager();
      // A package that is not installed falls back to the localized unknown-app name.
      return pm.getApplicationLabel(pm.getApplicationInfo(packageId, 0)).toString();
    } catch (PackageManager.NameNotFoundException e) {
      return context.getString(R.string.openyolo_unknown_app_name);
    }
  }

  @Nullable
  public static String getGeneratedOtpValue(GenericItem item) {
    String secret = item.getPrimaryTotpSecret();
    if (!TextUtils.isEmpty(secret)) {
      TotpGeneratorResponse totp = null;
      try {
        // The generator takes seconds, so 12 345 678 ms becomes 12 345 s.
        totp = XplatformUtils.INSTANCE.generateTotp(secret, System.currentTimeMillis() / 1000);
      } catch (TotpException e) {
        // A failed computation is only logged and the method returns null, the same as when there
        // is no secret.
        LogUtils.logMsg("Unable to compute TOTP");
      }
      if (totp != null) {
        return totp.getOneTimePassword();
      }
    }
    return null;
  }

  /**
   * If enabled in the app settings, copy the TOTP code to the clipboard. A notification
   * will be displayed if configured.
   *
   * After 30 seconds, if the clipboard still holds the copied TOTP code, the previous clipboard
   * content is restored. This is only done on platforms older than Android 10, which restricts
   * clipboard read access.
   *
   * @param context Application context
   * @param item the item with the TOTP code being copied.
   */
  public static void copyTotpToClipboardIfNeeded(final Context context, final GenericItem item) {
    // When the setting is off, nothing is copied and no notification is shown.
    if (!MyPreferencesMgr.autocopyTotpAfterFilling(context)) {
      return;
    }

    final String totp = getGeneratedOtpValue(item);
    final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    final ClipboardManager clipboardManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
    if (!TextUtils.isEmpty(totp) && clipboardManager != null && notificationManager != null) {
      // The previous clip, possibly null, is captured before it is overwritten so it can be put
      // back later.
      final ClipData restoreClipData = clipboardManager.getPrimaryClip();
      final ClipData totpClip = ClipData.newPlainText("", totp);
      clipboardManager.setPrimaryClip(totpClip);
      if (MyPreferencesMgr.isNotificationTOTPEnabled(context)) {
        showTotpNotification(context, notificationManager, R.string.totp_notification_title,
            R.string.totp_notification_copied_to_clipboard);
      }

      //Schedule the clean up action.
      Utils.delayAction(new Runnable() {
        @Override
        public void run() {
          int notifyDelay = 0;

          // Restoring only happens below Android 10 (Q).
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            //Can only restore the clipboard on older platforms. The newer ones don't allow
            //reading the clipboard in the background.
            ClipData data = clipboardManager.getPrimaryClip();
            // Only the first clip item's text is compared; if the user copied something else in
            // the meantime, the clipboard is left as it is and notifyDelay stays 0.
            if (data != null && totpClip.getItemAt(0).toString().equals(data.getItemAt(0).toString())
                ) {
              //if the clipboard still holds the totp, we can presume that the user didn't do a copy
              //between the time we copied the totp and the time the delayed action ran
              clipboardManager.setPrimaryClip(restoreClipData != null
                  ? restoreClipData : ClipData.newPlainText("", ""));
              notifyDelay = CommonConstants.NOTIFICATION_DISMISS_DELAY_MSEC;
              if (MyPreferencesMgr.isNotificationTOTPEnabled(context)) {
                showTotpNotification(context, notificationManager,
                    R.string.totp_notification_restored_clipboard_title,
                    R.string.totp_notification_restored_clipboard_msg);
              }
            }
          }
          // The preference is read again when the timer fires. The notification is cancelled after
          // 0 ms if the clipboard was not restored, or after NOTIFICATION_DISMISS_DELAY_MSEC if it
          // was.
          if (MyPreferencesMgr.isNotificationTOTPEnabled(context)) {
            //when the clipboard is restored we keep the notification a while longer.
            Utils.delayAction(new Runnable() {
              @Override public void run() {
                notificationManager.cancel(CommonConstants.NOTIFICATION_ID_TOTP);
              }
            }, notifyDelay);
          }
        }
      }, TOTP_CLEAR_CLIPBOARD_INTERVAL_MSEC);
    }
  }

  /**
   * Every TOTP notice uses the same ID, so the restored notice replaces the copied one and a
   * single cancel removes whichever is showing.
   */
  private static void showTotpNotification(Context ctx, NotificationManager notificationManager, int title, int text) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(
        ctx, ctx.getResources().getString(R.string.totp_notification_channel_id))
        .setSmallIcon(R.drawable.notification_icon)
        .setCategory(NotificationCompat.CATEGORY_PROGRESS)
        .setVisibility(NotificationCompat.VISIBILITY_SECRET)
        .setContentTitle(ctx.getString(R.string.totp_notification_title))
        .setContentTitle(ctx.getString(title))
        .setContentText(ctx.getString(text));
    // Below Android O, priority, sound and vibration are set on each notification, because there
    // is no channel to take them from.
    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      //API 26 will use the notification channel settings to create a notification
      builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
      builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
    }
    notificationManager.notify(CommonConstants.NOTIFICATION_ID_TOTP, builder.build());
  }

  public static void putItemDataInBundle(Context context, Bundle bundle, GenericItem fullItem) {
    VaultB5 vault = fullItem.getVaultB5();
    // Manual filling is allowed for items outside a vault or in vaults that allow the password to
    // be revealed.
    boolean allowManualFilling = vault == null || vault.canRevealPwd();
    bundle.putBoolean("allowManualFilling", allowManualFilling);
    // Even when manual filling is not allowed, the username is still added if the bundle holds a
    // nonzero usernameNodeHash; getInt returns 0 when the key is missing.
    if (allowManualFilling || bundle.getInt("usernameNodeHash") != 0) {
      bundle.putString("username", fullItem.getPropertyValueForKey("username"));
    }
    if (allowManualFilling || bundle.getInt("passwordNodeHash") != 0) {
      bundle.putString("password", fullItem.getPropertyValueForKey("password"));
    }
    // The OTP is computed only when otpNodeHash is nonzero; if computing it fails, a toast naming
    // the item's title is shown and no otpNode key is added.
    if (bundle.getInt("otpNodeHash") != 0) {
      String fullOtp = getGeneratedOtpValue(fullItem);
      if (fullOtp != null) {
        bundle.putString("otpNode", fullOtp);
      } else {
        ActivityHelper.showToast(context, context.getString(R.string.autofill_invalid_totp_value, fullItem.mTitle));
      }
    }
  }
}
