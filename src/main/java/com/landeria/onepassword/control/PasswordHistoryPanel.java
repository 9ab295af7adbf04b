/*
 * Shows an item's password history as a header row with an arrow, followed by a list of old
 * passwords that expands and collapses. The constructor inflates the header at child index 0.
 * setPwdHistoryList builds a hidden list of read-only password nodes and puts it at index 1. A tap
 * on the header or its label expands or collapses that list, depending on the arrow icon. When an
 * expand animation ends, the panel finds its nearest ScrollView ancestor, caches it and scrolls it
 * to the bottom. The click handler reads child 1, so setPwdHistoryList must have run before the
 * first tap.
 */
package com.landeria.onepassword.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.ItemPropertyPassword;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.support.Utils;

public class PasswordHistoryPanel extends LinearLayout implements Animation.AnimationListener
{
    /**
     * Duration passed to both the expand and the collapse animation helpers.
     */
    private static int PWD_HISTORY_PANEL_ANIMATION_DURATION = 400;

    private ImageView     mUpDownArrow;
    /**
     * The current icon id also serves as the open/closed state: the down arrow means collapsed,
     * and isArrowDown compares against it.
     */
    private int           mIconResId    = R.drawable.ic_round_keyboard_arrow_down_24_px;
    /**
     * Nearest ScrollView ancestor, looked up lazily in onAnimationEnd and cached once one is
     * found.
     */
    private ScrollView    mScrollView;
    /**
     * Set only when an expand starts, so only expand animations cause a scroll; every animation
     * end clears it.
     */
    private boolean       mExpandingView;

    public PasswordHistoryPanel(Context context)
    {
        // Delegates with null attributes so the header is inflated in only one place.
        this(context, null);
    }

    public PasswordHistoryPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The header is added here, before any list exists, so it always sits at index 0 and the
        // history list can take index 1.
        inflateHeader();
    }

    public void setPwdHistoryList(GenericItem item, RecordMgrB5 recordMgr)
    {
        // The panel is hidden only when the item has a vault and that vault forbids viewing
        // history; items with no vault still show it.
        if ((item.getVaultB5() != null) && (!item.getVaultB5().canViewHistory()))
        {
            setVisibility(GONE);
        }
        else
        {
            // The list starts hidden; only the header click makes it visible.
            LinearLayout pwdHistoryLayout = new LinearLayout(getContext());
            pwdHistoryLayout.setOrientation(VERTICAL);
            pwdHistoryLayout.setVisibility(GONE);

            for (Pair<String, Long> entry : item.mPasswordHistoryList)
            {
                // The stored timestamp is treated as seconds and scaled to milliseconds for
                // formatting, e.g. 1600000000 becomes 1600000000000; the formatted date is the row
                // label and the old password is the value.
                ItemPropertyPassword pwd = new ItemPropertyPassword("", Utils.getSystemLocaleFormattedDateTime(entry.second * 1000L), Enumerations.ItemPropertyTypeEnum.PWD);
                pwd.setValue(entry.first);

                // Each node is given the history layout as its parent; the click handler later
                // casts every child of that layout to EditNodePwd.
                EditNodePwd editNodePwd = new EditNodePwd(pwdHistoryLayout, pwd).setForAuditing(item, recordMgr);
                // Disabled and marked as history so the entries cannot be edited.
                editNodePwd.setEnabled(false);
                editNodePwd.setShowingPwdHistory();
            }

            // Add the view to parent layout
            if (getChildAt(1) != null)
            {
                // Calling this again replaces the earlier list instead of stacking a second one,
                // which keeps the list at index 1.
                removeViewAt(1);
            }
            // Inserted at index 1, directly under the header.
            addViewInLayout(pwdHistoryLayout, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Resets the arrow to down so the state matches the new list, which starts hidden even
            // if the old one was expanded.
            setArrowDown();
        }
    }

    private void inflateHeader()
    {
        // Inflate password history header
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a root so it can be added by hand at index 0 with explicit layout
        // params.
        LinearLayout header = (LinearLayout) inflater.inflate(R.layout.property_section, null);

        OnClickListener clickListener = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Assumes setPwdHistoryList has already placed the list at index 1.
                final LinearLayout pwdHistoryLayout = (LinearLayout) getChildAt(1);

                if (isArrowDown())
                {
                    mIconResId = R.drawable.ic_round_keyboard_arrow_up_24_px;
                    pwdHistoryLayout.setVisibility(VISIBLE);
                    // Concealment runs on every expand, so a password revealed during an earlier
                    // expansion is shown masked again.
                    if (MyPreferencesMgr.concealPasswords(getContext()))
                    {
                        for (int i = 0; i < pwdHistoryLayout.getChildCount(); i++)
                        {
                            EditNodePwd pwdNode = (EditNodePwd) pwdHistoryLayout.getChildAt(i);
                            pwdNode.concealPassword();
                        }
                    }
                    // This panel is the listener, so onAnimationEnd runs when the expand finishes.
                    Utils.animateExpandView(pwdHistoryLayout, PWD_HISTORY_PANEL_ANIMATION_DURATION, PasswordHistoryPanel.this);
                    mExpandingView = true;
                }
                else
                {
                    // A collapse leaves mExpandingView false, so its onAnimationEnd does not
                    // scroll.
                    mIconResId = R.drawable.ic_round_keyboard_arrow_down_24_px;
                    Utils.animateCollapseView(pwdHistoryLayout, PWD_HISTORY_PANEL_ANIMATION_DURATION, PasswordHistoryPanel.this);
                }
                // The arrow changes at once on the tap, not when the animation finishes.
                mUpDownArrow.setImageResource(mIconResId);
            }
        };

        header.setClickable(true);
        header.setOnClickListener(clickListener);

        // The label gets the same listener and is made non-focusable, so a tap on the text toggles
        // the list just like a tap on the header.
        TextView label = header.findViewById(R.id.label);
        label.setText(R.string.password_history_label);
        label.setClickable(true);
        label.setFocusable(false);
        label.setEnabled(true);
        label.setOnClickListener(clickListener);

        // property_section is a shared layout; here its arrow is shown explicitly.
        mUpDownArrow = header.findViewById(R.id.upDownArrow);
        mUpDownArrow.setVisibility(View.VISIBLE);

        addViewInLayout(header, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setArrowDown();
    }

    private boolean isArrowDown()
    {
        return (mIconResId == R.drawable.ic_round_keyboard_arrow_down_24_px);
    }

    private void setArrowDown()
    {
        mIconResId = R.drawable.ic_round_keyboard_arrow_down_24_px;
        mUpDownArrow.setImageResource(mIconResId);
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        if (mExpandingView)
        {
            // The walk up the parents runs only until a ScrollView is found; if none exists, it
            // runs again on the next expand.
            if (mScrollView == null)
            {
                // Find the scroll view if availiable
                ViewParent parent = getParent();
                // Climbs the parent chain to the nearest ScrollView ancestor and stops at the
                // root, where the parent is null.
                while ((parent != null) && !(parent instanceof ScrollView))
                {
                    parent = parent.getParent();
                }
                if ((parent != null) && (parent instanceof ScrollView))
                {
                    mScrollView = (ScrollView) parent;
                }
            }
            // fullScroll moves the whole scroll view to its very bottom, not just far enough to
            // show this panel.
            if (mScrollView != null)
            {
                // Scroll to bottom
                mScrollView.fullScroll(View.FOCUS_DOWN);
            }
        }
        // Cleared after every animation end, whether it was an expand or a collapse.
        mExpandingView = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }
}
