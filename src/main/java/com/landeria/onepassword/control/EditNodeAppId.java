/*
 * Shows an app identifier as a row with that app's icon; a tap launches the app. The row is never
 * editable and never copies to the clipboard.
 */
package com.landeria.onepassword.control;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.landeria.onepassword.R;
import com.landeria.onepassword.filling.FillingUtils;
import com.landeria.onepassword.item.ItemProperty;

public class EditNodeAppId extends EditNode {

	public EditNodeAppId(LinearLayout parentPanel, ItemProperty sectionField) {
		super(parentPanel, sectionField);

    ImageView rowIcon = (ImageView) findViewById(R.id.rowIcon);
    ImageView rowIconView = (ImageView) findViewById(R.id.rowIconView);

		rowIcon.setVisibility(View.VISIBLE);
		rowIconView.setVisibility(View.VISIBLE);

		// The generic software icon is the fallback until the installed app's icon is found below.
		rowIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.type_software));
		rowIconView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.type_software));

		// With an empty key there is no tap action and the generic icon stays.
		if(!TextUtils.isEmpty(mItemProperty.getKey())) {
			mOnClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					FillingUtils.launchAppForAppId(mContext, mItemProperty.getKey());
				}
			};

			String packageName = FillingUtils.getPackageNameFromAppId(mItemProperty.getKey());

			if (!TextUtils.isEmpty(packageName)) {
				try {
					Drawable icon = mContext.getPackageManager().getApplicationIcon(packageName);
					rowIcon.setImageDrawable(icon);
					rowIconView.setImageDrawable(icon);
				}
				catch (PackageManager.NameNotFoundException e) {
				}
			}
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Runs after the parent's `setEnabled`, so these overrides win in both modes: no
		// long-press copy, a read-only field and a hidden label.
		mDataParentPanel.setOnLongClickListener(null); // Disable copy to the clipboard
		mDataView.setEnabled(false);
		mLabelView.setVisibility(View.GONE);
		mLabelDelimiter.setVisibility(View.GONE);
	}
}
