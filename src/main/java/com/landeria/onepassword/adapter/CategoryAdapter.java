/*
 * Builds one list row per Category, showing its name, an item-count badge and an icon. The badge's
 * background and text colour switch to a highlighted style when the category reports compromised
 * logins. The icon is chosen in a fixed order: the archive icon, then the category's own bitmap,
 * then a template-based icon, then the category's resource icon, with the all-items icon as the
 * last fallback.
 */
package com.landeria.onepassword.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.landeria.onepassword.R;
import com.landeria.onepassword.item.Category;

import java.util.ArrayList;

public class CategoryAdapter extends ArrayAdapter<Category> {

    // ------------------------------------------------------------------------
    // CONSTRUCTOR
    // ------------------------------------------------------------------------
    public CategoryAdapter(final Context context, final ArrayList<Category> categories) {
        // The layout id is passed to ArrayAdapter, but getView below inflates the same layout
        // itself.
        super(context, R.layout.category_record, categories);
    }

    // ------------------------------------------------------------------------
    // IMPLEMENTATION
    // ------------------------------------------------------------------------
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // grab previously loaded row view when we can
        View row = convertView;
        // inflate a new view when the row view does not previously exist
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.category_record, null);
        }
        // load the category for the current row
        Category category = getItem(position);
        // The bitmap is read up front but only consulted for non-archive categories.
        Bitmap bIcon = category.getIconBitmap();
        // load the icon, category name, and number of items
        TextView categoryText = row.findViewById(R.id.categoryText);
        TextView countText = row.findViewById(R.id.countText);
        ImageView categoryIcon = row.findViewById(R.id.categoryIcon);
        categoryText.setText(category.getCategoryName());
        // set the background, text color, and text for the item count
        countText.setBackground(ContextCompat.getDrawable(getContext(), category.isCompromisedLogins() ? R.drawable.badge_round_background : R.drawable.item_count_drawable));
        countText.setTextColor(ContextCompat.getColor(getContext(), category.isCompromisedLogins() ? R.color.white : R.color.list_item_category_record_count_text));
        // The count is formatted into the NoOfItemsCategories string resource with String.format.
        countText.setText(String.format(getContext().getResources().getString(R.string.NoOfItemsCategories), category.getNoOfItems()));

        // Archive wins over any bitmap or template, so an archive category always shows
        // type_archive.
        if (category.isArchive()) {
            categoryIcon.setImageResource(R.drawable.type_archive);
        } else {
            if (bIcon != null) {
                categoryIcon.setImageBitmap(bIcon);
            } else {
                if (category.getTemplate() != null) {
                    // Template categories use their generic item's icon when one is attached,
                    // otherwise the generic template icon.
                    int icon = (category.getGenericItem() != null) ? category.getGenericItem().getIconResId() : R.drawable.generic_template;
                    categoryIcon.setImageResource(icon);
                } else {
                    int icon = category.getIconResId();
                    // A non-positive resource id counts as unset, so an id of 0 falls back to
                    // type_all_items.
                    categoryIcon.setImageResource((icon > 0) ? icon : R.drawable.type_all_items);
                }
            }
        }

        return row;
    }

}
