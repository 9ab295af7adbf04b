/*
 * Serves search suggestions from an in-memory item list handed over through the static
 * setItemsList. query builds a MatrixCursor with suggestion columns and adds a row for each item
 * whose first display line contains the search term, ignoring case. The write methods do nothing.
 * The list is static, so every provider instance sees whatever was last set, and until it is set,
 * queries return an empty cursor.
 */
package com.landeria.onepassword.support;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.RecordMgr;

import java.util.List;

public class SearchProvider extends ContentProvider {
	RecordMgr mItemMgr;
	/**
	 * Holds the caller's list reference itself, so later changes to that list show up in the next
	 * query.
	 */
	private static List<GenericItemBase> mItemList = null;

	// Data is provided to this class through this static method
	public static void setItemsList(List<GenericItemBase> list) {
		mItemList = list;
	}
	/**
	 * Insert, update and delete make no changes; data is only readable through query.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {		
		return "Column1";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        final MatrixCursor matrixCursor = new MatrixCursor(new String[] {
				BaseColumns._ID, SearchManager.SUGGEST_COLUMN_ICON_1,
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_TEXT_2,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID});
        Utils.logMsg("SearchProvider.query(" + uri.getPath() + "," + selection + ","+ (selectionArgs == null || selectionArgs.length == 0 ? "NULL":selectionArgs[0]) + "," + sortOrder + ")");

        // With no non-empty first selection arg, or no items, the cursor is returned with columns
        // and no rows; only selectionArgs[0] is used as the term.
        if (selectionArgs != null && selectionArgs.length > 0 && !TextUtils.isEmpty(selectionArgs[0]) && mItemList != null && !mItemList.isEmpty()) {
			String title;
			Utils.logMsg("mItemList.size= " +mItemList.size());

			for (GenericItemBase rec : mItemList) {
                title = null;
                if (isSelectedBySearch(rec, selectionArgs[0])) {
					// only these item types use their second display line as the suggestion text
					if (rec.mTypeId == CategoryEnum.ITEM_TYPE_ID_WEBFORM ||
							rec.mTypeId == CategoryEnum.ITEM_TYPE_ID_IDENTITY ||
							rec.mTypeId == CategoryEnum.ITEM_TYPE_ID_PASSWORD) {
						title = rec.getDisplayListStrLine2();
                    }
					if (TextUtils.isEmpty(title)) {
						title = getContext().getResources().getQuantityString(rec.getItemNameResId(), 1, 1);
					}
                    // Every row gets _ID "0" and the icon resource id as a string. The uuid goes
                    // in the intent data id column, which the search framework appends to the
                    // suggestion's intent data.
                    matrixCursor.addRow(new String[] {"0", rec.getIconResId() + "", rec.getDisplayListStrLine1(), title, rec.mUuId });
                }
            }
        }
        Utils.logMsg("matrixCursor.getCount()=" + matrixCursor.getCount());
        return matrixCursor;
      }

	@Override
	public int update(Uri uri, ContentValues values, String selection,
					  String[] selectionArgs) {
		return 0;
	}
	/**
	 * Trims and lowercases the term in the default locale, so " Bank " matches the title "My bank
	 * login"; an empty term or title never matches.
	 */
	@SuppressLint("DefaultLocale")
	  private boolean isSelectedBySearch(GenericItemBase rec, String selectionString) {
		String recordTitle = rec.getDisplayListStrLine1();

	        return !TextUtils.isEmpty(selectionString) && !TextUtils.isEmpty(recordTitle) && recordTitle.toLowerCase().contains(selectionString.trim().toLowerCase());
	  }

}
