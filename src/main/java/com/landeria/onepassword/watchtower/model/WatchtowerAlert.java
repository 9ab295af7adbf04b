/*
 * Builds the display data for a Watchtower alert (title, description, icon drawable, color and an
 * optional span string), all resolved from Android resources when the alert is created. The
 * constructor is private, so the static create factory is the only way to get an instance. The
 * factory takes one of two paths. Most alert types get fixed text, while expired and expiring-soon
 * alerts get a description filled with the item's name and its formatted expiry date. Instances do
 * not change after creation, and isHigherPriorityThan ranks them by the declaration order of the
 * alert enum.
 */
package com.landeria.onepassword.watchtower.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.watchtower.WatchtowerView;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WatchtowerAlert {
    private Enumerations.WatchtowerAlertEnum mAlertType;
    private String mTitle;
    private String mDescription;
    private Drawable mIcon;
    private int mColor;
    /**
     * Holds an empty string when the alert type has no span text, as for WEAK_PASSWORD and for
     * both expiry alerts.
     */
    private String mSpan;

    /**
     * Create WatchtowerAlert object for given alert type and populate it with proper values
     *
     * @param context used to load string resources
     * @param alertType for which alert object is needed
     * @param genericItem item used for expired and expiring soon alerts
     * @return populated WatchtowerAlert object, or null for an expired / expiring soon alert without an item
     */
    public static WatchtowerAlert create(Context context
            , Enumerations.WatchtowerAlertEnum alertType
            , GenericItem genericItem) {
        final Resources resources = context.getResources();

        int titleResId = alertType.getTitleResId();
        int descriptionResId = alertType.getDescriptionResId();
        int colorResId = alertType.getColorId();
        String span = "";

        // Every type except the two expiry types takes this branch, and genericItem is not read
        // here, so it may be null.
        if (alertType != Enumerations.WatchtowerAlertEnum.EXPIRED
            && alertType != Enumerations.WatchtowerAlertEnum.EXPIRING_SOON) {
            if (alertType == Enumerations.WatchtowerAlertEnum.UNSECURED_WEBSITE) {
                span = resources.getString(R.string.watchtower_unsecured_website_span);
            } else if (alertType == Enumerations.WatchtowerAlertEnum.INACTIVE_2FA) {
                span = resources.getString(R.string.watchtower_inactive_2fa_span);
            } else if (alertType == Enumerations.WatchtowerAlertEnum.COMPROMISED_LOGIN) {
                span = resources.getString(R.string.watchtower_compromised_learn_more_span);
            } else if (alertType == Enumerations.WatchtowerAlertEnum.VULNERABLE_PASSWORD) {
                span = resources.getString(R.string.watchtower_vulnerable_password_learn_more_span);
            }

            // Any type without its own case in getAlertIconResId falls back to the
            // vulnerable-password icon.
            int iconResId = getAlertIconResId(alertType);

            return new WatchtowerAlert(alertType
                    , resources.getString(titleResId)
                    , resources.getString(descriptionResId)
                    , span
                    , ContextCompat.getDrawable(context, iconResId)
                    , ContextCompat.getColor(context, colorResId)
            );
        } else {
            //for Expired and Expiring Soon alerts:
            //Create new WatchtowerAlert object only if GenericItem is provided
            WatchtowerAlert watchtowerAlert = null;
            int iconResId;

            // A null item or an empty type name skips construction, so create returns null for the
            // two expiry alert types.
            if (genericItem != null && !genericItem.mTypeName.isEmpty()) {

                switch (genericItem.mTypeName) {
                    case "wallet.financial.CreditCard":
                        iconResId = R.drawable.ic_expiring_cc;
                        break;
                    case "wallet.government.DriversLicense":
                        iconResId = R.drawable.ic_expiring_dl;
                        break;
                    case "wallet.government.Passport":
                        iconResId = R.drawable.ic_expiring_passport;
                        break;
                    // every other item gets the default membership icon
                    default:
                        iconResId = R.drawable.ic_expiring_membership;
                        break;
                }

                Date expireDate;
                String dateString;

                // Quantity 1 selects the singular form of the item's name for the description.
                String itemName = resources.getQuantityString(genericItem.getItemNameResId(), 1);
                try {
                    dateString = genericItem.getExpireDate();
                    // For passports the stored expiry value is read as Unix seconds and multiplied
                    // by 1000 into milliseconds. It is then formatted with the item's date format,
                    // so the parse below can handle every item type the same way.
                    if (genericItem.mTypeName.equals("wallet.government.Passport")) {
                        dateString = WatchtowerView.getSdf(genericItem).format(new Date(Long.parseLong(dateString) * 1000L));
                    }
                    // The parsed date is later re-rendered below as a long, locale-dependent date.
                    expireDate = WatchtowerView.getSdf(genericItem).parse(dateString);
                    //for a Credit Card the expiry date is the last day of the month, not the first
                    if (genericItem.mTypeName.equals("wallet.financial.CreditCard")) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(expireDate);
                        // getActualMaximum follows the month's real length, so a date in a 30-day
                        // month moves to day 30 and one in a 31-day month moves to day 31.
                        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                        expireDate = calendar.getTime();
                    }
                    dateString = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(expireDate);
                } catch (ParseException ignored) {
                    // When parsing fails, the raw stored expiry string appears in the description
                    // unformatted.
                    dateString = genericItem.getExpireDate();
                }

                // The description resource is filled with two format arguments in this order: the
                // item name, then the date text.
                String description = resources.getString(descriptionResId, itemName, dateString);

                watchtowerAlert = new WatchtowerAlert(alertType
                        , resources.getString(titleResId)
                        , description //dynamic text
                        , span
                        , ContextCompat.getDrawable(context, iconResId)
                        , ContextCompat.getColor(context, colorResId)
                );
            }
            return watchtowerAlert;
        }
    }

    private static int getAlertIconResId(Enumerations.WatchtowerAlertEnum alertType) {
        int iconResId = R.drawable.ic_vulnerable_pwd;

        switch (alertType) {
            case COMPROMISED_LOGIN:
                iconResId = R.drawable.ic_compromised_login;
                break;
            case UNSECURED_WEBSITE:
                iconResId = R.drawable.ic_unsecured_website;
                break;
            case WEAK_PASSWORD:
                iconResId = R.drawable.ic_weak_pwd;
                break;
            case INACTIVE_2FA:
                iconResId = R.drawable.ic_inactive_2fa;
                break;
        }
        return iconResId;
    }

    private WatchtowerAlert(Enumerations.WatchtowerAlertEnum alertType
            , String title
            , String description
            , String span
            , Drawable icon
            , int color) {
        mAlertType = alertType;
        mTitle = title;
        mDescription = description;
        mSpan = span;
        mIcon = icon;
        mColor = color;
    }

    public Enumerations.WatchtowerAlertEnum getAlertType() {
        return mAlertType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public int getColor() {
        return mColor;
    }

    /**
     * Higher priority has lower AlertType value
     * @param alert to be compared with
     * @return true if "this" object has higher priority alert than given one
     */
    public boolean isHigherPriorityThan(WatchtowerAlert alert) {
        // Compares enum ordinals: a type declared at position 0 outranks one at position 2. Equal
        // types return false, so neither alert outranks the other.
        return mAlertType.ordinal() < alert.getAlertType().ordinal();
    }

    public String getSpan() {
        return mSpan;
    }
}
