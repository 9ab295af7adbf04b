/*
 * Edits an item's tag set as Material chips in a ChipGroup whose last child is the add-tag view.
 * Chips are always inserted before that view, and the loops and removals skip it. The constructor
 * builds read-only chips. setEnabled switches the margin, the add view, and the close icons and
 * clickability of the chips, and registers the control with ItemActivity when enabled. setTags
 * replaces both the backing set and the chips, and the new chips get close icons. Checking a chip
 * reveals its remove icon; tapping that icon deletes both the chip and the tag.
 */
package com.landeria.onepassword.control;

import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ItemActivity;
import com.landeria.onepassword.item.ItemPropertyTags;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.ripple.RippleUtils;

import java.util.Set;

public class TagsControl extends AbstractNode
{
    private ChipGroup          mChipGroup;
    private TextView           mAddTagView;
    private ItemPropertyTags   mItemPropertyTags;
    /**
     * A standalone chip drawable used as the background of the add-tag view and recoloured by
     * updateAddTagViewState.
     */
    private ChipDrawable       mChipDrawable;

    public TagsControl(LinearLayout parentLayout, ItemPropertyTags itemPropertyTags)
    {
        super(parentLayout, R.layout.tags_panel, itemPropertyTags);
        mItemPropertyTags = itemPropertyTags;
        mChipGroup = (ChipGroup) findViewById(R.id.chipGroup);
        mAddTagView = (TextView) findViewById(R.id.addTagView);
        mChipDrawable = ChipDrawable.createFromResource(getContext(), R.xml.standalone_chip);
        // Starts in the colour used when no chip is selected.
        updateAddTagViewState(true);
        mAddTagView.setOnClickListener(new View.OnClickListener()
        {
            // The context must be an ItemActivity, or this cast fails at tap time.
            @Override
            public void onClick(View v)
            {
                ((ItemActivity) mContext).startEditTag();
            }
        });

        // Set the default state: non-editable tags
        addTagsToPanel(false);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        // Editing indents the control by a dimension; read-only mode removes the indent.
        layoutParams.leftMargin = enabled ? mContext.getResources().getDimensionPixelSize(R.dimen.item_detail_edit_account_vault_info_margin) : 0;
        setLayoutParams(layoutParams);
        mAddTagView.setVisibility(enabled ? View.VISIBLE : View.GONE);

        // More than one child means at least one chip exists; the loop stops before the last index
        // so the add view is left alone, e.g. with 3 children it touches indices 0 and 1.
        if (mChipGroup.getChildCount() > 1)
        {
            int idx=0;
            while (idx<mChipGroup.getChildCount()-1)
            {
                Chip chip = ((Chip) mChipGroup.getChildAt(idx));
                chip.setCloseIconVisible(enabled);
                chip.setClickable(enabled);
                idx++;
            }
        }

        // Only enabling registers this control with the activity; disabling does not clear it.
        if (enabled)
        {
            ((ItemActivity) mContext).setTagsControl(this);
        }
    }

    private void addTagsToPanel(boolean closeTagBtnVisible)
    {
        for (String tag : mItemPropertyTags.getTags())
        {
            final Chip chip = new Chip(getContext());
            chip.setText(tag);
            chip.setTextAppearanceResource(R.style.TextView_TagChip);
            chip.setCloseIconVisible(closeTagBtnVisible);
            // Clickability follows editability, the same as the close icon.
            chip.setClickable(closeTagBtnVisible);
            chip.setCheckable(true);
            // No check mark, and no close icon until the chip is checked.
            chip.setCheckedIcon(null);
            chip.setCloseIcon(null);

            chip.setChipBackgroundColorResource(R.color.chip_selector);
            chip.setCloseIconSizeResource(R.dimen.item_row_icon_size);
            chip.setCloseIconTintResource(R.color.chip_close_selector);
            // Insert before the last child (the add-tag view)
            mChipGroup.addView(chip, mChipGroup.getChildCount() - 1);

            // Checking a chip gives the add view its unselected colour and shows the remove icon;
            // unchecking hides the icon again.
            chip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        updateAddTagViewState(false);
                        chip.setCloseIcon(ContextCompat.getDrawable(mContext, R.drawable.ic_tag_remove));
                    }
                    else
                    {
                        chip.setCloseIcon(null);
                    }
                }
            });
            chip.setOnCloseIconClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Removes the chip, then removes its text from the tag set, so the view and
                    // the data stay in step.
                    mChipGroup.removeView(chip);
                    mItemPropertyTags.getTags().remove(chip.getText().toString());
                    updateAddTagViewState(true);
                }
            });
            // Set once per chip, each time with the same behaviour: focusing the add view restores
            // its colour and unchecks every chip. With no tags, no listener is set.
            mAddTagView.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    if (hasFocus)
                    {
                        updateAddTagViewState(true);
                        mChipGroup.clearCheck();
                    }
                }
            });
        }
    }

    public void setTags(Set<String> tags)
    {
        // A null argument leaves the tag set empty.
        mItemPropertyTags.getTags().clear();
        if (tags != null)
        {
            mItemPropertyTags.getTags().addAll(tags);
        }
        if (mChipGroup.getChildCount() > 1)
        {
            // Removes every chip but keeps the add view at the last index.
            mChipGroup.removeViews(0, mChipGroup.getChildCount() - 1 );
        }
        addTagsToPanel(true);
    }

    private void updateAddTagViewState(boolean nonSelectedState)
    {
        // true gives the active colour and false the inactive one; false is passed while a chip is
        // checked.
        mChipDrawable.setChipBackgroundColorResource(nonSelectedState ? R.color.chip_active_selector : R.color.chip_inactive_selector);
        // Wraps the shared chip drawable in a new ripple that uses the chip's ripple colour and
        // has no mask.
        RippleDrawable rippleDrawable = new RippleDrawable(RippleUtils.convertToRippleDrawableColor(mChipDrawable.getRippleColor()), mChipDrawable,null);
        mAddTagView.setBackground(rippleDrawable);
    }

    /**
     * Returns the backing set itself, so it reflects every chip removal and setTags call.
     */
    public Set<String> getTags()
    {
        return mItemPropertyTags.getTags();
    }
}
