/*
 * Shows a single-choice dialog of enum values as soon as it is constructed, with the given
 * selection pre-checked, and passes the tapped value to a layout listener before closing. The
 * adapter built from enumValues supplies the rows. The click handler maps the clicked position
 * straight back into that same list, so it relies on the adapter listing items in the list's
 * order.
 */
package com.landeria.onepassword.control;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.landeria.onepassword.activity.ActivityLayoutListener;
import com.landeria.onepassword.adapter.EntityEnumAdapter;
import com.landeria.onepassword.enums.EntityEnum;
import com.landeria.onepassword.support.LogUtils;

import java.util.List;

public class InvisibleSelectorControl {
	private ActivityLayoutListener mActivityLayoutListener;
	private EntityEnumAdapter<? extends EntityEnum> mEnumAdapter;

	public InvisibleSelectorControl(Activity context, int captionResId, final List<? extends EntityEnum> enumValues, EntityEnum selectedEnum,
			ActivityLayoutListener activityLayoutListener) {
		mActivityLayoutListener = activityLayoutListener;
		mEnumAdapter = new EntityEnumAdapter<>(context, enumValues);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The position is the row index in the dialog, used directly as an index into the
				// caller's list.
				EntityEnum selectedValue = enumValues.get(which);
				if (mActivityLayoutListener != null) {
					mActivityLayoutListener.onItemSelected(selectedValue);
					LogUtils.logFrameworkMsg("selected enum=>" + (!TextUtils.isEmpty(selectedValue.getLocalizedString()) ?
																  selectedValue.getLocalizedString() :
																  "EMPTY: RESID=>" + selectedValue.getCaptionResId()));
				}
				// The dialog closes after every pick, whether or not a listener was supplied.
				dialog.cancel();
			}
		};
		// Row 0 stays checked when selectedEnum is null or when no adapter item is the same
		// object, because the comparison below is by reference.
		int checkedItemIndex = 0;
		if (selectedEnum != null) {
			for (int i = 0; i < mEnumAdapter.getCount(); i++) {
				if (mEnumAdapter.getItem(i) == selectedEnum) {
					checkedItemIndex = i;
					break;
				}
			}
		}
		new AlertDialog.Builder(context)
				.setSingleChoiceItems(mEnumAdapter, checkedItemIndex, clickListener)
				.setTitle(captionResId)
				.show();
	}
}
