package com.landeria.onepassword.filling.autofill;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.service.autofill.Dataset;
import android.text.TextUtils;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.b5.autofillpreview.dataobj.AutofillPreviewItem;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Template;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.core.XplatformUtils;
import com.landeria.onepassword.db.DbAdapter;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.filling.FillingUtils;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.item.ItemProperty;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.mgr.RecordMgrAutofillPreview;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.mgr.RecordMgrOpv;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.RichIconCache;
import com.landeria.onepassword.support.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.openyolo.protocol.AuthenticationDomain;

/**
 * Static helpers shared by the autofill and accessibility filling: the logins matching an app or
 * site, all logins, and the reply that fills a chosen item into the requesting fields.
 */
public class AutofillUtils {

    /**
     * Logins of the primary vault and of the account vaults shown in "All Vaults" that match the
     * site (when urlString is given, for browsers) or the app's authentication domain. Sorted by
     * title; with a callback, the rich icons of the matches are loaded. excludeCards leaves out
     * credit cards.
     */
    public static List<GenericItemBase> getMatchingLogins(Context context, boolean excludeCards, String packageName, String urlString, RichIconCache.Callback callback) {
        List<GenericItemBase> matchingLogins = new ArrayList<>();
        List<GenericItemBase> allLogins = getAllLogins(context);

        boolean matchByUrl = !TextUtils.isEmpty(urlString);
        AuthenticationDomain domain = null;
        if (!matchByUrl && !TextUtils.isEmpty(packageName)) {
            domain = AuthenticationDomain.fromPackageName(context, packageName);
        }

        for (GenericItemBase item : allLogins) {
            if (excludeCards && item.mTypeId == CategoryEnum.ITEM_TYPE_ID_CCARD) {
                continue;
            }
            if (matchByUrl ? itemMatchesUrl(item, urlString) : itemMatchesAuthDomain(item, domain)) {
                matchingLogins.add(item);
            }
        }
        LogUtils.logAutofillMsg("getMatchingLogins: " + matchingLogins.size() + " of " + allLogins.size() + " logins match " + (matchByUrl ? "url" : "app"));

        Collections.sort(matchingLogins, Utils.getTitleComparator());
        if (callback != null) {
            ActivityHelper.loadRowImageBitmaps(context, matchingLogins, callback);
        }
        return matchingLogins;
    }

    /**
     * The matching logins from the encrypted autofill preview tables, which can be read while the
     * app is locked. Never null: a failure gives an empty list. excludeCards leaves out credit
     * cards.
     */
    public static List<AutofillPreviewItem> getMatchingAutofillPreviewLogins(Context context, boolean excludeCards, String packageName, String urlString, RichIconCache.Callback callback) {
        List<AutofillPreviewItem> previewItems = null;
        boolean matchByUrl = !TextUtils.isEmpty(urlString);
        try {
            RecordMgrAutofillPreview recordMgr = DbAdapter.getDbAdapter(context).getRecordMgrAutofillPreview();
            previewItems = matchByUrl ? recordMgr.getLoginPreviewsForUrl(context, urlString) : recordMgr.getLoginPreviewsForPackageName(context, packageName);
        } catch (Exception e) {
            LogUtils.logAutofillMsg("getMatchingAutofillPreviewLogins: cannot read previews (" + Utils.getExceptionName(e) + ")");
        }

        List<AutofillPreviewItem> matchingItems = new ArrayList<>();
        if (previewItems != null) {
            for (AutofillPreviewItem item : previewItems) {
                if (excludeCards && CategoryEnum.ITEM_TYPE_CCARD.equals(CategoryEnum.getItemTypeNameForCategoryUuid(item.mTypeId))) {
                    continue;
                }
                // Items of suspended accounts come back without the matching app id or domain.
                List<?> matches = matchByUrl ? item.getDomains() : item.getAppIds();
                if (matches != null && !matches.isEmpty()) {
                    matchingItems.add(item);
                }
            }
        }
        Collections.sort(matchingItems);

        if (callback != null && MyPreferencesMgr.useRichIcons(context)) {
            RichIconCache cache = RichIconCache.getInstance(context);
            if (cache != null) {
                boolean requested = false;
                for (AutofillPreviewItem item : matchingItems) {
                    String primaryUrl = item.getPrimaryUrl();
                    if (item.isLoginType() && !TextUtils.isEmpty(primaryUrl) && !cache.loadLocalBitmapByUrl(primaryUrl)) {
                        cache.addToRequestedBitmapList(primaryUrl);
                        requested = true;
                    }
                }
                if (requested) {
                    cache.loadBitmaps(callback);
                }
            }
        }
        return matchingItems;
    }

    /**
     * The live logins of the primary vault (when it is in "All Vaults") and of the unlocked account
     * vaults not excluded from "All Vaults".
     */
    public static List<GenericItemBase> getAllLogins(Context context) {
        List<GenericItemBase> logins = new ArrayList<>();

        if (!MyPreferencesMgr.isB5OnlyMode(context) && MyPreferencesMgr.isPrimaryInAllVaults(context) && RecordMgr.hasValidEncrKeyRec()) {
            List<GenericItemBase> primaryLogins = getRecordMgr(context).getItemsForType(CategoryEnum.ITEM_TYPE_ID_WEBFORM);
            if (primaryLogins != null) {
                // The list keeps a null for an item it could not read.
                for (GenericItemBase login : primaryLogins) {
                    if (login != null) {
                        logins.add(login);
                    }
                }
            }
        }

        if (AccountsCollection.hasAccounts()) {
            RecordMgrB5 recordMgrB5 = getRecordMgrB5(context);
            for (int vaultId : MyPreferencesMgr.getIdsForAllVaults(context)) {
                VaultB5 vault = AccountsCollection.getVaultB5(vaultId);
                if (vault == null || !vault.isUnlocked()) {
                    continue;
                }
                Template loginTemplate = vault.getParent().getTemplate(Enumerations.TemplateTypesEnum.LOGIN.getUuid());
                if (loginTemplate == null) {
                    continue;
                }
                try {
                    List<GenericItemBase> vaultLogins = recordMgrB5.getItemsForTemplate(loginTemplate, vault);
                    if (vaultLogins != null) {
                        logins.addAll(vaultLogins);
                    }
                } catch (AppInternalError e) {
                    // One unreadable vault does not hide the logins of the others.
                    LogUtils.logAutofillMsg("getAllLogins: cannot read vault " + vault.mUuid + " (" + Utils.getExceptionName(e) + ")");
                }
            }
        }
        return logins;
    }

    /**
     * The reply for an autofill authentication: a dataset that fills the username, the password
     * (also into the confirm field) and the item's current one-time password into the given fields.
     * Null ids and missing values are left out.
     */
    public static Intent datasetIntentForItem(Context context, GenericItem item, AutofillId usernameNodeId, AutofillId passwordNodeId, AutofillId confirmPasswordNodeId, AutofillId otpNodeId) {
        RemoteViews presentation = new RemoteViews(context.getPackageName(), R.layout.openyolo_list_item);
        presentation.setTextViewText(R.id.actionTitle, item.mTitle);
        Dataset.Builder datasetBuilder = new Dataset.Builder(presentation);
        boolean hasValue = false;

        String username = item.getPropertyValueForKey("username");
        String password = item.getPropertyValueForKey("password");
        if (usernameNodeId != null && username != null) {
            datasetBuilder.setValue(usernameNodeId, AutofillValue.forText(username));
            hasValue = true;
        }
        if (passwordNodeId != null && password != null) {
            datasetBuilder.setValue(passwordNodeId, AutofillValue.forText(password));
            hasValue = true;
        }
        if (confirmPasswordNodeId != null && password != null) {
            datasetBuilder.setValue(confirmPasswordNodeId, AutofillValue.forText(password));
            hasValue = true;
        }
        if (otpNodeId != null) {
            String otp = FillingUtils.getGeneratedOtpValue(item);
            if (otp != null) {
                datasetBuilder.setValue(otpNodeId, AutofillValue.forText(otp));
                hasValue = true;
            } else if (!TextUtils.isEmpty(item.getPrimaryTotpSecret())) {
                ActivityHelper.showToast(context, context.getString(R.string.autofill_invalid_totp_value, item.mTitle));
            }
        }

        Intent replyIntent = new Intent();
        // A dataset without any value cannot be built; the reply then fills nothing.
        if (hasValue) {
            replyIntent.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, datasetBuilder.build());
        } else {
            LogUtils.logAutofillMsg("datasetIntentForItem: nothing to fill for item " + item.mUuId);
        }
        return replyIntent;
    }

    /**
     * Drawables without their own size, like RoundedDrawable, are drawn at the list row icon size.
     */
    public static Bitmap bitmapFromDrawable(Context context, Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int iconSize = context.getResources().getDimensionPixelSize(R.dimen.item_row_icon_size);
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : iconSize;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : iconSize;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * True when one of the item's app ids is the app's authentication domain string.
     */
    public static boolean itemMatchesAuthDomain(GenericItemBase item, AuthenticationDomain domain) {
        if (item == null || domain == null || item.getAllAppIds() == null) {
            return false;
        }
        String domainString = domain.toString();
        for (GenericItemBase.AppIdentifier appId : item.getAllAppIds()) {
            if (domainString.equals(appId.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when one of the item's websites has the same naked domain as the url, so
     * "https://www.example.com/login" matches an item saved for "example.com".
     */
    public static boolean itemMatchesUrl(GenericItemBase item, String urlString) {
        String nakedDomain = XplatformUtils.INSTANCE.getNakedDomainForUrl(urlString);
        if (item == null || TextUtils.isEmpty(nakedDomain)) {
            return false;
        }
        List<ItemProperty> urlProperties = item.getUrlPropertyList();
        if (urlProperties == null) {
            return false;
        }
        for (ItemProperty urlProperty : urlProperties) {
            String itemUrl = urlProperty.getValue();
            if (!TextUtils.isEmpty(itemUrl) && nakedDomain.equalsIgnoreCase(XplatformUtils.INSTANCE.getNakedDomainForUrl(itemUrl))) {
                return true;
            }
        }
        return false;
    }

    public static RecordMgrOpv getRecordMgr(Context context) {
        return DbAdapter.getDbAdapter(context).getRecordMgr();
    }

    public static RecordMgrB5 getRecordMgrB5(Context context) {
        return DbAdapter.getDbAdapter(context).getRecordMgrB5();
    }
}
