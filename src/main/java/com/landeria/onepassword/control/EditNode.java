/*
 * Shows one item property as an editable text row with a hidden mirror view. A text watcher copies
 * every edit into the mirror view and into the `ItemProperty` value. `setEnabled` switches between
 * the edit frame and the read-only frame, shows the property icon for password and one-time-code
 * rows, and turns on plain-text drag-and-drop while editing. Copying a card number strips it to
 * digits only.
 */
package com.landeria.onepassword.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.item.ItemProperty;

public class EditNode extends AbstractNode implements View.OnDragListener {
	/**
	 * Keeps `mDataCpyView` and the property value in step with the edit field. Subclasses that
	 * fill the field in code are left out of it.
	 */
	protected TextWatcher mTextWatcher;
	protected TextView mDataCpyView;
	protected ImageView mPropertyIcon;
	protected View mDataEditPanel;
	protected View mDataViewPanel;

	public EditNode(LinearLayout parentPanel, ItemProperty sectionField) {
		this(parentPanel, sectionField, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}

	public EditNode(LinearLayout parentPanel, ItemProperty sectionField, int imeTextTypeOption) {
		super(parentPanel, R.layout.select_entry_edit, sectionField, imeTextTypeOption);

		mDataCpyView = (TextView) findViewById(R.id.dataCpy);
		mDataCpyView.setText(mDataView.getText());
		mPropertyIcon = (ImageView) findViewById(R.id.propertyIcon);
		mDataEditPanel = findViewById(R.id.dataFrame);
		mDataViewPanel = findViewById(R.id.dataViewFrame);

		mTextWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				Context ctx = getContext();
				// Every keystroke is reported to the hosting screen as user interaction.
				if (ctx instanceof Activity)
					((Activity) ctx).onUserInteraction();
			}

			@Override
			public void afterTextChanged(Editable editable) {
				mDataCpyView.setText(editable.toString());
				mItemProperty.setValue(editable.toString());
			}
		};

		// Notes, date and list nodes get no watcher here. Notes attach it in `setEnabled(true)`
		// and drop it when disabled, so that programmatic text changes while disabled do not
		// overwrite the property.
		if (!(this instanceof NotesControlAbstract ||
						this instanceof EditNodeDate ||
						this instanceof AbstractListNode)) {
			mDataView.addTextChangedListener(mTextWatcher);
		}
	}

	@Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);

		// Block watchers in case of noted nodes
		if (this instanceof NotesControlAbstract) {
			if (enable)
				mDataView.addTextChangedListener(mTextWatcher);
			else
				mDataView.removeTextChangedListener(mTextWatcher);
		}

		if (mDataViewPanel != null)
			mDataViewPanel.setVisibility(enable ? View.GONE : View.VISIBLE);

		if (mDataEditPanel != null)
			mDataEditPanel.setVisibility(enable ? View.VISIBLE : View.GONE);
			// Runs whatever `mDataEditPanel` is: the icon shows only while editing, and only on
			// `EditNodePwd` or `EditNodeTotp` rows.
			if (mPropertyIcon != null)
			mPropertyIcon.setVisibility(enable && (this instanceof EditNodePwd || this instanceof EditNodeTotp) ? View.VISIBLE : View.GONE);

		// Set DragListener to accept dropped data into data view field
    if (mDataParentPanel != null)
	    mDataParentPanel.setOnDragListener(enable ? this : null);
	}


	@SuppressLint("NewApi")
	@Override
	public boolean onDrag (View v, DragEvent event) {
		switch(event.getAction()) {
			case DragEvent.ACTION_DROP:
				// On Android N and later, permission for the dragged content is requested before
				// its data is read.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					((Activity)mContext).requestDragAndDropPermissions(event);
				}
				// Gets the item containing the dragged data
				ClipData.Item item = event.getClipData().getItemAt(0);

				// Gets the text data from the item.
				if(event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
					mDataView.setText(item.getText());

				break;
			case DragEvent.ACTION_DRAG_STARTED:
				// Accept the drag so that the drop event is delivered
				return event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
			default:
				// Other events are not handled
				return false;
		}
		return true;
	}

	public void setSingleLine(boolean state) {
		mDataView.setSingleLine(state);
		mDataCpyView.setSingleLine(state);
	}

	public void setPropertyIcon(Drawable drawableIcon, int visibility, View.OnClickListener onClickListener, String contentDescription) {
		mPropertyIcon.setImageDrawable(drawableIcon);
		mPropertyIcon.setOnClickListener(onClickListener);
		mPropertyIcon.setContentDescription(contentDescription);
		mPropertyIcon.setVisibility(visibility);
	}

	public void removeAllListeners() {
		mOnLongClickListener = null;
		mOnClickListener = null;
		mDataParentPanel.setOnClickListener(null);
		mDataParentPanel.setOnLongClickListener(null);
	}

	public void enableTextEntry() {
		setTextEntryEnabled(true);
	}

	public void disableTextEntry() {
		setTextEntryEnabled(false);
	}

	/**
	 * Set text in the copy control - hidden data
	 */
	public void setTextForView(String newValue) {
		// The mirror view is masked before the value is set, so the hidden data never shows as
		// plain text.
		mDataCpyView.setTransformationMethod(new PasswordTransformationMethod());
		mDataCpyView.setText(newValue);
	}

	/**
	 * All four flags are switched together so a disabled field can neither take focus nor be
	 * tapped into.
	 */
	private void setTextEntryEnabled(boolean enabled) {
		mDataView.setEnabled(enabled);
		mDataView.setClickable(enabled);
		mDataView.setFocusable(enabled);
		mDataView.setFocusableInTouchMode(enabled);
	}

	public void setLabelEntryEnabled(boolean enabled) {
		mLabelView.setEnabled(enabled);
		mLabelView.setClickable(enabled);
		mLabelView.setFocusable(enabled);
		mLabelView.setFocusableInTouchMode(enabled);
	}

	@Override
	protected String getCopyValue() {
		final String value = mDataView.getText().toString();
		// Only the credit-card number property (label `lbl_Number`, key `ccnum`) is reduced to
		// digits. For example, `"4111 1111-1111 1111"` copies as `"4111111111111111"`; other
		// fields copy unchanged.
		return mItemProperty != null && mItemProperty.getLabelResId() == R.string.lbl_Number && "ccnum".equals(mItemProperty.getKey()) ?
				  value.replaceAll("[^\\d]", "") : value ;
	}

	@Override
	protected View getDropShadowView() {
		return mDataCpyView;
	}
}
