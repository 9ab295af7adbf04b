/*
 * A dialog builds a random password from letters, digits and symbols picked by checkboxes, with
 * its length set by a seek bar, and shows the length, the colorized text and a star rating of its
 * strength. Each checkbox or seek bar change goes through updatePasswordForProgress to
 * setGeneratedPwd, which fixes the checkbox state, builds the character set and calls
 * getRandomString. getRandomString also stores mPasswordStrength, which the rating bar and the OK
 * button read. Checkbox states and length are saved as preferences, and both buttons report to the
 * listener and then dismiss.
 */
package com.landeria.onepassword.control;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.PasswordStrength;
import com.landeria.onepassword.support.Utils;

import java.security.SecureRandom;

@SuppressWarnings({"UnusedDeclaration"})
public class SetPwdDialog extends Dialog {

    // Generated lengths run from 4 to 64, and seek bar progress 0..60 maps to them by adding the
    // minimum, so progress 12 gives length 16.
    static int MIN_GEN_PWD_LENGTH = 4;
    static int MAX_GEN_PWD_LENGTH = 64;
    
    private SeekBar mSeekBar;
    private TextView mLengthTextView;
    private EditText mPwdEditText;
    private RatingBar mRatingBar;
    // Set only by getRandomString, so it stays null until the first password is generated, and the
    // rating bar shows 0 while it is null.
    private PasswordStrength mPasswordStrength;
    private SetPwdDialogListener mSetPwdDialogListener;

    // Text colors
    static int PWD_COLOR_BLACK = -1;
    static int PWD_COLOR_RED;
    static int PWD_COLOR_BLUE;

    private CheckBox mAlphaChbx;
    private CheckBox mNumbersChbx;
    private CheckBox mSymbolsChbx;

    /**
     * Constructor for the dialog that generates a random password. If
     * numbersOnly is true, then the generated password consists of decimal
     * digits only, otherwise generated password can have letters and symbols.
     *
     * @param ctx         Activity that owns the dialog
     * @param listener    Listener to be called when user is done with the
     *                    dialog. It receives the password and its strength.
     * @param numbersOnly If true then password will consist of decimal digits
     *                    only.
     */
    public SetPwdDialog(final Context ctx, SetPwdDialogListener listener, boolean numbersOnly) {
        super(ctx);
        // The no-title feature has to be requested before setContentView, because Android rejects
        // feature requests once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.set_pwd_dialog);

        // The colors are static and shared by every dialog, and -1 marks black as not yet loaded,
        // so all three resource colors are read only by the first dialog constructed.
        if (PWD_COLOR_BLACK < 0) {
            PWD_COLOR_BLACK = ctx.getResources().getColor(R.color.pwd_fld_black);
            PWD_COLOR_BLUE = ctx.getResources().getColor(R.color.pwd_fld_blue);
            PWD_COLOR_RED = ctx.getResources().getColor(R.color.pwd_fld_red);
        }

        this.mSetPwdDialogListener = listener;
        mAlphaChbx = (CheckBox) findViewById(R.id.alphaChbx);
        mNumbersChbx = (CheckBox) findViewById(R.id.numbersChbx);
        mSymbolsChbx = (CheckBox) findViewById(R.id.symbolsChbx);
        
        // Saved states are restored before the listener is attached, so restoring writes no
        // preferences back and does not regenerate before the seek bar exists.
        mAlphaChbx.setChecked(MyPreferencesMgr.getPassGenLettersEnabled(ctx));
        mNumbersChbx.setChecked(MyPreferencesMgr.getPassGenDigitsEnabled(ctx));
        mSymbolsChbx.setChecked(MyPreferencesMgr.getPassGenSymbolsEnabled(ctx));
        
        CheckBox.OnCheckedChangeListener checkedChangeListener = new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mAlphaChbx == buttonView) {
                    MyPreferencesMgr.setPassGenLettersEnabled(ctx, isChecked);
                } else if (mNumbersChbx == buttonView) {
                    MyPreferencesMgr.setPassGenDigitsEnabled(ctx, isChecked);
                } else if (mSymbolsChbx == buttonView) {
                    MyPreferencesMgr.setPassGenSymbolsEnabled(ctx, isChecked);
                }

                // Any checkbox toggle regenerates a password at the current seek bar length with
                // the new character set.
                SetPwdDialog.this.updatePasswordForProgress(mSeekBar.getProgress());
            }
        };

        mAlphaChbx.setOnCheckedChangeListener(checkedChangeListener);
        mNumbersChbx.setOnCheckedChangeListener(checkedChangeListener);
        mSymbolsChbx.setOnCheckedChangeListener(checkedChangeListener);
           
        
        mLengthTextView = (TextView) findViewById(R.id.pwdLengthFld);
        mPwdEditText = (EditText) findViewById(R.id.pwdFld);
        mRatingBar = (RatingBar) findViewById(R.id.ratingBar);
        // With no key listener the field cannot be typed into, so its text only ever comes from
        // generation and always matches mPasswordStrength.
        mPwdEditText.setKeyListener(null);
        // The saved length is turned into seek bar progress, so a saved 20 becomes progress 16.
        int savedProgress = MyPreferencesMgr.getPassGenCharsLength(ctx) - MIN_GEN_PWD_LENGTH;
         mSeekBar = (SeekBar) findViewById(R.id.pwdStrenghBar);
        mSeekBar.setMax(MAX_GEN_PWD_LENGTH - MIN_GEN_PWD_LENGTH);
        // The seek bar listener is attached later, so this setProgress does not generate, and the
        // first password comes from the call at the end of the constructor.
        mSeekBar.setProgress(savedProgress);
        mSeekBar.requestFocus();

        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons dismiss the dialog even when no listener was given.
                if (mSetPwdDialogListener != null) {
                    if (v.getId() == R.id.OkBtnPanel) {
                        // Passes the strength computed for the last generated password together
                        // with the displayed text.
                        mSetPwdDialogListener.onPwdSet(mPwdEditText.getText().toString(), mPasswordStrength);
                    } else {
                        mSetPwdDialogListener.onDialogCancelled();
                    }
                }

                SetPwdDialog.this.dismiss();
            }
        };
        // The monospace font keeps characters of generated passwords the same width.
        Typeface font = Typeface.createFromAsset(ctx.getAssets(), "fonts/robotomono.ttf");
        mPwdEditText.setTypeface(font);
        mPwdEditText.addTextChangedListener(new TextWatcher() {
            private String oldStr = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence newStr, int start, int before, int count) {
                // Length and rating refresh on every text change, including the one caused by the
                // recolorizing setText below.
                if (newStr != null) {
                    mLengthTextView.setText(newStr.length() + "");
                    updatePasswordStrengthBar();

                    final String text = newStr.toString();
                    // The setText below fires this callback again. When its string equals oldStr
                    // the branch is skipped, which stops the recursion after one round.
                    if (!text.equals(oldStr)) {
                        oldStr = text;

                        // setText moves the cursor, so the position is read first and restored
                        // afterwards.
                        int cursorPosition = mPwdEditText.getSelectionStart();

                        mPwdEditText.setText(Utils.colorizePwd(text, PWD_COLOR_BLACK, PWD_COLOR_BLUE, PWD_COLOR_RED));
                        mPwdEditText.setSelection(cursorPosition);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        findViewById(R.id.OkBtnPanel).setOnClickListener(buttonListener);
        findViewById(R.id.CancelBtnPanel).setOnClickListener(buttonListener);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Regenerates on every progress step, including while the thumb is dragged.
                updatePasswordForProgress(i);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The length preference is saved only when a touch drag ends, not on each step.
                MyPreferencesMgr.setPassGenCharsLength(getContext(), mSeekBar.getProgress() + MIN_GEN_PWD_LENGTH);
            }
        });

        // Listeners are removed first so that forcing the checkboxes here neither overwrites the
        // saved preferences nor regenerates before the final call. Validation then disables the
        // digits box too, because it is the only one checked.
        if (numbersOnly) {
            // Uncheck and disable letters and symbols
            mAlphaChbx.setOnCheckedChangeListener(null);
            mNumbersChbx.setOnCheckedChangeListener(null);
            mSymbolsChbx.setOnCheckedChangeListener(null);
            mNumbersChbx.setChecked(true);
            mAlphaChbx.setChecked(false);
            mAlphaChbx.setEnabled(false);
            mSymbolsChbx.setChecked(false);
            mSymbolsChbx.setEnabled(false);

            // Switches the input type to numeric for digit-only passwords.
            mPwdEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // Generates the first password from the restored length and checkbox states.
        updatePasswordForProgress(savedProgress);
    }
    
    
    // Each character is picked uniformly by SecureRandom.nextInt over the set, so with letters and
    // digits (62 characters) each index falls in 0..61. The strength is computed against the whole
    // set and stored as a side effect.
    private String getRandomString(int length, String defCharSet) {
        SecureRandom rnd = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; ++i) {
            sb.append(defCharSet.charAt(rnd.nextInt(defCharSet.length())));
        }
        String pwd = sb.toString();
        mPasswordStrength = new PasswordStrength(pwd, defCharSet);
        return pwd;
    }

    private void setGeneratedPwd(int length) {
        String defCharSet = "";
        // Validation runs before the set is built, so that when no box is checked letters are
        // forced on first.
        validatePasswordRecipeSelection();
        
        if (length <= 0) {
            return;
        }
        if (mAlphaChbx.isChecked()) {
            defCharSet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        }
        if (mNumbersChbx.isChecked()) {
            defCharSet += "0123456789";
        }
        if (mSymbolsChbx.isChecked()) {
            defCharSet += "!@#$%^&*()_-+=|[]{}'\";.,>?/~`";
        }

        // Only a non-empty set is used, since getRandomString would fail on nextInt(0). Otherwise
        // the seek bar is disabled.
        if (!TextUtils.isEmpty(defCharSet)) {
            mPwdEditText.setText(getRandomString(length, defCharSet));
            updatePasswordStrengthBar();
            mSeekBar.setEnabled(true);
        } else {
            mSeekBar.setEnabled(false);
        }
    }
    
    // Converts progress to a length, so progress 0 shows and generates 4 characters.
    private void updatePasswordForProgress(int progress) {
        progress += MIN_GEN_PWD_LENGTH;
        mLengthTextView.setText(String.valueOf(progress));
        setGeneratedPwd(progress);
    }

    // Maps the strength meter to 0..7 stars, with the top three levels sharing 7, and uses 0 when
    // nothing has been generated yet.
    private void updatePasswordStrengthBar() {
        float rating;
        if (mPasswordStrength != null) {
            PasswordStrength.StrengthMeter strength = mPasswordStrength.getVisualStrengthMeter();
            switch (strength) {
                case TERRIBLE:
                    rating = 1;
                    break;
                case WEAK:
                    rating = 2;
                    break;
                case FAIR:
                    rating = 3;
                    break;
                case GOOD:
                    rating = 4;
                    break;
                case VERY_GOOD:
                    rating = 5;
                    break;
                case EXCELLENT:
                    rating = 6;
                    break;
                case FANTASTIC:
                case LUDICROUS:
                case BEYOND_LUDICROUS:
                    rating = 7;
                    break;
                default:
                    rating = 0;
                    break;
            }
        } else {
            rating = 0;
        }
        mRatingBar.setRating(rating);
    }

    // Keeps at least one set selected. When only one box is checked, or none, that box is checked
    // and disabled so it cannot be cleared. If none are checked, the first branch forces letters.
    // Once two or more boxes are checked, all three are enabled again.
    private void validatePasswordRecipeSelection() {
        if (!mNumbersChbx.isChecked() && !mSymbolsChbx.isChecked()) {
            mAlphaChbx.setEnabled(false);
            mAlphaChbx.setChecked(true);
        } else if (!mAlphaChbx.isChecked() && !mSymbolsChbx.isChecked()) {
            mNumbersChbx.setEnabled(false);
            mNumbersChbx.setChecked(true);
        } else if (!mAlphaChbx.isChecked() && !mNumbersChbx.isChecked()) {
            mSymbolsChbx.setEnabled(false);
            mSymbolsChbx.setChecked(true);
        } else {
            mAlphaChbx.setEnabled(true);
            mNumbersChbx.setEnabled(true);
            mSymbolsChbx.setEnabled(true);
        }
    }

    /**
     * The callback interface used to indicate the user is done with the
     * password dialog.
     */
    public interface SetPwdDialogListener {
        /**
         * Called when the user confirms the dialog. The password is passed to
         * the listener.
         *
         * @param pwd              generated password
         * @param passwordStrength Password strength of the generated password
         */
        void onPwdSet(String pwd, PasswordStrength passwordStrength);

        /**
         * Called when the user cancels the dialog.
         */
        void onDialogCancelled();
    }
}
