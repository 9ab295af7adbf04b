/*
 * Builds one template section from JSON: its raw name and translated title, and a Field for each
 * entry in its "fields" array. The title comes from "title", or else is looked up from a
 * translation JSON or from Android string resources named "set." plus the section name.
 */
package com.landeria.onepassword.b5.dataobj.templates;

import android.content.Context;
import android.text.TextUtils;

import com.landeria.onepassword.support.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Section {
    private List<Field> mFields = new ArrayList<Field>();
    public String mLabelI18;
    public String mLabel;

    /**
     * JSONException from a field entry that is not an object goes to the caller; a missing
     * "fields" array just gives an empty list.
     */
    public Section (final Context ctx, JSONObject section, final JSONObject jsonI18nObj) throws JSONException {
        mLabel = section.optString("set");
        mLabelI18 = section.optString("title");

        // Only looks up a title when none is given and a section name exists; optString gives ""
        // for missing keys.
        if(TextUtils.isEmpty(mLabelI18) && !TextUtils.isEmpty(mLabel)){

        if(jsonI18nObj!=null){
            // A missing translation key gives "" here rather than an exception.
            mLabelI18 = jsonI18nObj.optString("set." + mLabel);
        }
        else {
            if (mLabel.equals("Contact Information"))
                mLabel = "contactInfo";//special case

            try {
                // getIdentifier returns 0 for an unknown name, and getString then throws, which
                // the catch turns into an empty title.
                mLabelI18 = ctx.getString(ctx.getResources().getIdentifier("set." + mLabel, "string", ctx.getPackageName()));
            } catch (Exception e) {
                mLabelI18 = "";
                LogUtils.logFrameworkMsg("--not found resource for:set." + mLabel);
            }
        }
        }

        JSONArray fields = section.optJSONArray("fields");
        if(fields!=null)
           for (int j=0; j<fields.length(); j++) {
                mFields.add(new Field(ctx, fields.getJSONObject(j), jsonI18nObj));
            }
    }

    public List<Field> getFields() {
        return mFields;
    }

    public String printInfo(){
        // The translated title is printed only when a section name exists.
        String s = "\n--------Section Header:" + (!TextUtils.isEmpty(mLabel) ? mLabel : "None") + (!TextUtils.isEmpty(mLabel) ? (" i18=>" + mLabelI18) : "");
        for(Field f : mFields) {
            s += "\n" + f.printInfo();
        }
        return s;
    }

    public String getLabeli18 () {
        return mLabelI18;
    }

    public String getName(){
        // Returns "" rather than null when there is no section name.
        return !TextUtils.isEmpty(mLabel) ? mLabel : "";
    }
}
