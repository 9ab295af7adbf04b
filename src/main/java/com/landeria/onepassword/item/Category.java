/*
 * Represents one navigation category: an item count plus a sample GenericItem that supplies the
 * name resource, icon and type id, and optionally a Template. There are three constructors: count
 * only, from an item type name resolved through GenericItemBase.initSpecificInstance, or from a
 * template resolved through CategoryEnum. setCategoryName needs Resources and fills the display
 * name, and only the template constructor sets it earlier. The archive and compromised flags
 * override both the name and the icon. compareTo orders categories by rank and breaks ties with
 * that name.
 */
package com.landeria.onepassword.item;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.dataobj.Template;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.io.Serializable;

/**
 * Grouping of items by item kind
 */
public class Category implements Comparable<Category>, Serializable {
    private static final long serialVersionUID = 2023714106406610996L;
    /**
     * Being transient, the archive flag is not serialized, unlike the compromised and watchtower
     * flags, so a deserialized category comes back with it false.
     */
    transient boolean mIsArchive;
    private boolean mIsCompromisedLogins;
    private boolean mIsWatchtowerNotification;

    transient Resources mResources; // cached resources instance.
    private int mNoOfItems;
    /**
     * Sample instance of the category's item type; null when the type could not be resolved, and
     * the getters below then fall back to fixed values.
     */
    private GenericItem mGenericItem;
    private String mCategoryName; // may be 'Passwords', 'Custom Templates deleted', 'Bank Accounts' etc

    transient Template mTemplate; // template the category was built from, if any

    public Category(int count) {
        mNoOfItems = count;
    }

    /**
     * Builds a bare GenericItemBase holding only the type name and lets initSpecificInstance
     * produce the matching item; any exception is logged and leaves mGenericItem null.
     */
    public Category(String itemTypeName, int count) {
        mNoOfItems = count;

        GenericItemBase itemBase = new GenericItemBase();
        itemBase.mTypeName = itemTypeName;
        try {
            mGenericItem = itemBase.initSpecificInstance();
        } catch (Exception e) {
            LogUtils.logMsg("invalid item for category " + itemTypeName + " (" + Utils.getExceptionName(e));
        }
    }

    public Category(Template template, int aNoOfItems) {
        mTemplate = template;
        mNoOfItems = aNoOfItems;

        // Maps the template uuid to a built-in item type name; an empty result skips the lookup,
        // so custom templates keep mGenericItem null.
        String genItemTypeName = CategoryEnum.getItemTypeNameForCategoryUuid(mTemplate.mUuid);
        try {
            if (!TextUtils.isEmpty(genItemTypeName)) {
                mGenericItem = CategoryEnum.getItemForType(genItemTypeName);
            }
        } catch (Exception e) {
            // nothing, mGenericItem remains null
        }

        // Only a live template names the category here, using its singular name; a deleted
        // template gets its name later in setCategoryName.
        if (!mTemplate.isDeletedTemplate()) {
            mCategoryName = mTemplate.mSingularName;
            if (mGenericItem == null) {
                LogUtils.logFrameworkMsg("Category() No generic item for templ:" + mTemplate.mUuid + " (" + mTemplate.mSingularName + ") noOfItems:" + aNoOfItems);
            }
        }
    }

    /**
     * The flag is set before the name is recomputed, because it selects the first branch of
     * setCategoryName.
     */
    public Category setArchive(Resources res) {
        mIsArchive = true;
        setCategoryName(res);
        return this;
    }

    public Category setCompromisedLogins(Resources res) {
        mIsCompromisedLogins = true;
        setCategoryName(res);
        return this;
    }

    /**
     * Unlike the archive and compromised setters, this flag changes neither the name nor the icon.
     */
    public Category setWatchtowerNotification() {
        mIsWatchtowerNotification = true;
        return this;
    }

    public void setGenericItem(GenericItem item) {
        mGenericItem = item;
    }

    public GenericItem getGenericItem() {
        return mGenericItem;
    }

    public int getCategoryNameResId() {
        // Without an item, the generic custom-template label resource is used.
        return mGenericItem != null ? mGenericItem.getItemNameResId() : R.string.customTemplateGenericLbl;
    }

    public int getIconResId() {
        if (mIsArchive) {
            return R.drawable.type_archive;
        } else if (mIsCompromisedLogins) {
            return R.drawable.ic_nav_compromised;
        }

        // Returns -1 when there is neither a special flag nor an item.
        return mGenericItem != null ? mGenericItem.getIconResId() : -1;
    }

    public int getNoOfItems() {
        return mNoOfItems;
    }

    /**
     * Adds to the count and returns the new total; CategoryList uses it to fold legacy categories
     * into the login category.
     */
    public int icrementItemsCount(int itemsCount) {
        return mNoOfItems += itemsCount;
    }

    public int getItemTypeId() {
        // Returns -999 when there is no item; getSortRanking passes this to CategoryEnum when
        // there is no template.
        return mGenericItem != null ? mGenericItem.mTypeId : -999;
    }

    // get the category name
    public String getCategoryName() {
        return mCategoryName;
    }

    /**
     * Branch order sets precedence: archive, compromised, all-items, deleted template without
     * item, live template, and then item plural. If no branch matches, for example with no
     * template and no item, mCategoryName keeps its previous value.
     */
    public Category setCategoryName(Resources resources) {
        mResources = resources;

        if (mIsArchive) {
            mCategoryName = resources.getString(R.string.ArchiveLbl);
        } else if (mIsCompromisedLogins) {
            mCategoryName = resources.getString(R.string.CompromisedLoginsLbl);
        } else if (this instanceof CategoryList.AllItemsCategory) {
            mCategoryName = resources.getString(R.string.AllItemsLbl);
        } else if (mTemplate != null && mTemplate.isDeletedTemplate() && mGenericItem == null) {
            mCategoryName = resources.getString(R.string.customTemplateGenericLbl);
        } else if (mTemplate != null && !mTemplate.isDeletedTemplate()) {
            // Prefers the template's localized plural name and falls back to the singular when the
            // plural is empty.
            mCategoryName = !TextUtils.isEmpty(mTemplate.getPluralNamei18()) ? mTemplate.getPluralNamei18() :
                    mTemplate.getSingularNamei18();
        } else if (mGenericItem != null) {
            // plural form of the item type name
            mCategoryName = mResources.getQuantityString(getCategoryNameResId(), 2);
        }

        return this;
    }

    /**
     * Get ranking for sorting items
     */
    private int getSortRanking() {
        // Built-in categories look up their uuid from the item type id, template categories use
        // their own uuid, and both are ranked by the same Utils table.
        String catUuid = mTemplate == null? CategoryEnum.getCategoryUuidForItemTypeId(getItemTypeId()) : mTemplate.mUuid;
        return Utils.getSortRankingByCategoryUuid(catUuid);
    }

    @Override
    public int compareTo(Category another) {

        // The all-items category is placed ahead of any other category regardless of rank.
        if (this instanceof CategoryList.AllItemsCategory) {
            return -1;
        }
        if (another instanceof CategoryList.AllItemsCategory) {
            return 1;
        }

        // Lower rank sorts first; for example, ranks 3 and 5 give -2. Equal ranks fall back to a
        // case-insensitive comparison of the category names.
        int retVal = this.getSortRanking() - another.getSortRanking();
        if (retVal == 0) {
            retVal = getCategoryName().compareToIgnoreCase(another.getCategoryName());
        }

        return retVal;
    }

    public Bitmap getIconBitmap() {
        // Only a live template supplies a bitmap; otherwise null is returned, and callers rely on
        // getIconResId.
        return mTemplate != null && !mTemplate.isDeletedTemplate()? mTemplate.getIconBitmap() : null;
    }

    public Template getTemplate() {
        return mTemplate;
    }

    public boolean isArchive() {
        return mIsArchive;
    }

    public boolean isCompromisedLogins() {
        return mIsCompromisedLogins;
    }

    public boolean isIsWatchtowerNotification() {
        return mIsWatchtowerNotification;
    }
}
