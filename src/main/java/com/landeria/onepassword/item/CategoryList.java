/*
 * Holds the account's categories as an ArrayList with extra bookkeeping. The first non-archive add
 * inserts an AllItemsCategory whose count is summed live from the other entries. The login
 * category is tracked as entries are added. arrangeCategories names every entry and folds legacy
 * login-like types without a template into the login category, creating one if none exists.
 */
package com.landeria.onepassword.item;

import android.content.res.Resources;

import com.landeria.onepassword.R;
import com.landeria.onepassword.support.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * List of categories this account has
 */
public class CategoryList extends ArrayList<Category> {
    private static final long serialVersionUID = 1467580999113407500L;
    /**
     * Set by add when a category's name resource is the WebForm plural, or created in
     * arrangeCategories.
     */
    Category mLoginCategory = null;
    AllItemsCategory mAllItems;

    public CategoryList() { }

    @Override
    public boolean add(Category category) {
        // The first non-archive category inserts the all-items entry just before itself, so it
        // lands at index 0 unless archive categories came first; later adds skip this.
        if (mAllItems == null && !category.isArchive()) {
            super.add(mAllItems = new AllItemsCategory());
        }

        // A category whose name resource is the WebForm plural becomes the merge target for
        // arrangeCategories.
        if (category.getCategoryNameResId() == R.plurals.WebForm) {
            mLoginCategory = category;
        }

        return super.add(category);
    }

    public int getCategoryItemsCount() {
        return mAllItems != null? mAllItems.getNoOfItems() : 0;
    }

    public void arrangeCategories(Resources res) {
        if (isEmpty()) {
            return;
        }

        boolean webFormCategoryIsNew = false;
        Iterator<Category> iter = this.iterator();
        while (iter.hasNext()) {
            Category category = iter.next();
            // Each category is named before the merge check, so the log line below can show its
            // name.
            category.setCategoryName(res);

            if (category.getTemplate() == null) {
                int catNameResId = category.getCategoryNameResId();

                // these legacy categories are merged into the login category
                if (catNameResId == R.plurals.FTP ||
                    catNameResId == R.plurals.ITunes ||
                    catNameResId == R.plurals.GenericAccount ||
                    catNameResId == R.plurals.AmazonS3 ||
                    catNameResId == R.plurals.InstantMessenger ||
                    catNameResId == R.plurals.ISP ||
                    catNameResId == R.plurals.DotMac) {

                    // If no login category exists yet, one is created with a count of 0 and added
                    // only after the loop, because adding to the list while its iterator is active
                    // would invalidate the iterator.
                    if (mLoginCategory == null) {
                        mLoginCategory = new Category("webforms.WebForm", 0);
                        webFormCategoryIsNew = true;
                        LogUtils.logMsg("CategoryList: creating Webform Category");
                    }
                    // The count moves to the login category before removal; for example, FTP with
                    // 3 items and ISP with 2 add 5 to the login count.
                    mLoginCategory.icrementItemsCount(category.getNoOfItems());
                    LogUtils.logB5Msg("CategoryList: adding from cat:" + category.getCategoryNameResId() + "(" + category.getCategoryName() + ") with " + category.getNoOfItems() + " items");
                    iter.remove();
                }
            }
        }

        if (webFormCategoryIsNew) {
            mLoginCategory.setCategoryName(res);
            // super.add bypasses the all-items insertion and login detection in the override,
            // which are already done by this point.
            super.add(mLoginCategory);
        }
    }

    /**
     * All items will be a sum of all but archived and compromised items
     */
    private int getAllItemsCount() {
        // Recomputed on every call, so the total stays correct after merges and removals; skips
        // the all-items entry itself so it does not count itself.
        int count = 0;
        for (Category category : this) {
            if (category instanceof AllItemsCategory || category.isArchive() || category.isCompromisedLogins()) {
                continue;
            }
            count += category.getNoOfItems();
        }

        return count;
    }

    /**
     * Non-static inner class so that getNoOfItems can call the enclosing list's getAllItemsCount.
     */
    public class AllItemsCategory extends Category {

        public AllItemsCategory() {
            super(0);
        }

        @Override
        public int getNoOfItems() {
            return getAllItemsCount();
        }
    }
}
