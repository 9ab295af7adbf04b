/*
 * Runs a fingerprint scan through FingerprintManager using a Cipher supplied by the caller, and
 * reports the outcome through Callback when the dialog is dismissed. The caller sets the callback,
 * cipher and optional titles before showing it. onResume starts the scan, or dismisses the dialog
 * if biometrics are unavailable; onPause dismisses it. onDismiss cancels the scan and passes back
 * mIsAuthenticated, the cipher and the last hard error. While waiting, three rings pulse in a
 * staggered pattern; failed reads vibrate, shake the icon and show text that resets after
 * ERROR_TIMEOUT.
 */
package com.landeria.onepassword.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.landeria.onepassword.R;
import com.landeria.onepassword.mgr.BiometricAuthMgr;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import javax.crypto.Cipher;

/**
 * Fingerprint authentication dialog fragment.
 */
public class FingerprintAuthDialogFrag extends DialogFragment implements View.OnClickListener {
    /**
     * Milliseconds before an error or help message is replaced by the ready text again.
     */
    private static final long ERROR_TIMEOUT = 1600L;
    /**
     * The short delay follows a cancel, unavailable biometrics or a failed start; the long delay
     * follows a hard error so its text stays readable before the dialog closes.
     */
    private static final long SHORT_DISMISS_DELAY = 500L;
    private static final long LONG_DISMISS_DELAY = 1000L;

    /**
     * Read by the outer ring's animation listener to decide whether to start another pulse cycle.
     */
    private boolean mShowFingerprintRings;
    private boolean mIsAuthenticated = false;
    /**
     * Raised just before this fragment cancels its own scan, so the error callback caused by that
     * cancel is ignored.
     */
    private boolean mSelfCancelled = false;
    private int mDialogTitleResId = R.string.biometric_auth_dialog_title;
    private int mCancelButtonTitleResId = R.string.biometric_auth_enter_master_pwd;
    /**
     * Last hard error from the scanner; cleared on success and passed to the callback.
     */
    private CharSequence mErrString = null;
    private Cipher mCipher;
    private CancellationSignal mCancellationSignal;
    private ImageView mIcon,mInnerRing, mMiddleRing, mOuterRing;
    private TextView mSubtitleView;
    private Button mCancelButton;
    private FingerprintAuthDialogFrag.Callback mCallback;

    /**
     * Called from onDismiss; authenticated is false with a null errString when the user cancelled
     * or the scan never reported a hard error.
     */
    public interface Callback {
        void onFingerprintAuthenticated(boolean authenticated, Cipher cipher, CharSequence errString);
    }

    public void setCallback(FingerprintAuthDialogFrag.Callback callback) {
        mCallback = callback;
    }

    /**
     * Wrapped in the CryptoObject for the scan, and the same reference is handed back to the
     * callback.
     */
    public void setCipher(Cipher cipher) {
        mCipher = cipher;
    }

    public void setDialogTitle(int dialogTitleResId) {
        mDialogTitleResId = dialogTitleResId;
    }

    public void setCancelButtonTitle(int cancelButtonTitleResId) {
        mCancelButtonTitleResId = cancelButtonTitleResId;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog);
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup container, final
    Bundle savedInstanceState) {
        // Outside touches do not close it, so only the button, success, an error, unavailability
        // or pausing ends the dialog.
        getDialog().setCanceledOnTouchOutside(false);

        // Inflate view with custom contents!
        final View layoutView = layoutInflater.inflate(R.layout.fingerprint_auth_dialog, container,
                false);

        final TextView titleView = (TextView)layoutView.findViewById(R.id.fingerprint_title);
        titleView.setText(mDialogTitleResId);

        mSubtitleView = (TextView)layoutView.findViewById(R.id.fingerprint_subtitle);
        mSubtitleView.setText(R.string.fingerprint_dialog_ready_subtitle);

        mIcon = (ImageView)layoutView.findViewById(R.id.fingerprint_icon);

        mOuterRing = (ImageView)layoutView.findViewById(R.id.fingerprint_outer_ring);
        mMiddleRing = (ImageView)layoutView.findViewById(R.id.fingerprint_middle_ring);
        mInnerRing = (ImageView)layoutView.findViewById(R.id.fingerprint_inner_ring);

        mCancelButton = (Button)layoutView.findViewById(R.id.second_dialog_button);
        mCancelButton.setText(mCancelButtonTitleResId);
        mCancelButton.setOnClickListener(this);

        return layoutView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (BiometricAuthMgr.isBiometricAuthAvailable(getContext())) {
            // Start listening for authentication events
            startListening();
        } else {
            // If fingerprint authentication is not available, dismiss so the caller can fall back
            // to another authentication method
            dismissWithDelay(SHORT_DISMISS_DELAY);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog does not survive leaving the screen
        dismiss();
    }

    /**
     * The scan is cancelled before the callback runs, so no scanner event arrives after the result
     * has been reported.
     */
    public void onDismiss(DialogInterface dialog) {
        // Ensure authentication workflow is terminated!
        stopListening();

        if (mCallback != null) {
            mCallback.onFingerprintAuthenticated(mIsAuthenticated, mCipher, mErrString);
        }
    }

    /**
     * Callback for handling the second button click.
     * @param view Button clicked!
     */
    public void onClick(View view) {
        // For the cancel button, dismiss so the caller falls back to the master password
        if (view == mCancelButton) {
            dismissWithDelay(SHORT_DISMISS_DELAY);
        }
    }

    private void startListening() {
        // Reset flags
        mSelfCancelled = false;

        mIcon.setImageResource(R.drawable.fingerprint);
        showFingerprintRings(true);

        final FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(mCipher);
        // A new signal for each scan, kept so stopListening can cancel exactly this request.
        mCancellationSignal = new CancellationSignal();

        final class FingerprintManagerCallback extends FingerprintManager.AuthenticationCallback {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                BiometricAuthMgr.vibrateFingerprintSuccess(mIcon.getContext());
                // Drop any pending error text reset
                mSubtitleView.removeCallbacks(mResetErrorTextRunnable);
                showFingerprintRings(false);
                mIsAuthenticated = true;
                mErrString = null;
                dismiss();
            }

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                // Hard errors end the scan: the text is kept for the callback and the dialog
                // closes after the long delay.
                if (!mSelfCancelled) {
                    mErrString = errString;
                    showError(errString);
                    dismissWithDelay(LONG_DISMISS_DELAY);
                }
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                // Help messages and rejected fingers are soft failures: the message is shown but
                // scanning continues.
                showError(helpString);
            }

            @Override
            public void onAuthenticationFailed() {
                showError(getResources().getString( R.string.fingerprint_dialog_error_subtitle));
            }
        }

        final FingerprintManagerCallback callback = new FingerprintManagerCallback();
        final FingerprintManager fingerprintManager = (FingerprintManager)getContext().
                getSystemService(Context.FINGERPRINT_SERVICE);
        try {
            fingerprintManager.authenticate(cryptoObject, mCancellationSignal, 0, callback, null);
        } catch (final Exception e) {
            LogUtils.logMsg(Utils.getExceptionName(e));
            dismissWithDelay(SHORT_DISMISS_DELAY);
        }
    }

    private void stopListening() {
        // The null check makes repeated calls harmless; mSelfCancelled is set first so the
        // resulting error callback is skipped.
        if (mCancellationSignal != null) {
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
        mInnerRing.clearAnimation();
    }

    /**
     * Show an error on the scan rings!
     * @param error Error text (if supplied).
     */
    private void showError(CharSequence error) {
        BiometricAuthMgr.vibrateFingerprintError(mIcon.getContext());
        showFingerprintRings(false);
        shakeFingerprintIcon();
        mSubtitleView.setText(error);

        // Any pending reset is removed before a new one is posted, so the timer restarts from the
        // latest error, e.g. two errors 1000 ms apart reset 1600 ms after the second.
        mSubtitleView.removeCallbacks(mResetErrorTextRunnable);
        mSubtitleView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT);
    }

    private void shakeFingerprintIcon() {
        final Animation fingerprintShakeAnimation = AnimationUtils.loadAnimation(mIcon.getContext(), R.anim.shake);
        mIcon.startAnimation(fingerprintShakeAnimation);
    }

    private void showFingerprintRings(final boolean showRings) {
        mShowFingerprintRings = showRings;

        // The pulse start time of each ring is offset by 250ms, from inner to outer
        mInnerRing.setVisibility(View.VISIBLE);
        mMiddleRing.setVisibility(View.VISIBLE);
        mOuterRing.setVisibility(View.VISIBLE);

        // All rings start hidden; each one becomes visible only through its pulse animation.
        mInnerRing.setVisibility(View.INVISIBLE);
        mMiddleRing.setVisibility(View.INVISIBLE);
        mOuterRing.setVisibility(View.INVISIBLE);

        if (mShowFingerprintRings){
            final Context context = mIcon.getContext();
            // One shared base time gives start offsets of 0, 250 and 500 ms for the inner, middle
            // and outer rings.
            final long currentTime = AnimationUtils.currentAnimationTimeMillis();
            Animation innerPulseAnimation = AnimationUtils.loadAnimation(context, R.anim.alpha_pulse);
            innerPulseAnimation.setStartTime(currentTime);
            mInnerRing.setAnimation(innerPulseAnimation);

            Animation middlePulseAnimation =
                    AnimationUtils.loadAnimation(context, R.anim.alpha_pulse);
            middlePulseAnimation.setStartTime(currentTime + 250L);
            mMiddleRing.setAnimation(middlePulseAnimation);

            Animation outerAlphaPulseAnimation =
                    AnimationUtils.loadAnimation(context, R.anim.alpha_pulse);
            outerAlphaPulseAnimation.setStartTime(currentTime + 500L);
            mOuterRing.setAnimation(outerAlphaPulseAnimation);

            // Restart the pulse cycle while the rings are still meant to be shown
            outerAlphaPulseAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation){}

                @Override
                public void onAnimationEnd(final Animation animation) {
                    // Restarts the whole staggered cycle only if rings have not been switched off
                    // in the meantime by success or an error.
                    if (mShowFingerprintRings) {
                        showFingerprintRings(true);
                    }
                }

                @Override
                public void onAnimationRepeat(final Animation animation){}
            });
        }
        else {
            mInnerRing.clearAnimation();
            mMiddleRing.clearAnimation();
            mOuterRing.clearAnimation();
        }
    }

    /**
     * Returns the dialog to its waiting state after an error: ready text, fingerprint icon and
     * pulsing rings.
     */
    private Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            mSubtitleView.setText(R.string.fingerprint_dialog_ready_subtitle);
            mIcon.setImageResource(R.drawable.fingerprint);
            showFingerprintRings(true);
        }
    };

    private void dismissWithDelay(final long delay) {
        // Posted on a view so that dismiss runs on the UI thread after the delay; every call posts
        // its own runnable, so several dismissals can be queued.
        mCancelButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, delay);
    }
}
