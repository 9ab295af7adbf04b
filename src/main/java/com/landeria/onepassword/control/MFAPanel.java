/*
 * A panel that asks for a one-time code. It inflates totp_panel, sets a label naming the code type
 * and digit count, and adds a MultiEntryPanel with that many fields inside mfa_panel. When the
 * entry panel reports a complete code, the code is passed on to the TotpListener, if one is set.
 * configure rebuilds the label and the entry panel, so any digits already typed are lost. Becoming
 * visible from another state plays a grow animation.
 */
package com.landeria.onepassword.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.Utils;

/**
 * Manages the display of OTP panel.
 */
public class MFAPanel extends LinearLayout implements MultiEntryPanel.MultiEntryListener {

    private TotpListener mTotpListener;
    /**
     * These defaults shape the panel the constructors build until configure replaces them.
     */
    private int mNoOfDigits = CommonConstants.TOTP_DIGITS_NUMBER_DEFAULT;
    private Enumerations.MFACodeType mMfaCodeType = Enumerations.MFACodeType.TOTP;
    private MultiEntryPanel mMultiEntryPanel;

    public MFAPanel(Context context) {
        super(context);
        inflate(context, R.layout.totp_panel, this); //inserts new section
        loadPanel();
    }

    public MFAPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.totp_panel, this); //inserts new section
        loadPanel();
    }

    public void configure(Enumerations.MFACodeType mfaCodeType, int noOfDigits) {
        mNoOfDigits = noOfDigits;
        mMfaCodeType = mfaCodeType;
        loadPanel();
    }

    public void setTotpListener(TotpListener listener) {
        mTotpListener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        // Reading the old visibility first means the animation plays only on a change to VISIBLE,
        // not on repeated calls.
        int previousVisibility = getVisibility();
        super.setVisibility(visibility);
        // The label and image are given the same visibility explicitly, together with the panel
        // itself.
        findViewById(R.id.totpLbl).setVisibility(visibility);
        findViewById(R.id.totpImg).setVisibility(visibility);

        if ((visibility == VISIBLE) && previousVisibility != VISIBLE) {
            showPanel();
        }
    }

    /**
     * The label uses the six-digit text only for exactly 6 digits; any other count, such as 7,
     * gets the eight-digit text.
     */
    private void loadPanel() {
        ((TextView) findViewById(R.id.totpLbl)).setText(Utils.getStringWithParams(getContext().getString(mMfaCodeType.getMessageResId()),
                getContext().getString(mNoOfDigits == 6 ? R.string.MFASixDigit : R.string.MFAEightDigit)));

        LinearLayout layout = findViewById(R.id.mfa_panel);
        // Removes the earlier entry panel so that rebuilding never leaves two sets of fields in
        // the layout.
        if (mMultiEntryPanel != null) {
            layout.removeView(mMultiEntryPanel);
            mMultiEntryPanel = null;
        }
        mMultiEntryPanel = new MultiEntryPanel(getContext(), mNoOfDigits, this);
        layout.addView(mMultiEntryPanel);
    }

    private void showPanel() {
        //show view by playing growing animation
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.view_grow);
        // Overrides the resource's duration with the shared TOTP panel time.
        animation.setDuration(CommonConstants.TOTP_PANEL_ANIMATION_TIME_MSEC); //msec
        setAnimation(animation);
        animate();
        animation.start();
    }

    public void requestFocusOnMultiEntryPanel() {
        if (mMultiEntryPanel != null) {
            mMultiEntryPanel.requestFocusOnFirstField();
        }
    }

    public void clearMultiEntryPanelText() {
        if (mMultiEntryPanel != null) {
            mMultiEntryPanel.clearText();
        }
    }

    //=====  support for Multientry listener  ============================================================================================
    @Override
    public void onDataEntryComplete(String totpCode) {
        // With no listener set, the finished code is dropped.
        if (mTotpListener != null) {
            mTotpListener.onSubmitTotp(totpCode);
        }
    }

    public interface TotpListener {
        /**
         * Handler invoked when the code entry is complete.
         */
        void onSubmitTotp(String totp);
    }
}
