/*
 * Holds a date as "yyyy-mm" or "yyyy-mm-dd", with showDay choosing the form. setValue(JSONObject)
 * and addPropertyToJSon convert between that string and three flat JSON keys, named by the
 * property key with the suffixes "_yy", "_mm" and "_dd". removeEmptyPropertyFromJSon drops those
 * keys, and hasValue treats the 1970 placeholder as empty.
 */
package com.landeria.onepassword.item;

import android.text.TextUtils;

import com.landeria.onepassword.enums.Enumerations;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemPropertyDate extends ItemProperty {
    private static final long serialVersionUID = 680867782657795960L;
    private boolean mShowDay;

    public ItemPropertyDate(String key, int labelResId, boolean showDay) {
        super(key, labelResId, Enumerations.ItemPropertyTypeEnum.DATE);
        mShowDay = showDay;
    }

    public ItemPropertyDate(String key, String label, boolean showDay) {
        super(key, label, Enumerations.ItemPropertyTypeEnum.DATE);
        mShowDay = showDay;
    }

    public ItemPropertyDate(String key, String labelStr, String value, boolean showDay) {
        super(key, labelStr, Enumerations.ItemPropertyTypeEnum.DATE);
        mShowDay = showDay;
        mValue = value;
    }

    public boolean showDay() {
        return mShowDay;
    }

    /**
     * Year and month are both needed: key "exp" with exp_yy "2025" and exp_mm "07" gives
     * "2025-07", and a day adds "-dd". If either is missing, the current value is kept.
     */
    public void setValue(JSONObject propJson) throws JSONException {
        if (TextUtils.isEmpty(getKey()))
            return;

        String yy = null, mm=null, dd=null;

        if (propJson.has(getKey() + "_" + "yy"))
            yy = propJson.getString(getKey() + "_" + "yy");
        if (propJson.has(getKey() + "_" + "mm"))
            mm = propJson.getString(getKey() + "_" + "mm");
        if (propJson.has(getKey() + "_" + "dd"))
            dd = propJson.getString(getKey() + "_" + "dd");

        if (TextUtils.isEmpty(yy) || TextUtils.isEmpty(mm))
            return;
        setValue(yy + "-" + mm + (!TextUtils.isEmpty(dd) ? ("-" + dd) : ""));
    }

    public void removeEmptyPropertyFromJSon(JSONObject jsonObject) {
        String propKey = getKey();
        if (TextUtils.isEmpty(propKey))
            return;

        jsonObject.remove(propKey + "_" + "yy");
        jsonObject.remove(propKey + "_" + "dd");
        jsonObject.remove(propKey + "_" + "mm");
    }

    public void addPropertyToJSon(JSONObject jsonObject) throws JSONException {
        if (TextUtils.isEmpty(getKey()))
            return;
        // Placeholders written when the value is missing or invalid: year "1970", month "00" and,
        // only for day-showing dates, day "00".
        String strArr[] = {"1970", "00", "00"};

        try {
            if (TextUtils.isEmpty(getValue()))
                throw new Exception();
            String[] str = getValue().split("-");
            if (str.length <= 1)
                throw new Exception();
            int yy = Integer.parseInt(str[0]);
            // The range checks apply only while hasValue is true, so a placeholder value such as
            // "1970-00" passes and writes month 0 as "00".
            if ((yy < 1900 || yy > 2100) && hasValue())
                throw new Exception();
            jsonObject.put(getKey() + "_" + "yy", yy);

            // One leading zero is stripped and values below 10 are re-padded, so "2025-7-3" and
            // "2025-07-03" both yield mm "07" and dd "03", while the year is put as an int.
            if (str[1].startsWith("0"))
                str[1] = str[1].replaceFirst("0", "");
            int mm = Integer.parseInt(str[1]);
            if ((mm < 1 || mm > 12) && hasValue())
                throw new Exception();
            String strMonth = getKey() + "_" + "mm";
            jsonObject.put(strMonth, mm >= 10 ? (mm + "") : ("0" + mm));

            // A two-part value writes no day key, even when showDay is set.
            if (str.length != 3)    // No 'dd' property
                return;
            if (str[2].startsWith("0"))
                str[2] = str[2].replaceFirst("0", "");
            int dd = Integer.parseInt(str[2]);
            jsonObject.put(getKey() + "_" + "dd", dd >= 10 ? ("" + dd) : ("0" + dd));
        } catch (Exception err) {
            // Keys already put before the failure are overwritten here with the placeholders.
            jsonObject.put(getKey() + "_" + "yy", strArr[0]);
            jsonObject.put(getKey() + "_" + "mm", strArr[1]);
            if (mShowDay)
                jsonObject.put(getKey() + "_" + "dd", strArr[2]);
        }
    }

    @Override
    public boolean hasValue() {
        if (!mShowDay && !TextUtils.isEmpty(mValue) && mValue.equals("0"))
            return false;
        // Removing the dashes and zeros from "1970-00-00" or "1970-00" leaves "197", so
        // placeholder values read as empty; for month-year dates a bare "0" is also empty.
        return super.hasValue() && !getValue().replaceAll("-","").replaceAll("0","").equals("197");
    }
}
