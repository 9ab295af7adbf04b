/*
 * Adapts a list of EntityEnum values into popup rows of icon and caption. The constructor fills in
 * any missing captions from string or plural resources and stores them on each value with
 * setLocalizedString, so later reads and the optional sort use those cached captions. When sorting
 * is requested, the caller's list is reordered in place by sort ranking, then by caption. getView
 * reads values straight from that list by position.
 */
package com.landeria.onepassword.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.dataobj.Template;
import com.landeria.onepassword.enums.EntityEnum;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A basic adapter for popups data.
 */
public class EntityEnumAdapter<T extends EntityEnum> extends BaseAdapter {

    /**
     * Holds the caller's list itself, so the constructor's sort also reorders it for the caller.
     */
    final List<T> mValues;
    final LayoutInflater mInflater;

    // ------------------------------------------------------------------------
    // CONSTRUCTOR
    // ------------------------------------------------------------------------
    /**
     * The values are shown in the order given.
     */
    public EntityEnumAdapter(Context context, List<T> values) {
        this(context, values, false);
    }

    public EntityEnumAdapter(Context context, List<T> values, boolean isSorted) {
        mValues = values;
        // The context must be an Activity, or this cast throws ClassCastException.
        mInflater = ((Activity) context).getLayoutInflater();
        for (T ee : mValues) {
            // Template values and values that already have a caption are left alone. Plural
            // captions are resolved for quantity 1 with 1 as the format argument.
            if (!(ee instanceof Template) && TextUtils.isEmpty(ee.getLocalizedString())) {
                String caption = ee.usePluralsForCaptionId() ?
                        context.getResources().getQuantityString(ee.getCaptionResId(), 1, 1)
                        : context.getString(ee.getCaptionResId());
                ee.setLocalizedString(caption);
            }
        }

        if (isSorted) {
            // Collections.sort is stable, so values whose captions compare equal keep their
            // original relative order.
            Collections.sort(mValues, new Comparator<T>() {
                @Override
                public int compare(T ee1, T ee2) {
                    // A lower ranking sorts first: rankings 2 and 5 give -3, placing the first
                    // value ahead.
                    int result = ee1.getSortRanking() - ee2.getSortRanking();
                    if (result == 0) {
                        String c1 = ee1.getLocalizedString();
                        String c2 = ee2.getLocalizedString();
                        // If either caption is empty the pair counts as a tie, leaving their order
                        // to the ranking alone.
                        if (TextUtils.isEmpty(c1) || TextUtils.isEmpty(c2)) {
                            result = 0;
                        } else {
                            result = c1.compareToIgnoreCase(c2);
                        }
                    }
                    return result;
                }
            });
        }

    }

    // ------------------------------------------------------------------------
    // IMPLEMENTATION
    // ------------------------------------------------------------------------
    @Override
    public int getCount() {
        return mValues.size();
    }

    @Override
    public T getItem(int position) {
        return mValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;

        row = convertView;
        if (convertView == null) {
            // Inflating against the parent without attaching keeps the row's layout parameters.
            row = mInflater.inflate(R.layout.popup_item_row, parent, false);
        }

        EntityEnum value = mValues.get(position);

        ImageView icon = row.findViewById(R.id.rowIcon);
        // A bitmap icon takes precedence over the resource icon.
        if (value.getIconBitmap() == null) {
            icon.setImageResource(value.getIconResId());
        } else {
            icon.setImageBitmap(value.getIconBitmap());
        }

        TextView tv = row.findViewById(R.id.line1);
        tv.setText(value.getLocalizedString());

        return row;
    }

}
