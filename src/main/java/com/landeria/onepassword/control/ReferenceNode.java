/*
 * Shows, as one row of an item editor, the item that this property's value points to. The
 * constructor looks that item up through RecordMgrB5 in the given vault and sets the row text and
 * icon. Where a rich icon applies, it asks RichIconCache to load one with this row as the
 * callback. The cache is read at once and again in onRichIconsLoaded, which swaps the icon when
 * the load finishes. A click opens the referenced item in ItemActivity, but only if that item
 * exists and is neither trashed nor tombstoned.
 */
package com.landeria.onepassword.control;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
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

public class ReferenceNode extends EditNode implements RichIconCache.Callback{
    private RecordMgrB5 mRecordMgrB5;
    private ImageView mRowIcon;
    private GenericItemBase mReferencedItem;

    public ReferenceNode ( LinearLayout baseLayout, ItemProperty itemRecord,
                           RecordMgrB5 aRecordMgrB5, VaultB5 aVault ) {
        super( baseLayout, itemRecord );
        mRecordMgrB5 = aRecordMgrB5;
        mRowIcon = (ImageView) findViewById ( R.id.rowIconView);
        mRowIcon.setVisibility( View.VISIBLE);
        String displayStrLine1;
        try {
            // If the lookup throws, the exception message becomes the display text and
            // mReferencedItem stays null, so the deleted label below is shown in its place.
            mReferencedItem = mRecordMgrB5.getItem( itemRecord.getValue(), aVault);
            displayStrLine1 = mReferencedItem.getDisplayListStrLine1();
        } catch ( Exception e ) {
            displayStrLine1 = Utils.getExceptionMsg (e);
        }

        // A missing or tombstoned item gets only the deleted label, and no icon is set on the now
        // visible icon view.
        if ( mReferencedItem == null || mReferencedItem.isTombstoned() ) {
            mDataCpyView.setText( mContext.getString( R.string.deletedItemLbl) );
        } else {
            // The template's bitmap is the default icon; with no template the icon drawable is
            // null.
            Drawable d = mReferencedItem.getTemplate() != null ?
                    new BitmapDrawable( getResources(), mReferencedItem.getTemplate().getIconBitmap()) : null;
            if ( mReferencedItem.isWebForm() && !TextUtils.isEmpty(mReferencedItem.mPrimaryUrl) &&
                 MyPreferencesMgr.useRichIcons( getContext()) ) {
                List<GenericItemBase> itemsList = new ArrayList<>();
                itemsList.add( mReferencedItem);
                // This row is passed as the callback, so onRichIconsLoaded runs once the loading
                // finishes. The cache is also checked straight away, since the icon may already be
                // cached.
                ActivityHelper.loadRowImageBitmaps( RichIconCache.getInstance( mContext ), itemsList, this);

                Drawable richIcon = getDrawableFromCache( mReferencedItem.mPrimaryUrl);
                if ( richIcon != null ) {
                    d = richIcon;
                }
            }
            mRowIcon.setImageDrawable( d);

            String showStr = displayStrLine1;
            // A trashed item is still shown, with the trashed label appended, but the check below
            // gives it no click handler.
            if ( mReferencedItem.mIsTrashed == 1 ) {
                showStr += mContext.getString(R.string.trashedItemLbl);
            }
            mDataCpyView.setText( showStr );
        }

        // Long clicks are turned off for reference rows in every case.
        mOnLongClickListener = null;

        // The UUIDs are copied into finals so that the listener can build the Intent later without
        // going back to mReferencedItem.
        if ( mReferencedItem != null && mReferencedItem.mIsTrashed == 0 && !mReferencedItem.isTombstoned() ) {
            final String vaultUuid = mReferencedItem.getVaultB5().mUuid;
            final String itemUuid = mReferencedItem.mUuId;
            mOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent showItem = new Intent( getContext(), ItemActivity.class)
                            .putExtra( "SHOW_ITEM_REQUEST", Enumerations.LaunchTypeEnum.VIEW)
                            .putExtra( "SELECTED_ITEM_UUID", itemUuid)
                            .putExtra( "VAULT_UUID", vaultUuid);
                    ( (Activity) getContext())
                            .startActivityForResult( showItem, 0);
                }
            };
        } else {
            mOnClickListener = null;
        }
    }

    // Returns the cached rich icon of the referenced item with rounded corners, or null if not cached.
    private Drawable getDrawableFromCache( String aUrl) {
        RichIconCache cache = RichIconCache.getInstance( getContext() );
        if ( cache != null ) {
            RoundedDrawable rDrawable = cache .getDrawableFromCache( mReferencedItem.mPrimaryUrl, true );
            if ( rDrawable != null ) {
                // The corner radius comes from a dimension resource and is cast to int, so a
                // fractional size is truncated.
                int cornerRadius = (int) getContext().getResources().getDimension( R.dimen.icon_img_rounded_border_size );
                Bitmap roundedBmp = B5Utils.getRoundedCornerBitmap( rDrawable.getBitmap(), cornerRadius);

                return new BitmapDrawable( getResources(), roundedBmp);
            }
        }

        return null;
    }

    @Override
    public void onRichIconsLoaded() {
        // If the cache still has nothing, the current template icon is kept.
        Drawable richIcon = getDrawableFromCache( mReferencedItem.mPrimaryUrl);
        if ( richIcon != null ) {
            mRowIcon.setImageDrawable( richIcon);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // These are hidden after super.setEnabled, so any visibility that call sets for the label
        // and delimiter is overridden each time.
        mLabelView.setVisibility( View.GONE);
        mLabelDelimiter.setVisibility( View.GONE);
    }

}
