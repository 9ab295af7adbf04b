/*
 * Renders GenericItemBase items, stored as Objects and cast in getView, as rows with a title, an
 * optional subtitle, an icon and a favorite or frozen marker. When the adapter is created as
 * sorted, the subtitle reflects the user's current sort preference. That can be a modification or
 * creation time, or the website host; otherwise it is the decrypted subtitle. The icon comes from
 * the template bitmap or the item's type icon, and for web forms loadRichIcon can replace it with
 * a cached rich icon. Rows are recycled through a ViewHolder kept under the R.id.view_holder tag,
 * which FolderAdapter also reuses with mInflater. Each row also stores its item under the
 * R.id.item_record tag.
 */
package com.landeria.onepassword.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.RichIconCache;
import com.landeria.onepassword.support.RoundedDrawable;
import com.landeria.onepassword.support.Utils;

import java.util.List;

public class ItemListAdapter extends ArrayAdapter<Object> {

    // ------------------------------------------------------------------------
    // ViewHolder and binding
    // ------------------------------------------------------------------------
    protected class ViewHolder {
        /**
         * Holds the favorite or frozen marker, the item icon, and the title and subtitle text
         * views.
         */
        ImageView favoriteIcon;
        ImageView icon;
        TextView primaryText;
        TextView secondaryText;

        /**
         * Looks up child ids that item_list_record and folder_record must both provide, since
         * FolderAdapter binds its own layout through this method too.
         */
        public void bindViews(final View view) {
            this.favoriteIcon = view.findViewById(R.id.favoriteIcon);
            this.icon = view.findViewById(R.id.recordViewIcon);
            this.primaryText = view.findViewById(R.id.recordLine1);
            this.secondaryText = view.findViewById(R.id.recordLine2);
        }
    }

    // ------------------------------------------------------------------------
    // DATA MEMBERS
    // ------------------------------------------------------------------------
    protected LayoutInflater mInflater;
    /**
     * Only the three-argument constructor sets this; the layout-id constructor leaves it false, so
     * subtitles are not replaced by sort details.
     */
    protected boolean isSort;

    // ------------------------------------------------------------------------
    // CONSTRUCTOR
    // ------------------------------------------------------------------------
    public ItemListAdapter(final Context context, final List items, boolean sort) {
        // Uses the default item row layout and records whether sort details should replace the
        // subtitle.
        this(context, R.layout.item_list_record, items);
        isSort = sort;
    }

    /**
     * getView in this class always inflates R.layout.item_list_record, whatever id is passed here.
     */
    public ItemListAdapter(final Context context, final int viewResourceId, final List items) {
        super(context, viewResourceId, items);
        this.mInflater = LayoutInflater.from(getContext());
    }

    // ------------------------------------------------------------------------
    // IMPLEMENTATION
    // ------------------------------------------------------------------------
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        // grab previously loaded row view when we can
        if (convertView == null) {
            // inflate a new view when the row view does not previously exist
            row = mInflater.inflate(R.layout.item_list_record, parent, false);
            // set up the binding for the ViewHolder
            holder = new ViewHolder();
            holder.bindViews(row);
            // The holder is tagged by id so the item can share the same row under
            // R.id.item_record.
            row.setTag(R.id.view_holder, holder);
        } else {
            // re-bind the previous view
            holder = (ViewHolder) row.getTag(R.id.view_holder);
        }

        // load the item for the current row
        final GenericItemBase item = (GenericItemBase) getItem(position);
        // save the item in the row tag
        row.setTag(R.id.item_record, item);
        // the primary text is the item's display title
        holder.primaryText.setText(item.getDisplayListStrLine1());
        // The sort preference is read on every bind, so rows follow a changed preference once they
        // are rebound.
        Enumerations.SortingType sortType = MyPreferencesMgr.getItemListSortingType(getContext());
        String subtitle = item.getSubtitleDecrypted();
        if (isSort) {
            switch (sortType) {
                case DATE_MODIFIED:
                    // The stored time is multiplied by 1000 before formatting, so 1,500 becomes
                    // 1,500,000 milliseconds.
                    subtitle = Utils.getSystemLocaleFormattedDateTime(item.mUpdatedDate * 1000L);
                    break;
                case DATE_CREATED:
                    subtitle = Utils.getSystemLocaleFormattedDateTime(item.mCreatedDate * 1000L);
                    break;
                case WEBSITE:
                    String host = item.getPrimaryUrlHostForDisplay();
                    // An item without a host shows the empty_website string wrapped in angle
                    // brackets.
                    subtitle = TextUtils.isEmpty(host) ? "<" + getContext().getString(R.string.empty_website) + ">" : host;
                    break;
                // Other sort types keep the decrypted subtitle.
                default:
                    break;
            }
        }
        // show the secondary text only when there is something to show
        if (!TextUtils.isEmpty(subtitle)) {
            holder.secondaryText.setVisibility(View.VISIBLE);
            holder.secondaryText.setText(subtitle);
        } else {
            holder.secondaryText.setVisibility(View.GONE);
        }

        // use the template icon when available, otherwise the item type icon
        if (item.getTemplate() == null) {
            item.getItemNameResId();
            holder.icon.setImageResource(item.getIconResId());
        } else {
            Bitmap bIcon = item.getTemplate().getIconBitmap();
            if (bIcon != null) {
                holder.icon.setImageBitmap(bIcon);
            } else {
                item.getItemNameResId();
                // A template without a bitmap falls back to the item's icon when it is positive,
                // else to generic_template.
                holder.icon.setImageResource((item.getIconResId() > 0) ? item.getIconResId() : R.drawable.generic_template);
            }
        }

        // If rich icons are enabled, we process the item and display a rich icon
        if ( item.isWebForm() ) {
            // This runs after the icon is set, so a cached rich icon overrides it.
            loadRichIcon( item, holder.icon );
        }

        VaultB5 vaultB5 = item.getVaultB5();
        // items in a frozen vault show a snowflake instead of the favorite icon
        if ( vaultB5 != null && vaultB5.getParent().isFrozen()) {
            // An item in a frozen vault shows a snowflake in the favorite slot regardless of its
            // favorite flag.
            holder.favoriteIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_snowflake));
            holder.favoriteIcon.setVisibility(View.VISIBLE);
        } else {
            // reset the drawable in case a recycled row showed the snowflake
            holder.favoriteIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_favorite_mini));
            // Outside a frozen vault, the marker shows only for favorites.
            holder.favoriteIcon.setVisibility(item.isFavorite() ? View.VISIBLE : View.GONE);
        }
        return row;
    }

    private void loadRichIcon(GenericItemBase item, ImageView iconView) {

        // Needs a non-empty primary URL and the rich-icon preference turned on.
        if (!TextUtils.isEmpty(item.mPrimaryUrl) && MyPreferencesMgr.useRichIcons(getContext())) {
            RichIconCache cache = RichIconCache.getInstance(getContext());
            if (cache != null) {
                // On a cache miss the icon already set on the view is left as is.
                RoundedDrawable draw = cache.getDrawableFromCache(item.mPrimaryUrl, true);
                if (draw != null) {
                    iconView.setImageDrawable(draw);
                }
            }
        }
    }

    @Override
    public long getItemId(final int position) {
        // The position serves as the id, so ids are not stable across data changes.
        return position;
    }

}
