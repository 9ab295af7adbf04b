/*
 * A list field whose choices are EntityEnum values shown with icons. A tap on the popup button
 * opens a single-choice dialog over an EntityEnumAdapter; the chosen entry's icon and caption go
 * into the view, and its String enum value goes into the ItemProperty. setItemProperty does the
 * reverse: it finds the entry whose string value equals the stored value, ignoring case, and shows
 * its caption and icon. When no value is stored it shows the default entry's caption. Both icon
 * views start with the default entry's icon.
 */
package com.landeria.onepassword.control;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AlertDialog;

import com.landeria.onepassword.R;
import com.landeria.onepassword.adapter.EntityEnumAdapter;
import com.landeria.onepassword.enums.EntityEnum;
import com.landeria.onepassword.item.ItemProperty;

import java.util.List;

/**
 * <p/>
 * Widget consists of main row and LQ_SPINNER details row.
 * If user clicks on LQ_SPINNER's row then LQ_SPINNER dialog is displayed and
 * on selection the row adjusts to display new selected value.
 */
public class ListNodeIconView extends AbstractListNode {

    private ImageView mIconView;
    private ImageView mRowIconView;
    private EntityEnum mDefaultEnumNode;
    /**
     * The dialog's click handler indexes this list by position, so it must be in the same order as
     * the adapter built from it.
     */
    List<? extends EntityEnum> mEnumValues;

    public ListNodeIconView(LinearLayout parentPanel, int titleResId, List<? extends EntityEnum> enumValues, EntityEnum defaultEnumNode, ItemProperty itemProperty) {
        super(parentPanel, itemProperty);

        mIconView = findViewById(R.id.rowIcon);
        mIconView.setImageResource(defaultEnumNode.getIconResId());
        mIconView.setVisibility(VISIBLE);

        mRowIconView = findViewById(R.id.rowIconView);
        mRowIconView.setImageResource(defaultEnumNode.getIconResId());
        mRowIconView.setVisibility(VISIBLE);

        mEnumValues = enumValues;
        mDefaultEnumNode = defaultEnumNode;
        // The adapter must exist before setItemProperty below, which scans it for the stored
        // value.
        mAdapter = new EntityEnumAdapter<>(mContext, mEnumValues, false);
        // The listener captures mIconView, so a choice from the dialog updates that icon view.
        mPopupBtn.setOnClickListener(getOnClickListener(mIconView, titleResId, mEnumValues));
        setItemProperty(itemProperty); //must set mDataView/mLabelView values
    }

    @Override
    public AbstractNode setItemProperty(ItemProperty itemProperty) {
        super.setItemProperty(itemProperty);
        // If the property has neither a label nor a label resource, the label keeps whatever text
        // it already had.
        if (mLabelView != null) {
            if (!TextUtils.isEmpty(itemProperty.getLabel())) { //priority to LABEL
                mLabelView.setText(itemProperty.getLabel());
            } else if (itemProperty.getLabelResId() > 0) { //lastly, use LABEL_RES_ID
                mLabelView.setText(mContext.getString(itemProperty.getLabelResId()));
            }
        }

        if (itemProperty.hasValue()) {
            // For example, a stored "visa" matches an entry whose enum value is "Visa". Entries
            // with non-String enum values never match, and with no match the caption and icons
            // stay unchanged.
            for (int i = 0; i < mAdapter.getCount(); i++) {
                EntityEnum item = (EntityEnum) mAdapter.getItem(i);
                Object value = item.getEnumValue();
                if (value instanceof String) {
                    if (itemProperty.getValue().equalsIgnoreCase((String) value)) {
                        String caption = item.getLocalizedString();
                        @DrawableRes int iconResId = item.getIconResId();

                        mDataView.setText(caption);
                        mDataCpyView.setText(caption);
                        //update icon
                        mIconView.setImageResource(iconResId);
                        mRowIconView.setImageResource(iconResId);
                        break;
                    }
                }
            }
        } else if (mDefaultEnumNode != null) {
            // Only the caption falls back to the default entry; the icons keep whatever they last
            // showed, the default icon set in the constructor unless changed since.
            mDataView.setText(mDefaultEnumNode.getCaptionResId()); //set DEFAULT value
            mDataCpyView.setText(mDefaultEnumNode.getCaptionResId()); //set DEFAULT value
        }
        return this;
    }

    private View.OnClickListener getOnClickListener(final ImageView iconView, final int titleResId, final List<? extends EntityEnum> enumValues) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Taps on a disabled node are ignored, with no dialog.
                if (!isEnabled()) {
                    return;
                }
                mPopupBtn.setFocusable(true);
                mPopupBtn.requestFocus();
                //ensures initially item is selected
                int checkedItem = 0;
                // Preselects the default entry's row, found by identity, so the dialog opens on
                // the default rather than the current value. If the default is missing or not in
                // the adapter, row 0 is checked.
                if (mDefaultEnumNode != null) {
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        EntityEnum item = (EntityEnum) mAdapter.getItem(i);
                        if (item == mDefaultEnumNode) {
                            checkedItem = i;
                            break;
                        }
                    }
                }

                new AlertDialog.Builder(mContext)
                        .setSingleChoiceItems(mAdapter, checkedItem, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int position) {
                                // Reads from enumValues rather than the adapter, which relies on
                                // both having the same order.
                                EntityEnum item = enumValues.get(position);

                                iconView.setImageResource(item.getIconResId()); //set selected display icon in view
                                mDataView.setText(item.getCaptionResId());

                                if (mItemProperty != null) {
                                    // A non-String enum value leaves the property's stored value
                                    // unchanged, though the view already shows the new choice.
                                    Object value = item.getEnumValue();
                                    if (value instanceof String) {
                                        mItemProperty.setValue((String) value);
                                    }
                                }

                                mPopupBtn.clearFocus();
                                moveFocusToNextControl();
                                // Closing the dialog here makes a single tap both select and
                                // dismiss.
                                dialog.cancel();
                            }
                        }).setTitle(titleResId).show(); //display title for content of dialog
            }
        };
    }
}
