/*
 * Shows a list of KeyValuePair entries as single text rows, displaying each pair's value. The
 * constructor sorts the given list in place, so the caller's list is reordered too. getItem and
 * getView then use that sorted order.
 */
package com.landeria.onepassword.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.control.KeyValuePair;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SimpleListAdapter extends BaseAdapter
{
    List<KeyValuePair> mValues = new ArrayList<>();
    LayoutInflater     mInflater;

    public SimpleListAdapter(Context context, List<KeyValuePair> aValues)
    {
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        mInflater = ((Activity) context).getLayoutInflater();
        mValues = aValues;

        // sort in the alphabetical order
        Collections.sort(mValues, new Comparator<KeyValuePair>()
        {
            // Fetched once when the comparator is created and reused for every comparison in the
            // sort.
            final Collator mCollator = OnePassApp.getCollatorDefault();

            @Override
            public int compare(KeyValuePair left, KeyValuePair right)
            {
                String lTitle = left.getValue();
                String rTitle = right.getValue();
                // A value of "None" (any case) is ordered first and "Other" last; everything else,
                // with a null value taken as empty, uses the app's default collator.
                int lRank = rank(lTitle);
                int rRank = rank(rTitle);
                if (lRank != rRank)
                    return lRank - rRank;

                return mCollator.compare(TextUtils.isEmpty(lTitle) ? "" : lTitle,
                                         TextUtils.isEmpty(rTitle) ? "" : rTitle);
            }

            private int rank(String title)
            {
                if ("None".equalsIgnoreCase(title))
                    return 0;
                return "Other".equalsIgnoreCase(title) ? 2 : 1;
            }
        });
    }

    @Override
    public int getCount()
    {
        return mValues.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mValues.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /*
     * View management
     */

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;

        if (convertView == null)
            view = mInflater.inflate(R.layout.popup_item_row, parent, false);
        else
            view = convertView;

        KeyValuePair item = mValues.get(position);

        // Hidden on every bind, recycled rows included, since this list never shows an icon.
        view.findViewById(R.id.rowIcon).setVisibility(View.GONE);

        TextView textView = (TextView) view.findViewById(R.id.line1);
        // Row text is the value only; the key is available through getItem.
        textView.setText(item.getValue());

        return view;
    }
}
