/*
 * Shows text whose links respond to taps, always stored as an editable buffer; web URLs are
 * auto-linked only when built through the one-argument constructor.
 */
package com.landeria.onepassword.control;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.TextView;

// Customized TextView that shows clickable links and keeps its text editable.

public class LongTextBox extends TextView {

	public LongTextBox(Context context) {
		this(context, null);

		// Affects only text set afterwards; the attribute constructor skips this.
		setAutoLinkMask(Linkify.WEB_URLS);
	}

	public LongTextBox(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.textViewStyle);
	}

	@Override
	protected MovementMethod getDefaultMovementMethod() {
		return LinkMovementMethod.getInstance();
	}

	@Override
	public void setText(CharSequence text, android.widget.TextView.BufferType type) {
		// Ignores the requested type, so the text is always Editable.
		super.setText(text, BufferType.EDITABLE);
	}
}
