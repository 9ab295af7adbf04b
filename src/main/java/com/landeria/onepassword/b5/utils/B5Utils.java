/*
 * Static helpers for the account-sync code: they shape avatar and vault bitmaps, post account,
 * vault and compromised-item notifications, delete accounts and document files, and build or
 * rewrite server URLs. The sign-in path runs through three methods. processAuth fills the
 * session's id and auth data with PostAuthStart. processSRPExchange then computes the SRP values,
 * posts them with PostAuth and PostVerify, and calls processMfa when the server asks for a second
 * factor. processMfa pauses the calling task and waits for local broadcasts carrying the user's
 * answer; the WebAuthn extras it puts on its request are the ones startWebAuthnFromBroadcastIntent
 * reads. performInitialV1_V2Migration reuses a stored session to fetch signing keys and re-encrypt
 * item data.
 */
package com.landeria.onepassword.b5.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.TextUtils;

import androidx.annotation.PluralsRes;
import androidx.annotation.StringRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.collection.B5SessionCollection;
import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.AccountKey;
import com.landeria.onepassword.b5.dataobj.ItemB5;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.mfa.MfaInfo;
import com.landeria.onepassword.b5.mfa.MustEnableMfaException;
import com.landeria.onepassword.b5.mfa.UnsupportedMfaException;
import com.landeria.onepassword.b5.srp.SRP6Client;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.b5.sync.TaskProgressMonitorIface;
import com.landeria.onepassword.b5.sync.command.B5CommandException;
import com.landeria.onepassword.b5.sync.command.GetFileKey;
import com.landeria.onepassword.b5.sync.command.PostAuth;
import com.landeria.onepassword.b5.sync.command.PostAuthStart;
import com.landeria.onepassword.b5.sync.command.PostMfaCode;
import com.landeria.onepassword.b5.sync.command.PostMfaVerify;
import com.landeria.onepassword.b5.sync.command.PostVerify;
import com.landeria.onepassword.b5.sync.command.ServerErrorCodes;
import com.landeria.onepassword.b5.sync.obj.AccountSyncDelta;
import com.landeria.onepassword.core.XplatformUtils;
import com.landeria.onepassword.core.generated.WatchtowerCompromisedResponseItem;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.BiometricAuthMgr;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.support.BinTools;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.result.SyncResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.fido.Fido;
import com.google.android.gms.fido.fido2.Fido2PendingIntent;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAssertionResponse;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse;
import com.google.android.gms.fido.fido2.api.common.ErrorCode;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialDescriptor;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialType;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jose4j.base64url.Base64;
import org.jose4j.base64url.Base64Url;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess"})
public class B5Utils {
    // Request-code counter for compromised-item pending intents, shared by every call in the
    // process. It is pre-incremented before use, so the first notification gets 1, the next 2, and
    // so on. It restarts from 0 whenever the process starts.
    private static int sPendingIntentId;

    // Prefixes and parameter names for add-account links. getAddAccountURLString joins them in a
    // fixed order: prefix, then "?email=", "&key=" and "&server=". getUriQueryMap splits such a
    // query back into pairs.
    public static final String ADD_ACCOUNT_URL_PREFIX = "onepassword://team-account/add";
    public static final String OP8_ADD_ACCOUNT_URL_PREFIX = "onepassword8://team-account/add";
    public static final String ADD_ACCOUNT_EMAIL_PARAM = "email";
    public static final String ADD_ACCOUNT_KEY_PARAM = "key";
    public static final String ADD_ACCOUNT_SERVER_PARAM = "server";

    // The read size is exactly 1024 blocks of GCM_BLOCK_SIZE bytes (16384 / 16).
    public static final int GCM_BLOCK_READ_SIZE = 16384;
    public static final int GCM_BLOCK_SIZE = 16;

    // Format templates for notification deep links. The item URI takes the item UUID as %1$s and
    // the vault UUID as %2$s. The list URI takes the item count as a string.
    public static final String NOTIFICATION_COMPROMISED_ITEM_URI = "onepassword://notification-compromised-item?itemUUID=%1$s&vaultUUID=%2$s";
    public static final String NOTIFICATION_COMPROMISED_LIST_URI = "onepassword://notification-compromised-list?count=%s";

    // Builds the device description as a flat JSON object with fixed keys, each filled from a
    // Utils getter. clientVersion is concatenated onto "" so it is stored as a JSON string rather
    // than a number. Any exception from the getters or from JSONObject.put propagates to the
    // caller.
    public static JSONObject getDeviceDetailsJson(Context context) throws Exception {
        JSONObject json = new JSONObject();
        json.put("name", Utils.getDeviceName());
        json.put("clientName", Utils.getClientName());
        json.put("model", Utils.getDeviceModel());
        json.put("osName", Utils.getOsName());
        json.put("osVersion", Utils.getOsVersion());
        json.put("userAgent", Utils.getUserAgent());
        json.put("uuid", Utils.getDeviceId(context));
        json.put("clientVersion", "" + Utils.getClientVersionCode());
        return json;
    }

    // Splits a raw query on "&" and then on "=". A null or empty query gives an empty map. Pairs
    // with no value, such as "flag" or "flag=", are dropped. A repeated key keeps its last value.
    // For "a=b=c" only "b" is kept, because index 1 of the three parts is used. Values are stored
    // exactly as they appear, with no percent-decoding.
    public static Map<String, String> getUriQueryMap(String query) {
        Map<String, String> query_pairs = new HashMap<String, String>();
        if (TextUtils.isEmpty(query)) {
            return query_pairs;
        }

        //begin parsing
        String[] pairs = query.split("&");
        String[] kv;
        for (String pair : pairs) {
            kv = pair.split("=");
            if (kv.length > 1) {
                query_pairs.put(kv[0], kv[1]);
            }
        }
        return query_pairs;
    }


    // True when either the rear or the front camera feature is declared by the package manager.
    public static boolean isCameraAvailable(Context context) {
        return isRearCameraAvailable(context) || isFrontCameraAvailable(context);
    }

    public static boolean isRearCameraAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public static boolean isFrontCameraAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    // On any status other than SUCCESS, shows the library's resolution dialog for that status with
    // request code -1 and returns false. Because it shows a dialog, it must be called on the UI
    // thread with a live activity.
    public static boolean isGooglePlayServicesAvailable(Activity activity) {
        final int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (status == ConnectionResult.SUCCESS) {
            return true;
        } else {
            GoogleApiAvailability.getInstance()
                    .getErrorDialog(activity, status, -1).show();
            return false;
        }
    }

    // Renders a vector or bitmap drawable into a new ARGB_8888 bitmap at the drawable's intrinsic
    // size. A drawable that reports no intrinsic size (-1) makes createBitmap throw
    // IllegalArgumentException.
    public static Bitmap getBitmap(Context context, int drawableRes) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableRes);
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    // The image is scaled to imgSize unless it is already a square of that size
    public static Bitmap getRoundedImageWithBorder(Bitmap img, int borderColor, Context context, int imgSize, int imgBorderSize, boolean isRect) {
        // Use the default vault image if null
        if (img == null) {
            // A null image uses the default vault avatar at its decoded size and skips the scaling
            // below.
            img = BitmapFactory.decodeResource(context.getResources(), R.drawable.b5_avatar_vault_default);
        }
        // Check if image width and height is same as imgSize provided and resize
        else {
            // Scales whenever the image is not square or its height differs from imgSize. Aspect
            // ratio is not kept: a 120x80 image with imgSize 96 becomes 96x96, while a 96x96 image
            // is left as it is.
            if (img.getWidth() != img.getHeight() || img.getHeight() != imgSize) {
                img = Bitmap.createScaledBitmap(img, imgSize, imgSize, true);
            }
        }
        // Surround the image with a rounded background to make it appear as rounded image
        return addRoundBorder(img, borderColor, imgBorderSize, isRect);
    }

    // Produces a bitmap borderWidth larger on every side than img, so a 96x96 image with a border
    // of 4 gives 104x104. The steps are: fill a white oval or rounded rectangle, paint the image
    // over it, then stroke the outline in borderColor.
    @SuppressWarnings("WeakerAccess")
    private static Bitmap addRoundBorder(Bitmap img, int borderColor, int borderWidth, boolean isRect) {
        int width = img.getWidth() + borderWidth * 2;
        int height = img.getHeight() + borderWidth * 2;

        Bitmap roundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundBitmap);
        Paint paint = new Paint();
        // The shape covers the whole canvas. Its outline stroke is centred on the canvas edge, so
        // only the inner half of the stroke is visible.
        RectF rectF = new RectF(new Rect(0, 0, width, height));
        // Half the border is the inset of the image's target rect. For a 104x104 canvas with a
        // border of 4, the image is stretched into the rect from (2,2) to (102,102), a 100x100
        // area. The visible half of the stroke, 2 px wide, covers exactly that gap.
        int borderOffset = borderWidth / 2;
        Rect src = new Rect(borderOffset, borderOffset, width - borderOffset, height - borderOffset);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        if(isRect) {
            // The corner radius is three times the border width, so a 4 px border gives 12 px
            // corners.
            canvas.drawRoundRect(rectF, borderWidth * 3, borderWidth * 3, paint);
        } else {
            canvas.drawOval(rectF, paint);
        }

        // SRC_ATOP keeps the image only where the white shape already has pixels, which clips the
        // square image to the oval or rounded rectangle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(img, null, src, paint);

        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is drawn after the image, so the border sits on top of the image edge rather
        // than under it.
        paint.setStrokeWidth(borderWidth);
        if(isRect) {
            canvas.drawRoundRect(rectF, borderWidth * 3, borderWidth * 3, paint);
        } else {
            canvas.drawOval(rectF, paint);
        }

        return roundBitmap;
    }

    // Adds the oval border first, then scales to vault_img_size, then wraps the result in
    // drawRoundBorder's rings. Because scaling comes after the first border, that border's final
    // width changes with the scale factor, while the drawRoundBorder rings keep fixed pixel sizes.
    public static Bitmap getVaultBitmap(Bitmap img, int borderColor, Context context) {
        // Get the image for Vault with round border
        int imgBorderSize = context.getResources().getDimensionPixelSize(R.dimen.vault_img_rounded_border_size);
        img = addRoundBorder(img == null
                ? BitmapFactory.decodeResource(context.getResources(), R.drawable.b5_avatar_vault_default) : img,
                borderColor, imgBorderSize, false);

        int vaultImgSize = context.getResources().getDimensionPixelSize(R.dimen.vault_img_size);

        // Resize to the vault image size
        img = Bitmap.createScaledBitmap(img, vaultImgSize, vaultImgSize, true);

        // Surround the image with a rounded background to make it appear as rounded image
        img = drawRoundBorder(img, ContextCompat.getColor(context, R.color.nav_all_vaults_border_alternative), context);

        return img;
    }

    // Unlike getAccountAvatarWithBorder, a null image is replaced by the default avatar here,
    // before getRoundedImageWithBorder runs. The default is therefore scaled to vault_img_size
    // when its decoded size differs.
    public static Bitmap getRoundedIcon(Context context, Bitmap img) {
        int imgBorderSize = context.getResources().getDimensionPixelSize(R.dimen.account_img_rounded_border_size);
        return getRoundedImageWithBorder(
                img == null ? BitmapFactory.decodeResource(context.getResources(), R.drawable.b5_avatar_vault_default) : img,
                ContextCompat.getColor(context, R.color.bits_grey_one),
                context,
                context.getResources().getDimensionPixelSize(R.dimen.vault_img_size),
                imgBorderSize, false);
    }

    // Builds the default vault avatar through getVaultBitmap with a null image, so the default
    // drawable is used with a light blue border.
    public static Bitmap getDefaultVaultBitmap(Context context) {
        return getVaultBitmap(null,
                ContextCompat.getColor(context, R.color.bits_blue_light),
                context);
    }

    // Appends a timestamp parameter so the url is unique
    public static String addUnixTimestampToUrl(String url) {
        // Divides the milliseconds by 1000 and prints three decimals, so 12345 ms becomes
        // "12.345". Locale.US keeps the decimal separator a dot in every locale.
        double d = new Double(System.currentTimeMillis());

        // Convert from milliseconds to seconds
        d /= 1000;

        // Fixed number of decimal places
        String timestamp = String.format(Locale.US, "%.3f", d);

        // Starts a new query with "?" or extends an existing one with "&". For example, "/p"
        // becomes "/p?__t=12.345" and "/p?a=1" becomes "/p?a=1&__t=12.345".
        String prefix = url.contains("?") ? "&" : "?";
        return url + prefix + "__t=" + timestamp;
    }

    // Passes a null avatar straight through, so getRoundedImageWithBorder falls back to the
    // default vault image at its decoded, unscaled size.
    public static Bitmap getAccountAvatarWithBorder(Bitmap avatarBitmap, Context context) {
        int imgBorderSize = context.getResources().getDimensionPixelSize(R.dimen.account_img_rounded_border_size);
        return getRoundedImageWithBorder(avatarBitmap,
                ContextCompat.getColor(context, R.color.bits_grey_one), context,
                context.getResources().getDimensionPixelSize(R.dimen.vault_img_size),
                imgBorderSize, false);
    }

    // Clears a same-size canvas to transparent, paints an opaque rounded rectangle, then draws the
    // source with SRC_IN. The source survives only where the rectangle is, which rounds the
    // corners with the given radius.
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
        Bitmap roundedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundedBitmap);
        // Under SRC_IN only this colour's full alpha matters; its grey channels never appear in
        // the output.
        int color = 0xff424242;
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, radius, radius, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return roundedBitmap;
    }

    // Returns without posting when the account, its sync delta or the delta's added-vault list is
    // missing. Otherwise it posts one inbox-style notification listing the added vaults.
    public static void showNotificationForAccountAdded(Context context, String accountUuid) {
        Account account = AccountsCollection.getAccount(accountUuid);
        if (account == null) return;

        final AccountSyncDelta accountSyncDelta = account.getAccountSyncDelta();
        if (accountSyncDelta == null) return;

        // get all the vaults that were added to the account
        final List<AccountSyncDelta.VaultDelta> addedVaultDeltas = accountSyncDelta.getAddedVaultDeltas();
        if (addedVaultDeltas == null) return;

        final List<VaultB5> addedVaults = new ArrayList<>();
        // Matches each added-vault delta to the account's vault with the same UUID. Deltas with no
        // matching vault are skipped, so the notification lists only vaults the account currently
        // holds.
        for (AccountSyncDelta.VaultDelta vaultDelta : addedVaultDeltas) {
            for (VaultB5 vault : account.getVaults()) {
                if (vault.mUuid.equals(vaultDelta.mVaultUuid)) {
                    addedVaults.add(vault);
                    break;
                }
            }
        }

        // Falls back to the default account avatar; getAccountAvatarWithBorder then adds the grey
        // border at vault image size.
        Bitmap avatarBitmap = account.getAvatarBitmap() != null ?
                account.getAvatarBitmap() :
                BitmapFactory.decodeResource(context.getResources(), R.drawable.b5_avatar_acct_default);

        final String channelId = context.getResources().getString(R.string.account_activity_notification_channel_id);
        final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // The plural set is chosen by the number of matched vaults. Only element 0 is used, as the
        // collapsed content text, and it becomes empty when missing.
        final String[] notificationTexts = Utils.getQuantityArr(context, R.plurals.B5AddAcctNotificationSummary, addedVaults.size());
        for (VaultB5 vault : addedVaults) {
            inboxStyle.addLine(Utils.getStringWithParams(context.getString(R.string.B5AddVaultNotificationMsg), vault.getName()));
        }
        // VISIBILITY_SECRET keeps the notification off a secure lock screen. From API 26 on, the
        // channel named here sets the importance, and the builder's priority is applied only below
        // that.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setContentTitle(Utils.getStringWithParams(context.getString(R.string.B5AddAcctNotificationTitle), account.mAccountName))
                .setContentText(notificationTexts != null && !TextUtils.isEmpty(notificationTexts[0]) ? notificationTexts[0] : "")
                .setLargeIcon(getAccountAvatarWithBorder(avatarBitmap, context))
                .setStyle(inboxStyle);
        // set the importance level labels ad defaults for pre Api26
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
        }

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(getUniqueNotificationId(), builder.build());
        // The delta is reset only after the notification is posted; each early return above leaves
        // it untouched.
        account.resetAccountSyncDelta();
    }

    // Posts one notification for a vault that was added or removed, through the caller's
    // NotificationManager. Nothing is shown while the vault-notification preference is off.
    public static void showNotificationForVault(boolean isAdded, final NotificationManager notificationManager,
                                                final Context context, final String vaultName,
                                                final String accountName, final Bitmap accountImage) {
        if(!MyPreferencesMgr.isNotificationVaultsEnabled(context)) {
            return;
        }

        // The second line's template is filled with the vault name first and the account name
        // second.
        final String summaryTxt = Utils.getStringWithParams(context.getString(R.string.VaultNotificationSecondLine), new String[]{vaultName, accountName});

        final String channelId = context.getResources().getString(R.string.account_activity_notification_channel_id);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setContentTitle(context.getString(isAdded ? R.string.AddedNewVaultMsg : R.string.RemovedVaultMsg))
                .setContentText(summaryTxt);

        // set the importance level labels and icon for pre Api26
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
        }

        // The large icon is optional; without an image the notification shows only the small icon.
        if (accountImage != null) {
            builder.setLargeIcon(accountImage);
        }

        notificationManager.notify(getUniqueNotificationId(), builder.build());
    }

    // Expects a non-empty list. With an empty list, count is 0, the single-item branch runs, and
    // get(0) throws IndexOutOfBoundsException.
    public static void showNotificationForWatchtower(Context context, List<WatchtowerCompromisedResponseItem> compromisedItems) {
        // Track unique account UUIDs
        final int count = compromisedItems.size();
        final Set<String> uniqueAccounts = new HashSet<>();
        for (WatchtowerCompromisedResponseItem itemResponse : compromisedItems) {
            if (!TextUtils.isEmpty(itemResponse.getAccountUUID())) {
                uniqueAccounts.add(itemResponse.getAccountUUID());
            }
        }

        // Accounts are counted by distinct non-empty UUIDs. For example, three items in two
        // accounts select the multi-account text with 2 as its argument, while three items in one
        // account use the single-account text.
        final int accountUuidCount = uniqueAccounts.size();
        String bodyString;
        if (accountUuidCount > 1) {
            bodyString = context.getResources().getString(R.string.watchtower_notification_content_multi, accountUuidCount);
        } else {
            bodyString = context.getResources().getString(R.string.watchtower_notification_content);
        }

        Uri uri;
        // More than one item links to the list view with the count, so 3 items give count=3.
        // Exactly one item links to that item by its item and vault UUIDs.
        if (count > 1) {
            uri = Uri.parse(String.format(NOTIFICATION_COMPROMISED_LIST_URI,
                    Integer.toString(count)));
        } else {
            WatchtowerCompromisedResponseItem compromisedItem = compromisedItems.get(0);
            uri = Uri.parse(String.format(NOTIFICATION_COMPROMISED_ITEM_URI,
                    compromisedItem.getItemUUID(), compromisedItem.getVaultUUID()));
        }

        // Each call uses a fresh request code from the shared counter, so this notification's
        // pending intent stays separate from the ones posted before it.
        int id = ++sPendingIntentId;
        Intent compromisedIntent = new Intent(Intent.ACTION_VIEW, uri);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                id,
                compromisedIntent,
                Utils.getPendingItentFlags(0));

        final String channelId = context.getResources().getString(R.string.watchtower_notification_channel_id);

        // Tapping opens the deep link through ACTION_VIEW, and setAutoCancel removes the
        // notification once it is tapped. BigTextStyle shows the full body when the notification
        // is expanded.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setContentTitle(context.getResources().getString(R.string.notification_channel_watchtower_name))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(bodyString))
                .setContentText(bodyString)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // Below API 26 there are no channels, so urgency comes from PRIORITY_MAX together with
        // sound and vibration defaults.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Set the importance level labels for pre Api26
            builder.setPriority(NotificationCompat.PRIORITY_MAX)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(getUniqueNotificationId(), builder.build());
    }

    public static String deleteAccount(final Context context, final Account account) throws AppInternalError {
        // Without a loaded encryption key record and master key, nothing is touched and a message
        // string is returned instead of an exception.
        if (RecordMgr.getEncrKeyRec() == null || RecordMgr.getEncrKeyRec().getMasterKeyBa() == null) {
            return "Cannot delete an account when encryption key record isn't set";
        }

        String reportTxt = "Deleting account uuid=" + account.mUuid + " (" + account.mId + ") ...";

        // clear user's dSecret from preferences.
        final String dsecret = MyPreferencesMgr.getDsecret(context, account.mUserUuid);
        // The dSecret is stored per user UUID, so it is cleared with the account's user UUID. An
        // empty value means there is nothing to clear.
        if (!TextUtils.isEmpty(dsecret)) {
            MyPreferencesMgr.clearDsecret(context, account.mUserUuid);
            reportTxt += "\nCleared dSecret for user:" + account.mUuid;
        }

        // B5 Only mode and master account
        if (MyPreferencesMgr.isB5OnlyMode(context) && AccountsCollection.isMasterAccount(account.mUuid)) {
            // clear biometrics
            BiometricAuthMgr biometricAuthMgr = BiometricAuthMgr.getSharedInstance(context);
            // Biometric secrets and the preference are cleared only when the master account is
            // deleted in B5-only mode. Both master-account checks in this method come before
            // AccountsCollection.removeAccount, which is the last step.
            biometricAuthMgr.clearSecrets();
            MyPreferencesMgr.setUseBiometricAuth(context, false);
            reportTxt += "\nCleared Biometric Unlock preferences";
        }

        // cleanup `excludedAllVaults` preference
        final List<VaultB5> vaults = account.getVaults();
        // Collects the account's vault UUIDs into a set, so each vault is removed once from the
        // excluded-vaults preference. The report records how many were removed.
        if (vaults != null && !vaults.isEmpty()) {
            Set<String> vaultUuids = new HashSet<>();
            for (VaultB5 v : vaults) {
                vaultUuids.add(v.mUuid);
            }
            MyPreferencesMgr.deleteFromExcludedAllVaults(context, vaultUuids);
            reportTxt += "\nDeleted from excludedAllVaults " + vaultUuids.size() + " vaults.";
        }

        // Remove from the list of monitored accounts
        final OnePassApp app = (OnePassApp) context.getApplicationContext();
        // Stops account-change monitoring for this UUID before the database rows go away.
        app.clearNotifierForAcct(account.mUuid);

        // delete account from db
        final DbAdapter dbAdapter = DbAdapter.getDbAdapter(context);
        // The record manager returns its own report text, which is appended to this one. The
        // B5-only flag is passed through to it.
        reportTxt += "\n" + dbAdapter.getRecordMgrB5().deleteAccount(context, account, MyPreferencesMgr.isB5OnlyMode(context));

        // delete account image directory
        B5ImgUtils.deleteAccountImgDir(context, account);
        reportTxt += "\nDeleted account image directory.";

        // B5 Only mode and master account
        if (MyPreferencesMgr.isB5OnlyMode(context) && AccountsCollection.isMasterAccount(account.mUuid)) {

            // clear stored symmetricKey
            reportTxt += "\nClearing stored symm key...";
            MyPreferencesMgr.clearSymmKeyB5OnlyMode(context);
            reportTxt += " Done.";
        }

        // Runs last, after the database, image and preference cleanup, and reports the remaining
        // number of accounts.
        AccountsCollection.removeAccount(account);
        reportTxt += "\nRemoved from account collection. size:" + AccountsCollection.getAccounts().size() + ".";
        reportTxt += "\nDone.";
        return reportTxt;
    }

    // Builds a text dump of every vault's permissions, grouped under account headers that show the
    // frozen state. With printOnlyEveryone set, only vaults for which isEveryone() is true are
    // listed, but every account header is still printed. With no accounts the result is "No
    // accounts !".
    public static String printACL(boolean printOnlyEveryone) {
        String result;
        if (AccountsCollection.hasAccounts()) {
            result = null;
            for (Account acct : AccountsCollection.getAccounts()) {
                // result starts as null so the first header is prefixed by "" instead of by
                // "null". Later headers append to the text built so far.
                result = (result == null ? "" : result) + "\nAcct:" + acct.mAccountName + " FROZEN=" + (acct.isFrozen() ? "TRUE" : "FALSE") + "\n=====";
                for (VaultB5 v : acct.getVaults()) {
                    // When filtering is on, vaults that do not pass are skipped.
                    if (printOnlyEveryone && !v.isEveryone()) {
                        continue;
                    }

                    result += "\nVault:" + v.mUuid + " [ACL:" + v.getACL() + " ver:" + v.getVaultAccess().mACLVersion + "]";
                    result += "\ncreate:" + (v.canCreate() ? "T" : "F");
                    result += " | edit:" + (v.canUpdate() ? "T" : "F");
                    result += " | archive:" + (v.canArchive() ? "T" : "F");
                    result += " | reveal:" + (v.canRevealPwd() ? "T" : "F");
                    result += " | delete:" + (v.canDelete() ? "T" : "F");
                    result += " | print:" + (v.canPrint() ? "T" : "F");
                    result += " | export:" + (v.canExport() ? "T" : "F");
                    result += "\nimport:" + (v.canImport() ? "T" : "F");
                    result += " | viewHist:" + (v.canViewHistory() ? "T" : "F");
                    result += " | sendItem:" + (v.canSendItem() ? "T" : "F");
                    result += " | recover:" + (v.canRecoverAccess() ? "T" : "F");
                    result += " | manage:" + (v.canManage() ? "T" : "F");

                    result += "\n----";
                }
            }
        } else {
            result = "No accounts !";
        }
        return result;
    }

    // Reduces the current time in milliseconds modulo Integer.MAX_VALUE, so the id fits in a
    // non-negative int. Ids repeat every 2^31 - 1 ms, about 24.8 days.
    private static int getUniqueNotificationId() {
        long time = System.currentTimeMillis();
        time = time % Integer.MAX_VALUE;
        return (int) time;
    }

    // A null vault counts as not suspended; otherwise the vault's parent account decides.
    public static boolean isVaultFromSuspendedAccount(final VaultB5 v) {
        return v != null && v.getParent().isSuspended();
    }

    // The count starts at 1 outside B5-only mode and at 0 inside it, then adds each account's
    // vaults and stops as soon as the total passes 1. For example, one account with one vault
    // gives 2 and true outside B5-only mode, but 1 and false inside it.
    public static boolean hasMultipleVaults(final Context context) {
        int totalVaults = MyPreferencesMgr.isB5OnlyMode(context) ? 0 : 1;
        if (AccountsCollection.hasAccounts()) {
            for (Account acct : AccountsCollection.getAccounts()) {
                List<VaultB5> accountVaults = acct.getVaults();
                if (accountVaults != null) {
                    totalVaults += accountVaults.size();
                    if (totalVaults > 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // scheme and host are guaranteed to exist
    public static String getSignInUrlFromUrlStr(final String urlStr) throws MalformedURLException {
        final URI uri = Utils.parseURIFromUrl(urlStr.toLowerCase(Locale.US));
        if (uri != null && !TextUtils.isEmpty(uri.getScheme()) && !TextUtils.isEmpty(uri.getHost())) {
            return uri.getScheme() + "://" + uri.getHost();
        }
        throw new MalformedURLException("Cound not extract scheme and host from: " + urlStr);
    }

    public static CharSequence getStyledVaultString(Context context, @StringRes int format, final VaultB5 v) {
        return getFormattedString(context, format, v.getName(), v.getParent().mAccountName);
    }

    public static CharSequence getStyledAccountString(Context context, @StringRes int format, final Account acct) {
        return getFormattedString(context, format, acct.mAccountName);
    }

    public static CharSequence getStyledVaultQuantityString(Context context, @PluralsRes int id, int quantity, final VaultB5 v) {
        return getFormattedPluralString(context, id, quantity, String.valueOf(quantity), v.getName(), v.getParent().mAccountName);
    }

    // Arguments are HTML-escaped before they are substituted, and only then is the filled template
    // parsed as HTML. The template's own markup still applies, but names are shown literally: a
    // vault called "A&B" becomes "A&amp;B" and displays as "A&B".
    public static CharSequence getFormattedString(Context context, @StringRes int format, CharSequence... args) {
        return HtmlCompat.fromHtml(context.getString(format, (Object[]) escapeHtmlParams(args)), HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    // quantity selects the plural form. getStyledVaultQuantityString also passes the same number
    // as the first format argument, so it can appear in the text.
    public static CharSequence getFormattedPluralString(Context context, @PluralsRes int id, int quantity, CharSequence... args) {
        return HtmlCompat.fromHtml(context.getResources().getQuantityString(id, quantity, (Object[]) escapeHtmlParams(args)), HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    // Both link builders share one private method and differ only in the scheme prefix.
    public static String getAddAccountURLString(String emailAddress, AccountKey accountKey, String serverAddress) {
        return getAddAccountURLString(B5Utils.ADD_ACCOUNT_URL_PREFIX, emailAddress, accountKey, serverAddress);
    }

    public static String getOp8AddAccountURLString(String emailAddress, AccountKey accountKey, String serverAddress) {
        return getAddAccountURLString(B5Utils.OP8_ADD_ACCOUNT_URL_PREFIX, emailAddress, accountKey, serverAddress);
    }

    // Values are concatenated as given. getUriQueryMap splits on "&" and "=", so the email, key
    // and server are expected not to contain those characters.
    private static String getAddAccountURLString(String prefix, String emailAddress, AccountKey accountKey, String serverAddress) {
        return prefix +
                "?" + B5Utils.ADD_ACCOUNT_EMAIL_PARAM + "=" + emailAddress +
                "&" + B5Utils.ADD_ACCOUNT_KEY_PARAM + "=" + accountKey.getKeyFull() +
                "&" + B5Utils.ADD_ACCOUNT_SERVER_PARAM + "=" + serverAddress;
    }

    // The document folder path is documents/<account>/<vault>/<item> under the app's files
    // directory, where the account is the vault's parent and the vault is the item's parent.
    public static String deleteDocumentFolder(final Context context, final ItemB5 item) {
        StringBuilder log = new StringBuilder("deleteDocumentFolder:").
                append(item.getParent().getParent().mUuid).
                append(File.separator).
                append(item.getParent().mUuid).
                append(File.separator).
                append(item.mItemUuid).append("...");

        final File documentDir = new File(getPathDocumentsDir(context) +
                File.separator + item.getParent().getParent().mUuid + // accountUuid
                File.separator + item.getParent().mUuid + // vaultUuid
                File.separator + item.mItemUuid); // itemUuid

        // A missing folder leaves the log at "..." with no outcome. A deletion failure is caught
        // and logged by exception name, so this method does not throw for it.
        if (documentDir.exists() && documentDir.isDirectory()) {
            try {
                FileMgr.deleteDirectory(documentDir);
                log.append(" Done.");
            } catch (Exception e) {
                log.append("Unable to delete document folder:").append(Utils.getExceptionName(e));
            }
        }
        return log.toString();
    }

    // Walks startDir recursively. Every file whose name does not end in ".1Pencr" is deleted and
    // every encrypted file is kept. Directories are never deleted, and empty subdirectories are
    // not entered.
    public static void removeDecryptedDocumentFiles(final Context context, final File startDir) {
        // remove all unencrypted files from document folder
        if (startDir.exists()) {
            final File[] files = startDir.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    if (file.listFiles().length > 0) {
                        removeDecryptedDocumentFiles(context, file);
                    }
                } else {
                    // The suffix test is case-sensitive, so only the exact ".1Pencr" ending is
                    // kept.
                    if (file.getName().endsWith(".1Pencr")) {
                        // don't delete encrypted files
                        continue;
                    }
                    // The log line names the parent directory but not the file name.
                    String msg = "Removing decrypted document file:" +
                            file.getParent() +
                            File.separator + "_%DECRYPTED_FILE_NAME%_... ";
                    file.delete();
                    msg += " Done.";
                    LogUtils.logB5DocMsg(msg);
                }
            }
        }
    }

    // Both document directories sit directly under the app's private files directory, so they are
    // removed along with app data.
    public static String getPathDocumentsDir(final Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + "documents";
    }

    public static String getPendingDocumentUploadDir(final Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + "documentsToUpload";
    }

    public static long getFreeInternalMemory() {
        return getFreeMemory(Environment.getDataDirectory());
    }

    public static long getFreeExternalMemory() {
        return getFreeMemory(Environment.getExternalStorageDirectory());
    }

    public static long getFreeSystemMemory() {
        return getFreeMemory(Environment.getRootDirectory());
    }

    // Returns the bytes available to the app on the filesystem holding path, as free blocks times
    // block size. For example, 1000 available blocks of 4096 bytes give 4,096,000.
    public static long getFreeMemory(final File path) {
        StatFs stat = new StatFs(path.getAbsolutePath());
        long availableBlocks = stat.getAvailableBlocksLong();
        long blockSize = stat.getBlockSizeLong();
        return availableBlocks * blockSize;
    }

    // Runs SRP on a session that already has an id and auth data from PostAuthStart. It returns
    // null when authentication succeeds and also when MFA is cancelled. It returns a SyncResult
    // for invalid credentials or a failed MFA check, and throws for command errors, deprecated-API
    // errors and a server hash mismatch.
    public static SyncResult processSRPExchange(Context context,
                                                TaskProgressMonitorIface taskProgressMonitor,
                                                B5Session syncSession,
                                                String singleUseHexX,
                                                AccountKey accountKey,
                                                String userEmail,
                                                String userPwd,
                                                String serverAddress,
                                                Account account,
                                                SRP6Client srp6client) throws Exception {

        String progressMsg = "Session: " + syncSession.getSessionId() + " Calculating A...";
        LogUtils.logB5Msg("============ processSRPExchange() task: (" + taskProgressMonitor.hashCode() + ") ============");
        taskProgressMonitor.updateProgress(null, progressMsg);

        // A supplied hex x is handed to the SRP client before credentials are generated;
        // processAuth passes the account's stored value here.
        if (!TextUtils.isEmpty(singleUseHexX)) {
            srp6client.setX(singleUseHexX);
        }

        // The record manager is used only at the end, to record the last authentication time.
        final RecordMgrB5 recordMgrB5 = DbAdapter.getDbAdapter(context).getRecordMgrB5();

        // Calculate A = g^a % N
        BigInteger userA = srp6client.generateClientCredentials(Base64.decode(syncSession.getUserAuthData().mSalt),
                userPwd,
                syncSession.getUserAuthData().mIterations,
                accountKey,
                userEmail,
                syncSession.getSessionId().getBytes(CommonConstants.UTF_8));
        // A is generated from the session's salt and iteration count, the password, the account
        // key, the email and the UTF-8 session id.
        taskProgressMonitor.updateProgress(null, "Calculated", "Calculated userA");

        // Handshake to exchange public values and derive session key K_c
        final PostAuth postAuth = new PostAuth(context, serverAddress, syncSession, userA.toString(16).toUpperCase(Locale.US));
        // A is sent as uppercase hex from BigInteger.toString(16), without zero padding. B comes
        // back as hex and is parsed with radix 16 below. A command error is rethrown before any
        // secret is computed.
        postAuth.execute(taskProgressMonitor);
        taskProgressMonitor.updateProgress(null, null, postAuth.printInfo());
        if (postAuth.hasError()) {
            postAuth.throwError();
        }

        // Calculate u = H(A | B) where A is userA, and B is userB
        // Calculate x = H(s, p) where s is salt and p is password
        // Calculate S_c = (B - kg^x) ^ (a + ux)
        srp6client.calculateSecret(new BigInteger(postAuth.getUserB(), 16));
        // The shared secret depends on B from the server; calculateSessionKey below needs it to
        // have been computed first.
        taskProgressMonitor.updateProgress(null, "Calculated S_c", "Calculated S_c");

        // Calculate K_c = H(S_c) as the session key
        final BigInteger sessionKey = srp6client.calculateSessionKey();
        // K_c is converted to bytes and stored on the session in the next step, before PostVerify
        // is built from that session.
        taskProgressMonitor.updateProgress(null, "Calculated K_c", "Calculated K_c");
        // The session key is stored as the 32 bytes of K_c (hex padded to 64 digits, so a leading
        // zero byte is kept). PostVerify below is built with this session.
        syncSession.setSessionKey(BinTools.hex2bin(String.format(Locale.US, "%064x", sessionKey)));

        // Perform mutual verification
        final PostVerify postVerify = new PostVerify(context, serverAddress, syncSession, accountKey != null ? accountKey : account.getAccountKey());
        // PostVerify uses the explicit accountKey when one is given and the account's own key
        // otherwise, so at least one of the two must be non-null.
        postVerify.execute(taskProgressMonitor);
        if (postVerify.hasError()) {
            // deprecated API errors are rethrown, anything else counts as invalid credentials
            taskProgressMonitor.updateProgress(null, "Verify credentials failed [" + postVerify.printInfo() + "]");
            if (B5Utils.usesDeprecatedApi(postVerify.getServerStatus(), postVerify.getServerErrorCode())) {
                postVerify.throwError();
            }
            // Other verify failures are reported as invalid credentials for this account and do
            // not throw.
            return new SyncResult(Enumerations.SyncStatusEnum.INVALID_CREDENTIALS, null, null, account);
        }

        // The server's proof is checked only when it sends one. The client hash comes from the
        // session id and account key, and the expected server hash from the session id and that
        // client hash. Any mismatch aborts with AppInternalError.
        final String serverVerifyHash = postVerify.getServerVerifyHash();
        if (!TextUtils.isEmpty(serverVerifyHash)) {
            final String clientHash = B5CryptoUtils.calculateClientHash(syncSession.getSessionId(), account == null ? accountKey : account.getAccountKey());
            taskProgressMonitor.updateProgress(null, "got client hash");
            final String calculatedServerHash = B5CryptoUtils.calculateServerHash(syncSession.getSessionId(), clientHash);
            if (!serverVerifyHash.equals(calculatedServerHash)) {
                throw new AppInternalError("Cannot verify server hash!");
            }
            taskProgressMonitor.updateProgress(null, "Verified server hash");
        }

        // process MFA
        boolean bCancelled = false;
        // MFA data and the user UUID come from the verify response; the stored dSecret is looked
        // up by that user UUID.
        final MfaInfo mfaInfo = postVerify.getMfaInfo();
        final String userUuid = postVerify.getUserUuId();
        final String dsecret = MyPreferencesMgr.getDsecret(context, userUuid);
        if (!TextUtils.isEmpty(dsecret)) {
            taskProgressMonitor.updateProgress("Have dSecret for user:" + userUuid);
        }

        // processMfa returns null when MFA succeeds. A CANCELLED result is absorbed, so this
        // method also returns null then, but the session is not stored. The monitor's cancel
        // state, set by processMfa's cancelTask call, is what separates the two outcomes.
        if (mfaInfo != null) {
            final SyncResult syncResult = processMfa(context, taskProgressMonitor, account, serverAddress, userUuid,
                    accountKey, postVerify.getAccountUuId(), syncSession, mfaInfo, dsecret);
            if (syncResult != null) {
                if (syncResult.getSyncStatus() == Enumerations.SyncStatusEnum.CANCELLED) {
                    bCancelled = true;
                } else {
                    return syncResult;
                }
            }
        } else {
            // When the server asks for no MFA, any stored dSecret for the user is cleared.
            if (!TextUtils.isEmpty(dsecret)) {
                MyPreferencesMgr.clearDsecret(context, userUuid);
                taskProgressMonitor.updateProgress("[No MFA]");
            }
        }

        // On success the session gets the server's user and account UUIDs, plus the database id
        // when the account is already stored (mId > 0). It is then kept in B5SessionCollection for
        // later commands.
        if (!bCancelled) {
            syncSession.setUserUuid(postVerify.getUserUuId());
            syncSession.setAccountUuid(postVerify.getAccountUuId());
            if (account != null && account.mId > 0) {
                syncSession.setAccountId(account.mId);
            }
            taskProgressMonitor.updateProgress("Authenticated. Credentials verified", "Authenticated. Credentials verified\n" + postVerify.printInfo());
            // Stored only after MFA passed or was not required; a cancelled run never reaches
            // here.
            B5SessionCollection.addSyncSession(syncSession);
            taskProgressMonitor.updateProgress(null, "Stored session " + syncSession.getSessionId() + " for future use");
            if (account != null && account.mId > 0) {
                taskProgressMonitor.updateProgress(null, recordMgrB5.updateLastAuth(account.mId));
            }
        } else {
            String logMsg = "Task (" + taskProgressMonitor.hashCode() + ") cancelled:" + taskProgressMonitor.isTaskCancelled();
            taskProgressMonitor.updateProgress(null, logMsg);
            LogUtils.logB5Msg("=========" + logMsg + " =========");
        }
        return null;
    }

    // Handles the server's MFA request. When no usable dSecret exists, it asks the UI for a factor
    // through a local broadcast, pauses the task until a reply arrives, then submits everything
    // with PostMfaVerify. It returns null on success, CANCELLED when there is nothing to submit,
    // and INVALID_CREDENTIALS_MFA on an authorization error; other command errors are thrown.
    private static SyncResult processMfa(final Context context,
                                         final TaskProgressMonitorIface taskProgressMonitor,
                                         final Account account,
                                         final String serverAddress,
                                         final String userUuid,
                                         final AccountKey accountKey,
                                         final String accountUuid,
                                         final B5Session syncSession,
                                         final MfaInfo mfaInfo,
                                         final String dsecret) throws MustEnableMfaException, UnsupportedMfaException,
            B5CommandException, B5EncryptionException, AppInternalError {

        // LocalBroadcastManager delivers only inside this process, and it delivers to receivers on
        // the main thread.
        final LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(context);

        // Holds whichever answer the UI sends back. onReceive fills it on the main thread, and the
        // paused task reads the values after it resumes. Each kind of answer has its own field, so
        // later code can tell which factor was supplied.
        abstract class TotpBroadcastReceiver extends BroadcastReceiver {
            String mTotpValue;
            String mSigResponse;
            String mDuoV4CodeResponse;
            String mWebAuthnResponse;
            String mCodeValue;
            /**
             * Checked right after the request broadcast: when it is already true, the task is not
             * put to sleep.
             */
            boolean mContinueProcessing = false;

            public void setTotpValue(final String totpValue) {
                this.mTotpValue = totpValue;
            }

            public void setCodeValue(final String codeValue) {
                this.mCodeValue = codeValue;
            }

            public void setSigResponse(final String sigResponse) {
                this.mSigResponse = sigResponse;
            }

            public void setDuoV4CodeResponse(final String duoV4CodeResponse) {
                this.mDuoV4CodeResponse = duoV4CodeResponse;
            }

            public void setWebAuthnResponse(final String webAuthnResponse) {
                this.mWebAuthnResponse = webAuthnResponse;
            }

            public String getCodeValue() {
                return mCodeValue;
            }

            public String getSigResponse() {
                return mSigResponse;
            }

            public String getDuoV4CodeResponse() {
                return mDuoV4CodeResponse;
            }

            public String getTotpValue() {
                return mTotpValue;
            }

            public String getWebAuthnResponse() {
                return mWebAuthnResponse;
            }

            public void setContinueProcessing() {
                mContinueProcessing = true;
            }

            public boolean continueProcessing() {
                return mContinueProcessing;
            }

        }

        // Logs the MFA details before validation, so a request that validate rejects is still
        // recorded.
        taskProgressMonitor.updateProgress(mfaInfo.printInfo());
        TotpBroadcastReceiver totpBroadcastReceiver = null; // broadcastReceiver that gets the TOTP value provided by the user

        // Anything validate throws propagates before any receiver is registered.
        mfaInfo.validate();
        // The user is prompted only when no dSecret is stored or the server did not enable
        // dSecret; otherwise the stored dSecret is submitted directly. When no method is enabled,
        // the receiver stays null and only a dSecret, if there is one, can be sent.
        if (TextUtils.isEmpty(dsecret) || !mfaInfo.isDsecretEnabled()) {
            if (mfaInfo.isAtLeastOneMfaMethodEnabled()) {
                // Handles three kinds of action. On the master-password action it takes a WebAuthn
                // response first, then TOTP, then an email code. On the email-digits action it
                // fetches the digit count in the background and stays paused. Any other action is
                // treated as a Duo reply. A reply with no value still resumes, which leads to the
                // cancel path.
                totpBroadcastReceiver = new TotpBroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent broadcastIntent) {
                        boolean bResumeTask = false;

                        final String action = broadcastIntent.getAction();

                        if (action.equals("_%BROADCAST_MASTER_PWD_PROVIDED%_")) {
                            bResumeTask = true;
                            taskProgressMonitor.updateProgress("Received BROADCAST_REQUIRED_VALUE_PROVIDED");
                            LogUtils.logB5Msg("processSRPExchange(): Received broadcast BROADCAST_REQUIRED_VALUE_PROVIDED");
                            // The WebAuthn response wins when present, so any TOTP or email extra
                            // on the same intent is ignored.
                            if (broadcastIntent.hasExtra("_%WEBAUTHN_RESPONSE%_")) {
                                taskProgressMonitor.updateProgress("Received webAuthn response, resuming...");
                                setWebAuthnResponse(broadcastIntent.getStringExtra("_%WEBAUTHN_RESPONSE%_"));
                            } else {
                                if (broadcastIntent.hasExtra(Enumerations.MFACodeType.TOTP.name())) {
                                    taskProgressMonitor.updateProgress("Provided TOTP input, resuming...");
                                    final String totpVal = broadcastIntent.getStringExtra(Enumerations.MFACodeType.TOTP.name());
                                    LogUtils.logB5Msg("Reciever => got TOKEN_TOTP len:" + totpVal.length() + " resuming....");
                                    setTotpValue(totpVal);
                                } else if (broadcastIntent.hasExtra(Enumerations.MFACodeType.EMAIL.name())) {
                                    taskProgressMonitor.updateProgress("Received EMAIL CODE input, resuming...");
                                    final String codeVal = broadcastIntent.getStringExtra(Enumerations.MFACodeType.EMAIL.name());
                                    LogUtils.logB5Msg("Reciever => got TOKEN_EMAIL len:" + codeVal.length() + " resuming....");
                                    setCodeValue(codeVal);
                                } else {
                                    LogUtils.logB5Msg("totpBroadcastReceiver=> (" + this.hashCode() + ") No TOKEN_TOTP User cancelled, cancelling task (" + taskProgressMonitor.hashCode() + ") cancelled:" + taskProgressMonitor.isTaskCancelled() + " paused:" + taskProgressMonitor.isPaused());
                                }
                            }
                        } else if (action.equals("_%BROADCAST_ASK_FOR_EMAIL_CODE_DIGITS%_")) {
                            // The digit request does not resume the task: the UI is still waiting
                            // for the code itself. Resuming happens here only if the thread cannot
                            // be started.
                            try {
                                // The network call runs on its own thread because onReceive runs
                                // on the main thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        int noOfDigits = CommonConstants.UNKNOWN_VALUE;
                                        try {
                                            // obtain no of digits for the email code
                                            final PostMfaCode postMfaCode = new PostMfaCode(context, serverAddress, syncSession,
                                                    mfaInfo.getCodeMethod());
                                            postMfaCode.execute(taskProgressMonitor);
                                            if (postMfaCode.hasError()) {
                                                taskProgressMonitor.updateProgress(null, "Unable to obtain noOfDigits [" + postMfaCode.printInfo() + "]");
                                            } else {
                                                noOfDigits = postMfaCode.getNoOfDigits();
                                            }
                                        } catch (Exception e) {
                                            // do nothing
                                        } finally {
                                            // Sent from finally, so the UI always gets a digit
                                            // count. It is UNKNOWN_VALUE when the request fails or
                                            // throws.
                                            localBroadcastMgr.sendBroadcast(new Intent("_%BROADCAST_EMAIL_CODE_DIGITS_PROVIDED%_")
                                                    .putExtra("_%TOKEN_DATA_TOTP_DIGITS_NO%_", noOfDigits));
                                        }
                                    }
                                }).start();
                            } catch (Exception e) {
                                bResumeTask = true;
                            }
                        } else {
                            bResumeTask = true;
                            taskProgressMonitor.updateProgress("Received BROADCAST_DUO_PROVIDED");
                            // A sig response takes precedence over a V4 code. With neither
                            // present, the task resumes with nothing to submit and ends up
                            // cancelled.
                            if (broadcastIntent.hasExtra("_%TOKEN_SIG_RESPONSE%_") || broadcastIntent.hasExtra("_%DUO_V4_CODE_RESPONSE%_")) {
                                String sigResponse;
                                String duoV4CodeResponse;
                                if (broadcastIntent.hasExtra("_%TOKEN_SIG_RESPONSE%_")) {
                                    sigResponse = broadcastIntent.getStringExtra("_%TOKEN_SIG_RESPONSE%_");
                                    setSigResponse(sigResponse);
                                    LogUtils.logB5Msg("Receiver => got TOKEN_SIG_RESPONSE len:" + (sigResponse != null ? sigResponse.length() : 0) + " resuming....");
                                } else {
                                    // broadcast with duo code generated
                                    duoV4CodeResponse = broadcastIntent.getStringExtra("_%DUO_V4_CODE_RESPONSE%_");
                                    setDuoV4CodeResponse(duoV4CodeResponse);
                                    LogUtils.logB5Msg("Receiver => got DUO_V4_CODE_RESPONSE len:" + (duoV4CodeResponse != null ? duoV4CodeResponse.length() : 0) + " resuming....");
                                }
                            } else {
                                LogUtils.logB5Msg("totpBroadcastReceiver=> (" + this.hashCode() + ") No TOKEN_SIG_RESPONSE User cancelled, cancelling task (" + taskProgressMonitor.hashCode() + ") cancelled:" + taskProgressMonitor.isTaskCancelled() + " paused:" + taskProgressMonitor.isPaused());
                            }
                        }

                        // The task resumes after a 300 ms delay, by unpausing and then marking
                        // continue. A monitor that sleeps through B5Utils.putTaskToSleep checks
                        // every 500 ms, so it wakes about 300 to 800 ms after the reply.
                        if (bResumeTask) {
                            Utils.delayAction(new Runnable() {
                                @Override
                                public void run() {
                                    taskProgressMonitor.setPaused(false);
                                    setContinueProcessing();
                                }
                            }, 300);
                        }
                    }
                };
                LogUtils.logB5Msg("processSRPExchange(): Created totpBroadcastReceiver=> (" + totpBroadcastReceiver.hashCode() + ")");
                String broadcastLogName;
                String broadcastName;
                Intent duoIntent;
                // Request priority is WebAuthn first, then email or TOTP, then Duo. The WebAuthn
                // request carries the naked domain as relying-party id, the challenge, the key
                // handles and the TOTP digit count. Its fallback method is sent as an enum
                // ordinal: EMAIL when email codes are enabled, TOTP otherwise.
                if (mfaInfo.isWebAuthnEnabled()) {
                    duoIntent = new Intent("_%BROADCAST_ASK_FOR_WEBAUTHN%_")
                            .putExtra("_%TOKEN_WEBAUTHN_RPID%_", XplatformUtils.INSTANCE.getNakedDomainForHost(serverAddress))
                            .putExtra("_%TOKEN_WEBAUTHN_CHALLENGE%_", mfaInfo.getWebAuthnChallenge())
                            .putStringArrayListExtra("_%TOKEN_WEBAUTHN_KEY_HANDLES%_", mfaInfo.getWebAuthnKeyHandles())
                            .putExtra("_%TOKEN_DATA_TOTP_DIGITS_NO%_", mfaInfo.getNoTotpDigits())
                            // send the fallback MFA method code in case the WebAuthn authentication fails
                            .putExtra("_%TOKEN_MFA_FALLBACK_METHOD%_", (mfaInfo.isEmailCodeEnabled() ? Enumerations.MFACodeType.EMAIL : Enumerations.MFACodeType.TOTP).ordinal());
                    if (account != null) {
                        duoIntent.putExtra("_%TOKEN_ACCOUNT_UUID%_", account.mUuid);
                    }
                    broadcastLogName = "processSRPExchange() sending broadcast BROADCAST_ASK_FOR_WEBAUTHN task cancelled:" + taskProgressMonitor.isTaskCancelled() + " continue processing:" + totpBroadcastReceiver.continueProcessing();
                    broadcastName = "_%BROADCAST_MASTER_PWD_PROVIDED%_";
                } else if (mfaInfo.isEmailCodeEnabled() || mfaInfo.isTotpEnabled()) {
                    final int noTotpDigits;
                    if (mfaInfo.isTotpEnabled()) {
                        // we have all the needed info
                        noTotpDigits = mfaInfo.getNoTotpDigits();
                    } else {
                        // we don't have all the needed info, try to obtain it and send the request
                        final PostMfaCode postMfaCode = new PostMfaCode(context, serverAddress, syncSession,
                                mfaInfo.getCodeMethod());
                        postMfaCode.execute(taskProgressMonitor);
                        if (postMfaCode.hasError()) {
                            taskProgressMonitor.updateProgress(null, "Unable to obtain no of digits [" + postMfaCode.printInfo() + "]");
                            noTotpDigits = 0;
                        } else {
                            noTotpDigits = postMfaCode.getNoOfDigits();
                        }
                    }
                    // The method type is EMAIL whenever email codes are enabled, even if TOTP is
                    // enabled too, and it is sent as an ordinal.
                    duoIntent = new Intent("_%BROADCAST_ASK_FOR_INPUT_SYNC%_")
                            .putExtra("_%TOKEN_DATA_TOTP_DIGITS_NO%_", noTotpDigits)
                            .putExtra("_%TOKEN_METHOD_TYPE%_", (mfaInfo.isEmailCodeEnabled() ? Enumerations.MFACodeType.EMAIL : Enumerations.MFACodeType.TOTP).ordinal());
                    if (account != null) {
                        duoIntent.putExtra("_%TOKEN_ACCOUNT_UUID%_", account.mUuid);
                    }
                    broadcastLogName = "processSRPExchange() sending broadcast BROADCAST_ASK_FOR_INPUT_SYNC task cancelled:" + taskProgressMonitor.isTaskCancelled() + " continue processing:" + totpBroadcastReceiver.continueProcessing();
                    broadcastName = "_%BROADCAST_MASTER_PWD_PROVIDED%_";
                } else {
                    // Duo uses its own resume action and takes the account UUID from the verify
                    // response rather than from the account object, so it works for an account
                    // that is not stored yet.
                    duoIntent = new Intent("_%LAUNCH_DUO_PAGE%_")
                            .putExtra("_%TOKEN_DATA_DUO_HOST%_", mfaInfo.getDuoHost())
                            .putExtra("_%TOKEN_DATA_DUO_SIG_REQUEST%_", mfaInfo.getDuoSigRequest())
                            .putExtra("_%TOKEN_DATA_DUO_AUTH_URL%_", mfaInfo.getAuthURL())
                            .putExtra("_%TOKEN_ACCOUNT_UUID%_", accountUuid)
                            .putExtra("_%TOKEN_SERVER_URL%_", serverAddress);
                    broadcastLogName = "processSRPExchange() sending broadcast BROADCAST_LAUNCH_DUO_PAGE task cancelled:" + taskProgressMonitor.isTaskCancelled() + " continue processing:" + totpBroadcastReceiver.continueProcessing();
                    broadcastName = "_%BROADCAST_DUO_PROVIDED%_";
                }
                LogUtils.logB5Msg(broadcastLogName);

                // register broadcast receiver
                localBroadcastMgr.registerReceiver(totpBroadcastReceiver, new IntentFilter(broadcastName));
                // Only the WebAuthn flow also listens for digit requests, which lets the UI fall
                // back to an email code without restarting sign-in. The receiver is registered
                // before the request goes out, so the reply finds a listener.
                if (broadcastName.equals("_%BROADCAST_MASTER_PWD_PROVIDED%_")) {
                    if (mfaInfo.isWebAuthnEnabled()) {
                        localBroadcastMgr.registerReceiver(totpBroadcastReceiver, new IntentFilter("_%BROADCAST_ASK_FOR_EMAIL_CODE_DIGITS%_"));
                    }
                }
                // send broadcast to start MFA handling code
                localBroadcastMgr.sendBroadcast(duoIntent);

                // pause task, wait for broadcast
                if (!totpBroadcastReceiver.continueProcessing()) {
                    // Blocks the task thread here until onReceive unpauses it; every value read
                    // below is set only by then.
                    LogUtils.logB5Msg("processSRPExchange() PAUSING TASK...");
                    taskProgressMonitor.setPaused(true);
                    taskProgressMonitor.putTaskToSleep();
                }
            } // has at least one MFA method enabled
        }

        // Proceed with verification
        LogUtils.logB5Msg("processSRPExchange() Proceeding=> totpBroadcastReceiver: " + (totpBroadcastReceiver != null ? totpBroadcastReceiver.hashCode() : "NULL"));
        // All token slots start null; the receiver fills at most the ones for the factor the user
        // supplied.
        String totpToken = null;
        String sigToken = null;
        String duoV4CodeToken = null;
        String webAuthnToken = null;
        String codeToken = null;
        final String resendDSecret;
        // A stored dSecret the server no longer accepts for skipping MFA is cleared and not
        // resent. Otherwise the stored value, possibly empty, is resent.
        if (!TextUtils.isEmpty(dsecret) && !mfaInfo.isDsecretEnabled()) {
            MyPreferencesMgr.clearDsecret(context, userUuid);
            resendDSecret = null;
            LogUtils.logB5Msg("requested device re-authorization => cleared dSecret");
        } else {
            resendDSecret = dsecret;
        }

        // Reads every answer and then unregisters the receiver, so a late broadcast cannot change
        // the values being submitted. The progress label names the first non-empty token, in the
        // order TOTP, Duo sig, Duo V4, WebAuthn, email code.
        if (totpBroadcastReceiver != null) {
            totpToken = totpBroadcastReceiver.getTotpValue();
            sigToken = totpBroadcastReceiver.getSigResponse();
            duoV4CodeToken = totpBroadcastReceiver.getDuoV4CodeResponse();
            webAuthnToken = totpBroadcastReceiver.getWebAuthnResponse();
            codeToken = totpBroadcastReceiver.getCodeValue();
            final String logMsg = "unregisterReceiver (" + totpBroadcastReceiver.hashCode() + ")";
            localBroadcastMgr.unregisterReceiver(totpBroadcastReceiver);
            LogUtils.logB5Msg(logMsg + " Done.");
            String progressMessage = "User cancelled";
            if (!TextUtils.isEmpty(totpToken)) {
                progressMessage = "Submitting TOTP...";
            } else if (!TextUtils.isEmpty(sigToken)) {
                progressMessage = "Submitting DUO...";
            } else if (!TextUtils.isEmpty(duoV4CodeToken)) {
                progressMessage = "Submitting DUO V4";
            } else if (!TextUtils.isEmpty(webAuthnToken)) {
                progressMessage = "Submitting WebAuthn...";
            } else if (!TextUtils.isEmpty(codeToken)) {
                progressMessage = "Submitting Email Code...";
            }
            taskProgressMonitor.updateProgress(progressMessage);
        } else {
            if (!TextUtils.isEmpty(resendDSecret)) {
                LogUtils.logB5Msg("Submitting dSecret ...");
                taskProgressMonitor.updateProgress("Submitting dSecret...");
            }
        }

        // With no factor and no dSecret, the task is cancelled under the server's account UUID and
        // CANCELLED is returned; processSRPExchange then skips storing the session.
        if (TextUtils.isEmpty(totpToken) && TextUtils.isEmpty(resendDSecret) && TextUtils.isEmpty(sigToken) && TextUtils.isEmpty(duoV4CodeToken) && TextUtils.isEmpty(webAuthnToken) && TextUtils.isEmpty(codeToken)) {
            // nothing to submit => treat as cancelled
            taskProgressMonitor.cancelTask(accountUuid);
            return new SyncResult(Enumerations.SyncStatusEnum.CANCELLED);
        } else {
            // We have authorize op to perform, give the server the token
            final PostMfaVerify mfaVerify = new PostMfaVerify(context, serverAddress, syncSession,
                    accountKey != null ? accountKey : account.getAccountKey(),
                    resendDSecret, totpToken, sigToken, duoV4CodeToken, webAuthnToken, codeToken);
            // All tokens go in one request; the ones not supplied are passed as null or empty.
            mfaVerify.execute(taskProgressMonitor);
            if (mfaVerify.hasError()) {
                // An authorization error is reported as a TOTP failure when a TOTP was sent and as
                // a dSecret failure otherwise, then returned as INVALID_CREDENTIALS_MFA. Any other
                // error is thrown.
                if (B5Utils.hasAuthorizationError(mfaVerify.getServerStatus(), mfaVerify.getServerErrorCode())) {
                    taskProgressMonitor.updateProgress((!TextUtils.isEmpty(totpToken) ? "TOTP" : "dSecret") + " is invalid !");
                    if (!TextUtils.isEmpty(resendDSecret)) {
                        MyPreferencesMgr.clearDsecret(context, userUuid); // prevent vicious cycle
                    }
                    return new SyncResult(Enumerations.SyncStatusEnum.INVALID_CREDENTIALS_MFA, null, null, account);
                } else {
                    mfaVerify.throwError();
                }
            } else {
                // A dSecret returned by the server is saved under the user UUID, so a later
                // sign-in can submit it instead of prompting, as long as the server keeps dSecret
                // enabled.
                LogUtils.logB5Msg(!TextUtils.isEmpty(mfaVerify.getDsecret()) ? "Got valid dSecret from server" : "No dSecret returned from server");
                final String clientDsecret = mfaVerify.getDsecret();
                if (!TextUtils.isEmpty(clientDsecret)) {
                    MyPreferencesMgr.setDsecret(context, userUuid, clientDsecret);
                    taskProgressMonitor.updateProgress("Saved dSecret for user:" + userUuid);
                } else {
                    taskProgressMonitor.updateProgress("No dSecret returned from server");
                }
                taskProgressMonitor.updateProgress("MFA completed.");
            }
        }
        return null;
    }

    // Polls isPaused every 500 ms and logs each round. An interrupt is logged and the loop goes
    // on, so only setPaused(false) from another thread ends the wait.
    public static void putTaskToSleep(TaskProgressMonitorIface taskProgressMonitor) {
        String taskHeader = taskProgressMonitor.getClass().getSimpleName() + ":" + taskProgressMonitor.hashCode();
        while (taskProgressMonitor.isPaused()) {
            try {
                Thread.sleep(500);
                LogUtils.logB5Msg(taskHeader + " Sleeping 500 ms.");
            } catch (InterruptedException e) {
                // The interrupt is not rethrown or restored; the loop condition alone decides when
                // to return.
                taskProgressMonitor.updateProgress(null, "InterruptedException while sleep");
                LogUtils.logB5Msg(taskHeader + " Interrupted sleep.");
            }
        }
        LogUtils.logB5Msg(taskHeader + " resuming...");
    }

    // Only the width is read, so a non-square input is stretched into a width x width square. For
    // width 96: cx is 48. The clear ring has radius 45.5 and width 6 (42.5 to 48.5). The white
    // ring has radius 41.5 and width 6 (38.5 to 44.5). The coloured ring has radius 46 and width 3
    // (44.5 to 47.5). The outermost half pixel stays transparent.
    public static Bitmap drawRoundBorder(Bitmap bitmap, int borderColor, Context context) {
        int width = bitmap.getWidth();
        float cx = width / 2f;
        float outerRadius = cx - 3f;
        float innerRadius = (outerRadius + .5f);
        float borderRadius = (cx - 1.5f) - 0.5f;
        float halfWhiteBorderWidth = 3f;

        Bitmap roundBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundBitmap);
        Paint paint = new Paint();
        RectF rectF = new RectF(new Rect(0, 0, width, width));
        paint.setAntiAlias(true);
        canvas.drawBitmap(bitmap, null, rectF, paint);

        // clear the inner
        paint.setStyle(Paint.Style.STROKE);
        // CLEAR erases the image under this stroke to transparent, which removes the outer edge of
        // the image before the rings go on.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setColor(Color.TRANSPARENT);
        paint.setStrokeWidth(halfWhiteBorderWidth * 2);
        canvas.drawCircle(cx, cx, innerRadius, paint);

        // draw white border
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(halfWhiteBorderWidth * 2);
        // The white ring is centred 6.5 px inside the edge and overlaps the inner part of the
        // cleared band and the outer edge of the image.
        canvas.drawCircle(cx, cx, outerRadius - 3f - .5f, paint);

        // draw colored border
        paint.setColor(borderColor);
        paint.setStrokeWidth(halfWhiteBorderWidth);
        // The coloured ring is half as wide as the white one and sits in the transparent gap just
        // outside the white ring.
        canvas.drawCircle(cx, cx, borderRadius, paint);

        return roundBitmap;
    }

    public static void addFileReferences(JSONObject json, JSONObject signingKey,
                                         String fileId, String fileName, int encrFileSize) throws AppInternalError,
            Exception {
        // The algorithm is compared after uppercasing, so "a256gcm" is accepted too; anything else
        // aborts with AppInternalError.
        String algo = signingKey.getString("alg").toUpperCase(Locale.US);
        if (!algo.equals("A256GCM")) {
            throw new AppInternalError("toJson(): signing algorithm incorrect:" + signingKey.getString("alg"));
        }
        // The signature covers kid, fileId, fileName and the encrypted size concatenated with no
        // separators; kid "k1", fileId "f", name "a.txt" and size 42 give "k1fa.txt42". Changing
        // this order or format changes the signature. The key bytes come from the "k" field.
        final String signature = B5CryptoUtils.getFileSignature(com.landeria.onepassword.support.Base64.decodeBase64(signingKey.getString("k")),
                signingKey.getString("kid") + fileId + fileName + encrFileSize);

        // An existing fileReferences array is extended, and a new one is created when absent, so
        // repeated calls add one reference each.
        JSONArray fileRefs = json.optJSONArray("fileReferences");
        if (fileRefs == null) {
            fileRefs = new JSONArray();
        }
        fileRefs.put(new JSONObject()
                .put("fileId", fileId)
                .put("signature", signature));

        json.put("fileReferences", fileRefs);
    }

    // Starts a fresh session for a stored account, then runs SRP on it. Any non-null result,
    // meaning invalid credentials or an MFA failure, becomes a generic Exception. A cancelled MFA
    // returns null and does not throw.
    public static void processAuth(final Context context,
                                   final TaskProgressMonitorIface monitor,
                                   final Account account,
                                   final B5Session syncSession) throws Exception {
        // PostAuthStart must succeed first: its session id and user auth data are what
        // processSRPExchange reads for the salt, iterations and SRP method.
        final PostAuthStart authStart = new PostAuthStart(context,
                account.mServer,
                account.mEmail,
                account.getAccountKey(),
                account.mUserUuid);
        authStart.execute(monitor);
        if (authStart.hasError()) {
            authStart.throwError();
        } else {
            syncSession.setSessionId(authStart.getSessionId());
            syncSession.setUserAuthData(authStart.getUserAuthData());
            monitor.updateProgress(null, authStart.printInfo());
        }
        monitor.updateProgress(context.getString(R.string.AuthenticatingMsg),
                "Authenticating...\nAccount key:" + authStart.getAccountKeyUuid() + "...");

        monitor.updateProgress(null, syncSession.getUserAuthData().printInfo());
        // Key, email and password are passed as null, with the account's stored hex x instead;
        // PostVerify then uses the account's own key.
        final SyncResult syncResult = processSRPExchange(
                context,
                monitor,
                syncSession,
                account.getHexX(),
                null,
                null,
                null,
                account.mServer,
                account,
                new SRP6Client(syncSession.getUserAuthData().mMethod));
        if (syncResult != null) {
            throw new Exception("Invalid credentials");
        }
    }

    public static String replaceDomain(String serverAddress, String otherDomain, String thirdLevelDomain) {
        String serverNameAddress = "";
        Pattern pathPattern = Pattern.compile("http[s]?://");
        Matcher pathMatcher;

        if (!isEmpty(otherDomain)) {
            boolean bIsInvalidDomain = false;
            String errorText = null;

            // do we have wrapping " " ?
            boolean bIsWrapped = otherDomain.startsWith(" ") || otherDomain.endsWith(" ");
            if (bIsWrapped) {
                errorText = "Invalid, inclusion of wrapping spaces";
                bIsInvalidDomain = true;
            } else {
                // do we have scheme included ?
                pathMatcher = pathPattern.matcher(otherDomain);
                if (pathMatcher.find()) {
                    errorText = "Invalid, inclusion of scheme";
                    bIsInvalidDomain = true;
                } else {
                    // do we have a path included ?
                    bIsInvalidDomain = otherDomain.contains("\\") || otherDomain.contains("/");
                    if (bIsInvalidDomain) {
                        errorText = "Invalid, inclusion of path";
                    }
                }
            }

            if (!bIsInvalidDomain) {
                pathMatcher = pathPattern.matcher(serverAddress);
                if (pathMatcher.find()) {
                    // Keeps the scheme found in serverAddress and drops its host, port and path in
                    // favour of otherDomain.
                    serverNameAddress = pathMatcher.group();
                    if (!isEmpty(serverNameAddress)) {
                        serverAddress = serverNameAddress + otherDomain;
                    }
                } else {
                    // no scheme and protocol was in serverAddress => we use otherDomain
                    serverAddress = otherDomain;
                }
            } else {
                LogUtils.logB5Msg("ERROR:" + errorText);
            }
        } else {
            // Reg-ex to replace sub domain
            pathPattern = Pattern.compile("^http[s]?://([^.]*).*$");
            pathMatcher = pathPattern.matcher(serverAddress);
            if (pathMatcher.find()) {
                // Replace subdomain in server address
                serverAddress = serverAddress.substring(0, pathMatcher.start(1)) + thirdLevelDomain + serverAddress.substring(pathMatcher.end(1), serverAddress.length());
            }
        }
        return serverAddress.toLowerCase(Locale.US);
    }

    // Plain Java check for a null or zero-length sequence; it needs no Android classes.
    public static boolean isEmpty(final CharSequence str) {
        return str == null || str.length() == 0;
    }

    // Queries the content resolver with no projection and reads DISPLAY_NAME from the first row.
    // It returns null when the provider has no such column, and closes the cursor on both paths.
    public static String getContentName(final Context context, final Uri returnUri) {
        Cursor returnCursor = context.getContentResolver().query(returnUri, null, null, null, null);
        returnCursor.moveToFirst();
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (nameIndex >= 0) {
            String name = returnCursor.getString(nameIndex);
            returnCursor.close();
            return name;
        }
        returnCursor.close();
        return null;
    }

    // Maps six fixed provider authorities to display labels. Any other authority, including null,
    // is returned as "Unknown (<authority>)".
    public static String getAppNameFromUri(Uri uri) {
        String uriAuthority = uri.getAuthority();

        if ("com.android.externalstorage.documents".equals(uriAuthority)) {
            return "External Storage";
        } else if ("com.google.android.apps.photos.content".equals(uriAuthority)) {
            return "Google Photos";
        } else if ("com.estrongs.files".equals(uriAuthority)) {
            return "Opened by ES File Mgr";
        } else if ("com.dropbox.android.FileCache".equals(uriAuthority)) {
            return "Dropbox";
        } else if ("com.google.android.apps.docs.storage".equals(uriAuthority)) {
            return "GDrive document";
        } else if ("com.android.providers.media.documents".equals(uriAuthority)) {
            return "Media";
        } else {
            return "Unknown (" + uriAuthority + ")";
        }
    }

    // For each item of the account, adds a server-issued signing key to the icon file reference
    // and to the document attributes where one is missing and the vault allows updates. It
    // re-encrypts the changed JSON with the vault key and writes the item once. It returns true
    // once the loop runs, even if some items fail, and false when nothing needs migrating or no
    // session exists.
    public static boolean performInitialV1_V2Migration(final Context context, final Account account) {
        boolean bCompleted = false;
        final String originalLog = "=== Migrating v1-v2 account:" + account.mUuid + "(" + account.mId + ") ===";
        String workLog = originalLog;
        // A local monitor that only collects progress text and is never paused or cancelled, so
        // the commands below run straight through without waiting.
        class ProgressMonitor implements TaskProgressMonitorIface {
            String mProgressMsg = "";

            @Override
            public void updateProgress(String notificationMessage) {
                if (!TextUtils.isEmpty(notificationMessage)) {
                    mProgressMsg += "\n" + notificationMessage;
                }
            }

            @Override
            public void updateProgress(String notificationTitle, String progressMessage) {
                updateProgress(progressMessage);
            }

            @Override
            public void updateProgress(String notificationTitle, String progressMessage, String logMessage) {
                updateProgress(progressMessage);
            }

            @Override
            public void cancelTask(String accountUUid) {
                // do nothing
            }

            @Override
            public boolean isTaskCancelled() {
                return false;
            }

            @Override
            public boolean isPaused() {
                return false;
            }

            @Override
            public void setPaused(boolean bIsPaused) {
                // do nothing
            }

            @Override
            public void putTaskToSleep() {
                // do nothing
            }
        }
        ProgressMonitor progressMonitor = new ProgressMonitor();

        // adds signing keys to item icon and document file references
        final RecordMgrB5 recordMgrB5 = DbAdapter.getDbAdapter(context).getRecordMgrB5();
        // An empty list skips the whole migration and returns false after writing the log.
        final List<ItemB5> allItemsWithFile = recordMgrB5.queryItemsForAccount(account);
        if (allItemsWithFile.isEmpty()) {
            workLog += "\nNothing to migrate.";
        } else {
            workLog += "\nReviewing " + allItemsWithFile.size() + " records...";
            // we need a valid session to perform the migration
            B5SessionCollection.getSyncSession(account.mId);

            LogUtils.logMsg(workLog);

            // get session so we can retrieve signing keys
            try {
                // Without a stored session this returns false immediately, before the log is
                // written.
                final B5Session session = B5SessionCollection.getSyncSession(account.mId);
                if (session == null) {
                    return false;
                }
                workLog += "\nUsing session " + session.getSessionId();

                int nrMigratedRecords = 0;
                StringBuilder sbMigrationDetails = new StringBuilder(workLog);
                // Each item has its own try, so one failure is logged and the loop goes on with
                // the next item.
                for (ItemB5 item : allItemsWithFile) {
                    boolean needsUpdate = false;
                    try {
                        // The item's vault supplies both the key id and the decrypted key used to
                        // read and rewrite the encrypted JSON.
                        final VaultB5 vault = AccountsCollection.getVaultB5(item.mVaultId);
                        final String keyId = vault.getVaultKey().getKeyId();
                        final byte[] decryptedKey = vault.getDecryptedVaultKeyBa();

                        // item overview file reference, add signing key
                        final String sOverview = B5CryptoUtils.decryptItemEncrData(decryptedKey, new JSONObject(item.mEncryptedOverview));
                        final JSONObject itemOverview = new JSONObject(sOverview);
                        // Only overviews with "icons" are examined. A missing "detail" object
                        // throws to the item-level catch. Errors while fetching the key are caught
                        // separately, so the document step below still runs.
                        if (itemOverview.has("icons")) {
                            final JSONObject detail = itemOverview.getJSONObject("icons").getJSONObject("detail");
                            if (!detail.has("signingKey")) {
                                if (vault.canUpdate()) {
                                    boolean success = true;

                                    // get the signing key from server
                                    try {
                                        final String fileId = detail.getString("fileId");
                                        final JSONObject signingKey = obtainSigningKey(progressMonitor, context, session, account.mServer, fileId);
                                        sbMigrationDetails.append("\nAdding signing key for item:").append(item.mItemUuid).append("(").append(item.mId).append(")...");
                                        detail.put("signingKey", signingKey);
                                        // The overview is re-encrypted with the same vault key and
                                        // key id; it becomes durable only when
                                        // updateItemAfterMigration runs below.
                                        item.mEncryptedOverview = B5CryptoUtils.encryptAes256Gcm(itemOverview.toString(), vault.getDecryptedVaultKeyBa(), keyId);
                                        LogUtils.logMsg("Got Key for fileId:" + fileId);
                                    } catch (Exception e) {
                                        // ignore if icon not found or connection error
                                        sbMigrationDetails.append("\nFailed to obtain signing key for item ").append(item.mItemUuid).append("(").append(item.mId).append(") :").append(Utils.getExceptionName(e));
                                        success = false;
                                    }
                                    if (success) {
                                        needsUpdate = true;
                                        sbMigrationDetails.append(" Done.");
                                    }
                                } else {
                                    sbMigrationDetails.append("\nCannot migrate item ").append(item.mItemUuid).append("(").append(item.mId).append(") : no update permission for vault ").append(vault.mUuid);
                                }
                            } else {
                                LogUtils.logMsg("Open context have signing key already");
                            }
                        }
                        // Unlike the icon step, failures here reach the item-level catch, and the
                        // item is then not written even if its icon key was added above. An empty
                        // documentId skips the key request.
                        if (!TextUtils.isEmpty(item.mEncryptedDetails)) {
                            final String sDetails = B5CryptoUtils.decryptItemEncrData(vault.getDecryptedVaultKeyBa(), new JSONObject(item.mEncryptedDetails));
                            final JSONObject itemDetails = new JSONObject(sDetails);

                            if (itemDetails.has("documentAttributes")) {
                                final JSONObject documentAttributes = itemDetails.getJSONObject("documentAttributes");
                                if (!documentAttributes.has("signingKey")) {
                                    if (vault.canUpdate()) {
                                        sbMigrationDetails.append("\nAdding signing key for document:").append(item.mItemUuid).append("(").append(item.mId).append(")...");
                                        String documentId = documentAttributes.getString("documentId");
                                        if (!TextUtils.isEmpty(documentId)) {
                                            final JSONObject keyJson = obtainSigningKey(progressMonitor, context, session, account.mServer, documentId);
                                            documentAttributes.put("signingKey", keyJson);
                                            item.mEncryptedDetails = B5CryptoUtils.encryptAes256Gcm(itemDetails.toString(), vault.getDecryptedVaultKeyBa(), keyId);
                                            needsUpdate = true;
                                            sbMigrationDetails.append(" Done.");
                                            LogUtils.logMsg("Got Key for documentId:" + documentId);
                                        }
                                    } else {
                                        sbMigrationDetails.append("\nCannot migrate document ").append(item.mItemUuid).append("(").append(item.mId).append(") : no update permission for vault ").append(vault.mUuid);
                                    }
                                }
                            } else {
                                LogUtils.logMsg("Have signing key already");
                            }
                        }
                        // One database write per item covers both the overview and details
                        // changes.
                        if (needsUpdate) {
                            recordMgrB5.updateItemAfterMigration(item);
                            nrMigratedRecords++;
                            sbMigrationDetails.append("\nUpdated item ").append(item.mItemUuid).append("(").append(item.mId).append(")");
                        }
                    } catch (Exception e) {
                        sbMigrationDetails.append("\nCannot migrate item ").append(item.mItemUuid).append("(").append(item.mId).append(") :").append(Utils.getExceptionName(e));
                    }
                }
                // Completion is marked even when individual items failed; their failures appear
                // only in the log.
                workLog = sbMigrationDetails.toString() + "\nTotal records migrated:" + nrMigratedRecords;
                bCompleted = true;
            } catch (Exception e) {
                workLog += "\nCannot migrate account." +
                        " Failed to obtain session: " +
                        Utils.getExceptionName(e);
            }
        }

        // write log to file
        Utils.saveAppLogToFile(context, workLog);
        // The completion marker is written as a separate log entry after the migration log.
        if (bCompleted) {
            Utils.saveAppLogToFile(context, "===Migration Completed===");
        }

        return bCompleted;
    }

    // Fetches one file's signing key over the existing session and pauses for
    // COMMAND_DELAY_MIGRATION_MSEC after every request, which spaces out calls during migration. A
    // command error is rethrown through throwError.
    private static JSONObject obtainSigningKey(TaskProgressMonitorIface progressMonitor, Context context, B5Session session, String serverUrl, String fileId) throws Exception {

        final GetFileKey getKey = new GetFileKey(context, serverUrl, fileId, session);
        getKey.execute(progressMonitor);

        // short pause between requests
        try {
            // An interrupted pause is ignored and the result is still checked.
            Thread.sleep(CommonConstants.COMMAND_DELAY_MIGRATION_MSEC);
        } catch (InterruptedException e) {
            // do nothing
        }
        if (getKey.hasError()) {
            getKey.throwError();
        } else {
            return getKey.getSigningKeyJson();
        }
        return null;
    }

    // Reads the relying-party id, challenge and key handles that processMfa put on its WebAuthn
    // request. Each key handle is base64url-decoded into an allowed public-key credential, and the
    // challenge is decoded the same way. The request uses a 60-second timeout.
    public static boolean startWebAuthnFromBroadcastIntent(final Activity activity, final Intent broadcastIntent) {
        // read relevant data from the broadcastIntent
        final String rpId = broadcastIntent.getStringExtra("_%TOKEN_WEBAUTHN_RPID%_");
        final String challenge = broadcastIntent.getStringExtra("_%TOKEN_WEBAUTHN_CHALLENGE%_");
        final ArrayList<String> keyHandles = broadcastIntent.getStringArrayListExtra("_%TOKEN_WEBAUTHN_KEY_HANDLES%_");
        final ArrayList<PublicKeyCredentialDescriptor> allowList = new ArrayList<>();

        // With no key handles the allow list is empty, so no specific credential is named in the
        // request.
        if (keyHandles != null) {
            for (final String keyHandle : keyHandles) {
                allowList.add(new PublicKeyCredentialDescriptor(
                        PublicKeyCredentialType.PUBLIC_KEY.toString(),
                        Base64Url.decode(keyHandle),
                        null));
            }
        }

        final PublicKeyCredentialRequestOptions options = new PublicKeyCredentialRequestOptions.Builder()
                .setRpId(rpId)
                .setAllowList(allowList)
                .setChallenge(Base64Url.decode(challenge))
                .setTimeoutSeconds(60d)
                .build();

        // The FIDO2 client hands back a Task; the listeners below run when that Task completes.
        final Task<Fido2PendingIntent> result = Fido.getFido2ApiClient(activity).getSignIntent(options);
        // A holder object is needed because the anonymous listeners can only capture effectively
        // final locals, so the flag lives in a field they can change.
        class FunctionResult {
            public boolean completedSuccessfully = true;
        }
        final FunctionResult functionResult = new FunctionResult();

        // When the result carries a pending intent, it is launched for REQUEST_CODE_WEBAUTHN_SIGN,
        // and the outcome comes back to the activity under that request code. A failed launch is
        // logged and clears the flag.
        result.addOnSuccessListener(new OnSuccessListener<Fido2PendingIntent>() {
            @Override
            public void onSuccess(Fido2PendingIntent fido2PendingIntent) {
                // check pendingIntent when present to resolve it
                if (fido2PendingIntent.hasPendingIntent()) {
                    try {
                        fido2PendingIntent.launchPendingIntent(activity, CommonConstants.REQUEST_CODE_WEBAUTHN_SIGN);
                    } catch (IntentSender.SendIntentException e) {
                        LogUtils.logB5Msg(e.getMessage());
                        Utils.saveAppLogToFile(activity, "startWebAuthnFromBroadcastIntent.SendIntentException: got error " + Utils.getExceptionName(e));
                        functionResult.completedSuccessfully = false;
                    }
                }
            }
        });
        // Failure to obtain the sign intent is written to the app log and clears the flag.
        result.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                LogUtils.logB5Msg(Utils.getExceptionName(e));
                Utils.saveAppLogToFile(activity, "startWebAuthnFromBroadcastIntent.onFailure: got error " + Utils.getExceptionName(e));
                functionResult.completedSuccessfully = false;
            }
        });

        return functionResult.completedSuccessfully;
    }

    // read the FIDO response from the intent and send it back as a broadcast
    public static boolean processWebAuthnResponse(final Activity activity, final Intent webAuthnIntent, final LocalBroadcastManager localBroadcastMgr) {
        // Returns true only when an assertion response was parsed and broadcast. A null intent, an
        // error extra with no response, or a JSON failure all return false.
        boolean bError = false;
        if (webAuthnIntent != null) {
            final Bundle extras = webAuthnIntent.getExtras();
            AuthenticatorAssertionResponse authResponse = null;
            // The response and error extras are read separately, so an intent carrying both would
            // show the error toast and still broadcast the response.
            if (extras != null && extras.containsKey("FIDO2_RESPONSE_EXTRA")) {
                byte[] serializedResponse = extras.getByteArray("FIDO2_RESPONSE_EXTRA");
                authResponse = AuthenticatorAssertionResponse.deserializeFromBytes(serializedResponse);
            }
            if (extras != null && extras.containsKey("FIDO2_ERROR_EXTRA")) {
                byte[] errorSerializedToBytes = extras.getByteArray("FIDO2_ERROR_EXTRA");
                AuthenticatorErrorResponse authenticatorErrorResponse = AuthenticatorErrorResponse.deserializeFromBytes(errorSerializedToBytes);
                // A timeout gets its own message; every other FIDO2 error code shows the generic
                // internal-error text.
                ActivityHelper.showToastLong(activity,
                        activity.getString(authenticatorErrorResponse.getErrorCode() == ErrorCode.TIMEOUT_ERR ?
                                R.string.fido2_timeout_reached :
                                R.string.fido2_fail_internal_error));
                Utils.saveAppLogToFile(activity, "processWebAuthnResponse: got error " + authenticatorErrorResponse.getErrorMessage() + " code:" + authenticatorErrorResponse.getErrorCodeAsInt() + " (" + authenticatorErrorResponse.getErrorCode().name() + ")");
            }
            // The four assertion parts are base64url-encoded under fixed JSON keys and handed to
            // ActivityHelper for broadcasting.
            if (authResponse != null) {
                try {
                    JSONObject webAuthnJson = new JSONObject();
                    webAuthnJson.put("keyHandle", Base64Url.encode(authResponse.getKeyHandle()));
                    webAuthnJson.put("signature", Base64Url.encode(authResponse.getSignature()));
                    webAuthnJson.put("authData", Base64Url.encode(authResponse.getAuthenticatorData()));
                    webAuthnJson.put("clientData", Base64Url.encode(authResponse.getClientDataJSON()));
                    // set the data
                    ActivityHelper.sendWebAuthnBroadcast(localBroadcastMgr, webAuthnJson);
                } catch (JSONException e) {
                    // ignore any errors
                    bError = true;
                }
            } else {
                bError = true;
            }
            if (extras != null) {
                LogUtils.logB5Msg(extras.toString());
            }
        } else {
            // ignore any broadcast intent that was not expected
            bError = true;
        }
        return !bError;
    }

    // HTML-escapes each argument into a new array, leaving the caller's array unchanged. A null
    // array gives null, which the formatters treat as having no arguments.
    private static CharSequence[] escapeHtmlParams(CharSequence[] args) {
        CharSequence[] escapedArgs = null;
        if (args != null) {
            escapedArgs = new CharSequence[args.length];
            for (int i = 0; i < args.length; i++) {
                escapedArgs[i] = Html.escapeHtml(args[i]);
            }
        }
        return escapedArgs;
    }

    // A vault can be deleted only when it has a parent account that is neither frozen nor
    // suspended, its permissions include manage, and it is not personal. A null vault gives false.
    public static boolean canDeleteVault(final VaultB5 vault) {
        if (vault != null) {
            final Account parentAccount = vault.getParent();
            return parentAccount != null &&
                    !parentAccount.isFrozen() &&
                    !parentAccount.isSuspended() &&
                    vault.canManage() && !vault.isPersonal();
        }
        return false;
    }

    // Both URLs are lowercased and their hosts compared without the first label, so "a.x.y" and
    // "b.x.y" match. Hosts with two or fewer labels, such as "x.y" against "x.y", give false, as
    // does a URL that fails to parse.
    public static boolean isSameServer(final String serverUrl1, final String serverUrl2) {
        URI uri1 = Utils.parseURIFromUrl(serverUrl1.toLowerCase(Locale.US));
        URI uri2 = Utils.parseURIFromUrl(serverUrl2.toLowerCase(Locale.US));
        if (uri1 != null && uri2 != null) {
            // compare hosts without their first label
            final String[] domains1 = uri1.getHost().split("\\.");
            final String[] domains2 = uri2.getHost().split("\\.");
            if (domains1.length > 2 && domains2.length > 2) {
                return Arrays.equals(Arrays.copyOfRange(domains1, 1, domains1.length),
                        Arrays.copyOfRange(domains2, 1, domains2.length));
            }
        }
        return false;
    }

    // True for an application error carrying the UNAUTHORIZED code or for the dedicated
    // unauthorized status. processMfa uses it to turn a rejected factor into
    // INVALID_CREDENTIALS_MFA instead of an exception.
    public static boolean hasAuthorizationError(int serverStatus, int errorCode) {
        return (serverStatus == ServerErrorCodes.SERVER_STATUS_APP_ERROR && errorCode == ServerErrorCodes.UNAUTHORIZED)
                || serverStatus == ServerErrorCodes.SERVER_STATUS_UNAUTHORIZED;
    }

    // True for an application error carrying the DEPRECATED_API code or for the dedicated
    // deprecated-API status. processSRPExchange rethrows such verify errors instead of reporting
    // invalid credentials.
    public static boolean usesDeprecatedApi(int serverStatus, int errorCode) {
        return (serverStatus == ServerErrorCodes.SERVER_STATUS_APP_ERROR && errorCode == ServerErrorCodes.DEPRECATED_API)
                || serverStatus == ServerErrorCodes.SERVER_STATUS_DEPRECATED_API_ERROR;
    }
}
