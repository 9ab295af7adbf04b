package com.landeria.onepassword.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.landeria.onepassword.R;

/**
 * Custom control combines checkbox and RelativeLayout.
 * This allows to place any other controls inside of it.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    /**
     * While checked, this state is merged into the drawable state so selectors can style the
     * checked row.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private OnCheckedChangeListener mOnCheckedChangeListener;
    private boolean mChecked = false;

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    /**
     * Changes the current checked state of this layout and its checkable children.
     *
     * @param checked true to check the layout, false to uncheck it
     */
    @Override
    public void setChecked(boolean checked) {
        // Unchanged values return early, so the children and the listener are only updated on a
        // real change.
        if (checked != mChecked) {
            mChecked = checked;
            refreshDrawableState();

            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                final View child = getChildAt(i);
                // A child that is not Checkable is searched for list_divider, and that view is
                // cast to Checkable, so it must implement it.
                if (child instanceof Checkable) {
                    ((Checkable) child).setChecked(checked);
                } else if (child.findViewById(R.id.list_divider) != null) {
                    ((Checkable) child.findViewById(R.id.list_divider)).setChecked(checked);
                }
            }

            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
            }
        }
    }

    /**
     * Change the checked state of the view to the inverse of its current state
     */
    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved because mergeDrawableStates needs room for state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    public static interface OnCheckedChangeListener {
        void onCheckedChanged(View rl, boolean isChecked);
    }

}
