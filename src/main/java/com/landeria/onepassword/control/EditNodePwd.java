/*
 * Presents one password property of an item as a row with an edit field and a read-only copy
 * field, adding reveal, large-type, copy and drag actions plus an optional password generator
 * panel. Whether the value may be shown comes from the item's vault, set through setForAuditing,
 * which also lets reveal, large type and copy record item usage through RecordMgrB5. Typed text
 * feeds a strength estimate into the item property, while generated passwords arrive through
 * onPasswordGenerated with their strength already computed. The generator panel expands and
 * collapses with animations whose listener callbacks block further toggles until they end and then
 * remove a collapsed panel.
 */
package com.landeria.onepassword.control;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.enums.Enumerations.ItemPropertyTypeEnum;
import com.landeria.onepassword.enums.Enumerations.PopupMenuEnum;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.item.ItemPropertyPassword;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgrB5;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.PasswordStrength;
import com.landeria.onepassword.support.Utils;

/**
 * Acts as both the generator's result listener and the listener for its expand and collapse
 * animations, so the flags below are driven by those callbacks.
 */
public class EditNodePwd extends EditNode implements PasswordGenerator.OnGeneratedPasswordListener, Animation.AnimationListener {

    public static int PWD_GENERATOR_ANIMATION_DURATION = 400;   // Milliseconds

    /**
     * The -1 start value makes the first constructor load all three colors from resources; they
     * are static and shared by every instance.
     */
    private static int PWD_COLOR_BLACK = -1;
    private static int PWD_COLOR_BLUE;
    private static int PWD_COLOR_RED;

    private boolean mShowingPwdHistory;
    private ItemPropertyPassword mItemPropertyPwd;
    private String mPwd; // Original text of the password
    /**
     * Remembers the text last pushed in by the generator, so the text watcher can tell that text
     * apart from typing and keep the generator's strength.
     */
    private String mLastGeneratedPassword;
    private PasswordStrength mPasswordStrength; // Strength of the current password
    private PasswordGenerator mPasswordGenerator;
    private boolean isPasswordGeneratorAnimating; // Is password generator showing/retreating; manage clicks while animating.
    /**
     * Set only when a collapse animation starts, so onAnimationEnd knows to remove the panel
     * rather than treat the end of an expansion the same way.
     */
    private boolean mCollapsingPwdGenerator = false;
    /**
     * Together with mGenericItemBase, stays null until setForAuditing is called; until then reveal
     * is allowed and no usage is saved.
     */
    private RecordMgrB5 mRecordMgrB5;
    private LargetypeDialog mLargetypeDialog;
    private GenericItemBase mGenericItemBase;

    /**
     * Sets up fonts, input type, the gear icon, the tap menu and the strength watcher;
     * setForAuditing must be called afterwards to apply the vault's reveal rule.
     */
    public EditNodePwd(final LinearLayout dataParentPanelListView, final ItemPropertyPassword itemProperty) {
        super(dataParentPanelListView, itemProperty);

        if (PWD_COLOR_BLACK < 0) {
            PWD_COLOR_BLACK = ContextCompat.getColor(mContext, R.color.pwd_fld_black);
            PWD_COLOR_BLUE = ContextCompat.getColor(mContext, R.color.pwd_fld_blue);
            PWD_COLOR_RED = ContextCompat.getColor(mContext, R.color.pwd_fld_red);
        }

        final Typeface monoTypeface = ResourcesCompat.getFont(mContext, R.font.roboto_mono);
        mDataView.setTypeface(monoTypeface);
        mDataCpyView.setTypeface(monoTypeface);
        mDataCpyView.setSingleLine(false);
        // The password input variation keeps the keyboard from learning or suggesting the typed
        // text.
        mDataView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        mLargetypeDialog = new LargetypeDialog(mContext);

        mItemPropertyPwd = itemProperty;
        // The raw value is captured here once; getPwdValue, reveal, large type and copy all read
        // this field.
        mPwd = itemProperty.getValue();

        mPropertyIcon.setContentDescription(getContext().getString(R.string.accessibility_password_generator_show));
        // Only editable generated-password fields get the generator icon.
        if (isEnabled() && (mItemPropertyPwd.getType() == ItemPropertyTypeEnum.PWD || mItemPropertyPwd.getType() == ItemPropertyTypeEnum.PWD_NUMBER)) {
            mPropertyIcon.setVisibility(View.VISIBLE);
            mPropertyIcon.setImageResource(R.drawable.ic_gear_property_icon);   // Gear icon
        } else {
            mPropertyIcon.setVisibility(View.GONE);
        }

        // Setup menu handlers
        mOnClickListener = v -> {
            // When the vault forbids revealing, a tap opens no menu at all.
            if (canRevealPwd()) {
                // The menu title follows the copy field's current state: masked text offers
                // Reveal, visible text offers Conceal.
                mPopupMenu.getMenu().getItem(PopupMenuEnum.REVEAL.ordinal()).setTitle(mDataCpyView.getTransformationMethod() instanceof PasswordTransformationMethod ? R.string.Popup_reveal : R.string.Popup_conceal);
                // SSH private keys have no Large Type entry in the menu.
                if (mItemPropertyPwd.getType() == ItemPropertyTypeEnum.PWD_SSH_PRIVATE_KEY) {
                    mPopupMenu.getMenu().getItem(Enumerations.PopupMenuEnum.LARGETYPE.ordinal()).setVisible(false);
                }
                mPopupMenu.show();
                mDataParentPanel.setSelected(true);
            }
        };

        // Fields of this type stay masked and get no strength tracking, since no text watcher is
        // added for them.
        if (mItemPropertyPwd.getType() == ItemPropertyTypeEnum.PWD_B5_NO_GENERATOR) {
            mDataView.setTransformationMethod(new PasswordTransformationMethod());
        } else {
            mDataView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Recompute strength only if the text isn't the password just generated
                    if (!TextUtils.isEmpty(s)) {
                        // Text equal to the last generated password keeps the strength set in
                        // onPasswordGenerated; anything else is measured anew and clears the
                        // marker, so only the first match is skipped.
                        if (TextUtils.isEmpty(mLastGeneratedPassword) || !s.toString().equals(mLastGeneratedPassword)) {
                            mPasswordStrength = new PasswordStrength(s.toString());
                            mLastGeneratedPassword = null;
                        }
                    } else {
                        // Clearing the field still gives a strength object, never a stale one.
                        mPasswordStrength = new PasswordStrength("");
                    }

                    // Runs on every change, so the item property always holds the strength of the
                    // current text.
                    itemProperty.setPasswordStrength(mPasswordStrength);
                }

            });
        }

        // Clicking the gear icon toggles the password generator
        if (mPropertyIcon.getVisibility() == View.VISIBLE) {
            // The listener is attached only when the icon is visible; enabling the row later shows
            // the icon through setEnabled but adds no listener here.
            mPropertyIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleShowingPasswordGenerator();
                }
            });
        }
    }

    public void setShowingPwdHistory() {
        mShowingPwdHistory = true;
    }

    public boolean isShowingPwdHistory() {
        return mShowingPwdHistory;
    }

    @Override
    protected void processPopupMenuItemClick(final MenuItem item) {
        // Every menu action, copy included, is ignored when the vault forbids revealing.
        if (canRevealPwd()) {
            if (item.getItemId() == R.id.reveal) {
                if (mDataCpyView.getTransformationMethod() instanceof PasswordTransformationMethod) {
                    revealPassword();
                } else {
                    concealPassword();
                }
            } else if (item.getItemId() == R.id.largetype) {
                // Large type shows getPwdValue and counts as a use of the item.
                mLargetypeDialog.setPassword(getPwdValue());
                mLargetypeDialog.show();
                saveItemUsage();
            } else {
                // A copy records usage here before the base class runs the copy.
                if (item.getItemId() == R.id.copy) {
                    saveItemUsage();
                }
                super.processPopupMenuItemClick(item);
            }
        }
    }

    /**
     * Reveal password text in the copy field.
     */
    public void revealPassword() {
        // Does nothing when the vault forbids revealing, so the copy field stays masked.
        if (canRevealPwd()) {
            // SSH private keys are shown without colorizing
            if (mItemPropertyPwd.getType() == ItemPropertyTypeEnum.PWD_SSH_PRIVATE_KEY) {
                mDataCpyView.setText(getPwdValue());
            } else {
                // Other password types are colored with the three shared colors.
                mDataCpyView.setText(Utils.colorizePwd(getPwdValue(), PWD_COLOR_BLACK, PWD_COLOR_BLUE, PWD_COLOR_RED));
            }

            //Ensure that password is visible
            mDataCpyView.setTransformationMethod(new SingleLineTransformationMethod());

            // Revealing records item usage when auditing is set up.
            saveItemUsage();
        }
    }

    /**
     * Shows a fixed placeholder rather than the real value, so a masked field never holds the
     * password text.
     */
    public void concealPassword() {
        mDataCpyView.setText("password");
        // Placeholder text, shown masked
        mDataCpyView.setTransformationMethod(new PasswordTransformationMethod());
    }

    /**
     * Dismiss largetype dialog if present
     */
    public void dismissLargeTypeDialog() {
        if (mLargetypeDialog != null)
            mLargetypeDialog.dismiss();
    }

    /**
     * Show/Hide password generator controls.
     * If the generator isn't shown yet, it is created and the
     * UI is setup accordingly. Otherwise, the password generator is hidden.
     */
    private void toggleShowingPasswordGenerator() {
        // Moving focus to the icon takes it away from the edit field before the panel opens or
        // closes.
        mPropertyIcon.requestFocus();
        mPropertyIcon.requestFocusFromTouch();

        // Taps during an expand or collapse animation are ignored; onAnimationStart and
        // onAnimationEnd maintain this flag.
        if (!isPasswordGeneratorAnimating) {

            // Generator not yet shown; setup properly and make it visible
            int resId = 0;
            int strId = 0;

            // A null generator means the panel is closed, so this branch opens it and the else
            // branch closes it.
            if (mPasswordGenerator == null) {
                ActivityHelper.hideKeyboard((Activity) mContext); // Close keyboard.

                // A blue gear and a Hide description mark the open state.
                resId = R.drawable.ic_gear_property_icon_blue;
                strId = R.string.accessibility_password_generator_hide;

                // This row is the generator's listener, so results come back through
                // onPasswordGenerated.
                mPasswordGenerator = PasswordGenerator.getInstance(mContext, this);
                ((LinearLayout) findViewById(R.id.itemProperty)).addView(mPasswordGenerator);

                if (isShownOnItemDetailScreen()) {
                    // Animate the expansion of the password generator screen
                    Utils.animateExpandView(mPasswordGenerator, PWD_GENERATOR_ANIMATION_DURATION, this);
                }
            } else {
                resId = R.drawable.ic_gear_property_icon;
                strId = R.string.accessibility_password_generator_show;
                // On the detail screen removal waits for the collapse to finish in onAnimationEnd;
                // elsewhere the panel is removed at once.
                if (isShownOnItemDetailScreen()) {
                    mCollapsingPwdGenerator = true;
                    // Animate the collapse of password generator screen
                    Utils.animateCollapseView(mPasswordGenerator, PWD_GENERATOR_ANIMATION_DURATION, this);
                } else {
                    ((LinearLayout) findViewById(R.id.itemProperty)).removeView(mPasswordGenerator);
                    // Clearing the reference marks the panel closed for the next toggle.
                    mPasswordGenerator = null;
                    setFocus();
                }
            }

            // resId and strId are always set by one of the two branches before use here.
            mPropertyIcon.setImageDrawable(ContextCompat.getDrawable(mContext, resId));
            mPropertyIcon.setContentDescription(mContext.getString(strId));
        }
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);
        // The gear stays visible only for enabled fields of the two generator types.
        mPropertyIcon.setVisibility(isEnabled && (mItemPropertyPwd.getType() == ItemPropertyTypeEnum.PWD || mItemPropertyPwd.getType() == ItemPropertyTypeEnum.PWD_NUMBER) ? View.VISIBLE : View.GONE);
    }

    /**
     * Return the raw text of the password, or a placeholder
     * if the vault doesn't allow revealing it.
     */
    String getPwdValue() {
        // Returns the value captured at construction, or the placeholder text when the vault
        // forbids revealing.
        return canRevealPwd() ? mPwd : "password";
    }

    //Set mGenericItemBase and mRecordMgrB5 local variable and
    // set password reveal/conceal value according to respective vault.
    public EditNodePwd setForAuditing(GenericItemBase genericItemBase, RecordMgrB5 recordMgrB5) {
        mGenericItemBase = genericItemBase;
        mRecordMgrB5 = recordMgrB5;
        VaultB5 vault = null;
        if (genericItemBase != null)
            vault = genericItemBase.getVaultB5();
        // Reveals only when the user's preference does not conceal passwords and the vault, if
        // known, allows revealing; revealPassword then checks the vault again through
        // canRevealPwd.
        if (!MyPreferencesMgr.concealPasswords(mContext) && (vault == null || vault.canRevealPwd()))
            revealPassword();
        else
            concealPassword();

        return this;
    }

    /**
     * Usage can be saved only once setForAuditing has supplied an item with a vault and a record
     * manager.
     */
    private boolean readyForAuditing() {
        return mGenericItemBase != null && mGenericItemBase.getVaultB5() != null && mRecordMgrB5 != null;
    }

    /**
     * Allows revealing whenever no item or vault is known, and otherwise defers to the vault.
     */
    private boolean canRevealPwd() {
        return mGenericItemBase == null || mGenericItemBase.getVaultB5() == null || mGenericItemBase.getVaultB5().canRevealPwd();
    }

    /**
     * A failed save is only logged, so the user action that triggered it still goes ahead.
     */
    private void saveItemUsage() {
        if (readyForAuditing()) {
            try {
                mRecordMgrB5.saveItemUsage(mGenericItemBase);
            } catch (AppInternalError appInternalError) {
                LogUtils.logB5Msg("Cannot save item " + (mGenericItemBase.mUuId + " usage :" + Utils.getExceptionName(appInternalError)));
            }
        }
    }

    @Override
    protected String getCopyValue() {
        // A null copy value is returned when the vault forbids revealing.
        if (!canRevealPwd()) return null;

        // Save item usage time to database
        if (readyForAuditing()) {
            // The usage record is saved before the value is returned; a failure is logged and the
            // value is still returned.
            try {
                mRecordMgrB5.saveItemUsage(mGenericItemBase);
            } catch (AppInternalError appInternalError) {
                LogUtils.logB5Msg("EditNodePwd: Cannot save item usage:" + Utils.getExceptionName(appInternalError));
            }
        }
        return getPwdValue();
    }

    // Reveal password text upon edit
    @Override
    protected void doOnFocusChange(final TextView thisField, final View view, final boolean hasFocus) {
        // The base class handles its own focus work before the masking is changed here.
        super.doOnFocusChange(thisField, view, hasFocus);
        // The edit field shows plain text while it has focus and is masked again when focus
        // leaves; the no-generator type is never unmasked.
        if (mItemPropertyPwd.getType() != ItemPropertyTypeEnum.PWD_B5_NO_GENERATOR && thisField == mDataView) {
            mDataView.setTransformationMethod(hasFocus ? new SingleLineTransformationMethod() : new PasswordTransformationMethod());
        }
    }

    /**
     * Sets mDataView Text with generated Password and
     * sets password object for current item Field.
     * @param password generated Password
     * @param ps PasswordStrength with generated Password.
     */
    @Override
    public void onPasswordGenerated(String password, PasswordStrength ps) {
        // Both fields are set before setText because setText triggers afterTextChanged, which
        // compares against mLastGeneratedPassword.
        mLastGeneratedPassword = password;
        mPasswordStrength = ps;
        mDataView.setText(password);
        ((EditText) mDataView).setSelection(mDataView.getText().length());
    }

    @Override
    public void onDetachFromView() {
        // Resets the gear to its closed look when the generator panel is detached.
        mPropertyIcon.setImageDrawable(mContext.getDrawable(R.drawable.ic_gear_property_icon));
        mPropertyIcon.setContentDescription(null);
        // Clearing the reference lets the next toggle build a fresh generator.
        mPasswordGenerator = null;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        isPasswordGeneratorAnimating = true;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        isPasswordGeneratorAnimating = false;

        // Only the end of a collapse removes the panel; the end of an expansion just clears the
        // animating flag.
        if (mCollapsingPwdGenerator && mPasswordGenerator != null) {
            mPasswordGenerator.removeViewFromParent(true);
            mPasswordGenerator = null;
            // The keyboard is shown again because opening the generator had hidden it.
            setFocus();   // Focus should go back to password property
            ActivityHelper.showKeyboard((Activity) mContext);
        }
        mCollapsingPwdGenerator = false;   // Reset collapse flag
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }


    // Drag only the masked placeholder, then restore the revealed text
    @Override
    protected void startDragAndDrop(String copyValue) {
        // The state is read before any change, so the revealed text is restored only when it was
        // visible to begin with.
        final boolean isPwdRevealed = !(mDataCpyView.getTransformationMethod() instanceof PasswordTransformationMethod);
        if (isPwdRevealed) {
            mDataCpyView.setTransformationMethod(new PasswordTransformationMethod());
            mDataCpyView.setText("password");
        }
        // The drag runs while the copy field shows only the masked placeholder.
        super.startDragAndDrop(copyValue);
        if (isPwdRevealed) {
            mDataCpyView.setTransformationMethod(new SingleLineTransformationMethod());
            // Restores the same display as revealPassword: plain for SSH keys, colored for others.
            if (mItemPropertyPwd.getType() == ItemPropertyTypeEnum.PWD_SSH_PRIVATE_KEY) {
                mDataCpyView.setText(getPwdValue());
            } else {
                mDataCpyView.setText(Utils.colorizePwd(getPwdValue(), PWD_COLOR_BLACK, PWD_COLOR_BLUE, PWD_COLOR_RED));
            }
        }
    }
}
