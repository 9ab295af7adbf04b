/*
 * A list field of string choices, where each choice is a KeyValuePair: the key is what is stored
 * and the value is the caption shown. A tap opens a single-choice dialog. The chosen caption goes
 * into both text views, and the key, with the Country_ and CCard_ prefixes removed, goes into the
 * ItemProperty. setItemProperty does the reverse, matching the stored value against the keys while
 * ignoring case. When the choices are given as resource names, the captions come from string
 * resources and are sorted with None first and Other last.
 */
package com.landeria.onepassword.control;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.landeria.onepassword.adapter.SimpleListAdapter;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.ItemProperty;
import com.landeria.onepassword.support.LogUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <p/>
 * Widget consists of main row and LQ_SPINNER details row.
 * If user clicks on LQ_SPINNER's row then LQ_SPINNER dialog is displayed and
 * on selection the row adjusts to display new selected value.
 */
public class ListNodeView extends AbstractListNode {

    /**
     * Runs the private constructor first, then applies defaults only when the property is empty.
     * isDefaultValueFound shows the default key's caption if present; otherwise the
     * recDefaultResId text is shown. The && short-circuits, so the lookup and its text changes
     * happen only when there is no value.
     */
    public ListNodeView(LinearLayout parentPanel, int labelResId, List<String> labelValues, String defaultLabel, int recDefaultResId, ItemProperty itemProperty) {
        this(parentPanel, labelResId, labelValues, defaultLabel, itemProperty);
        if (!itemProperty.hasValue() && !isDefaultValueFound(defaultLabel)) { //assign DEFAULT value
            mDataCpyView.setText(recDefaultResId);
            mDataView.setText(recDefaultResId);
        }
    }

    /**
     * Takes ready-made pairs, keeps their order and uses the hint string as the dialog title.
     */
    public ListNodeView(LinearLayout parentPanel, String labelHint, List<KeyValuePair> labelValues, String defaultLabel, ItemProperty itemProperty) {
        super(parentPanel, itemProperty);

        mAdapter = new SimpleListAdapter(mContext, labelValues);
        mPopupBtn.setOnClickListener(getOnClickListener(labelHint, defaultLabel));
        mDataView.setHint(labelHint); //set hint to node title
        setItemProperty(itemProperty); //must set mDataView/mLabelView values
    }

    /**
     * Writes the first key that matches defaultLabel, ignoring case, into both views as a side
     * effect and reports whether one was found.
     */
    private boolean isDefaultValueFound(String defaultLabel) {
        boolean isFound = false;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            KeyValuePair item = (KeyValuePair) mAdapter.getItem(i);
            if (item.getKey().equalsIgnoreCase(defaultLabel)) {
                String value = item.getValue();

                mDataCpyView.setText(value); //set DEFAULT value
                mDataView.setText(value);
                isFound = true;
                break;
            }
        }
        return isFound;
    }

    /**
     * Turns resource names into captioned pairs, sorted, and resolves the hint resource to a
     * string for the dialog title.
     */
    private ListNodeView(LinearLayout parentPanel, int labelHintResId, List<String> labelValues, String defaultLabel, ItemProperty itemProperty) {
        super(parentPanel, itemProperty);

        mAdapter = new SimpleListAdapter(mContext, getKeyValuePairs(labelValues));
        mPopupBtn.setOnClickListener(getOnClickListener(mContext.getString(labelHintResId), defaultLabel));
        mDataView.setHint(labelHintResId); //set hint to node title
        setItemProperty(itemProperty); //must set mDataView/mLabelView values
    }

    @Override
    public AbstractNode setItemProperty(ItemProperty itemProperty) {
        super.setItemProperty(itemProperty);
        if (mLabelView != null) {
            if (itemProperty.getLabelResId() > 0) { //priority to LABEL_RES_ID
                // Captions from a label resource are shown in lower case, while a literal label is
                // shown as given.
                mLabelView.setText(mContext.getString(itemProperty.getLabelResId()).toLowerCase());
            } else if (!TextUtils.isEmpty(itemProperty.getLabel())) { //lastly, use LABEL
                mLabelView.setText(itemProperty.getLabel());
            }
        }

        if (itemProperty.hasValue()) {
            String value = itemProperty.getValue();

            // Country values are stored without their prefix, so it is added back to match the
            // keys; for example, "US" becomes "Country_US".
            if (itemProperty.getType() == Enumerations.ItemPropertyTypeEnum.COUNTRY && !value.startsWith("Country_")) {
                value = "Country_" + value;
            }

            //look for match
            //noinspection ForLoopReplaceableByForEach
            for (int i = 0; i < mAdapter.getCount(); i++) {
                KeyValuePair next = (KeyValuePair) mAdapter.getItem(i);
                // The second test lets a stored value without the prefix, such as "Visa", match a
                // key like "CCard_Visa". With no match, the views keep their text.
                if (value.equalsIgnoreCase(next.getKey()) || value.equalsIgnoreCase(next.getKey().replace("CCard_", ""))) { //perform case-insensitive
                    String caption = next.getValue();
                    mDataCpyView.setText(caption);
                    mDataView.setText(caption);
                    break;
                }
            }
        }
        return this;
    }

    private View.OnClickListener getOnClickListener(final String labelHint, final String defaultLabel) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!isEnabled()) {
                    return;
                }
                mPopupBtn.requestFocus();
                mPopupBtn.requestFocusFromTouch();
                //ensures initially item is selected
                int checkedItem = 0;
                // The preselected row follows defaultLabel, not the value currently shown; it is
                // row 0 when the label is empty or absent.
                if (!TextUtils.isEmpty(defaultLabel)) {
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        KeyValuePair item = (KeyValuePair) mAdapter.getItem(i);
                        if (item.getKey().equalsIgnoreCase(defaultLabel)) {
                            checkedItem = i;
                            break;
                        }
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setSingleChoiceItems(mAdapter, checkedItem, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                        KeyValuePair item = (KeyValuePair) mAdapter.getItem(position);
                        String caption = item.getValue();

                        mDataCpyView.setText(caption); //set selected display label in view
                        mDataView.setText(caption);

                        if (mItemProperty != null) {
                            // Strips both prefixes before storing, so the key "Country_US" is
                            // saved as "US"; setItemProperty restores the country prefix when
                            // matching.
                            mItemProperty.setValue(item.getKey().replace("Country_", "").replace("CCard_", ""));
                        }
                        moveFocusToNextControl();
                        dialog.cancel();
                    }
                });
                // A null or empty hint gives a dialog with no title.
                if (!TextUtils.isEmpty(labelHint)) {
                    builder.setTitle(labelHint); //display title for content of dialog
                }
                builder.show();
            }
        };
    }

    private List<KeyValuePair> getKeyValuePairs(List<String> labelValues) {
        List<KeyValuePair> keyValuePairs = new ArrayList<>();
        String packageName = mContext.getPackageName();
        for (String next : labelValues) {
            String caption;
            try {
                // getIdentifier returns 0 for a missing name, and getString(0) throws, so the
                // catch falls back to showing the raw name as its caption.
                int resId = mContext.getResources().getIdentifier(next, "string", packageName);
                caption = mContext.getString(resId);
            } catch (Exception e) {
                LogUtils.logMsg("--not found resource for:" + next);
                caption = next;
            }
            keyValuePairs.add(new KeyValuePair(next, caption));
        }
        // Sorts by caption with the default collator. "Other" sorts last and "None" first; other
        // captions, empty ones included, are ordered by the collator.
        Collections.sort(keyValuePairs, new Comparator<KeyValuePair>() {
            // One collator instance serves every comparison in this sort, so the captions are
            // ordered by the app's default collation.
            final Collator mCollator = OnePassApp.getCollatorDefault();

            public int compare(KeyValuePair pair1, KeyValuePair pair2) {
                // Null captions compare as empty strings, and so get rank 0.
                String left = pair1.getValue() == null ? "" : pair1.getValue();
                String right = pair2.getValue() == null ? "" : pair2.getValue();
                //place at end
                int rankDiff = getSortRank(left) - getSortRank(right);
                if (rankDiff != 0) {
                    return rankDiff;
                }
                return mCollator.compare(left, right);
            }
        });
        return keyValuePairs;

    }

    /**
     * Only "None" and "Other", in any case, get a nonzero rank.
     */
    private static int getSortRank(String caption) {
        if (caption.equalsIgnoreCase("None")) {
            return -1;
        } else if (caption.equalsIgnoreCase("Other")) {
            return 1;
        }
        return 0;
    }
}
