/*
 * A clickable row that toggles whether extended fields are shown. Each tap flips mIsOpen, sends a
 * local broadcast carrying the new state in SHOW_EXTENDED_FIELDS, and swaps the row label between
 * the hide and show texts. Other components listening for that action do the actual showing and
 * hiding.
 */
package com.landeria.onepassword.control;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landeria.onepassword.R;

/**
 * Control to show/hide extended fields for existing item.
 */
public class ExtendedFldDriver extends AbstractNode {
    private boolean mIsOpen;

    public ExtendedFldDriver(LinearLayout parentPanel) {
        super(parentPanel, R.layout.extended_fld_panel, null);
        // Starts closed, so the first tap broadcasts true and switches the label to the hide text.
        mIsOpen = false;

        mOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                mIsOpen = !mIsOpen;
                //broadcast: show/hide current extended fields
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("_%BROADCAST_SHOW_EXTENDED_FLDS%_").putExtra("SHOW_EXTENDED_FIELDS", mIsOpen));
                //change driver label
                ((TextView) findViewById(R.id.label)).setText(mIsOpen ? R.string.WebFormDetailsHideLbl : R.string.WebFormDetailsShowLbl);
            }
        };

        // The listener goes on the first child of the inflated layout, so taps on that row drive
        // the toggle.
        getChildAt(0).setOnClickListener(mOnClickListener);
    }
}
