/*
 * Shows a one-time code computed from the stored secret and the current time in Unix seconds,
 * colored with a separator between groups. A CountDownTimer runs for the seconds left in the
 * code's period, redraws a countdown icon on each tick and computes a new code when it finishes.
 * When no code can be made from the value, the row behaves like a password field with reveal and
 * conceal. The QR icon hands scanning to ItemActivity, and isSupportedQRCode accepts only otpauth
 * links of type totp or hotp.
 */
package com.landeria.onepassword.control;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.activity.ItemActivity;
import com.landeria.onepassword.core.XplatformUtils;
import com.landeria.onepassword.core.generated.TotpGeneratorResponse;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.ItemProperty;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.TotpException;
import com.landeria.onepassword.support.Utils;

import java.net.URI;

public class EditNodeTotp extends EditNode {
    private static final String SCHEME_OTP = "otpauth";
    private static final String HOST_TOTP = "totp";
    private static final String HOST_HOTP = "hotp";
    private static final String SEPARATOR = "•";
    /**
     * Icon size for the countdown drawable, loaded on first use and shared by all instances.
     */
    private static int sRowImgSize;
    /**
     * Both colors start at -1 so the first constructor loads them from resources.
     */
    private static int OTP_DIGIT_COLOR = -1;
    private static int OTP_SEPARATOR_COLOR = -1;
    private CountDownTimer mCountDownTimer;
    /**
     * Holds the seconds value of the countdown icon last drawn.
     */
    private int mLastCountdownIndicatorDrawn = -1;
    /**
     * True only while the last attempt produced a code; it decides the copy value and the
     * constructor's reveal setup.
     */
    private boolean mIsSecretValid = false;

    public EditNodeTotp(LinearLayout dataParentPanel, final ItemProperty itemProperty) {
        super(dataParentPanel, itemProperty);

        if (OTP_DIGIT_COLOR < 0 || OTP_SEPARATOR_COLOR < 0) {
            OTP_DIGIT_COLOR = getResources().getColor(R.color.otp_digit_black);
            OTP_SEPARATOR_COLOR = getResources().getColor(R.color.otp_separator_grey);
        }

        mPropertyIcon.setImageResource(R.drawable.ic_qr_code);
        mPropertyIcon.setContentDescription(getContext().getString(R.string.QRCodeTitleLbl));
        mPropertyIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFocus();
                ((ItemActivity) mContext).startQRActivityForTotp(EditNodeTotp.this);
            }
        });

        final Typeface monoTypeface = ResourcesCompat.getFont(mContext, R.font.roboto_mono);
        mDataView.setTypeface(monoTypeface);
        mDataView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        mDataCpyView.setTypeface(monoTypeface);
        mDataCpyView.setSingleLine(false);

        // Runs before the check below, which needs mIsSecretValid set by this call.
        generateAndShowTotp();

        if (!mIsSecretValid) {// Without a valid one-time password, reveal/conceal works as for a password field.
            mPopupMenu.getMenu().getItem(Enumerations.PopupMenuEnum.REVEAL.ordinal()).setVisible(true);
            mOnClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopupMenu.getMenu().getItem(Enumerations.PopupMenuEnum.REVEAL.ordinal()).setTitle(mDataCpyView.getTransformationMethod() instanceof PasswordTransformationMethod ? R.string.Popup_reveal : R.string.Popup_conceal);
                    mPopupMenu.show();
                    mDataParentPanel.setSelected(true);
                }
            };

            // The user's preference decides whether the raw secret starts visible or masked.
            if (!MyPreferencesMgr.concealPasswords(mContext)) {
                revealSecret();
            } else {
                concealSecret();
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabling the row for editing stops the countdown; startTotpCountdown computes a code and
        // starts it again.
        if (enabled) {
            stopTotpCountdown();
        }
    }

    public void startTotpCountdown() {
        generateAndShowTotp();
    }

    public void stopTotpCountdown() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopping here keeps the timer from firing after the row has left the window.
        stopTotpCountdown();
    }

    private void generateAndShowTotp() {
        // Reset first, so an empty value or a failed computation leaves the row in its
        // password-like mode.
        mIsSecretValid = false;
        if (mItemProperty.hasValue()) {
            TotpGeneratorResponse response = null;
            try {
                // The current time is passed in whole seconds.
                response = XplatformUtils.INSTANCE.generateTotp(mItemProperty.getValue(), System.currentTimeMillis() / 1000);
            } catch (TotpException e) {
                LogUtils.logMsg("Unable to compute TOTP");
            }
            if (response != null) {
                mIsSecretValid = true;
                mDataCpyView.setText(Utils.colorizeOTP(response.getOneTimePassword(), SEPARATOR, OTP_DIGIT_COLOR, OTP_SEPARATOR_COLOR));
                // Runs for the seconds left in the current period, ticking once a second; with 17
                // seconds remaining it lasts 17000 ms.
                mCountDownTimer = new CountDownTimer(response.getRemaining() * 1000L, 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Whole seconds are taken by dividing, so 14500 ms left gives 14.
                        updateCountdownIndicators((int) (millisUntilFinished / 1000));
                    }

                    @Override
                    public void onFinish() {
                        // When the period ends a new code and a new timer replace the old ones.
                        startTotpCountdown();
                    }
                }.start();
            } else
                mDataCpyView.setText(mItemProperty.hasValue() ? mItemProperty.getValue() : "");
        }
    }

    @Override
    protected void processPopupMenuItemClick(final MenuItem item) {
        int itemId = item.getItemId();
        // Copy goes straight to the clipboard with the row's label, using getCopyValue.
        if (itemId == R.id.copy) {
            ActivityHelper.copyValueToClipboard(mContext, mLabelView.getText().toString(), getCopyValue());
        } else if (itemId == R.id.reveal) {
            if (mDataCpyView.getTransformationMethod() instanceof PasswordTransformationMethod) {
                revealSecret();
            } else {
                concealSecret();
            }
        } else {
            super.processPopupMenuItemClick(item);
        }
    }

    void updateCountdownIndicators(final int secondsRemaining) {
        // Skip redrawing an unchanged indicator
        if (mLastCountdownIndicatorDrawn == secondsRemaining) {
            return;
        }
        final Context context = mDataCpyView.getContext();
        int imgResId = 0;
        // One second is added before picking an icon, so 14 seconds remaining shows the icon named
        // otp_counter_15.
        int seconds = secondsRemaining + 1;
        // Values from 1 to 29 pick the matching numbered drawable by name; 30 or more, or 0 and
        // below, use the 30 icon.
        if (0 < seconds && seconds < 30) {
            imgResId = getResources().getIdentifier("otp_counter_" + seconds, "drawable", context.getPackageName());
        } else {
            imgResId = R.drawable.otp_counter_30;
        }
        if (sRowImgSize < 1) {
            sRowImgSize = (int) mContext.getResources().getDimension(R.dimen.item_row_icon_size);
        }
        Drawable drawable = ContextCompat.getDrawable(getContext(), imgResId);
        // Bounds must be set because setCompoundDrawables does not size the drawable itself.
        drawable.setBounds(0, 0, sRowImgSize, sRowImgSize);
        mDataCpyView.setCompoundDrawables(null, null, drawable, null);

        mLastCountdownIndicatorDrawn = seconds;
    }

    private void revealSecret() {
        mDataCpyView.setText(mItemProperty.hasValue() ? mItemProperty.getValue() : "");
        mDataCpyView.setTransformationMethod(new SingleLineTransformationMethod());
    }

    private void concealSecret() {
        // Only a fixed placeholder is held while masked, never the secret.
        mDataCpyView.setText("password");
        mDataCpyView.setTransformationMethod(new PasswordTransformationMethod());
    }

    @Override
    protected String getCopyValue() {
        // A valid code is copied from the shown text with every separator removed, so a shown
        // 123•456 copies as 123456; otherwise the raw value, or an empty string.
        return mIsSecretValid ? (mDataCpyView.getText().toString().replace(SEPARATOR, "")) : (mItemProperty.hasValue() ? mItemProperty.getValue() : "");
    }

    /**
     * On focus, show the text of the copy field for editing.
     */
    @Override
    protected void doOnFocusChange(final TextView thisField, final View view, final boolean hasFocus) {
        super.doOnFocusChange(thisField, view, hasFocus);
        if (thisField == mDataView) {
            // The edit field is unmasked while it has focus and masked when it loses it.
            mDataView.setTransformationMethod(hasFocus ? new SingleLineTransformationMethod() : new PasswordTransformationMethod());
            if (hasFocus) {
                // Editing starts from whatever the copy field currently shows, with the cursor at
                // the end.
                mDataView.setText(mDataCpyView.getText().toString());
                ((EditText) mDataView).setSelection(mDataView.getText().length());
            }
        }
    }

    /**
     * Confirms whether or not the barcode contains TOTP values.
     *
     * @param url QR string
     * @return true/false
     */
    public static boolean isSupportedQRCode(final String url) {
        boolean issupported = false;
        // An unparsable string gives null and so returns false.
        URI suri = com.landeria.onepassword.support.Utils.parseURIFromUrl(url);
        if (suri != null && SCHEME_OTP.equalsIgnoreCase(suri.getScheme()) &&
                (HOST_TOTP.equalsIgnoreCase(suri.getHost()) ||
                        HOST_HOTP.equalsIgnoreCase(suri.getHost()))) {
            issupported = true;
        }
        return issupported;
    }
}
