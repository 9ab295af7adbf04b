/*
 * Lists the credit card types. Each pairs a card icon resource and a caption string resource with
 * a fixed, unlocalized key, and that key is what gets stored. Each constant also holds a localized
 * name that callers may set later. The two static helpers return the card types, or their keys, in
 * declaration order, leaving out GENERIC.
 */
package com.landeria.onepassword.enums;

import android.graphics.Bitmap;

import com.landeria.onepassword.R;

import java.util.ArrayList;
import java.util.List;

public enum CcardEnum implements EntityEnum {
    VISA(R.drawable.ccard_visa, R.string.CCard_visa, "CCard_visa"),
    MASTER_CARD(R.drawable.ccard_mastercard, R.string.CCard_mc, "CCard_mc"),
    AMEX(R.drawable.ccard_amex, R.string.CCard_amex, "CCard_amex"),
    DINERS(R.drawable.ccard_generic, R.string.CCard_diners, "CCard_diners"),
    CARTE_BLANCHE(R.drawable.ccard_generic, R.string.carteblanche, "CCard_carteblanche"),
    DISCOVER(R.drawable.ccard_discover, R.string.CCard_discover, "CCard_discover"),
    JCB(R.drawable.ccard_generic, R.string.CCard_jcb, "CCard_jcb"),
    MAESTRO(R.drawable.ccard_generic, R.string.CCard_maestro, "CCard_maestro"),
    VISA_ELECTRON(R.drawable.ccard_generic, R.string.CCard_visaelectron, "CCard_visaelectron"),
    LASER(R.drawable.ccard_generic, R.string.laser, "CCard_laser"),
    UNION_PAY(R.drawable.ccard_generic, R.string.unionpay, "CCard_unionpay"),
    GENERIC(R.drawable.ccard_generic, R.string.CCard_generic, "CCard_generic"),
    ;

    /**
     * Both ids are Android resource ids fixed per constant when the enum is constructed; several
     * types share the generic card icon.
     */
    final int mIconId;
    final int mTitleId;

    /**
     * Null until setLocalizedString is called. Each constant is a single shared instance, so a
     * name set anywhere is seen by every user of that constant.
     */
    String mLocalizedString; // Field for optional localized version of the name
    String mValueToSave; // The value saved (unlocalized always)

    CcardEnum(int iconId, int titleId, String saveValue){
        mIconId = iconId;
        mTitleId = titleId;
        mValueToSave = saveValue;
    }

    @Override
    public int getIconResId() {
        return mIconId;
    }

    @Override
    public Bitmap getIconBitmap() {
        return null;
    }

    @Override
    public String getLocalizedString() {
        return mLocalizedString;
    }

    @Override
    public void setLocalizedString(String localizedString) {
        mLocalizedString = localizedString;
    }

    @Override
    public int getCaptionResId() {
        return mTitleId;
    }

    @Override
    public Object getEnumValue() {
        return mValueToSave;
    }

    @Override
    public int getSortRanking() {
        return 0;
    }

    @Override
    public boolean usePluralsForCaptionId() {
        return false;
    }

    /**
     * Builds a new list on each call, in declaration order, so VISA comes first and UNION_PAY
     * last; GENERIC is left out, giving 11 of the 12 constants.
     */
    public static List<CcardEnum> getValues() {
        List<CcardEnum> result = new ArrayList<>();
        for (CcardEnum value : CcardEnum.values()) {
            if (value != CcardEnum.GENERIC) result.add(value);
        }
        return result;
    }

    /**
     * Uses the same filter and order as getValues, mapped to save keys, so index i in both lists
     * is the same card type; for example, index 0 is VISA in one list and "CCard_visa" in the
     * other.
     */
    public static List<String> getValuesToSave() {
        List<String> result = new ArrayList<>();
        for (CcardEnum value : CcardEnum.values()) {
            // Skip the generic value.
            if (value != CcardEnum.GENERIC) result.add(value.mValueToSave);
        }
        return result;
    }
}
