/*
 * Shows GenericItemBase items for filling, optionally preceded by a "save new login" prompt row at
 * position 0. That prompt shifts every item down by one, and getCount, getItem and getView all
 * apply the same offset. getView reuses rows through a ViewHolder kept in the view tag. It rebinds
 * every visible part on each call, so a recycled row carries nothing over from its previous item.
 * The item and detail click listeners come from the two setters. They are read when a row is bound
 * and again when it is clicked.
 */
package com.landeria.onepassword.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.RichIconCache;
import com.landeria.onepassword.support.RoundedDrawable;

import java.util.List;

/**
 * This class is an adapter for generic item list view.
 */
public class FillingItemListAdapter extends BaseAdapter {

    /*
     * Interface for click filled list item events.
     */
    public interface OnItemClickListener {
        /**
         * Receives the item behind a tapped row.
         */
        void onClick(GenericItemBase item);
    }

    /*
     * Interface for click filled list item detail icon events.
     */
    public interface OnItemDetailClickListener {
        /**
         * Receives the tapped item's UUID and its vault, rather than the item itself.
         */
        void onClickDetail(String itemUUID, VaultB5 vaultB5);
    }

    // ------------------------------------------------------------------------
    // DATA MEMBERS
    // ------------------------------------------------------------------------
    private LayoutInflater mInflater;
    private Context mContext;
    private List<GenericItemBase> mItems;
    /**
     * When true, adapter position 0 is the prompt row and item i sits at position i + 1.
     */
    private boolean mShowSaveAsNewItemRow;
    /**
     * The layout must contain every view id that getView looks up for the ViewHolder.
     */
    private int mResLayoutId;
    private OnItemClickListener mListener;
    private OnItemDetailClickListener mDetailListener;

    // ------------------------------------------------------------------------
    // CONSTRUCTOR
    // ------------------------------------------------------------------------
    public FillingItemListAdapter(Context context, int layoutId, List<GenericItemBase> items,
                                  boolean showSaveAsNewItemRow) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mResLayoutId = layoutId;
        mItems = items;
        mShowSaveAsNewItemRow = showSaveAsNewItemRow;
    }

    public FillingItemListAdapter(Context context, List<GenericItemBase> items, boolean showSaveAsNewItemRow) {
        // Uses the default filling row layout.
        this(context, R.layout.filling_item_list_record, items, showSaveAsNewItemRow);
    }


    // ------------------------------------------------------------------------
    // PUBLIC API
    // ------------------------------------------------------------------------
    public void setOnItemClickListener(OnItemClickListener listener) {
        // A row bound while no listener was set stays non-clickable until getView binds it again.
        mListener = listener;
    }

    public void setOnClickDetailListener(OnItemDetailClickListener detailListener) {
        mDetailListener = detailListener;
    }

    // ------------------------------------------------------------------------
    // IMPLEMENTATION
    // ------------------------------------------------------------------------
    @Override
    public int getCount() {
        // Three items with the prompt row enabled give a count of 4.
        return (mShowSaveAsNewItemRow) ? mItems.size() + 1 : mItems.size();
    }

    @Override
    public GenericItemBase getItem(int position) {
        if (mShowSaveAsNewItemRow) {
            position -= 1;
        }
        // With the prompt row enabled, position 0 maps to -1 and returns null, and position 1 maps
        // to the first item.
        return (position >= 0) ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(mResLayoutId, null);

            holder = new ViewHolder();
            holder.iconView = convertView.findViewById(R.id.rich_icon);
            holder.favoriteView = convertView.findViewById(R.id.favorite_icon);
            // Keeps the layout's own favorite drawable so it can be restored after a row has shown
            // the frozen-vault snowflake.
            holder.favoriteIcon = holder.favoriteView.getDrawable();
            holder.detailView = convertView.findViewById(R.id.detail_icon);
            holder.titleView = convertView.findViewById(R.id.title);
            holder.subtitleView = convertView.findViewById(R.id.subtitle);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // create new item row
        if (position == 0 && mShowSaveAsNewItemRow) {
            // The prompt row hides the subtitle, favorite and detail views and gets no click
            // handler from this adapter. Item rows set all of these again, which undoes the hiding
            // when a row is recycled.
            holder.titleView.setText(R.string.autofill_save_new_login_prompt);

            Drawable icon = ContextCompat.getDrawable(mContext, R.drawable.autofill_create_new_item);
            holder.iconView.setImageDrawable(icon);

            holder.subtitleView.setVisibility(View.GONE);
            holder.favoriteView.setVisibility(View.GONE);
            holder.detailView.setVisibility(View.GONE);
            convertView.setOnClickListener(null);
            convertView.setClickable(false);
        } else {
            // A standard item row
            final GenericItemBase item = getItem(position);
            holder.titleView.setText(item.getDisplayListStrLine1());

            // Secure notes never show a subtitle.
            if (item.isSecureNote() || TextUtils.isEmpty(item.mSubtitle) || TextUtils.isEmpty(item.getSubtitleDecrypted())) {
                // An item needs both a raw subtitle and a non-empty decrypted subtitle for the
                // subtitle line to show.
                holder.subtitleView.setVisibility(View.GONE);
            } else {
                holder.subtitleView.setText(item.getSubtitleDecrypted());
                holder.subtitleView.setVisibility(View.VISIBLE);
            }
            item.getItemNameResId();

            // Display item icon
            if (item.getTemplate() == null) {
                // Template items show the template's bitmap, and other items show their type icon
                // resource.
                holder.iconView.setImageResource(item.getIconResId());
            } else {
                holder.iconView.setImageBitmap(item.getTemplate().getIconBitmap());
            }

            // Display cached rich icon if enabled
            if (item.isWebForm() && !TextUtils.isEmpty(item.mPrimaryUrl) && MyPreferencesMgr.useRichIcons(mContext)) {
                // The rich icon replaces the type or template icon only when the cache holds a
                // drawable for the primary URL; otherwise the earlier icon stays.
                RichIconCache cache = RichIconCache.getInstance(mContext);
                if (cache != null) {
                    RoundedDrawable draw = cache.getDrawableFromCache(item.mPrimaryUrl, true);
                    if (draw != null) {
                        holder.iconView.setImageDrawable(draw);
                    }
                }
            }

            VaultB5 vaultB5 = item.getVaultB5();
            // An item whose vault's parent is frozen shows a snowflake in the favorite slot,
            // whatever its favorite state.
            if (vaultB5 != null && vaultB5.getParent().isFrozen()) {
                holder.favoriteView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_snowflake));
                holder.favoriteView.setVisibility(View.VISIBLE);
            } else {
                // Restores the saved favorite drawable, which a previous item on this recycled row
                // may have replaced with the snowflake.
                holder.favoriteView.setImageDrawable(holder.favoriteIcon);
                holder.favoriteView.setVisibility(item.isFavorite() ? View.VISIBLE : View.GONE);
            }

            if (mListener == null) {
                convertView.setOnClickListener(null);
                convertView.setClickable(false);
            } else {
                // The listener is checked again at click time, so clearing it with
                // setOnItemClickListener(null) takes effect even for rows already bound.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onClick(item);
                        }
                    }
                });
            }

            if (mDetailListener == null) {
                holder.detailView.setVisibility(View.GONE);
            } else {
                // The detail icon is shown only when a detail listener is set, and its handler
                // re-reads that listener when tapped.
                holder.detailView.setVisibility(View.VISIBLE);
                holder.detailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mDetailListener != null) {
                            // The vault is read from the item at tap time, not at bind time.
                            mDetailListener.onClickDetail(item.mUuId, item.getVaultB5());
                        }
                    }
                });
            }
        }

        return convertView;
    }

    // ------------------------------------------------------------------------
    // VIEW HOLDER
    // ------------------------------------------------------------------------
    private class ViewHolder {
        public ImageView iconView;
        public ImageView favoriteView;
        public Drawable favoriteIcon;
        public ImageView detailView;
        public TextView titleView;
        public TextView subtitleView;
    }

}
