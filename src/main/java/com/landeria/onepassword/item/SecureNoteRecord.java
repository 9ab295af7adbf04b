/*
 * Defines the secure-note item type, which has a single inline note property and takes its
 * subtitle from the note text.
 */
package com.landeria.onepassword.item;

import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.enums.Enumerations;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.json.JSONObject;

// A secure note record.
@Entity
@Table(name ="item")
public class SecureNoteRecord extends GenericItem {

	private static final String ITEM_PROP_KEY_NOTE = "notesPlain";

    public SecureNoteRecord() {
        super();
        this.mTypeName = "securenotes.SecureNote";
        this.mTypeId = CategoryEnum.ITEM_TYPE_ID_SECURE_NOTE;
	}

    @Override
    protected List<ItemProperty> createFreshPropertiesList() {
        List<ItemProperty> retList = new ArrayList<>();
        // The note is the only property and is not followed by inherited ones, so it is both the
        // first and the last row of its group.
        retList.add(new ItemProperty(ITEM_PROP_KEY_NOTE, R.string.YourNoteMsg, Enumerations.ItemPropertyTypeEnum.COMMENT_INLINE).setLastInGroup());
        return retList;
    }
    @Override
    public void setSubtitleInternal(JSONObject contents) {
        // optString gives "" for a missing key, so trim never sees null.
        String noteValue = contents.optString(ITEM_PROP_KEY_NOTE).trim();
        if (!TextUtils.isEmpty(noteValue)) {
            // first line of the note only
            noteValue = noteValue.split("\n")[0].trim();
        }
        // The subtitle is the first line of the note, cut to 80 characters, or null when the note
        // is blank. For example, "  Wi-Fi codes\nline two" becomes "Wi-Fi codes".
        if (!TextUtils.isEmpty(noteValue)) {
            if (noteValue.length() > 80) {
                noteValue = noteValue.substring(0, 80);
            }
        } else {
            noteValue = null;
        }
        this.mSubtitle = noteValue;
    }
}
