/*
 * Draws a list row's divider, whose highlighted portion shows while its row is pressed, selected,
 * activated or checked. Callers chain setPrevSibling and setNextSibling so each divider holds the
 * dividers of the rows next to it. A row's highlight uses both the previous row's divider and its
 * own. Because of this, the checked state of a neighbour decides whether a shared portion may be
 * hidden. arrangeForScroll recomputes the visibility from checked states alone.
 */
package com.landeria.onepassword.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.landeria.onepassword.R;

public class ListDividerControl extends FrameLayout implements Checkable {
    private boolean mChecked = false;
    private boolean mIgnoreSetPressed = false;
    private boolean mIgnoreLastRow = false;

    private int mRowNum;
    private View mNextListRow;
    private View mPrevListRow;
    private ListDividerControl mPrevDivider = null;
    private ListDividerControl mNextDivider = null;

    /**
     * The divider is found by the list_divider id inside the previous row. If the row is null or
     * has no such view, mPrevDivider keeps whatever value it had before.
     */
    public ListDividerControl setPrevSibling(View prevListRow) {
        mPrevListRow = prevListRow;
        View dividerView = null;
        if (mPrevListRow != null)
            dividerView = mPrevListRow.findViewById(R.id.list_divider);
        if (dividerView != null)
            mPrevDivider = (ListDividerControl) dividerView;
        return this;
    }

    /**
     * Works like setPrevSibling but for the following row. Each setter returns this, so calls can
     * be chained.
     */
    public ListDividerControl setNextSibling(View nextListRow) {
        this.mNextListRow = nextListRow;
        View dividerView = null;
        if (this.mNextListRow != null)
            dividerView = this.mNextListRow.findViewById(R.id.list_divider);
        if (dividerView != null)
            mNextDivider = (ListDividerControl) dividerView;
        return this;
    }

    public ListDividerControl setRowNum(int rowNum) {
        mRowNum = rowNum;
        return this;
    }

    /**
     * The shown code never clears this flag. Once it is set, setPressed stops showing the pressed
     * state.
     */
    public ListDividerControl ignoreSetPressed() {
        mIgnoreSetPressed = true;
        return this;
    }

    /**
     * Marks the last row. It hides both portions when the layout contains them, and stops
     * showSelectedDividerPortion from changing this divider's own selected portion.
     */
    public ListDividerControl setIgnoreLastRow() {
        mIgnoreLastRow = true;

        if (findViewById(R.id.static_divider_portion) != null) {
            findViewById(R.id.static_divider_portion).setVisibility(View.GONE);
            findViewById(R.id.selected_divider_portion).setVisibility(View.GONE);
        }
        return this;
    }

    public ListDividerControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        showSelectedDividerPortion(selected);
    }

    @Override
    public void setActivated(boolean activated) {
        // The divider is updated before the super call here, but after it in setSelected. Either
        // way the new state is passed straight through.
        showSelectedDividerPortion(activated);
        super.setActivated(activated);
    }

    @Override
    public void setChecked(boolean checked) {
        // mChecked is stored first because showSelectedDividerPortion reads it to decide whether
        // neighbouring portions may change.
        mChecked = checked;
        showSelectedDividerPortion(mChecked);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
    }

    @Override
    public void setPressed(boolean pressed) {
        // The pressed state is cleared first. When mIgnoreSetPressed is set, the view then stays
        // unpressed even when the framework passes true.
        super.setPressed(false);
        if (!mIgnoreSetPressed) {
            showSelectedDividerPortion(pressed);
            super.setPressed(pressed);
        }
    }

    /**
     * Builds a debug string. For a checked row 3 whose next row is checked, it reads "Info => Row:
     * 3 Checked [T prev:F next:T] IsNull [ next:F prev:F] ignoreLast:F".
     */
    public String printInfo() {
        return "Info => Row: " + mRowNum
                + " Checked [" + (mChecked ? "T" : "F")
                + " prev:" + ((mPrevDivider != null && mPrevDivider.isChecked()) ? "T" : "F")
                + " next:" + ((mNextDivider != null && mNextDivider.isChecked()) ? "T" : "F") + "]"
                + " IsNull [ next:" + ((mNextDivider == null) ? "T" : "F") + " prev:" + ((mPrevDivider == null) ? "T" : "F") + "]"
                + " ignoreLast:" + (mIgnoreLastRow ? "T" : "F");
    }

    /**
     * A checked row shows both portions. An unchecked row shows the previous portion only if the
     * previous row is checked, and its own only if the next row is checked. Example: rows 3 and 4
     * with only row 3 checked, and row 5 unchecked: row 4 shows row 3's portion and hides its own.
     */
    public void arrangeForScroll() {
        View prevDivider = null;
        if (mPrevDivider != null)
            prevDivider = mPrevDivider.findViewById(R.id.selected_divider_portion);
        View myDivider = findViewById(R.id.selected_divider_portion);

        if (prevDivider != null) {
            if (!mChecked)
                prevDivider.setVisibility(mPrevDivider.isChecked() ? View.VISIBLE : View.GONE);
            else
                prevDivider.setVisibility(View.VISIBLE);
        }

        if (myDivider != null)
            if (!mChecked)
                myDivider.setVisibility((mNextDivider != null && mNextDivider.isChecked()) ? View.VISIBLE : View.GONE);
            else
                myDivider.setVisibility(View.VISIBLE);
    }

    private void showSelectedDividerPortion(boolean pressed) {
        View selectedView;
        // The previous divider changes only if this row is checked or the previous row is not. So
        // releasing an unchecked row never hides a line that a checked row above still needs.
        // Visibility is set only when it actually differs.
        if (mPrevDivider != null && (mChecked || !mPrevDivider.isChecked())) {
            selectedView = mPrevDivider.findViewById(R.id.selected_divider_portion);
            if (pressed && selectedView.getVisibility() == View.GONE) {
                selectedView.setVisibility(View.VISIBLE);
            } else if (!pressed && selectedView.getVisibility() == View.VISIBLE) {
                selectedView.setVisibility(View.GONE);
            }
        }

        // The same rule applies to this divider against the next row. A missing next divider
        // counts as unchecked, and the last row's own portion is never changed here.
        if ((mChecked || mNextDivider == null || !mNextDivider.isChecked()) && !mIgnoreLastRow) {
            selectedView = findViewById(R.id.selected_divider_portion);
            if (selectedView != null) {
                if (pressed && selectedView.getVisibility() == View.GONE) {
                    selectedView.setVisibility(View.VISIBLE);
                } else if (!pressed && selectedView.getVisibility() == View.VISIBLE) {
                    selectedView.setVisibility(View.GONE);
                }
            }
        }
        // A change to or from GONE alters the layout, so a new layout pass is requested on every
        // call.
        requestLayout();
    }
}
