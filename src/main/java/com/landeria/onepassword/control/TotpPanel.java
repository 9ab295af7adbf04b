/*
 * A compound view that inflates a layout holding a one-time-code text field, a label and an image,
 * and passes user input to one TotpControlListener. Key events and the text reaching the
 * configured digit count both call onValueEntered, while the keyboard's Done action calls
 * onSubmitTotp. Each callback calls the listener directly, so setTotpControlListener is expected
 * before any input arrives. The expected length starts at 8 and can be changed with setNoOfDigits.
 */
package com.landeria.onepassword.control;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.support.CommonConstants;

public class TotpPanel extends LinearLayout
{
	private EditText	mEditText;

	public interface TotpControlListener
	{
		void onValueEntered(TotpPanel totpPanel);

		void onSubmitTotp(TotpPanel totpPanel);
	}

    private TotpControlListener mTotpControlListener;
    /**
     * Completion in afterTextChanged and isReadyForSubmission both compare against this exact
     * length.
     */
    private int mNoOfDigits = 8;

	public TotpPanel(Context context)
	{
		super(context);
		
		loadPanel();
	}

	public TotpPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		loadPanel();
	}

	private void loadPanel()
	{
		inflate(getContext(), R.layout.totp_panel, this);
		
		mEditText = (EditText)findViewById(R.id.totpField);

		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// capture the Enter key to submit the OTP code
				if (actionId == EditorInfo.IME_ACTION_DONE)
					mTotpControlListener.onSubmitTotp(TotpPanel.this);
				// Returning false leaves the action unconsumed, so default IME handling still runs
				// after the submit callback.
				return false;
			}
		});

		mEditText.setOnKeyListener(new OnKeyListener()
		{

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Runs for every key event the field gets, whether or not the code is complete,
				// and returns false so the key still reaches the field.
				mTotpControlListener.onValueEntered(TotpPanel.this);
				return false;
			}
		});

		mEditText.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// no-op
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				// no-op
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Fires only at an exact length match, e.g. with 6 digits it fires when the sixth
				// character is entered.
				if (s != null
						&& !TextUtils.isEmpty(s.toString()) 
						&& s.toString().length() == mNoOfDigits)
					mTotpControlListener.onValueEntered(TotpPanel.this);
			}
		});
	}

	private void showPanel()
	{
		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.view_grow);
		animation.setDuration(CommonConstants.TOTP_PANEL_ANIMATION_TIME_MSEC);
		// The grow animation lasts TOTP_PANEL_ANIMATION_TIME_MSEC rather than the length set in
		// its resource.
		setAnimation(animation);
		animate();
		animation.start();
	}

	public void clearTotpValue()
	{
		mEditText.getText().clear();
		mEditText.setText(null);
	}
	
	public String getTotpValue()
	{
		return mEditText.getText().toString();
	}

    public boolean isReadyForSubmission()
    {
        return (mEditText.getText().length() == mNoOfDigits);
    }

    /**
     * Replaces the field's filters with a single length filter, so setNoOfDigits(6) caps input at
     * six characters.
     */
    public void setNoOfDigits(int digitCount)
    {
        mNoOfDigits = digitCount;
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(mNoOfDigits);
        mEditText.setFilters(filters);
    }

	public void setTotpControlListener(TotpControlListener listener)
	{
		mTotpControlListener = listener;
	}

	@Override
	public void setVisibility(int visibility)
	{
		// remember the previous state so the grow animation runs only when the panel becomes visible
		boolean wasVisible = getVisibility() == View.VISIBLE;

		super.setVisibility(visibility);

		findViewById(R.id.totpLbl).setVisibility(visibility);
		findViewById(R.id.totpImg).setVisibility(visibility);
		
		// A call to show an already visible panel does not restart the animation.
		if (visibility == View.VISIBLE && !wasVisible)
			showPanel();
	}
}
