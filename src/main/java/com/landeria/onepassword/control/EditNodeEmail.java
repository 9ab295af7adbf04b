/*
 * Shows an email property with an email keyboard, and its popup menu can open a send chooser
 * addressed to the shown text. Alias properties are made read-only and gain a large-type menu item
 * backed by a LargetypeDialog, which is created only for them.
 */
package com.landeria.onepassword.control;

import android.content.Intent;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.ItemProperty;

/**
 * Edit node for an email property.
 */
public class EditNodeEmail extends EditNode {
	/**
	 * Null unless the property is an alias, so the large-type and dismiss paths check for null.
	 */
	private LargetypeDialog mLargetypeDialog;

	public EditNodeEmail(LinearLayout nodesHolder, final ItemProperty element) {
		super(nodesHolder, element);

		if (element.isEmailAlias()) {
			//aliases are not editable
            mEditingEnabled = false;

			mLargetypeDialog = new LargetypeDialog(mContext);
			disableTextEntry();
			setLabelEntryEnabled(false);
			mPopupMenu.getMenu().getItem(Enumerations.PopupMenuEnum.LARGETYPE.ordinal()).setVisible(true);
		}

        mPropertyIcon.setVisibility(VISIBLE);
 		mDataParentPanel.setOnClickListener(mOnClickListener);
		mPropertyIcon.setOnClickListener(mOnClickListener);

 		// The keyboard is set for email addresses and offers no suggestions.
 		mDataView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}

    @Override
	protected void processPopupMenuItemClick (MenuItem mniItem) {
		if (mniItem.getItemId() == R.id.email) {
			// The address goes into EXTRA_EMAIL as a one-element array, since that extra takes a
			// String array. The chooser lets the user pick the mail app.
			String emailStr = mDataView.getText().toString();
			Intent emailIntent = new Intent(Intent.ACTION_SEND)
					.putExtra(Intent.EXTRA_EMAIL, new String[] { emailStr })
					.setType("text/plain");
			mContext.startActivity(Intent.createChooser(emailIntent, mContext.getString(R.string.SendMailMsg)));
		}
		else if (mniItem.getItemId() == R.id.largetype) {
			if (mLargetypeDialog != null) {
				mLargetypeDialog.setPassword(mDataView.getText().toString());
				mLargetypeDialog.show();
			}
		}
        else
            super.processPopupMenuItemClick(mniItem);
		
	}

    public void dismissLargeTypeDialog() {
        if (mLargetypeDialog != null)
            mLargetypeDialog.dismiss();
    }
}
