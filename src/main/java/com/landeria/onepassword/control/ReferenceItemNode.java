/*
 * Shows a row for an item referenced by the property's value. The constructor looks that item up
 * through the record manager in the given vault. A missing or tombstoned item shows a deleted
 * label; otherwise the row shows the item's title and an icon. For web forms with a primary URL,
 * when rich icons are enabled, it asks for the icon to load with itself as the callback. It uses
 * an already cached icon at once, and onRichIconsLoaded swaps the icon in later. A click opens
 * ItemActivity in view mode for the referenced item.
 */
package com.landeria.onepassword.control;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.activity.ItemActivity;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.item.ItemProperty;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.support.RichIconCache;
import com.landeria.onepassword.support.RoundedDrawable;
import com.landeria.onepassword.support.Utils;

import java.util.ArrayList;
import java.util.List;

public class ReferenceItemNode extends ReferenceAbstractNode implements RichIconCache.Callback
{
    /**
     * Stays null when the lookup throws or returns nothing; the constructor and doOnClick both
     * check for null.
     */
    private GenericItemBase mReferencedItem;

    public ReferenceItemNode(LinearLayout parentLayout, ItemProperty item, RecordMgrB5 recordMgr, VaultB5 referenceVault)
    {
        super(parentLayout, item);
        String itemTitle;
        try
        {
            // The property's value is used as the identifier of the referenced item.
            mReferencedItem = recordMgr.getItem(item.getValue(), referenceVault);
            itemTitle = mReferencedItem.getDisplayListStrLine1();
        }
        catch (Exception e)
        {
            // If getItem throws, the item stays null and the deleted label is shown. If only
            // getDisplayListStrLine1 throws, the row shows the exception name as its title.
            itemTitle = Utils.getExceptionName(e);
        }

        if ((mReferencedItem == null) || (mReferencedItem.isTombstoned()))
        {
            mDataCpyView.setText(mContext.getString(R.string.deletedItemLbl));
        }
        else
        {
            // Starts with the template's icon; if there is neither a template icon nor a rich
            // icon, the row icon is cleared.
            Drawable picture = null;

            if (mReferencedItem.getTemplate() != null)
            {
                Bitmap iconBitmap = mReferencedItem.getTemplate().getIconBitmap();
                if (iconBitmap != null)
                {
                    picture = new BitmapDrawable(getResources(), iconBitmap);
                }
            }

            if (mReferencedItem.isWebForm() &&
                    (!TextUtils.isEmpty(mReferencedItem.mPrimaryUrl)) &&
                    MyPreferencesMgr.useRichIcons(getContext()))
            {
                List<GenericItemBase> list = new ArrayList<>();
                list.add(mReferencedItem);
                // A one-item list is passed, with this node as the callback.
                ActivityHelper.loadRowImageBitmaps(mContext, list, this);

                // Initialize the rich icon (if not initializing asynchronously) or keep the template icon
                Drawable richIcon = getDrawableFromCache();
                if (richIcon != null)
                {
                    picture = richIcon;
                }
            }

            // Set the picture
            mRowIcon.setImageDrawable(picture);

            // Set the detail line 1
            if (mReferencedItem.mIsTrashed == 1)
            {
                // An item with mIsTrashed of 1 is still shown, but with the archived label
                // appended; doOnClick will not open it.
                itemTitle += mContext.getString(R.string.archivedItemLbl);
            }
            mDataCpyView.setText(itemTitle);
        }
    }

    @Override
    public void onRichIconsLoaded()
    {
        Drawable richIcon = getDrawableFromCache();
        if (richIcon != null)
        {
            mRowIcon.setImageDrawable(richIcon);
        }
    }

    /**
     * Returns null when there is no cache instance or no entry for the primary URL. Otherwise it
     * builds a new drawable from the cached bitmap, with corners rounded by the
     * icon_img_rounded_border_size dimension.
     */
    private Drawable getDrawableFromCache()
    {
        Drawable richIcon = null;
        RichIconCache cache = RichIconCache.getInstance(getContext());
        if (cache != null)
        {
            RoundedDrawable richIconB5 = cache.getDrawableFromCache(mReferencedItem.mPrimaryUrl, true);
            if (richIconB5 != null)
            {
                // Round the corners of the rich icon
                richIcon = new BitmapDrawable(getResources(), B5Utils.getRoundedCornerBitmap(richIconB5.getBitmap(), (int) getContext().getResources().getDimension(R.dimen.icon_img_rounded_border_size)));
            }
        }

        return richIcon;
    }

    @Override
    protected void doOnClick(View view)
    {
        // The item opens only when it exists, mIsTrashed is exactly 0 and it is not tombstoned; in
        // every other case the click does nothing.
        if ((mReferencedItem != null) &&
                (mReferencedItem.mIsTrashed == 0) &&
                (!mReferencedItem.isTombstoned()))
        {
            // Requires the context to be an Activity. ItemActivity receives the view launch type,
            // the item UUID and its vault UUID, with request code 0.
            Intent itemActivity = new Intent(getContext(), ItemActivity.class)
                    .putExtra("SHOW_ITEM_REQUEST", Enumerations.LaunchTypeEnum.VIEW)
                    .putExtra("SELECTED_ITEM_UUID", mReferencedItem.mUuId)
                    .putExtra("VAULT_UUID", mReferencedItem.getVaultB5().mUuid);
            ((Activity) getContext()).startActivityForResult(itemActivity, 0);
        }
    }
}
