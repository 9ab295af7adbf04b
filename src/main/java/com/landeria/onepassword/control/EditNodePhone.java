/*
 * Shows a phone property with a phone keyboard and handles the phone popup-menu action by opening
 * the dialer.
 */
package com.landeria.onepassword.control;

import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.item.ItemProperty;
import com.landeria.onepassword.support.Utils;

/**
 * Edit node for a phone property.
 */
public class EditNodePhone extends EditNode {

	public EditNodePhone(LinearLayout nodesHolder, final ItemProperty element) {
		super(nodesHolder, element);
        mPropertyIcon.setVisibility(VISIBLE);
        mDataView.setInputType( InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}

	/**
	 * Opens the dialer for the phone menu item.
	 */
    @Override
	protected void processPopupMenuItemClick (MenuItem mniItem) {
		if (mniItem.getItemId() == R.id.phone) {
            try {
                // ACTION_DIAL fills in the dialer without placing the call. The number is taken
                // from mDataCpyView, not from mDataView.
                mContext.startActivity(new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + mDataCpyView.getText())));
            }
            catch (Exception e) {
                // If no activity handles the intent, or starting it fails in another way, a toast
                // names the exception instead of the app crashing.
                ActivityHelper.showToast(mContext, Utils.getStringWithParams(mContext.getString(R.string.CannotDialMsg), Utils.getExceptionName(e)));
            }
		}
        else
            super.processPopupMenuItemClick(mniItem);
		
	}

}
