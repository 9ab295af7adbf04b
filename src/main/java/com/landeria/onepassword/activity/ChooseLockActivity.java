/*
 * Runs a step-by-step screen, built on a ViewFlipper, for choosing a new numeric PIN or an
 * alphanumeric master password. Intent extras pick the mode and decide whether a panel asking for
 * the current password comes first. That panel is checked off the main thread by LoginTask. In PIN
 * mode the confirmed PIN is encoded, digested and stored in preferences. In password mode a final
 * hint panel starts SavePwdTask, which saves the key record with the new password and hint,
 * updates biometric data and launches the sync. onCreate removes unused panels and shifts the
 * panel index fields before configurePanels looks up children by those indices, so that order must
 * be kept.
 */
package com.landeria.onepassword.activity;

import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;

import com.landeria.onepassword.R;
import com.landeria.onepassword.control.MasterPwdFld;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.BiometricAuthMgr;
import com.landeria.onepassword.mgr.EncryptionMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.support.Utils;

public class ChooseLockActivity extends AbstractActivity
{
	/**
	 * Holds the panels in layout order; onCreate removes children from it, so the PANEL_ index
	 * fields must be kept matching the remaining children.
	 */
	ViewFlipper mFlipper;
	/**
	 * True only for a B5 change, or in alpha mode when the intent also asks for verification;
	 * decides whether the current-password panel is kept.
	 */
	boolean mRequirePwdVerification;
	/**
	 * Set once LoginTask succeeds, so going Back to the first panel and pressing Next again does
	 * not validate a second time.
	 */
	boolean mMasterPwdAlreadyValidated;
	
	/**
	 * Length limits that validateNewPassword applies only in PIN mode; with these values "123" is
	 * too short and a 17-digit PIN is too long.
	 */
	int mPasswordMinLength = 4;
	int mPasswordMaxLength = 16;
	
	/**
	 * Minimum character counts that validateNewPassword checks only when the requested quality is
	 * PASSWORD_QUALITY_COMPLEX.
	 */
	int mPasswordMinLetters = 1;
	int mPasswordMinUpperCase = 1;
	int mPasswordMinLowerCase = 1;
	int mPasswordMinSymbols = 1;
	int mPasswordMinNumeric = 1;
	int mPasswordMinNonLetter = 1;
	/**
	 * Replaced in onCreate: ALPHANUMERIC in alpha mode, NUMERIC otherwise.
	 */
	int mRequestedQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
	/**
	 * Alpha mode keeps the hint panel, leaves the fields as text entry and uses the password
	 * strings; otherwise the fields take digits only.
	 */
	boolean mIsAlphaMode = false;
	
	TextView mEnterNewPwdHeader;
	MasterPwdFld mEnterNewPwdFld;
	EditText mEnterHintFld;
	Button mEnterNewPwdBtn;
	
	TextView mConfirmNewPwdHeader;
	MasterPwdFld mConfirmNewPwdFld;
	Button mConfirmNewPwdBtn;
	
	TextView mConfirmMasterPwdHeader;
	MasterPwdFld mConfirmMasterPwdFld;
	Button mConfirmMasterPwdBtn;
	View mLoginProgress;
	
	/**
	 * True when the intent carries a non-empty team name; this also forces alpha mode and the
	 * current-password panel.
	 */
	boolean mIsB5PasswordChange = false;
	String mB5TeamName = "";

	/**
	 * Child indices in layout order; when the confirm panel is removed, onCreate lowers the other
	 * two by one. PANEL_CONFIRM_MASTER_PWD stays 0, so onBackPressed treats index 0 as the first
	 * panel in either layout.
	 */
	int PANEL_CONFIRM_MASTER_PWD = 0;
	int PANEL_ENTER_PWD = 1;
	int PANEL_CONFIRM_PWD = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// With no extras, every mode flag keeps its false default, which gives PIN mode with no
		// verification panel.
		Bundle intentExtras = getIntent().getExtras();
		if (intentExtras != null )
		{
			mB5TeamName = intentExtras.getString("com.landeria.onepassword.b5passwordchange", "");
			
			if (!TextUtils.isEmpty(mB5TeamName))
			{
				mIsB5PasswordChange = true;
				mIsAlphaMode = true;
				mRequirePwdVerification = true;
			}
			else
			{
				mIsAlphaMode = intentExtras.getBoolean("com.landeria.onepassword.usealphamode", false);
				// The verification extra counts only in alpha mode, so PIN mode never shows the
				// current-password panel.
				mRequirePwdVerification = mIsAlphaMode && intentExtras.getBoolean("com.landeria.onepassword.requirepwdverification", false);
			}
		}

		// In PIN mode this quality drives the character-class checks in validateNewPassword.
		mRequestedQuality = mIsAlphaMode ? DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC : DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
		setContentView(R.layout.choose_lock_activity);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(mIsAlphaMode ? R.string.choose_pwd_title : R.string.choose_pin_title);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		ActivityHelper.requestPortraitOrientationOnPhone(this);

		mFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		// Removing child 0 shifts the remaining panels down, so the index fields are lowered here,
		// before configurePanels reads children through them.
		if (!mRequirePwdVerification)
		{
			mFlipper.removeViewAt(PANEL_CONFIRM_MASTER_PWD);
			PANEL_ENTER_PWD = 0;
			PANEL_CONFIRM_PWD = 1;
		}
		else
		{
			configureConfirmMasterPwdPanel();
		}

		// The last child is used as the hint panel. Removing it in PIN mode makes the confirm
		// panel the final step; in alpha mode it is wired instead.
		if (!mIsAlphaMode)
		{
			mFlipper.removeViewAt(mFlipper.getChildCount() - 1);
		}
		else
		{
			configureHintPanel();
		}

		// Must run after the removals above so the index fields point at the enter and confirm
		// panels.
		configurePanels();
	}

	@Override
	public void onBackPressed()
	{
		// Any panel after index 0 steps back one panel and keeps what was typed; on the first
		// panel the activity finishes with a reverse slide.
		int panelIdx = mFlipper.getDisplayedChild();
		
		if (panelIdx > PANEL_CONFIRM_MASTER_PWD)
		{
			showPrevious();
		}
		else
		{
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
		{
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Handles any view click routed here as a Back press.
	 */
	public void doClick(View view)
	{
		onBackPressed();
	}
	
	/**
	 * Both the button and the Enter key start a new SavePwdTask. The button is enabled from the
	 * start and has no text watcher, so an empty hint can be saved.
	 */
	private void configureHintPanel()
	{
        View view = mFlipper.getChildAt(mFlipper.getChildCount() - 1);

        mEnterHintFld = (EditText) view.findViewById(R.id.pwdFld);

        Button doBtn = (Button) view.findViewById(R.id.doBtn);
        doBtn.setEnabled(true);
        doBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new SavePwdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // Shows the hint as plain single-line text, unlike the masked password fields.
        mEnterHintFld.setTransformationMethod(new SingleLineTransformationMethod());
        mEnterHintFld.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (ActivityHelper.isEditorActionEnterKey(actionId, event))
                {
                    new SavePwdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                // Returning true consumes every editor action, including ones that are not Enter,
                // so the keyboard's default action never runs here.
                return true;
            }
        });
    }

	/**
	 * Wires the current-password panel. Its Next button is enabled only while the field is
	 * non-empty, through MyTextWatcher.
	 */
	private void configureConfirmMasterPwdPanel()
	{
		View confirmMasterLayout = mFlipper.getChildAt(PANEL_CONFIRM_MASTER_PWD);
		mConfirmMasterPwdBtn = (Button) confirmMasterLayout.findViewById(R.id.doBtn);
		mConfirmMasterPwdBtn.setText(R.string.NextBtn);
		mConfirmMasterPwdBtn.setOnClickListener(new View.OnClickListener()
	    {
	        public void onClick(View v)
	        {
	        	handleValidatePwdBtn_click();
	        }
	    });
		
		mConfirmMasterPwdFld = (MasterPwdFld) confirmMasterLayout.findViewById(R.id.pwdFld);
		mConfirmMasterPwdFld.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		mConfirmMasterPwdFld.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
	        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
	        {
	        	// Enter is ignored on an empty field, which matches the disabled button.
	        	if (ActivityHelper.isEditorActionEnterKey(actionId, event) &&
	        		textView.getText().toString().length() > 0)
	        	{
	        		handleValidatePwdBtn_click();
	        	}
	        	return true;
	        }
	    });
		// The one-argument watcher only toggles the button and never clears the confirm field.
		mConfirmMasterPwdFld.addTextChangedListener(new MyTextWatcher(mConfirmMasterPwdBtn));
		
		mConfirmMasterPwdHeader = (TextView) confirmMasterLayout.findViewById(R.id.headerText);  
		// For a B5 change the header names the team, and a second, normally hidden header line is
		// shown.
		if (mIsB5PasswordChange)
		{
			mConfirmMasterPwdHeader.setText(Utils.getStringWithParams(getString(R.string.b5ChangePasswordAccountHeader), mB5TeamName));
			mConfirmMasterPwdFld.setHint(R.string.b5CurrentPasswordHint);
			
			TextView confirmPasswordHeader = (TextView) confirmMasterLayout.findViewById(R.id.headerLine2);  
			confirmPasswordHeader.setText(R.string.b5ConfirmPasswordHeader);
			confirmPasswordHeader.setVisibility(View.VISIBLE);
		}
		else
		{
			mConfirmMasterPwdFld.setHint(R.string.EnterCurrentPwdHint);
		}
		
		// LoginTask shows this view while validating and hides it afterwards.
		mLoginProgress = confirmMasterLayout.findViewById(R.id.loginProgress);  
	}

	/**
	 * Wires the enter and confirm panels through PANEL_ENTER_PWD and PANEL_CONFIRM_PWD, sets
	 * headers and hints for the B5, password and PIN cases, and switches both fields to masked
	 * numeric input in PIN mode.
	 */
	private void configurePanels()
	{
		// Configure "enter new pwd panel"
		View enterNewPwdLayout = mFlipper.getChildAt(PANEL_ENTER_PWD);
		mEnterNewPwdHeader = (TextView) enterNewPwdLayout.findViewById(R.id.headerText);  

		mEnterNewPwdBtn = (Button) enterNewPwdLayout.findViewById(R.id.doBtn);
		mEnterNewPwdBtn.setOnClickListener(new View.OnClickListener()
	    {
	        public void onClick(View v)
	        {
	        	handleEnterNewPwdBtn_click();
	        }
	    });
		mEnterNewPwdBtn.setText(R.string.NextBtn);
		
		mEnterNewPwdFld = (MasterPwdFld) enterNewPwdLayout.findViewById(R.id.pwdFld);
		// The clearing flag makes any edit of the new password wipe the confirm field, so the
		// confirmation always matches the current entry.
		mEnterNewPwdFld.addTextChangedListener(new MyTextWatcher(mEnterNewPwdBtn, true));
		mEnterNewPwdFld.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		mEnterNewPwdFld.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
	        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
	        {
	        	if (ActivityHelper.isEditorActionEnterKey(actionId, event) &&
		        	textView.getText().toString().length() > 0)
		        {
	        		handleEnterNewPwdBtn_click();
		        }
	        	return true;
	        }
	    });
		
		if (mIsB5PasswordChange)
		{
			TextView enterNewPwdHeader = (TextView) enterNewPwdLayout.findViewById(R.id.headerText);
			enterNewPwdHeader.setText(Utils.getStringWithParams(getString(R.string.b5ChangePasswordAccountHeader), mB5TeamName));
			
			TextView enterNewPwdHeader2 = (TextView) enterNewPwdLayout.findViewById(R.id.headerLine2);
			enterNewPwdHeader2.setText(R.string.b5NewPasswordAccountHeader);
			mEnterNewPwdFld.setHint(R.string.b5NewPasswordHint);
		}
		else
		{
			mEnterNewPwdFld.setHint(mIsAlphaMode ? R.string.EnterNewPwdHint : R.string.EnterNewPinHint);
		}

		if (!mIsAlphaMode)
		{
			TextView line2 = (TextView) enterNewPwdLayout.findViewById(R.id.headerLine2);
			line2.setText(R.string.lockpassword_choose_your_pin_line2);
		}
		
		if (!mIsAlphaMode)
		{
			mEnterNewPwdHeader.setText(R.string.lockpassword_choose_your_pin_header);
			// Numeric password input gives a digit keyboard, and the transformation masks the
			// digits.
			mEnterNewPwdFld.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			mEnterNewPwdFld.setTransformationMethod(new PasswordTransformationMethod());
		}

		//
		// Configure "confirm new pwd panel"
		//
		View confirmNewPwdLayout = mFlipper.getChildAt(PANEL_CONFIRM_PWD);
		
		if (mIsB5PasswordChange)
		{
			TextView line2 = (TextView) confirmNewPwdLayout.findViewById(R.id.headerLine2);
			line2.setText(Utils.getStringWithParams(getString(R.string.b5ChangePasswordAccountHeader), mB5TeamName));
		}
		else
		{
			if (!mIsAlphaMode)
			{
				TextView line2 = (TextView) confirmNewPwdLayout.findViewById(R.id.headerLine2);
				line2.setText(R.string.lockpassword_choose_your_pin_line2);
			}
		}
		
		mConfirmNewPwdHeader = (TextView) confirmNewPwdLayout.findViewById(R.id.headerText);  

		mConfirmNewPwdBtn = (Button) confirmNewPwdLayout.findViewById(R.id.doBtn);
		mConfirmNewPwdBtn.setOnClickListener(new View.OnClickListener()
	    {
	        public void onClick(View v)
	        {
	        	handleConfirmNewPwdBtn_click();
	        }
	    });

		mConfirmNewPwdFld = (MasterPwdFld) confirmNewPwdLayout.findViewById(R.id.pwdFld);
		// In PIN mode the confirm panel is the last step, so the key shows Go; in alpha mode Next
		// leads on to the hint panel.
		mConfirmNewPwdFld.setImeOptions(!mIsAlphaMode ? EditorInfo.IME_ACTION_GO : EditorInfo.IME_ACTION_NEXT);
		mConfirmNewPwdFld.addTextChangedListener(new MyTextWatcher(mConfirmNewPwdBtn));
		mConfirmNewPwdFld.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
	        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
	        {
	        	if (ActivityHelper.isEditorActionEnterKey(actionId, event) &&
	        			textView.getText().toString().length() > 0)
	        	{
	        		handleConfirmNewPwdBtn_click();
	        	}
	        	return true;
	        }
	    });
		
		if (mIsB5PasswordChange)
		{
			TextView enterNewPwdHeader = (TextView) confirmNewPwdLayout.findViewById(R.id.headerText);
			enterNewPwdHeader.setText(Utils.getStringWithParams(getString(R.string.b5ChangePasswordAccountHeader), mB5TeamName));
			
			TextView enterNewPwdHeader2 = (TextView) confirmNewPwdLayout.findViewById(R.id.headerLine2);
			enterNewPwdHeader2.setText(R.string.b5ConfirmNewPasswordHeader);
			mConfirmNewPwdFld.setHint(R.string.b5VerifyAccountPasswordHint);
		}
		else
		{
			// In PIN mode this button saves and closes, hence the OK label.
			mConfirmNewPwdBtn.setText(!mIsAlphaMode ? R.string.OkBtn : R.string.NextBtn);
			mConfirmNewPwdFld.setHint(mIsAlphaMode ? R.string.ConfirmNewPwdHint : R.string.EnterNewPinHint);
		}
		
		if (!mIsAlphaMode)
		{
			mConfirmNewPwdHeader.setText(R.string.lockpassword_confirm_your_pin_header);
			mConfirmNewPwdFld.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			mConfirmNewPwdFld.setTransformationMethod(new PasswordTransformationMethod());
		}
	}

	/**
	 * Validates the typed value. If it passes, the header is reset (it may still show an earlier
	 * error) and the flow moves on; otherwise the error text replaces the header and the panel
	 * stays.
	 */
	private void handleEnterNewPwdBtn_click()
	{
		String newPwd = mEnterNewPwdFld.getText().toString();
		String errMsg = validateNewPassword(newPwd);

		if (TextUtils.isEmpty(errMsg))
		{
			if (mIsB5PasswordChange)
			{
				mEnterNewPwdHeader.setText(Utils.getStringWithParams(getString(R.string.b5ChangePasswordAccountHeader), mB5TeamName));
			}
			else
			{
				mEnterNewPwdHeader.setText(mIsAlphaMode ? R.string.lockpassword_choose_your_password_header : R.string.lockpassword_choose_your_pin_header);
			}
			
			showNext();
		}
		else
		{
			mEnterNewPwdHeader.setText(errMsg);
		}
	}
	
	/**
	 * An empty new password makes this do nothing. Otherwise the confirmation must equal it
	 * exactly, character for character, before the B5, alpha or PIN branch runs.
	 */
	private void handleConfirmNewPwdBtn_click()
	{
		String newPwd = mEnterNewPwdFld.getText().toString();
	
		if (!TextUtils.isEmpty(newPwd) )
		{
			String confirmingNewPwd = mConfirmNewPwdFld.getText().toString();
			if (newPwd.equals(confirmingNewPwd))
			{
				if (mIsB5PasswordChange)
				{
					mEnterNewPwdHeader.setText(Utils.getStringWithParams(getString(R.string.b5ChangePasswordAccountHeader), mB5TeamName));
				}
				else
				{
					mConfirmNewPwdHeader.setText(mIsAlphaMode ? R.string.lockpassword_confirm_your_password_header : R.string.lockpassword_confirm_your_pin_header);
				}

				if (mIsB5PasswordChange)
				{
					ActivityHelper.showToastLong(ChooseLockActivity.this, "Change password for B5 account. Not yet implemented.");
					Utils.delayAction(new Runnable()
					{
						@Override
						public void run()
						{
							finish();
						}
					}, 400);
				}
				else if (mIsAlphaMode)
				{
					showNext();
				}
				else
				{
					// save pin.
					byte[] cipherText = Utils.getPinEncoded(newPwd);
					String saltedText = Utils.toBase64Digest(cipherText);
					MyPreferencesMgr.setPin(ChooseLockActivity.this, saltedText);
					
					ActivityHelper.showToast(ChooseLockActivity.this, R.string.PinSavedMsg);
					Utils.delayAction(new Runnable()
					{
						@Override
						public void run()
						{
							finish();
						}
					}, 400);
				}
			}
			else
			{
				// Selecting all the text lets the next keystrokes replace the wrong confirmation.
				mConfirmNewPwdFld.selectAll();
	 			mConfirmNewPwdHeader.setText(mIsAlphaMode ? R.string.lockpassword_confirm_passwords_dont_match : R.string.lockpassword_confirm_pins_dont_match);
			}
		}
	}
	
	/**
	 * A B5 change moves on without checking. Otherwise the password is validated by LoginTask
	 * unless a previous check already succeeded.
	 */
	private void handleValidatePwdBtn_click()
	{
		if (mIsB5PasswordChange)
		{
			ActivityHelper.showToastLong(ChooseLockActivity.this, "Confirming password for account is not implemented. Continuing...");
			showNext();
		}
		else
		{
			if (mMasterPwdAlreadyValidated)
			{
				showNext();
			}
			else
			{
				new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Slides forward one panel, then shows the keyboard after a 600 ms delay, once the slide
	 * animation has finished.
	 */
	private void showNext()
    {
        mFlipper.setInAnimation(this, R.anim.slide_in_right);
        mFlipper.setOutAnimation(this, R.anim.slide_out_left);
        
        mFlipper.showNext();

        // show the keyboard once the slide animation has finished
        Utils.delayAction(new Runnable()
		{
			public void run()
			{
		        ActivityHelper.showKeyboard(ChooseLockActivity.this, null, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
		}, 600);
    }

	/**
	 * Slides back with the reverse animations; unlike showNext, it does not bring up the keyboard.
	 */
	private void showPrevious()
    {
        mFlipper.setInAnimation(this, R.anim.slide_in_left);
        mFlipper.setOutAnimation(this, R.anim.slide_out_right);
        
        mFlipper.showPrevious();
    }
	
	/**
	 * Returns null when the value is acceptable, otherwise a message. In alpha mode only emptiness
	 * is rejected. In PIN mode the length is checked first, then each character. For example,
	 * "12a4" passes the length check, but its letter fails the NUMERIC check, while "1234" returns
	 * null.
	 */
	private String validateNewPassword(CharSequence password)
	{
		String error = null;
		
		if (mIsAlphaMode)
		{
			if (TextUtils.isEmpty(password))
			{
				error = getString(R.string.lockpassword_password_too_short);
			}
		}
		else
		{
			// mIsAlphaMode is false inside this branch, so both length messages use the PIN
			// strings.
			if (password.length() < mPasswordMinLength)
			{
				error = getString(!mIsAlphaMode ? R.string.lockpassword_pin_too_short : 
					R.string.lockpassword_password_too_short, mPasswordMinLength);
			}
			else if (password.length() > mPasswordMaxLength)
			{
				// The message's format argument is mPasswordMaxLength + 1, which is 17 here.
				error = getString(mIsAlphaMode ? R.string.lockpassword_password_too_long : 
					R.string.lockpassword_pin_too_long, mPasswordMaxLength + 1);
			}
			else
			{
				int letters = 0;
				int numbers = 0;
				int lowercase = 0;
				int symbols = 0;
				int uppercase = 0;
				int nonletter = 0;
				for (int i = 0; i < password.length(); i++)
				{
					char c = password.charAt(i);

					// reject control characters
					if (c < 32)
					{
						return getString(R.string.lockpassword_illegal_character);
					}

					// Only ASCII digits and letters are counted as such; everything else,
					// including space and non-ASCII letters, counts as a symbol and a non-letter.
					// For example, "Ab1!" gives 2 letters, 1 uppercase, 1 lowercase, 1 number, 1
					// symbol and 2 non-letters.
					if (c >= '0' && c <= '9')
					{
						numbers++;
						nonletter++;
					}
					else if (c >= 'A' && c <= 'Z')
					{
						letters++;
						uppercase++;
					}
					else if (c >= 'a' && c <= 'z')
					{
						letters++;
						lowercase++;
					}
					else
					{
						symbols++;
						nonletter++;
					}
				}

				// Under NUMERIC quality any letter or symbol fails; "12 4" fails because the space
				// counts as a symbol.
				if (DevicePolicyManager.PASSWORD_QUALITY_NUMERIC == mRequestedQuality && (letters > 0 || symbols > 0))
				{
					error = getString(R.string.lockpassword_pin_contains_non_digits);
				}
				else if (DevicePolicyManager.PASSWORD_QUALITY_COMPLEX == mRequestedQuality)
				{
					if (letters < mPasswordMinLetters)
					{
						error = getResources().getQuantityString(R.plurals.lockpassword_password_requires_letters, mPasswordMinLetters, mPasswordMinLetters);
					}
					else if (numbers < mPasswordMinNumeric)
					{
						error = getResources().getQuantityString(R.plurals.lockpassword_password_requires_numeric, mPasswordMinNumeric, mPasswordMinNumeric);
					}
					else if (lowercase < mPasswordMinLowerCase)
					{
						error = getResources().getQuantityString(R.plurals.lockpassword_password_requires_lowercase, mPasswordMinLowerCase, mPasswordMinLowerCase);
					}
					else if (uppercase < mPasswordMinUpperCase)
					{
						error = getResources().getQuantityString(R.plurals.lockpassword_password_requires_uppercase, mPasswordMinUpperCase, mPasswordMinUpperCase);
					}
					else if (symbols < mPasswordMinSymbols)
					{
						error = getResources().getQuantityString(R.plurals.lockpassword_password_requires_symbols, mPasswordMinSymbols, mPasswordMinSymbols);
					}
					else if (nonletter < mPasswordMinNonLetter)
					{
						error = getResources().getQuantityString(R.plurals.lockpassword_password_requires_nonletter, mPasswordMinNonLetter, mPasswordMinNonLetter);
					}
				}
				else
				{
					boolean alphabetic = (DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC == mRequestedQuality);
					boolean alphanumeric = (DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC == mRequestedQuality);

					// ALPHABETIC needs at least one letter; ALPHANUMERIC needs a letter and also a
					// digit.
					if ((alphabetic || alphanumeric) && letters == 0)
					{
						error = getString(R.string.lockpassword_password_requires_alpha);
					}
					else if (alphanumeric && numbers == 0)
					{
						error = getString(R.string.lockpassword_password_requires_digit);
					}
				}
			}
		}

		return error;
	}
	
	/**
	 * Enables its button only while the watched field has text. With the clearing flag set, it
	 * also empties the confirm field, disables that panel's button and resets its header.
	 */
	class MyTextWatcher implements TextWatcher
	{
		Button mButton;
		boolean mClearConfirmationFld;

		MyTextWatcher(Button button)
		{
			mButton = button;
			mClearConfirmationFld = false;
		}

		MyTextWatcher(Button button, boolean clearConfirmationFld)
		{
			mButton = button;
			mClearConfirmationFld = clearConfirmationFld;
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			mButton.setEnabled(0 < s.length());
			
			if (mClearConfirmationFld)
			{
				// The null check covers the time before configurePanels assigns the confirm field.
				// The emptiness check skips the reset when there is nothing to clear.
				if (mConfirmNewPwdFld != null && !TextUtils.isEmpty(mConfirmNewPwdFld.getText().toString()))
				{
					mConfirmNewPwdFld.setText(null);
					mConfirmNewPwdBtn.setEnabled(false);
					mConfirmNewPwdHeader.setText(!mIsAlphaMode ? R.string.lockpassword_confirm_your_pin_header : R.string.lockpassword_confirm_your_password_header);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	}
	
	/**
	 * onPreExecute shows a progress dialog that cannot be cancelled. The background step saves the
	 * key record from the new-password and hint fields and then refreshes the biometric data.
	 * onPostExecute either reports an error or launches the sync and closes the screen.
	 */
	class SavePwdTask extends AsyncTask<Void, Void, String>
    {
        ProgressDialog mProgressDialog = null;

        SavePwdTask()
        {
            mProgressDialog = new ProgressDialog(ChooseLockActivity.this);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
        }

        @Override
        protected String doInBackground(Void... params)
        {
            try
            {
                getRecordMgr().saveEncrKeyRec(mEnterNewPwdFld.getText().toString(), mEnterHintFld.getText().toString());
                BiometricAuthMgr.updateMasterPwdFromEncrKeyRec(ChooseLockActivity.this);
                return null;
            }
            catch (Exception e)
            {
                // Any exception is returned as stack-trace text, which onPostExecute shows as a
                // toast; a null result means the save succeeded.
                return Utils.getStacktraceString(e);
            }
        }

        @Override
        protected void onPreExecute()
        {
            mProgressDialog.setMessage(getString(R.string.SavingMasterPwdMsg));
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(String errMsg)
        {
            if (!TextUtils.isEmpty(errMsg))
            {
                ActivityHelper.showToast(ChooseLockActivity.this, errMsg);
                mProgressDialog.cancel();
            }
            else
            {
                // The sync receives the same password and hint that were just saved; the dialog
                // then shows the saved message and closes, together with the activity, after 500
                // ms.
                ActivityHelper.launchSyncMasterPwd(ChooseLockActivity.this, mEnterNewPwdFld.getText().toString(), mEnterHintFld.getText().toString());

                mProgressDialog.setMessage(getString(R.string.SavedMsg));
                Utils.delayAction(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mProgressDialog.cancel();
                        finish();
                    }
                }, 500);
            }
        }
    }
	
	/**
	 * Checks the typed current password against the stored encryption key record off the main
	 * thread. Every result except VALIDATION_FAILED counts as success.
	 */
	class LoginTask extends AsyncTask<Void, Void, Enumerations.ValidationResultEnum>
	{
		@Override
		protected Enumerations.ValidationResultEnum doInBackground(Void... params)
		{
			return EncryptionMgr.validatePassword(RecordMgr.getEncrKeyRec(), mConfirmMasterPwdFld.getText().toString(), ChooseLockActivity.this);
		}

		@Override
		protected void onPreExecute()
		{
			mLoginProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Enumerations.ValidationResultEnum validationResult)
		{
			mLoginProgress.setVisibility(View.GONE);
			
			if (validationResult != Enumerations.ValidationResultEnum.VALIDATION_FAILED)
			{
				mMasterPwdAlreadyValidated = true;
				// Locking the field and setting the flag lets a later Back then Next skip
				// validation.
				mConfirmMasterPwdFld.setEnabled(false);
				mConfirmMasterPwdHeader.setText(R.string.PwdValidatedMsg);
				showNext();
			}
			else
			{
				// After the failure message, the field's text colour is set back to the primary
				// text colour after 600 ms.
				mConfirmMasterPwdFld.flashMsg(R.string.ValidatePassFailedMsg, true);
                Utils.delayAction(new Runnable()
                {
                    @SuppressWarnings("deprecation")
					public void run()
                    {
                    	mConfirmMasterPwdFld.setTextColor(getResources().getColor(R.color.setup_screen_color_text_primary));
                    }
                }, 600);
			}
		}
	}
}
