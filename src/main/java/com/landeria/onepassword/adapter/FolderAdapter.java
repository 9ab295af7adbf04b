package com.landeria.onepassword.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.landeria.onepassword.R;
import com.landeria.onepassword.item.Folder;
import com.landeria.onepassword.item.GenericItemBase;

import java.text.MessageFormat;
import java.util.List;

/**
 * Item list in which folders get their own row layout. Every other item is drawn by
 * ItemListAdapter.
 */
public class FolderAdapter extends ItemListAdapter {

    // ------------------------------------------------------------------------
    // CONSTRUCTOR
    // ------------------------------------------------------------------------
    public FolderAdapter(final Context context, final List<?> folders) {
        // This uses the three-argument parent constructor, so isSort stays false and non-folder
        // rows always show the decrypted subtitle.
        super(context, R.layout.folder_record, folders);
    }

    // ------------------------------------------------------------------------
    // IMPLEMENTATION
    // ------------------------------------------------------------------------
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // load the item for the current row
        GenericItemBase item = (GenericItemBase) getItem(position);
        // present Folder specific items in a custom way
        if (item.isFolder()) {
            Folder folder = (Folder) item;
            // set up and bind the ViewHolder
            ViewHolder holder;
            View row = convertView;
            // grab previously loaded row view when we can
            if (row == null) {
                // inflate and bind a new view
                row = mInflater.inflate(R.layout.folder_record, parent, false);
                holder = new ViewHolder();
                holder.bindViews(row);
                // The holder is stored under the same tag key the parent uses, so a recycled row
                // can be read by either path.
                row.setTag(R.id.view_holder, holder);
            } else {
                // re-bind the previous view
                holder = (ViewHolder) row.getTag(R.id.view_holder);
            }
            // set the folder icon
            holder.icon.setImageResource(R.drawable.folder_full);
            // bind the folder name
            holder.primaryText.setText(folder.getDisplayListStrLine1());
            // bind the number of items
            holder.secondaryText.setText(MessageFormat.format(getContext().getResources().getString(R.string.NoOfItems), folder.getNoOfChildren()));

            return row;
        } else {
            // let the parent do the work
            return super.getView(position, convertView, parent);
        }
    }

}
