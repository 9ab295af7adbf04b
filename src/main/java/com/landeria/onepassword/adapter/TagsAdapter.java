/*
 * Binds TagNode objects to rows of the category_record layout, showing the tag icon, the tag text
 * and, when positive, the tag's item count across all vaults formatted through a string resource.
 */
package com.landeria.onepassword.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.control.TagNode;

import java.util.List;

public class TagsAdapter extends ArrayAdapter<TagNode> {
    protected LayoutInflater mInflater;

    public TagsAdapter(Context context, List<TagNode> tagNodes) {
        super(context, R.layout.category_record, tagNodes);
        mInflater = LayoutInflater.from(getContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.category_record, null);
        }

        TagNode tagNode = getItem(position);
        ((ImageView) convertView.findViewById(R.id.categoryIcon)).setImageResource(R.drawable.type_tag);
        ((TextView) convertView.findViewById(R.id.categoryText)).setText(tagNode.getTag());
        TextView countText = convertView.findViewById(R.id.countText);
        int count = tagNode.getNoOfItemsAllVaults();

        // Zero or negative counts hide the count with INVISIBLE rather than GONE, so it still
        // takes its space; both branches set visibility because a recycled row may carry another
        // tag's state.
        if(count > 0) {
            countText.setVisibility(View.VISIBLE);
            String value = getContext().getResources().getString(R.string.NoOfItemsCategories);
            countText.setText(String.format(value, count));
        } else {
            countText.setVisibility(View.INVISIBLE);
        }

        // The row carries its TagNode as its view tag so that code handling the row can read it
        // back.
        convertView.setTag(tagNode);

        return convertView;
    }
}
