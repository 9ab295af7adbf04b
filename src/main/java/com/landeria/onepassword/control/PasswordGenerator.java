/*
 * Provides a reusable Android panel that generates passwords and shows them, with a chosen kind
 * (characters, words or PIN), a length, two toggles whose meaning depends on the kind, and a word
 * separator. generatePassword reads the controls, sends a GeneratePasswordRequest to
 * XplatformUtils, shows the colorized result with a strength bar, and passes the plain password to
 * the listener. getInstance keeps one static instance and moves it between hosts. Each user change
 * is saved through MyPreferencesMgr, and loadPreferences and updateUiForPasswordType restore the
 * saved values while mIsLoadingFromPref keeps the control listeners from saving or regenerating.
 */
package com.landeria.onepassword.control;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.core.XplatformUtils;
import com.landeria.onepassword.core.generated.GeneratePasswordRequest;
import com.landeria.onepassword.core.generated.GeneratePasswordResponse;
import com.landeria.onepassword.core.generated.PasswordType;
import com.landeria.onepassword.core.generated.SeparatorType;
import com.landeria.onepassword.core.generated.WordListType;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.PasswordStrength;
import com.landeria.onepassword.support.Utils;

import java.util.Locale;

/**
 * Implements OnCheckedChangeListener itself so that both toggle switches share onCheckedChanged,
 * which works out from the selected kind which preference to save.
 */
public class PasswordGenerator extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
    private ImageView       mGeneratePwdBtn;
    private TextView        mGeneratedPwdText;
    private TextView        mPwdLength;
    private SeekBar         mPwdLengthSeekBar;
    private ProgressBar     mPasswordStrengthBar;
    private Spinner         mPwdTypeSpinner;
    private TextView        mNumberFullWordText;
    private TextView        mSymbolCapitalizeText;
    private Switch          mNumberFullWordSwitch;
    private Switch          mSymbolCapitalizeSwitch;
    private TextView        mSeparatorTypeText;
    private Spinner         mPwdSeparatorSpinner;
    /**
     * Spinner positions are turned back into separators through this array in the listener,
     * generatePassword and loadPreferences, so the adapter must show entries in this same order.
     */
    protected final SeparatorType[] separatorTypeValues = new SeparatorType[] {
            SeparatorType.Hyphens, SeparatorType.Spaces, SeparatorType.Periods, SeparatorType.Commas,
            SeparatorType.Underscores, SeparatorType.Digits, SeparatorType.DigitsAndSymbols};
    /**
     * The type spinner shows entries in this order, but positions are mapped back with
     * PasswordType.values()[position], so the code relies on this array matching that order
     * position for position.
     */
    protected final Enum[]         passwordTypeValues = new Enum[] {
            PasswordType.Characters, PasswordType.Words, PasswordType.Pin};
    /**
     * Spin animation on the regenerate icon, created once per instance and reused on each
     * generation.
     */
    private RotateAnimation mRotateAnimation;

    /**
     * Length limits per kind; the seek bar runs from 0 to max minus min and the real length is
     * progress plus min, so for characters the bar spans 0..92 and progress 0 means 8.
     */
    private static final int MIN_GEN_PWD_CHAR_LENGTH = 8;
    private static final int MAX_GEN_PWD_CHAR_LENGTH = 100;
    private static final int MIN_GEN_PWD_WORDS_LENGTH = 3;
    private static final int MAX_GEN_PWD_WORDS_LENGTH = 15;
    private static final int MIN_GEN_PWD_PIN_LENGTH = 3;
    private static final int MAX_GEN_PWD_PIN_LENGTH = 12;
    /**
     * Active range for the selected kind, replaced in updateUiForPasswordType and added to seek
     * bar progress everywhere a length is read or saved.
     */
    private int     mMinPwdLength = MIN_GEN_PWD_CHAR_LENGTH;
    private int     mMaxPwdLength = MAX_GEN_PWD_CHAR_LENGTH;
    /**
     * The value -1 means the colors have not been read yet; because these are static, the first
     * constructed instance loads them and later instances reuse them.
     */
    private static int PWD_COLOR_BLACK = -1;
    private static int PWD_COLOR_BLUE;
    private static int PWD_COLOR_RED;
    /**
     * Night-mode bits of uiMode at construction, compared in getInstance to decide whether the
     * shared view must be rebuilt.
     */
    private int     mCurrentTheme;

    /**
     * While true, the switch, seek bar and spinner listeners neither save preferences nor
     * regenerate, so programmatic updates don't echo back as user changes.
     */
    private boolean mIsLoadingFromPref = false;
    /**
     * Set at construction or by getInstance, and set to null on detach after it has been told
     * through onDetachFromView.
     */
    private OnGeneratedPasswordListener mOnGeneratedPasswordListener;

    /**
     * The single shared view handed out by getInstance; removeViewFromParent(true) sets it to null
     * so that the next call builds a fresh one.
     */
    private static PasswordGenerator    sPasswordGeneratorInstance;

    // Interface for a class that wants to get notified when a new password has
    // been generated.
    public interface OnGeneratedPasswordListener {
        /**
         * Called after each successful generation with the plain password, not the colorized text
         * shown on screen.
         */
        void onPasswordGenerated(String password, PasswordStrength passwordStrength);
        /**
         * Called once when the view leaves the window, after which the view drops this listener.
         */
        void onDetachFromView();
    }

    /**
     * Returns one shared view. It is rebuilt on a theme or context change and otherwise taken over
     * by the new listener after leaving its old parent.
     */
    public static PasswordGenerator getInstance(Context context, OnGeneratedPasswordListener listener) {

        // Only the night-mode bits of uiMode are compared, so other configuration changes alone
        // do not force a rebuild.
        int currentTheme = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // The first call creates the view; later calls reuse it unless the night mode or the
        // Context differs.
        if (sPasswordGeneratorInstance == null) {
            sPasswordGeneratorInstance = new PasswordGenerator(context, listener);
        } else if (sPasswordGeneratorInstance.mCurrentTheme != currentTheme
                || sPasswordGeneratorInstance.getContext() != context) {
            // Theme or context has changed - the view has to be rebuilt.
            sPasswordGeneratorInstance.removeViewFromParent(true);
            // The old view has been detached, which notifies its listener, and the static field
            // has been cleared; the new view then takes the new listener.
            sPasswordGeneratorInstance = new PasswordGenerator(context, listener);
        } else if (sPasswordGeneratorInstance.mOnGeneratedPasswordListener != listener) {
            // Theme has not changed - just switch over to the new listener.
            sPasswordGeneratorInstance.removeViewFromParent(false);
            // This runs after the removal because detaching calls onDetachedFromWindow, which sets
            // the listener to null; assigning first would lose the new listener. With the same
            // listener, theme and context, the view comes back as it is, possibly still attached.
            sPasswordGeneratorInstance.mOnGeneratedPasswordListener = listener;
        }
        return sPasswordGeneratorInstance;
    }

    /**
     * Only removeViewFromParent(true) calls this.
     */
    private static void clearInstance() {
        sPasswordGeneratorInstance = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new password is generated each time the view is attached, so a reused instance never
        // shows the previous host's password.
        generatePassword();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Order matters: the old listener is notified before it is dropped, and getInstance relies
        // on this field being null after a detach.
        if (mOnGeneratedPasswordListener != null) {
            mOnGeneratedPasswordListener.onDetachFromView();
            mOnGeneratedPasswordListener = null;
        }
    }

    private PasswordGenerator(Context context, OnGeneratedPasswordListener listener) {
        super(context);
        mOnGeneratedPasswordListener = listener;
        // Uses the same masking as getInstance so that the two values can be compared.
        mCurrentTheme = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.VERTICAL);

        // Inflates the layout straight into this LinearLayout, so the findViewById calls below
        // find the children.
        inflate(context, R.layout.password_generator, this);
        // Retrieve the highlighting colors once
        if (PWD_COLOR_BLACK < 0) {
            PWD_COLOR_BLACK = context.getResources().getColor(R.color.pwd_fld_black);
            PWD_COLOR_BLUE = context.getResources().getColor(R.color.pwd_fld_blue);
            PWD_COLOR_RED = context.getResources().getColor(R.color.pwd_fld_red);
        }

        // One full turn around the icon's centre in 250 ms at constant speed.
        mRotateAnimation = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setDuration(250);
        mRotateAnimation.setInterpolator(new LinearInterpolator());

        mGeneratePwdBtn = (ImageView) findViewById(R.id.regeneratePwdIcon);
        mGeneratedPwdText = (TextView) findViewById(R.id.generatedPwdText);
        mPwdTypeSpinner = (Spinner) findViewById(R.id.pwdType);
        mPwdLength = (TextView) findViewById(R.id.lengthValue);
        mPwdLengthSeekBar = (SeekBar) findViewById(R.id.seekBar);
        mPasswordStrengthBar = (ProgressBar) findViewById(R.id.passwordStrengthBar);
        mNumberFullWordText = (TextView) findViewById(R.id.numberFullWordText);
        mSymbolCapitalizeText = (TextView) findViewById(R.id.symbolsCapitalizeText);
        mNumberFullWordSwitch = (Switch) findViewById(R.id.switchNumFullWord);
        mSymbolCapitalizeSwitch = (Switch) findViewById(R.id.switchCapitalizeSymbols);
        mSeparatorTypeText = (TextView) findViewById(R.id.separatorTypeText);
        mPwdSeparatorSpinner = (Spinner) findViewById(R.id.separatorTypeSpinner);

        // Initialize the seek bar via the min and max range.
        mPwdLengthSeekBar.setMax(mMaxPwdLength - mMinPwdLength);

        // Populate the spinners
        mPwdTypeSpinner.setAdapter(new SpinnerAdapter(context, true));
        mPwdSeparatorSpinner.setAdapter(new SpinnerAdapter(context, false));

        // Popular the fields with the last used values
        loadPreferences();

        mNumberFullWordSwitch.setOnCheckedChangeListener(this);
        mSymbolCapitalizeSwitch.setOnCheckedChangeListener(this);

        // Dragging regenerates at every step, but the length is saved only when the touch ends, in
        // onStopTrackingTouch.
        mPwdLengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignore if we are loading settings from preferences ...
                if (mIsLoadingFromPref == false) {
                    // Set the progress value to the TextView value.  Note that it is zero based - and we need to add on the min value to
                    // get it into the correct range.
                    mPwdLength.setText(String.valueOf(progress + mMinPwdLength));
                    // Announces the same length as the label, for example "12" for progress 4 with
                    // the characters minimum of 8.
                    mPwdLengthSeekBar.announceForAccessibility(getContext().getString(R.string.accessibility_password_generator_length, progress + mMinPwdLength));
                    generatePassword();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Ignore if we are loading settings from preferences ...
                if (mIsLoadingFromPref == false) {
                    // Save to preferences
                    PasswordType pt = PasswordType.values()[mPwdTypeSpinner.getSelectedItemPosition()];
                    if (pt == PasswordType.Characters) {
                        // Each kind keeps its own saved length, which updateUiForPasswordType
                        // reads back when that kind is selected.
                        MyPreferencesMgr.setPassGenCharsLength(context, bar.getProgress() + mMinPwdLength);
                    } else if (pt == PasswordType.Words) {
                        MyPreferencesMgr.setPassGenWordsLength(context, bar.getProgress() + mMinPwdLength);
                    } else {
                        MyPreferencesMgr.setPassGenPinLength(context, bar.getProgress() + mMinPwdLength);
                    }
                }
            }

        });

        mPwdTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The first callback each spinner listener gets is swallowed whatever the loading
            // flag, so the selection restored by loadPreferences isn't saved or used to
            // regenerate; later callbacks act only while not loading.
            boolean hasInitialized = false;
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Don't save any settings if we are loading from preferences!
                if ((mIsLoadingFromPref == false) && (hasInitialized == true)) {
                    PasswordType pt = PasswordType.values()[position];
                    // Saved as a lower-case name; loadPreferences matches it back without regard
                    // to case.
                    MyPreferencesMgr.setPassGenType(context, pt.name().toLowerCase(Locale.US));
                    // Must run before generatePassword so that the length range and switch
                    // meanings fit the newly chosen kind.
                    updateUiForPasswordType();
                    generatePassword();
                } else if (hasInitialized == false) {
                    hasInitialized = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
        });

        mPwdSeparatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean hasInitialized = false;
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Don't save any settings if we are loading from preferences!
                if ((mIsLoadingFromPref == false) && (hasInitialized == true)) {
                    // Only Words passwords use the separator, but the choice is saved and
                    // regenerated whatever the kind.
                    SeparatorType st = separatorTypeValues[position];
                    MyPreferencesMgr.setPassSeparatorType(context, st.name().toLowerCase(Locale.US));
                    generatePassword();
                } else if (hasInitialized == false) {
                    hasInitialized = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        mGeneratePwdBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual regeneration keeps all current settings and only asks for a new password.
                generatePassword();
            }
        });
    }

    /**
     * Sets up the length range, switch labels and visibility for the selected kind and restores
     * that kind's saved length and toggles. The loading flag is raised so that setChecked and
     * setProgress here neither save nor regenerate.
     */
    private void updateUiForPasswordType() {

        mIsLoadingFromPref = true;
        int loadedValue;
        int indexSelectedItem = mPwdTypeSpinner.getSelectedItemPosition();
        Context context = getContext();

        // Two shared switches change meaning by kind: for Characters they are digits and symbols,
        // for Words full words and capitalize, and for PIN both are hidden with their checked
        // state left as it is.
        PasswordType pt = PasswordType.values()[indexSelectedItem];
        if (pt == PasswordType.Characters) {
            loadedValue = MyPreferencesMgr.getPassGenCharsLength(context);
            mMinPwdLength = MIN_GEN_PWD_CHAR_LENGTH;
            mMaxPwdLength = MAX_GEN_PWD_CHAR_LENGTH;
            mNumberFullWordText.setText(R.string.PwdNumbersLbl);
            mNumberFullWordText.setVisibility(View.VISIBLE);
            mNumberFullWordText.setLabelFor(mNumberFullWordSwitch.getId());
            mNumberFullWordSwitch.setVisibility(View.VISIBLE);
            mNumberFullWordSwitch.setChecked(MyPreferencesMgr.getPassGenDigitsEnabled(context));
            mSymbolCapitalizeText.setText(R.string.PwdSymbolsLbl);
            mSymbolCapitalizeText.setVisibility(View.VISIBLE);
            mSymbolCapitalizeText.setLabelFor(mSymbolCapitalizeSwitch.getId());
            mSymbolCapitalizeSwitch.setVisibility(View.VISIBLE);
            mSymbolCapitalizeSwitch.setChecked(MyPreferencesMgr.getPassGenSymbolsEnabled(context));
            mSeparatorTypeText.setVisibility(View.GONE);
            mPwdSeparatorSpinner.setVisibility(View.GONE);
        } else if (pt == PasswordType.Words) {
            loadedValue = MyPreferencesMgr.getPassGenWordsLength(context);
            mMinPwdLength = MIN_GEN_PWD_WORDS_LENGTH;
            mMaxPwdLength = MAX_GEN_PWD_WORDS_LENGTH;
            mNumberFullWordText.setText(R.string.PwdFullWordsLbl);
            mNumberFullWordText.setVisibility(View.VISIBLE);
            mNumberFullWordText.setLabelFor(mNumberFullWordSwitch.getId());
            mNumberFullWordSwitch.setVisibility(View.VISIBLE);
            mNumberFullWordSwitch.setChecked(MyPreferencesMgr.getPassGenFullWordEnabled(context));
            mSymbolCapitalizeText.setText(R.string.PwdCapitalizeLbl);
            mSymbolCapitalizeText.setVisibility(View.VISIBLE);
            mSymbolCapitalizeText.setLabelFor(mSymbolCapitalizeSwitch.getId());
            mSymbolCapitalizeSwitch.setVisibility(View.VISIBLE);
            mSymbolCapitalizeSwitch.setChecked(MyPreferencesMgr.getPassGenCapitalizeEnabled(context));
            mSeparatorTypeText.setVisibility(View.VISIBLE);
            mPwdSeparatorSpinner.setVisibility(View.VISIBLE);
        } else  {
            loadedValue = MyPreferencesMgr.getPassGenPinLength(context);
            mMinPwdLength = MIN_GEN_PWD_PIN_LENGTH;
            mMaxPwdLength = MAX_GEN_PWD_PIN_LENGTH;
            mSymbolCapitalizeText.setVisibility(View.GONE);
            mSymbolCapitalizeSwitch.setVisibility(View.GONE);
            mNumberFullWordText.setVisibility(View.GONE);
            mNumberFullWordSwitch.setVisibility(View.GONE);
            mSeparatorTypeText.setVisibility(View.GONE);
            mPwdSeparatorSpinner.setVisibility(View.GONE);
        }

        // Re-initialize the seek bar as the range has probably changed
        mPwdLengthSeekBar.setMax(mMaxPwdLength - mMinPwdLength);
        // Clamps the saved length into the new range; a saved 200 for Characters becomes 100
        // (progress 92), and a saved 2 for Words becomes 3 (progress 0).
        loadedValue = loadedValue < mMinPwdLength ? mMinPwdLength : loadedValue > mMaxPwdLength ? mMaxPwdLength : loadedValue;
        mPwdLengthSeekBar.setProgress(loadedValue - mMinPwdLength);
        mPwdLength.setText(String.valueOf(loadedValue));

        // When called from loadPreferences this clears the flag early, but loadPreferences has no
        // further control updates after this call.
        mIsLoadingFromPref = false;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Each time the panel is shown again, the saved settings are reloaded and a new password
        // is generated, so changes made elsewhere appear.
        if (visibility == VISIBLE) {
            // reload settings and re-generate
            loadPreferences();
            generatePassword();
        }
    }

    public void removeViewFromParent(boolean doClearInstance) {
        ViewParent viewParent = getParent();
        // Only a LinearLayout parent is detached; with any other parent the view stays where it
        // is.
        if (viewParent instanceof LinearLayout) {
            ((LinearLayout)viewParent).removeView(this);
        }
        if (doClearInstance) {
            clearInstance();
        }
    }

    /**
     * Builds a request from the current controls, calls the shared generator, and updates the
     * text, strength bar, accessibility announcement and listener.
     */
    private void generatePassword() {

        // Restarts the spin only when it is idle, so quick repeated taps don't restart it midway.
        if (!mRotateAnimation.hasStarted() || mRotateAnimation.hasEnded()) {
            mGeneratePwdBtn.startAnimation(mRotateAnimation);
        }

        // Make sure the field containing the password loses focus so this is not highlighted and the
        // keyboard is not visible.
        mGeneratedPwdText.requestFocus();
        // The cast requires the view to have been built with an Activity context.
        ActivityHelper.hideKeyboard((Activity)getContext());

        // The values for password generation.
        long pwdLength = mPwdLengthSeekBar.getProgress() + mMinPwdLength;
        PasswordType pwdType = PasswordType.values()[mPwdTypeSpinner.getSelectedItemPosition()];
        // Eliminate unused properties via null where we can.
        SeparatorType sep = pwdType == PasswordType.Words ? separatorTypeValues[mPwdSeparatorSpinner.getSelectedItemPosition()] : null;

        // Flags that don't apply to the chosen kind stay false or null, so a PIN request carries
        // no symbols, digits, capitalization or word list.
        boolean symbols = false;
        boolean digits = false;
        boolean capitalize = false;
        WordListType wordListType = null;
        if (pwdType == PasswordType.Characters) {
            symbols = mSymbolCapitalizeSwitch.isChecked();
            digits = mNumberFullWordSwitch.isChecked();
        } else if (pwdType == PasswordType.Words) {
            // For Words the first switch selects between full words and syllables instead of
            // digits.
            wordListType = mNumberFullWordSwitch.isChecked() ? WordListType.FullWords : WordListType.Syllables;
            capitalize = mSymbolCapitalizeSwitch.isChecked();
        }

        GeneratePasswordResponse response = XplatformUtils.INSTANCE.generatePassword(
                new GeneratePasswordRequest(pwdType, pwdLength, sep, wordListType, symbols, digits, capitalize, null));

        // With no response the text is cleared, the strength bar drops to 0, and the listener
        // isn't called.
        if (response != null) {
            // Strength comes from the generator's entropy and percent values, not from a new
            // analysis of the text.
            PasswordStrength ps = new PasswordStrength(true, response.getEntropy(), response.getStrengthPercent());
            String newPwd = response.getPassword();

            // Assign after colorizing for readability.
            mGeneratedPwdText.setText(Utils.colorizePwd(newPwd, PWD_COLOR_BLACK, PWD_COLOR_BLUE, PWD_COLOR_RED));
            updatePasswordStrengthBar(ps);
            announceForAccessibility(getContext().getString(R.string.accessibility_password_generator_announce_generated));

            if (mOnGeneratedPasswordListener != null) {
                // The listener gets the plain string; only the on-screen copy is colorized.
                mOnGeneratedPasswordListener.onPasswordGenerated(newPwd, ps);
            }
        } else {
            mGeneratedPwdText.setText("");
            updatePasswordStrengthBar(null);
        }
    }

    /**
    * Update the progressbar that shows password strength in the corresponding color which
    * matches the strength
    */
    private void updatePasswordStrengthBar(PasswordStrength ps) {
        Context c = getContext();;
        int strength = ps != null && ps.getStrength() >= 0 ?
                (ps.getStrength() > 100 ? 100 : ps.getStrength()) : 0;


        final int color;
        final int passwordStrengthStringResId;
        if (strength < 25) {
            color = ContextCompat.getColor(c, R.color.pwd_generator_color_step_one);
            passwordStrengthStringResId = R.string.accessibility_password_generator_strength_terrible;
        } else if (strength < 50) {
            color = ContextCompat.getColor(c, R.color.pwd_generator_color_step_two);
            passwordStrengthStringResId = R.string.accessibility_password_generator_strength_weak;
        } else if (strength < 75) {
            color = ContextCompat.getColor(c, R.color.pwd_generator_color_step_three);
            passwordStrengthStringResId = R.string.accessibility_password_generator_strength_fair;
        } else if (strength < 100) {
            color = ContextCompat.getColor(c, R.color.pwd_generator_color_step_four);
            passwordStrengthStringResId = R.string.accessibility_password_generator_strength_good;
        } else {
            color = ContextCompat.getColor(c, R.color.pwd_generator_color_step_five);
            passwordStrengthStringResId = R.string.accessibility_password_generator_strength_excellent;
        }

        mPasswordStrengthBar.setProgress(strength);
        // The content description names the bucket, so screen readers hear the rating label rather
        // than only a number.
        mPasswordStrengthBar.setContentDescription(
                getContext().getString(R.string.accessibility_password_generator_strength,
                        getContext().getString(passwordStrengthStringResId)));
        // Tints only the progress drawable, leaving the bar's background as it is.
        mPasswordStrengthBar.setProgressTintList(ColorStateList.valueOf(color));
    }

    /**
     * Restores the saved kind and separator into the spinners and then lets
     * updateUiForPasswordType restore the length and switches for that kind, all with the loading
     * flag raised.
     */
    private void loadPreferences() {

        mIsLoadingFromPref = true;
        Context c = getContext();
        mSymbolCapitalizeSwitch.setChecked(MyPreferencesMgr.getPassGenSymbolsEnabled(c));

        // Load the items onto the ui.
        String typeStr =  MyPreferencesMgr.getPassGenType(c);
        // A saved name that matches no type leaves the spinner on its current selection.
        int maxLoop = PasswordType.values().length;
        for(int i = 0; i < maxLoop; i++) {
            if (PasswordType.values()[i].name().equalsIgnoreCase(typeStr)) {
                mPwdTypeSpinner.setSelection(i);
                break;
            }
        }

        // Load the items onto the ui.
        String separatorTypeStr =  MyPreferencesMgr.getPassSeparatorType(c);
        // Same for the separator: an unknown name keeps the current selection.
        for(int i = 0; i < separatorTypeValues.length; i++) {
            if (separatorTypeValues[i].name().equalsIgnoreCase(separatorTypeStr)) {
                mPwdSeparatorSpinner.setSelection(i);
                break;
            }
        }

        // Reads the spinner position that was just set, so the range, switches and length match
        // the restored kind.
        updateUiForPasswordType();
        mIsLoadingFromPref = false;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Switch changes made during loading are ignored; user changes are saved under the meaning
        // the switch has for the current kind.
        if (mIsLoadingFromPref == false) {
            Context   context = getContext();
            PasswordType pt = PasswordType.values()[mPwdTypeSpinner.getSelectedItemPosition()];
            // For Words this switch means full words; for any other kind, PIN included, it is
            // saved as digits.
            if (compoundButton == mNumberFullWordSwitch) {
                if (pt == PasswordType.Words) {
                    MyPreferencesMgr.setPassGenFullWordEnabled(context, b);
                } else {
                    MyPreferencesMgr.setPassGenDigitsEnabled(context, b);
                }
            } else if (compoundButton == mSymbolCapitalizeSwitch) {
                if (pt == PasswordType.Words) {
                    MyPreferencesMgr.setPassGenCapitalizeEnabled(context, b);
                } else {
                    MyPreferencesMgr.setPassGenSymbolsEnabled(context, b);
                }
            }

            // Regenerates after the preference is saved so the new toggle applies at once.
            generatePassword();
        }
    }

    // Creates a Custom Adapter to populate the spinner
    private class SpinnerAdapter extends ArrayAdapter<Enum> {
        /**
         * The same array passed to the superclass, so positions line up with the item count and
         * the lookups in getView and getDropDownView.
         */
        private Enum[]  enumValues;

        /**
         * One adapter class serves both spinners; the flag selects either the password types or
         * the separators.
         */
        SpinnerAdapter(Context context, boolean isPasswordType) {
            super(context, R.layout.spinner_dropdown_list, R.id.passwordTypeText, isPasswordType ? passwordTypeValues : separatorTypeValues);
            enumValues = isPasswordType ? passwordTypeValues : separatorTypeValues;
        }

        /**
         * Dropdown rows show the title and, for password types, a description.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getViewForPasswordType(convertView, parent, enumValues[position], true);
        }

        /**
         * The closed spinner shows only the title.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getViewForPasswordType(convertView, parent, enumValues[position], false);
        }

        /**
         * Reuses convertView when given so that rows are not inflated again while scrolling.
         */
        private View getViewForPasswordType(View convertView, ViewGroup parent, Enum enumValue, boolean displayDesc) {
            View row;
            if (convertView == null) {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_dropdown_list, parent, false);
            } else {
                row= convertView;
            }

            TextView passwordTypeText = (TextView)row.findViewById(R.id.passwordTypeText);
            final int stringResTitle;
            // The element type decides which set of strings is used: PasswordType gets a title and
            // description, and anything else is treated as a SeparatorType.
            if (enumValue instanceof PasswordType) {
                final int stringResDesc;
                switch ((PasswordType) enumValue) {
                    case Pin:
                        stringResTitle = R.string.PwdTypePin;
                        stringResDesc = R.string.PwdTypePinDesc;
                        break;

                    case Words:
                        stringResTitle = R.string.PwdTypeWord;
                        stringResDesc = R.string.PwdTypeWordDesc;
                        break;

                    // Any other password type falls back to the Characters strings.
                    case Characters:
                    default:
                        stringResTitle = R.string.PwdTypeCharacters;
                        stringResDesc = R.string.PwdTypeCharactersDesc;
                        break;
                }
                // The description is shown only in dropdown rows; the closed view leaves its
                // visibility unchanged.
                if (displayDesc) {
                    TextView passwordTypeDesc = (TextView)row.findViewById(R.id.passwordTypeDesc);
                    passwordTypeDesc.setText(stringResDesc);
                    passwordTypeDesc.setVisibility(View.VISIBLE);
                }
            } else {
                // Password separator
                switch ((SeparatorType)enumValue) {
                    case Digits:
                        stringResTitle = R.string.PwdSeparatorDigit;
                        break;
                    case DigitsAndSymbols:
                        stringResTitle = R.string.PwdSeparatorDigitsAndSymbols;
                        break;
                    case Spaces:
                        stringResTitle = R.string.PwdSeparatorSpace;
                        break;
                    case Hyphens:
                        stringResTitle = R.string.PwdSeparatorHyphen;
                        break;
                    case Underscores:
                        stringResTitle = R.string.PwdSeparatorUnderscore;
                        break;
                    case Periods:
                        stringResTitle = R.string.PwdSeparatorPeriod;
                        break;
                    // Any other separator falls back to the comma label.
                    case Commas:
                    default:
                        stringResTitle = R.string.PwdSeparatorComma;
                        break;
                }
            }

            // The title is always set and made visible, whatever the element type.
            passwordTypeText.setText(stringResTitle);
            passwordTypeText.setVisibility(View.VISIBLE);

            return row;
        }
    }
}
