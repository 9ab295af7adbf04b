/*
 * Runs one screen for four jobs on an account: adding one, viewing its details, updating its
 * sign-in, or typing a multi-factor code; the launch type from the Intent picks which. onCreate
 * builds the form and settles the launch type. Save validates the fields and starts a
 * B5SyncAccountTask, which this activity serves through onStartB5Sync, getMasterPwd,
 * updateB5Progress, onFinishB5Sync and onCancelB5Sync. A local broadcast receiver, registered at
 * the end of onCreate, answers requests for MFA codes, WebAuthn and Duo, and sync-stopped events;
 * the MFA panel sends codes back as broadcasts. mLaunchType can change while the screen is open,
 * and finish() sends a null code if the panel closes unanswered, then unregisters the receiver.
 */
package com.landeria.onepassword.activity;

import static android.os.AsyncTask.THREAD_POOL_EXECUTOR;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landeria.onepassword.R;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.AccountKey;
import com.landeria.onepassword.b5.mfa.DisableMfaTask;
import com.landeria.onepassword.b5.mfa.GetMfaInfoTask;
import com.landeria.onepassword.b5.migration.B5MigrationUtils;
import com.landeria.onepassword.b5.subscription.GetSubscriptionTask;
import com.landeria.onepassword.b5.sync.B5SyncAccountTask;
import com.landeria.onepassword.b5.sync.SyncActionB5Iface;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.control.EditNode;
import com.landeria.onepassword.control.EditNodePwd;
import com.landeria.onepassword.control.MFAPanel;
import com.landeria.onepassword.core.XplatformUtils;
import com.landeria.onepassword.core.generated.B5SignInComponents;
import com.landeria.onepassword.core.generated.UrlClassification;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.ItemProperty;
import com.landeria.onepassword.item.ItemPropertyPassword;
import com.landeria.onepassword.mgr.LockMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.EspressoIdlingResource;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.result.SyncResult;

import java.util.Locale;

/**
 * Acts as the sync task's callback target, as the click listener for its own buttons, and as the
 * completion handler of the subscription lookup.
 */
public class B5AccountActivity extends AbstractActivity implements SyncActionB5Iface, View.OnClickListener, GetSubscriptionTask.OnGetFinishedListener {

  /**
   * Minimum gap in milliseconds between two Save clicks that onClick accepts; a tap sooner than
   * this after the last accepted one is dropped.
   */
  public static final int CLICK_INTERVAL = 1000;
  /**
   * Bundle keys for onSaveInstanceState and the restore block in onCreate; a key is written only
   * when its field is not empty.
   */
  private static final String URL_NODE = "urlNode";
  private static final String EMAIL_NODE = "emailNode";
  private static final String ACCOUNT_KEY_NODE = "accountKeyNode";
  /**
   * Set only by the disable-MFA button, so the next onMfaCheckCompleted opens a dialog; every
   * onMfaCheckCompleted resets it, so the automatic check from onCreate never shows one.
   */
  private boolean mIsRemovingMFA = false;
  /**
   * Null in ADD mode and in B5_ASK_FOR_INPUT without an account UUID extra; the sync-stopped
   * broadcast reloads it from AccountsCollection by UUID.
   */
  Account mAccount;
  private EditNode mTeamUrlNode;
  private EditNodePwd mPasswordNode;
  private EditNode mEmailNode;
  private EditNode mAccountKeyNode;
  private ProgressBar mProgressBar;
  private LinearLayout mAccountView;
  private LinearLayout mAdditionalAccountInfoView;
  private LinearLayout mHeaderView;
  private LinearLayout mNoMfaLayout;
  private LinearLayout mDisableMfaLayout;
  private ImageView mAccountIcon;
  private ImageView mSnowflakeIcon;
  private ImageView mHeaderImage;
  private FrameLayout mSaveBtnContainer;
  private TextView mTeamName;
  private TextView mAccountName;
  private Button mSaveBtn;
  private Button mShowQRBtn;
  private Button mGetEmergencyKitBtn;
  /**
   * Holds the typed password from performAddAccount or performUpdateAccount until onFinishB5Sync
   * clears it; the sync task reads it through getMasterPwd.
   */
  private String mMasterPassword = "";
  /**
   * Starts from the Intent but can change later: submitTotp sets it to ADD or B5_UPDATE_LOGIN, and
   * the receiver sets it to B5_ASK_FOR_INPUT.
   */
  private Enumerations.LaunchTypeEnum mLaunchType;
  private LocalBroadcastManager mLocalBroadcastMgr;
  /**
   * Diagnostic log of one sync run; onStartB5Sync creates it, progress, finish and cancel append
   * to it, and onFinishB5Sync writes it to the sync log file.
   */
  private StringBuffer mDrSyncMsgs;
  /**
   * Any message on this handler restores the form; onCancelB5Sync uses it to queue the restore
   * instead of calling it directly.
   */
  private Handler mHandler;
  private BroadcastReceiver mReceiver;
  private MFAPanel mTotpPanel;
  /**
   * TOTP unless an Intent extra or a broadcast gives a method type; it passes to the panel and
   * with each submitted code.
   */
  private Enumerations.MFACodeType mMfaCodeType = Enumerations.MFACodeType.TOTP;
  /**
   * Second-choice MFA method from the WebAuthn broadcast; used when WebAuthn fails or when the
   * digit count for an emailed code arrives.
   */
  private Enumerations.MFACodeType mMfaCodeTypeFallBack;
  private int mNoOfTotpDigits;
  /**
   * Set once by the Review button of a sync error dialog; from then on showTotpPanel returns at
   * once for the rest of this activity's life.
   */
  private boolean mDoNotShowTotpPanel;
  /**
   * Cleared each time the panel is shown and set when a code is submitted; finish() reads it to
   * decide whether a null code must still be broadcast.
   */
  private boolean mTotpSubmitted;
  /**
   * True when the panel was opened partway through an add or update, from the receiver or a
   * WebAuthn fallback. Submitting then keeps the screen open with a spinner instead of finishing,
   * and onFinishB5Sync leaves the password field alone.
   */
  private boolean mHideTotpPanelAfterSubmission;
  private View mHelpLink;
  private View mQrCodeRow;
  /**
   * When true, a successful sync asks LockMgr to lock the app. onStop sets it when there is no
   * encryption key record, a Duo result of 1 sets it, and onStartB5Sync clears it.
   */
  private boolean mIsLockingRequiredAfterSync;
  /**
   * Set just before the Duo page may open, so the onStop caused by leaving for it does not
   * recompute the lock flag; the next onStop clears it again.
   */
  private boolean mIgnoreSettingLockRequestedAfterSyncFlag;
  /**
   * The one sync-error or login-failed dialog this screen tracks, so later broadcasts can dismiss
   * it and a second error dialog is not stacked over it.
   */
  private AlertDialog mAlertDialog;
  private LinearLayout mBillingBtnLayout;
  private TextView mBillingBtnLabel;

  /**
   * Settles the launch type and account, builds the four fields, then fills and arranges them per
   * mode. Saved state is applied last, and the receiver is registered last, after all views exist.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.b5_account_activity);
    setTitle(getString(R.string.b5Name));

    final ActionBar actionbar = getSupportActionBar();
    actionbar.setHomeButtonEnabled(true);
    actionbar.setDisplayHomeAsUpEnabled(true);

    final Intent intent = getIntent();
    mLocalBroadcastMgr = LocalBroadcastManager.getInstance(this);
    if (intent.hasExtra("_%TOKEN_LAUNCH_TYPE%_")) {
      mLaunchType = (Enumerations.LaunchTypeEnum) intent.getSerializableExtra("_%TOKEN_LAUNCH_TYPE%_");
      LogUtils.logB5Msg("B5AccountActivity.onCreate launchType=" + mLaunchType);
    } else {
      LogUtils.logB5Msg("B5AccountActivity.onCreate no TOKEN_LAUNCH_TYPE");
    }
    // A missing or null launch type means a new account, so the screen opens as the ADD form.
    if (mLaunchType == null) {
      mLaunchType = Enumerations.LaunchTypeEnum.ADD;
      LogUtils.logB5Msg("B5AccountActivity set launchType to ADD");
    } else if (mLaunchType == Enumerations.LaunchTypeEnum.VIEW || mLaunchType == Enumerations.LaunchTypeEnum.B5_UPDATE_LOGIN || mLaunchType == Enumerations.LaunchTypeEnum.B5_ASK_FOR_INPUT) {
      if (intent.hasExtra("_%TOKEN_ACCOUNT_UUID%_")) {
        mAccount = AccountsCollection.getAccount(intent.getStringExtra("_%TOKEN_ACCOUNT_UUID%_"));
        LogUtils.logB5Msg("B5AccountActivity: account:" + mAccount.mUuid + " (" + mAccount.mId + ")");
      } else {
        if (mLaunchType != Enumerations.LaunchTypeEnum.B5_ASK_FOR_INPUT) {
          mLaunchType = Enumerations.LaunchTypeEnum.ADD;
          LogUtils.logB5Msg("B5AccountActivity: no TOKEN_ACCOUNT_UUID, setting launchType=ADD");
        }
      }
    }
    mHeaderView = findViewById(R.id.accountHeaderLayout);
    mProgressBar = findViewById(R.id.spinner);
    mAccountView = findViewById(R.id.accountDetailLayout);
    mAdditionalAccountInfoView = findViewById(R.id.additionalAccountInfo);
    mAccountIcon = findViewById(R.id.accountIconView);
    mSnowflakeIcon = findViewById(R.id.snowflakeIcon);
    mTeamName = findViewById(R.id.teamName);
    mAccountName = findViewById(R.id.accountName);
    mSaveBtn = findViewById(R.id.accountSaveBtn);
    mSaveBtnContainer = findViewById(R.id.account_save_btn_container);
    mShowQRBtn = findViewById(R.id.accountQRCodeBtn);
    mGetEmergencyKitBtn = findViewById(R.id.emergencyKitBtn);
    mQrCodeRow = findViewById(R.id.scanQrCodeBtn);
    mBillingBtnLayout = findViewById(R.id.subscribeBtn);
    mNoMfaLayout = findViewById(R.id.noMfaLayout);
    mDisableMfaLayout = findViewById(R.id.disableMfaBtn);
    mBillingBtnLabel = findViewById(R.id.subscribeBtnText);
    // Some layouts have no scan row, so the listener is attached only when it exists.
    if (mQrCodeRow != null) {
      mQrCodeRow.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          startActivityForResult(new Intent(B5AccountActivity.this, QRScanActivity.class), CommonConstants.REQUEST_CODE_QR_SCAN);
        }
      });
    }
    mHelpLink = findViewById(R.id.account_details_help);
    mHeaderImage = findViewById(R.id.header_image);

    mSaveBtn.setOnClickListener(this);
    mShowQRBtn.setOnClickListener(this);
    mGetEmergencyKitBtn.setOnClickListener(this);
    // On tablet layouts the header picture shows only in portrait; onConfigurationChanged applies
    // the same rule when the device rotates.
    if (mHeaderImage != null && OnePassApp.isUsingTabletLayout(this)) {
      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        mHeaderImage.setVisibility(View.GONE);
      } else {
        mHeaderImage.setVisibility(View.VISIBLE);
      }
    }

    // the team URL
    mTeamUrlNode = new EditNode(mAccountView, new ItemProperty("teamUrl", getString(R.string.b5TeamUrlLbl), Enumerations.ItemPropertyTypeEnum.LINK));
    mTeamUrlNode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    mTeamUrlNode.setHint(getString(R.string.b5TeamUrlHint));

    // the email address
    mEmailNode = new EditNode(mAccountView, new ItemProperty("emailAddress", getString(R.string.b5EmailLbl), Enumerations.ItemPropertyTypeEnum.EMAIL));
    mEmailNode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    mEmailNode.setHint(getString(R.string.b5EmailHint));

    // For an existing account the key field is a password node prefilled with the stored full key;
    // a new entry gets a plain text node with a visible-password input type and a hint.
    if (mLaunchType == Enumerations.LaunchTypeEnum.VIEW || mLaunchType == Enumerations.LaunchTypeEnum.B5_UPDATE_LOGIN || mLaunchType == Enumerations.LaunchTypeEnum.B5_ASK_FOR_INPUT) {
      if (mAccount != null) {
        mAccountKeyNode = new EditNodePwd(mAccountView,
            (ItemPropertyPassword) new ItemPropertyPassword("accountKey", R.string.b5AccountKeyLbl, Enumerations.ItemPropertyTypeEnum.PWD_NO_GENERATOR).setValue(
                mAccount.getAccountKey().getKeyFull()));
        ((EditNodePwd) mAccountKeyNode).setForAuditing(null, null);
      } else {
        mAccountKeyNode = new EditNode(mAccountView,
            new ItemPropertyPassword("accountKey", R.string.b5AccountKeyLbl, Enumerations.ItemPropertyTypeEnum.PWD_NO_GENERATOR));
      }
    } else {
      // the account key
      mAccountKeyNode = new EditNode(mAccountView,
          new ItemPropertyPassword("accountKey", R.string.b5AccountKeyLbl, Enumerations.ItemPropertyTypeEnum.PWD_B5_NO_GENERATOR));
      mAccountKeyNode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      mAccountKeyNode.setHint(getString(R.string.b5AccountKeyHint));
    }

    // the password
    mPasswordNode = new EditNodePwd(mAccountView,
        new ItemPropertyPassword("password", getString(R.string.b5PasswordLbl), Enumerations.ItemPropertyTypeEnum.PWD_B5_NO_GENERATOR));
    // In every mode but code entry, the keyboard's Done action on the password presses Save. In
    // code entry no password is typed, so the QR and emergency kit buttons are hidden instead.
    if (mLaunchType != Enumerations.LaunchTypeEnum.B5_ASK_FOR_INPUT) {
      mPasswordNode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView pTextview, int actionId, KeyEvent pKeyEvent) {
          if (actionId == EditorInfo.IME_ACTION_DONE) {
            onClick(mSaveBtn);
            return true;
          }
          return false;
        }
      });
    } else {
      mShowQRBtn.setVisibility(View.GONE);
      mGetEmergencyKitBtn.setVisibility(View.GONE);
    }

    // ADD form: the account header is hidden, the details container is resized to wrap its content
    // (centred on tablets), and all four fields become editable.
    if (mLaunchType != Enumerations.LaunchTypeEnum.VIEW && mLaunchType != Enumerations.LaunchTypeEnum.B5_UPDATE_LOGIN && mLaunchType != Enumerations.LaunchTypeEnum.B5_ASK_FOR_INPUT) {
      mHeaderView.setVisibility(View.GONE);
      if (OnePassApp.isUsingTabletLayout(this) && (findViewById(R.id.scroll_view_layout) != null)) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        findViewById(R.id.scroll_view_layout).setLayoutParams(params);
      }
      findViewById(R.id.account_details_container).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      // set the fields to enabled
      mTeamUrlNode.setEnabled(true);
      mAccountKeyNode.setEnabled(true);
      mEmailNode.setEnabled(true);
      mPasswordNode.setEnabled(true);
      actionbar.setTitle(getString(R.string.b5NewAccountTitle));

      // The resource values fill the new form; the URL, barcode and master password prefills below replace
      // them, and saved instance state is applied afterwards and wins over both.
      mEmailNode.setText(getString(R.string.B5UserEmail));
      mPasswordNode.setText(getString(R.string.B5UserPwd));
      mTeamUrlNode.setText(getString(R.string.B5ServiceUrl));
      mAccountKeyNode.setText(getString(R.string.AcctKey));

      // see if the Intent has a URL prefill
      fillFromTeamUrl(intent);

      // A master password passed in the Intent goes into the password field, after any URL
      // prefill.
      final String masterPwd = intent.getStringExtra("ADD_ACCOUNT_MP");
      if (masterPwd != null) {
        mPasswordNode.setText(masterPwd);
      }

      // Auto sign-in runs the same validation and sync as pressing Save; an AppInternalError is
      // only logged, and the form stays open.
      final boolean isAutoLaunch = intent.getBooleanExtra("ADD_ACCOUNT_AUTO_SIGN_IN", false);
      if (isAutoLaunch) {
        try {
          performAddAccount();
        } catch (final AppInternalError ai) {
          LogUtils.logB5Msg("performAddAccount:" + Utils.getExceptionName(ai));
        }
      }
    } else {
      // Existing-account modes share the header with avatar, name and team; the help and banner
      // views used for adding are hidden.
      if (findViewById(R.id.illustration) != null) {
        findViewById(R.id.illustration).setVisibility(View.GONE);
      }
      mHeaderView.setBackgroundResource(R.drawable.welcome_list_item_view_bkg);
      mHeaderView.setVisibility(View.VISIBLE);
      mQrCodeRow.setVisibility(View.GONE);
      findViewById(R.id.add_account_banner).setVisibility(View.GONE);
      findViewById(R.id.account_details_help_layout).setVisibility(View.GONE);
      // When an account is both suspended and frozen, the suspended error icon wins over the
      // snowflake.
      if (mAccount != null && (mAccount.isFrozen() || mAccount.isSuspended())) {
        mSnowflakeIcon.setImageResource(mAccount.isSuspended() ? R.drawable.ic_vault_error_medium : R.drawable.ic_snowflake);
        mSnowflakeIcon.setVisibility(View.VISIBLE);
      }
      mTeamUrlNode.configureB5Node(true);
      mAccountKeyNode.configureB5Node(true);
      mEmailNode.configureB5Node(true);

      if (mAccount != null) {
        // Uses the account's own avatar when it has one, otherwise the default drawable, and draws
        // a border around either.
        Bitmap avatar = mAccount.getAvatarBitmap() != null ? mAccount.getAvatarBitmap() : BitmapFactory.decodeResource(getResources(), R.drawable.b5_avatar_acct_default);
        mAccountIcon.setImageBitmap(B5Utils.getAccountAvatarWithBorder(avatar, getContext()));
        mAccountName.setText(mAccount.mFirstName + ' ' + mAccount.mLastName);
      }
      if (mAccount != null) {
        mTeamName.setText(mAccount.mAccountName);
      }

      // A new email in the Intent, passed by the Review button after an email change, takes the
      // place of the stored email.
      if (intent.hasExtra("_%TOKEN_ACCOUNT_NEW_EMAIL%_")) {
        mEmailNode.setText(getIntent().getStringExtra("_%TOKEN_ACCOUNT_NEW_EMAIL%_"));
      } else if (mAccount != null && !TextUtils.isEmpty(mAccount.mEmail)) {
        mEmailNode.setText(mAccount.mEmail);
      }
      // Email is editable for update and code entry; code entry disables it again below.
      if (mLaunchType != Enumerations.LaunchTypeEnum.VIEW) {
        mEmailNode.setEnabled(true);
      }
      if (mAccount != null) {
        mTeamUrlNode.setText(mAccount.mServer);
      }
      // VIEW creates the status node before the billing calls, because updateBillingBtnLabel
      // writes status text only when that node exists; Save and password stay hidden, so nothing
      // here can start a sync.
      if (mLaunchType == Enumerations.LaunchTypeEnum.VIEW) {
        actionbar.setTitle(mAccount.mAccountName);
        LinearLayout accountStatusLayout = findViewById(R.id.accountStatusLayout);
        mAccountStatusNode = new EditNode(accountStatusLayout, new ItemProperty("accountStatus", R.string.b5AccountStatusLbl, ""));
        checkForSubscriptionToken();
        updateBillingBtnLabel();
        mAccountStatusNode.setSingleLine(false);
        mAccountStatusNode.configureAccountStatusB5Node();

        mAdditionalAccountInfoView.setVisibility(View.VISIBLE);
        mShowQRBtn.setVisibility(View.VISIBLE);
        mGetEmergencyKitBtn.setVisibility(View.VISIBLE);
        mSaveBtn.setVisibility(View.GONE);
        mSaveBtnContainer.setVisibility(View.GONE);
        mPasswordNode.setVisibility(View.GONE);
      } else if (mLaunchType == Enumerations.LaunchTypeEnum.B5_ASK_FOR_INPUT) {
        actionbar.setTitle(getString(R.string.MFATotpTitle));
        mEmailNode.setEnabled(false);
        mPasswordNode.setEnabled(false);
        mPasswordNode.setTextForView("password");
        mPasswordNode.removeAllListeners();
        mAccountKeyNode.removeAllListeners();
        mEmailNode.removeAllListeners();
        mTeamUrlNode.removeAllListeners();
        mNoOfTotpDigits = getIntent().getIntExtra("_%TOKEN_DATA_TOTP_DIGITS_NO%_", CommonConstants.TOTP_DIGITS_NUMBER_DEFAULT);
        if (getIntent().hasExtra("_%TOKEN_METHOD_TYPE%_")) {
          mMfaCodeType = Enumerations.MFACodeType.getCodeType(intent.getIntExtra("_%TOKEN_METHOD_TYPE%_", Enumerations.MFACodeType.TOTP.ordinal()));
        }
        showTotpPanel();

        // With no account the fields come from the Intent's URL or barcode, the header is hidden,
        // and the password gets placeholder text.
        if (mAccount == null) {
          fillFromTeamUrl(intent);
          mHeaderView.setVisibility(View.GONE);
          mPasswordNode.setText("password");
        }
      } else {
        // Update-login mode: the button is relabelled and the key and password fields are
        // editable, with focus on the password.
        actionbar.setTitle(getString(R.string.b5UpdateLoginLbl));
        mSaveBtn.setText(R.string.b5UpdateAccountBtnLbl);

        // set the fields to enabled
        mAccountKeyNode.setEnabled(true);
        // The QR icon appears only when a camera exists, and a tap opens the scanner only if
        // Google Play services are available.
        if (B5Utils.isCameraAvailable(this)) {
          mAccountKeyNode.setPropertyIcon(ContextCompat.getDrawable(this, R.drawable.ic_qr_code), 0,
              new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                  if (B5Utils.isGooglePlayServicesAvailable(B5AccountActivity.this)) {
                    startActivityForResult(new Intent(B5AccountActivity.this, QRScanActivity.class), CommonConstants.REQUEST_CODE_QR_SCAN);
                  }
                }
              }, getString(R.string.b5AddQRCodeLbl));
        }
        mPasswordNode.setEnabled(true);
        mPasswordNode.setFocus();
      }
    }

    // Saved values replace every prefill above. If the app-wide sync flag is still set, for
    // example after a rotation mid-sync, entry stays disabled and the spinner shows in place of
    // Save.
    if (savedInstanceState != null) {
      final boolean isSyncInProgress = OnePassApp.isSyncInProgress();
      if (mTeamUrlNode != null) {
        if (savedInstanceState.containsKey(URL_NODE)) {
          mTeamUrlNode.setText(savedInstanceState.getString(URL_NODE));
          if (isSyncInProgress) {
            mTeamUrlNode.disableTextEntry();
          } else {
            mTeamUrlNode.enableTextEntry();
          }
        }
      }
      if (mAccountKeyNode != null) {
        if (savedInstanceState.containsKey(ACCOUNT_KEY_NODE)) {
          mAccountKeyNode.setText(savedInstanceState.getString(ACCOUNT_KEY_NODE));
          if (isSyncInProgress) {
            mAccountKeyNode.disableTextEntry();
          } else {
            mAccountKeyNode.enableTextEntry();
          }
        }
      }
      if (mEmailNode != null) {
        if (savedInstanceState.containsKey(EMAIL_NODE)) {
          mEmailNode.setText(savedInstanceState.getString(EMAIL_NODE));
          if (isSyncInProgress) {
            mEmailNode.disableTextEntry();
          } else {
            mEmailNode.enableTextEntry();
          }
        }
      }
      if (isSyncInProgress) {
        // Clears the lock request on restore during a running sync, as onStartB5Sync does when a
        // sync begins.
        mIsLockingRequiredAfterSync = false;
        mQrCodeRow.setEnabled(false);
        mHelpLink.setEnabled(false);
        mSaveBtnContainer.setVisibility(View.VISIBLE);
        mSaveBtn.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mPasswordNode.disableTextEntry();
      } else {
        mPasswordNode.enableTextEntry();
      }
    }

    // The no-argument Handler binds to the Looper of the thread running onCreate, so handleMessage
    // restores the form on the UI thread.
    mHandler = new Handler() {
      @Override
      public void handleMessage(final Message msg) {
        restoreUIToInitialState();
      }
    };

    // The MFA check needs a network and a known account, and is skipped in code entry. When
    // onMfaCheckCompleted runs with mIsRemovingMFA still false, it only switches the MFA rows and
    // opens no dialog.
    if (Utils.isNetworkAvailable(this) && mAccount != null && mLaunchType != Enumerations.LaunchTypeEnum.B5_ASK_FOR_INPUT) {
      new GetMfaInfoTask(this).executeOnExecutor(THREAD_POOL_EXECUTOR);
    }
    TextView noMfaTextView = findViewById(R.id.noMfaDescription);
    // The link part is wrapped in a leading space and a trailing period so the span can skip both.
    String noMfaText = " " + getString(R.string.b5AccountDetailsNoMfaClickable) + ".";
    SpannableString description = new SpannableString(getString(R.string.b5AccountDetailsNoMfa) + noMfaText);
    ClickableSpan clickableSpan = new ClickableSpan() {
      @Override
      public void onClick(View widget) {
        startActivity(HelpActivity.getStartActivityIntent(B5AccountActivity.this, R.string.opvault_learn_how_btn_lbl, R.string.url_mfa_learn_more));
      }


      @Override
      public void updateDrawState(@NonNull TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
      }
    };
    // Span runs from just after the plain text and space to just before the period. With a 10-char
    // plain text and a 5-char link, the text is 17 chars and the span covers 11 to 16.
    description.setSpan(clickableSpan, getString(R.string.b5AccountDetailsNoMfa).length() + 1, description.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    noMfaTextView.setText(description);
    noMfaTextView.setMovementMethod(LinkMovementMethod.getInstance());

    registerReceiver();
  }

  /**
   * Stays null until GetSubscriptionTask reports back; a non-null token makes
   * updateBillingBtnLabel offer subscription management.
   */
  private String mSubscriptionToken;

  /**
   * Only the result string is kept; the request id and account id are not used, and the billing
   * row is redrawn with the new token.
   */
  @Override
  public void onGetSubscriptionFinished(final int pGetSubscriptionId, final String pAccountId, final String pGetResult) {
    mSubscriptionToken = pGetResult;
    updateBillingBtnLabel();
  }

  /**
   * In a tablet layout in landscape the header picture is hidden; any other configuration change
   * makes it visible.
   */
  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    if (mHeaderImage != null && OnePassApp.isUsingTabletLayout(this) && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      mHeaderImage.setVisibility(View.GONE);
    } else if (mHeaderImage != null) {
      mHeaderImage.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Empty fields are not saved, so a restore keeps the prefills. The password is never saved.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    if (mTeamUrlNode != null && !TextUtils.isEmpty(mTeamUrlNode.getText())) {
      savedInstanceState.putString(URL_NODE, mTeamUrlNode.getText());
    }
    if (mAccountKeyNode != null && !TextUtils.isEmpty(mAccountKeyNode.getText())) {
      savedInstanceState.putString(ACCOUNT_KEY_NODE, mAccountKeyNode.getText());
    }
    if (mEmailNode != null && !TextUtils.isEmpty(mEmailNode.getText())) {
      savedInstanceState.putString(EMAIL_NODE, mEmailNode.getText());
    }
    super.onSaveInstanceState(savedInstanceState);
  }

  /**
   * Undoes what onStartB5Sync changed. Runs after a failed sync, a cancelled sync and any
   * sync-stopped broadcast; in VIEW mode the keyboard stays closed.
   */
  private void restoreUIToInitialState() {
    mEmailNode.enableTextEntry();
    mAccountKeyNode.enableTextEntry();
    mTeamUrlNode.enableTextEntry();
    mPasswordNode.enableTextEntry();
    mPasswordNode.setFocus();
    if (mLaunchType != Enumerations.LaunchTypeEnum.VIEW) {
      ActivityHelper.showKeyboard(this);
    }
    mAccountView.setVisibility(View.VISIBLE);
    mSaveBtnContainer.setVisibility(View.VISIBLE);
    mSaveBtn.setVisibility(View.VISIBLE);
    mProgressBar.setVisibility(View.INVISIBLE);
    mQrCodeRow.setEnabled(true);
    mHelpLink.setEnabled(true);
    LogUtils.logB5Msg("Restored UI to initial state.");
  }

  /**
   * Two paths. Mid-flow, the panel hides, the launch type goes back to ADD when there is no
   * account and B5_UPDATE_LOGIN otherwise, and a spinner shows while the sync resumes. Standalone,
   * the screen finishes. Either way the code is broadcast and the panel cleared.
   */
  private void submitTotp(String mfaCode) {
    ActivityHelper.hideKeyboard(B5AccountActivity.this);
    LogUtils.logB5Msg("B5AccountActivity.submitTotp() : account:" + (mAccount != null ? mAccount.mUuid + " (" + mAccount.mId + ")" : "NULL") + "mHideTotpPanel:" + mHideTotpPanelAfterSubmission);

    if (mHideTotpPanelAfterSubmission) {
      mTotpPanel.setVisibility(View.GONE);
      findViewById(R.id.strut).setVisibility(View.GONE);
      // An account opened by UUID, for example, resumes as B5_UPDATE_LOGIN, so a later Save calls
      // performUpdateAccount rather than performAddAccount.
      mLaunchType = mAccount == null ? Enumerations.LaunchTypeEnum.ADD : Enumerations.LaunchTypeEnum.B5_UPDATE_LOGIN;
      LogUtils.logB5Msg("B5AccountActivity.submitTotp() set launchType to" + mLaunchType);
      mSaveBtnContainer.setVisibility(View.VISIBLE);
      mSaveBtn.setVisibility(View.GONE);
      mSaveBtn.setText(R.string.b5SaveBtnLbl);
      mProgressBar.setVisibility(View.VISIBLE);
    } else {
      // finish() here sends no null code, since the code has been submitted; the code broadcast
      // below follows it.
      finish();
    }
    ActivityHelper.sendMFACodeBroadcast(mLocalBroadcastMgr, mfaCode, mMfaCodeType);
    mTotpPanel.clearMultiEntryPanelText();
  }

  /**
   * Only code-entry mode does extra work here; every other mode goes straight to unregistering the
   * receiver and closing.
   */
  @Override
  public void finish() {
    boolean proceedToSuperFinish = true;
    // In ask-for-input mode a null MFA code is broadcast only when the activity closes before a
    // code was submitted.
    if (mLaunchType == Enumerations.LaunchTypeEnum.B5_ASK_FOR_INPUT) {
      // Closing before a code was sent for an existing account needs confirmation. The positive
      // button sends the null code, unregisters the receiver and calls super.finish directly, so
      // this override, with its dialog, does not run a second time.
      if (mAccount != null && !mTotpSubmitted && mLaunchType == Enumerations.LaunchTypeEnum.B5_ASK_FOR_INPUT) {
        proceedToSuperFinish = false;
        DialogInterface.OnClickListener doNotCancelDialogOnClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface pDialog, final int pWhich) {
            if (pWhich == DialogInterface.BUTTON_POSITIVE) {
              ActivityHelper.sendMFACodeBroadcast(mLocalBroadcastMgr, null, null);
              if (mReceiver != null) {
                mLocalBroadcastMgr.unregisterReceiver(mReceiver);
              }
              B5AccountActivity.super.finish();
            } else {
              pDialog.dismiss();
            }
          }
        };

        AlertDialog dialog = ActivityHelper.getConfirmationDialog(this, getString(R.string.account_offline_dialog_title),
            B5Utils.getFormattedString(this, R.string.account_offline_dialog_msg, mAccount.mAccountName),
            R.string.OkBtn, R.string.CancelBtn, doNotCancelDialogOnClickListener);
        dialog.show();
      } else {
        if (!mTotpSubmitted) {
          ActivityHelper.sendMFACodeBroadcast(mLocalBroadcastMgr, null, null);
        }
        // In code entry, closing without the confirmation dialog also clears the app-wide sync
        // flag and releases the idling count that onStartB5Sync took.
        OnePassApp.setSyncInProgress(false);
        LogUtils.logB5Msg("B5AccountActivity.finish():" + " setSyncInProgress=false");
        EspressoIdlingResource.decrement();
      }
    }
    // The receiver is unregistered only when the activity actually closes, not when the
    // confirmation dialog keeps it open.
    if (proceedToSuperFinish) {
      if (mReceiver != null) {
        mLocalBroadcastMgr.unregisterReceiver(mReceiver);
      }
      super.finish();
    }
  }

  /**
   * Each stop recomputes the lock request, except the one stop right after the Duo launch; it also
   * empties the password field so a typed master password does not stay on screen in the
   * background.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (!mIgnoreSettingLockRequestedAfterSyncFlag) {
      // No encryption key record at stop time means the app must lock after the next successful
      // sync.
      mIsLockingRequiredAfterSync = RecordMgr.getEncrKeyRec() == null;
    } else {
      mIgnoreSettingLockRequestedAfterSyncFlag = false;
    }
    mPasswordNode.setText(""); // clear the master password
  }

  /**
   * One handler for all button ids. An AppInternalError from any case becomes a toast naming the
   * exception.
   */
  @Override
  public void onClick(final View view) {
    try {
      switch (view.getId()) {
        case R.id.accountSaveBtn:
          // Example: accepted clicks at 5000 ms and 5600 ms of elapsed time are 600 ms apart,
          // under 1000, so the second returns. Only accepted clicks move the timestamp.
          if (SystemClock.elapsedRealtime() - mLastLoginClickTime < CLICK_INTERVAL) {
            return;
          }
          mLastLoginClickTime = SystemClock.elapsedRealtime();
          // Save acts only in ADD and B5_UPDATE_LOGIN; in other modes the click is used up by the
          // debounce and does nothing else.
          if (mLaunchType == Enumerations.LaunchTypeEnum.ADD) {
            LogUtils.logB5Msg("Adding account...");
            performAddAccount();
          } else if (mLaunchType == Enumerations.LaunchTypeEnum.B5_UPDATE_LOGIN) {
            LogUtils.logB5Msg("Updating account...");
            performUpdateAccount();
          }
          break;

        case R.id.accountRemoveBtn:
          LogUtils.logB5Msg("Removing acct");
          performRemoveAccount();
          break;
        case R.id.account_details_help:
          LogUtils.logB5Msg("Showing acct details");
          startActivity(HelpActivity.getStartActivityIntent(this, R.string.b5FindAccountDetailTitle, R.string.UrlFindAccountDetails));
          break;

        // Passes the full add-account URL and its parts to the QR screen; an error result is
        // handled under REQUEST_CODE_QR_DISPLAY in onActivityResult.
        case R.id.accountQRCodeBtn:
          String addAccountURLString = mAccount.getAddAccountURLString();
          Intent i = new Intent(this, QRDisplayActivity.class);
          i.putExtra("QR_STRING", addAccountURLString);
          i.putExtra("SIGN_IN_ADDRESS", mAccount.mServer);
          i.putExtra("EMAIL_ADDRESS", mAccount.mEmail);
          i.putExtra("SECRET_KEY", mAccount.getAccountKey().getKeyFull());
          startActivityForResult(i, CommonConstants.REQUEST_CODE_QR_DISPLAY);
          break;

        // Runs the MFA check again with the removal flag set, so the result opens the disable
        // dialog; offline it shows a toast instead.
        case R.id.disableMfaBtn:
          if (Utils.isNetworkAvailable(this)) {
            mIsRemovingMFA = true;
            new GetMfaInfoTask(this).executeOnExecutor(THREAD_POOL_EXECUTOR);
          } else {
            ActivityHelper.showToast(this, R.string.b5DialogServerUnreachableMsg);
          }
          break;
        case R.id.emergencyKitBtn: {
          generateEmergencyKit();
        }
        break;
        // An account whose billing is not ACTIVE goes to the subscription purchase screen; an
        // active one goes to the manage-subscription intent.
        case R.id.subscribeBtn:
          startActivity(mAccount.getAccountBilling().getBillingStatus() != Enumerations.BillingStatusEnum.ACTIVE ?
              SubscriptionActivity.newIntent(this, mAccount) : ActivityHelper.getManageSubscriptionIntent());
          break;
      }
    } catch (final AppInternalError ai) {
      ActivityHelper.showToast(this, "Cannot perform action: " + Utils.getExceptionName(ai));
    }
  }

  /**
   * Hands the emergency kit screen the account's name, email, full key, server, account name and
   * setup URL as separate extras.
   */
  private void generateEmergencyKit() {
    Intent intent = new Intent(this, EmergencyKitActivity.class);
    intent.putExtra("com.landeria.onepassword.EXTRA_FULL_NAME", mAccount.mFirstName + " " + mAccount.mLastName);
    intent.putExtra("com.landeria.onepassword.EXTRA_EMAIL", mAccount.mEmail);
    intent.putExtra("com.landeria.onepassword.EXTRA_SECRET_KEY", mAccount.getAccountKey().getKeyFull());
    intent.putExtra("com.landeria.onepassword.EXTRA_SERVER", mAccount.mServer);
    intent.putExtra("com.landeria.onepassword.EXTRA_DOMAIN", mAccount.mAccountName);
    intent.putExtra("com.landeria.onepassword.EXTRA_SETUP_URL", mAccount.getAddAccountURLString());

    startActivity(intent);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      // The action bar's Up button goes through onBackPressed, so the please-wait check below
      // applies to it too.
      case android.R.id.home:
        onBackPressed();
        return true;
    }
    return false;
  }

  /**
   * A visible spinner means a sync is running, so leaving is refused with a toast until it ends or
   * is restored.
   */
  @Override
  public void onBackPressed() {
    if (mProgressBar.getVisibility() == View.VISIBLE) {
      ActivityHelper.showToast(this, R.string.b5ToastPleaseWaitMsg);
    } else {
      finish();
    }
  }


  /**
   * Fills the sign-in fields from the add account URL or scanned barcode in the Intent, if available.
   *
   * @param pIntent the Intent to use
   */
  public void fillFromTeamUrl(Intent pIntent) {
    // An add-account URL extra wins over a scanned barcode value. A null Intent, or one with
    // neither extra, leaves the fields as they are.
    String addAccountUrlStr = null;
    if ((pIntent != null) && pIntent.hasExtra("ADD_ACCOUNT_URL")) {
      addAccountUrlStr = pIntent.getStringExtra("ADD_ACCOUNT_URL");
    } else if ((pIntent != null) && pIntent.hasExtra("BARCODE_DISPLAY_VALUE")) {
      addAccountUrlStr = pIntent.getStringExtra("BARCODE_DISPLAY_VALUE");
    }
    if (addAccountUrlStr == null) {
      return;
    }

    XplatformUtils xUtils = XplatformUtils.INSTANCE;
    UrlClassification classification = xUtils.getB5UrlClassification(addAccountUrlStr);

    // Only a sign-in classification fills the fields; any other result of the classifier changes
    // nothing.
    if (classification instanceof UrlClassification.B5SignIn) {
      UrlClassification.B5SignIn signInClassification = (UrlClassification.B5SignIn) classification;
      B5SignInComponents signInComponents = signInClassification.getContent();
      mTeamUrlNode.setText(signInComponents.getServer());
      mEmailNode.setText(signInComponents.getEmailAddress());
      mAccountKeyNode.setText(signInComponents.getSecretKey());
      // Server, email and key are filled, so focus moves to the password, the one field still
      // needed.
      mPasswordNode.setFocus();
    }
  }

  /**
   * Sets the app-wide sync flag that onCreate's restore checks; the idling increment is matched by
   * a decrement in onFinishB5Sync, onCancelB5Sync or finish().
   */
  @Override
  public void onStartB5Sync() {
    OnePassApp.setSyncInProgress(true);
    EspressoIdlingResource.increment();
    mIsLockingRequiredAfterSync = false;
    mDrSyncMsgs = new StringBuffer();
    ActivityHelper.hideKeyboard(this);
    mEmailNode.disableTextEntry();
    mAccountKeyNode.disableTextEntry();
    mTeamUrlNode.disableTextEntry();
    mPasswordNode.disableTextEntry();
    mSaveBtnContainer.setVisibility(View.VISIBLE);
    // INVISIBLE rather than GONE keeps the button's space, so the spinner appears without the
    // layout shifting.
    mSaveBtn.setVisibility(View.INVISIBLE);
    mProgressBar.setVisibility(View.VISIBLE);
    mQrCodeRow.setEnabled(false);
    mHelpLink.setEnabled(false);
  }

  /**
   * The sync task gets the password through this call; it is the value copied in performAddAccount
   * or performUpdateAccount.
   */
  @Override
  public String getMasterPwd() {
    return mMasterPassword;
  }

  /**
   * Clears the sync flag and stored password first on every outcome. Success notifies, may lock
   * and mark migration, starts a sync of all accounts, and closes; failure shows the sign-in error
   * dialog and restores the form.
   */
  @Override
  public void onFinishB5Sync(final SyncResult pSyncResult) {
    final Enumerations.SyncStatusEnum syncStatusEnum = pSyncResult.getSyncStatus();
    OnePassApp.setSyncInProgress(false);
    mMasterPassword = "";
    EspressoIdlingResource.decrement();
    // In a mid-flow MFA sync the password field keeps its text; otherwise it is emptied here.
    if (!mHideTotpPanelAfterSubmission) {
      mPasswordNode.setText("");
    }
    // Both SUCCESS and B5_SUCCESS_HAS_PACKAGES count as success; the launch type then picks the
    // notification, log line and toast for added or updated.
    if (syncStatusEnum == Enumerations.SyncStatusEnum.SUCCESS || syncStatusEnum == Enumerations.SyncStatusEnum.B5_SUCCESS_HAS_PACKAGES) {
      if (mLaunchType == Enumerations.LaunchTypeEnum.ADD) {
        B5Utils.showNotificationForAccountAdded(this, pSyncResult.getAccountUuid());
        mDrSyncMsgs.append("ACCOUNT ADDED SUCCESSFULLY" + '\n');
      } else {
        mDrSyncMsgs.append("ACCOUNT UPDATED SUCCESSFULLY" + '\n');
      }
      if (mIsLockingRequiredAfterSync) {
        LogUtils.logLockMsg("B5AccountActivity.onFinishB5Sync() setRequestAppLock(true)");
        LogUtils.logDuoMsg("B5AccountActivity.onFinishB5Sync() setRequestAppLock(true)");
        LockMgr.setRequestAppLock(this, true);
      }
      // Migration is marked for the synced account when the migration helper asks for it or when
      // the Intent's SHOW_MIGRATION_AFTER_SIGNUP flag is set.
      if (B5MigrationUtils.shouldCheckToMigrateAfterSync(getContext()) || getIntent().getBooleanExtra("SHOW_MIGRATION_AFTER_SIGNUP", false)) {
        MyPreferencesMgr.setShowAccountMigration(getContext(), pSyncResult.getAccountUuid());
      }
      ActivityHelper.showToast(this, mLaunchType == Enumerations.LaunchTypeEnum.ADD ? R.string.b5ToastSuccessMsg : R.string.b5ToastUpdateLoginMsg);
      ActivityHelper.launchSyncAllB5Accounts(this);
      setResult(Enumerations.SyncStatusEnum.SUCCESS.hashCode());
      finish();
    } else {
      AlertDialog errorAlert = ActivityHelper.getB5SignInErrorDialog(pSyncResult, mDrSyncMsgs, this);
      if (errorAlert != null) {
        errorAlert.show();
      }
      restoreUIToInitialState();
    }
    // The sync log is saved after both success and failure.
    Utils.saveSyncLogToFile(getContext(), mDrSyncMsgs.toString());
  }

  /**
   * Only the second message of each update is logged. For ("a", "Fetching") the log gains
   * "Fetching\n"; one-element or empty-second calls add nothing.
   */
  @Override
  public void updateB5Progress(final String... progressMsgs) {
    if (progressMsgs != null && progressMsgs.length > 1 && !TextUtils.isEmpty(progressMsgs[1])) {
      mDrSyncMsgs.append(progressMsgs[1] + '\n');
    }
  }

  /**
   * The sync callback receives the application context, not this activity.
   */
  @Override
  public Context getContext() {
    return getApplicationContext();
  }

  public Account getAccount() {
    return mAccount;
  }

  /**
   * Offline hides both MFA rows. Online: MFA on with no error shows the disable row; MFA off or a
   * comms error shows the no-MFA row. When the user asked to remove MFA, a dialog follows.
   */
  public void onMfaCheckCompleted(final boolean pMfaEnabled, final boolean pCommsError, final boolean pIsOffline) {
    mDisableMfaLayout.setVisibility(pMfaEnabled && !pCommsError && !pIsOffline ? View.VISIBLE : View.GONE);
    mNoMfaLayout.setVisibility((!pMfaEnabled || pCommsError) && !pIsOffline ? View.VISIBLE : View.GONE);
    if (mIsRemovingMFA) {
      if (!pCommsError) {
        if (pMfaEnabled) {
          // The disable task starts only from the positive button; any button dismisses the
          // dialog.
          AlertDialog dialog = ActivityHelper.getConfirmationDialog(this, getString(R.string.DisableMfaDialogTitle),
              B5Utils.getFormattedString(this, R.string.DisableMfaDialogMsg,
                  mAccount.mAccountName), R.string.DisableMfaBtn, R.string.CancelBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface pDialog, final int pWhich) {
                  if (pWhich == DialogInterface.BUTTON_POSITIVE) {
                    (new DisableMfaTask(B5AccountActivity.this)).executeOnExecutor(THREAD_POOL_EXECUTOR);
                  }
                  pDialog.dismiss();
                }
              });
          dialog.show();
        } else {
          AlertDialog dialog = ActivityHelper.getAlertDialog(this, getString(R.string.DisableMfaDialogTitle),
              B5Utils.getFormattedString(this, R.string.DisableMfaAlreadyDisabledDialogMsg, mAccount.mAccountName));
          dialog.show();
        }
      } else {
        AlertDialog alertDialog = ActivityHelper.getErrorDialog(this, R.string.DisableMfaDialogTitle, R.string.DisableMfaErrorDialogMsg, mAccount.mAccountName, true, false);
        // Replaces the error dialog's message with the string formatted with the account name.
        alertDialog.setMessage(B5Utils.getFormattedString(this, R.string.DisableMfaErrorDialogMsg, mAccount.mAccountName));
        alertDialog.show();
      }
    }

    // Cleared whatever the result, so the next automatic check shows no dialog.
    mIsRemovingMFA = false;
  }

  /**
   * Acts only when nothing was removed: MFA is then treated as already off, the rows flip, and a
   * toast says so. A true result changes nothing here.
   */
  public void onMfaDisabled(final boolean pWasRemoved) {
    if (!pWasRemoved) {
      mDisableMfaLayout.setVisibility(View.GONE);
      mNoMfaLayout.setVisibility(View.VISIBLE);
      ActivityHelper.showToast(this, B5Utils.getFormattedString(this, R.string.DisableMfaAlreadyDisabledDialogMsg, mAccount.mAccountName).toString());
    }
  }

  /**
   * Same cleanup as a failed finish, except the form restore is queued through mHandler; the
   * cancel note goes into the sync log buffer.
   */
  @Override
  public void onCancelB5Sync(final String pAccountName) {
    OnePassApp.setSyncInProgress(false);
    EspressoIdlingResource.decrement();
    String cancelMsg = "User cancelled sync for acct:" + pAccountName;
    mDrSyncMsgs.append(cancelMsg);
    LogUtils.logB5Msg("B5AccountActivity:" + cancelMsg);
    mHandler.sendEmptyMessage(0);
  }

  /**
   * No result list to refresh on this screen, so the callback does nothing.
   */
  @Override
  public void refreshB5ResultSet() {
  }

  /**
   * A found QR code fills the form from the result Intent and opens the keyboard. Not-available
   * and no-camera results show one dialog with different text. A QR display error shows an alert,
   * and a Duo result of 1 asks for a lock after sync.
   */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == CommonConstants.REQUEST_CODE_QR_SCAN) {  // intent=QRScan
      if (resultCode == QRScanActivity.RESULT_CODE_QR_CODE_FOUND) {
        fillFromTeamUrl(data);
        ActivityHelper.showKeyboard(this);
      } else if (resultCode == QRScanActivity.RESULT_CODE_QR_NOT_AVAILABLE || resultCode == QRScanActivity.RESULT_CODE_QR_CAMERA_NOT_AVAILABLE) {
        final String msg = resultCode == QRScanActivity.RESULT_CODE_QR_NOT_AVAILABLE ? getString(R.string.QRNotAvailableSignInMsg) : getString(R.string.QRCameraNotAvailableSignInMsg);
        final String title = getString(R.string.QRNotAvailableSignInTitle);
        Utils.showQRNotAvailableDialog(B5AccountActivity.this, title, msg);
      }
    } else if (requestCode == CommonConstants.REQUEST_CODE_QR_DISPLAY) {  // intent = QRDisplay
      if (resultCode == CommonConstants.RESULT_CODE_ERROR) {
        AlertDialog alertDialog = ActivityHelper.getAlertDialog(this, R.string.QRNotAvailableSignInTitle, R.string.QRCodeNotGeneratedSignInMsg);
        alertDialog.show();
      }
    } else if (requestCode == CommonConstants.REQUEST_CODE_DUO_ACTIVITY && resultCode == 1) {
      mIsLockingRequiredAfterSync = true;
    } else if (requestCode == CommonConstants.REQUEST_CODE_WEBAUTHN_SIGN) {
      // Successful WebAuthn shows the spinner while sync continues. On failure, a TOTP fallback
      // opens the panel; any other fallback asks for the emailed code's digit count, whose answer
      // comes back as the email-code-digits broadcast.
      if (B5Utils.processWebAuthnResponse(this, data, mLocalBroadcastMgr)) {
        mProgressBar.setVisibility(View.VISIBLE);
        mSaveBtnContainer.setVisibility(View.VISIBLE);
        mSaveBtn.setVisibility(View.GONE);
      } else if (mMfaCodeTypeFallBack == Enumerations.MFACodeType.TOTP) {
        mHideTotpPanelAfterSubmission = true;
        showTotpPanel();
      } else {
        mLocalBroadcastMgr.sendBroadcast(new Intent("_%BROADCAST_ASK_FOR_EMAIL_CODE_DIGITS%_"));
      }
    }
  }

  /**
   * Starts at 0, so the first Save click passes the debounce once the device has been up for over
   * a second.
   */
  private long mLastLoginClickTime = 0L;
  /**
   * Exists only in VIEW mode; updateBillingBtnLabel skips all status and button work while it is
   * null.
   */
  private EditNode mAccountStatusNode;

  /**
   * Stops at the first bad field, in this order: for ADD, URL, email, key, then password; for
   * updates, only key and password. It focuses the bad field and shows a dialog naming it.
   */
  private boolean hasValidInputs() {
    final AccountKey accountKey = new AccountKey(mAccountKeyNode.getText().toString());
    String fieldName = "";

    // Create
    if (mLaunchType == Enumerations.LaunchTypeEnum.ADD) {
      // The sanitiser gets the typed URL and a default domain; a null result means the URL was
      // rejected.
      String sanitizedTeamServerUrl = XplatformUtils.INSTANCE.sanitizeB5SignInUrl(mTeamUrlNode.getText(), "1password.com");
      if (sanitizedTeamServerUrl != null) {
        mTeamUrlNode.setText(sanitizedTeamServerUrl);
      }

      if (sanitizedTeamServerUrl == null) {
        fieldName = getString(R.string.b5TeamUrlLbl).toLowerCase(Locale.getDefault());
        mTeamUrlNode.setFocusAndHighlightText();
      } else if (!Utils.isEmailValid(mEmailNode.getText().toLowerCase(Locale.US))) {
        fieldName = getString(R.string.b5EmailLbl).toLowerCase(Locale.getDefault());
        mEmailNode.setFocusAndHighlightText();
      } else if (!accountKey.isValid()) {
        fieldName = getString(R.string.b5AccountKeyLbl);
        mAccountKeyNode.setFocusAndHighlightText();
      } else if (TextUtils.isEmpty(mPasswordNode.getText())) {
        fieldName = getString(R.string.b5PasswordLbl);
        mPasswordNode.setFocusAndHighlightText();
      } else {
        // Only a fully valid ADD form gets its email lowercased and its URL replaced by the
        // sanitised one.
        mEmailNode.setText(mEmailNode.getText().toLowerCase(Locale.US));
        mTeamUrlNode.setText(sanitizedTeamServerUrl);
      }
    } else {
      // Updating
      if (!accountKey.isValid()) {
        fieldName = getString(R.string.b5AccountKeyLbl);
        mAccountKeyNode.setFocusAndHighlightText();
      } else if (TextUtils.isEmpty(mPasswordNode.getText())) {
        fieldName = getString(R.string.b5PasswordLbl);
        mPasswordNode.setFocusAndHighlightText();
      }
    }

    // The password gets its own message; other fields use a template filled with the field name
    // twice. Only URL and email labels are lowercased.
    if (!TextUtils.isEmpty(fieldName)) {
      ActivityHelper.showKeyboard(this);
      String msg;
      if (fieldName.equals(getString(R.string.b5PasswordLbl))) {
        msg = getString(R.string.b5AlertDialogEnterPwdMsg);
      } else {
        msg = Utils.getStringWithParams(getString(R.string.b5AlertDialogMsg), fieldName, fieldName);
      }
      ActivityHelper.getAlertDialog(this, Utils.getStringWithParams(getString(R.string.b5AlertDialogHeader), fieldName), msg).show();
      return false;
    }
    return true;
  }

  /**
   * Copies the password into mMasterPassword before starting the task, since getMasterPwd is how
   * the task reads it.
   */
  private void performAddAccount() throws AppInternalError {
    if (hasValidInputs()) {
      mMasterPassword = mPasswordNode.getText();
      final B5SyncAccountTask task = new B5SyncAccountTask(this, mTeamUrlNode.getText(), mEmailNode.getText(), new AccountKey(mAccountKeyNode.getText()
          .toString()));
      task.executeOnExecutor(THREAD_POOL_EXECUTOR);
    }
  }

  /**
   * Builds the task from the existing account plus the key and email now in the form; the server
   * field is not passed.
   */
  private void performUpdateAccount() throws AppInternalError {
    if (hasValidInputs()) {
      mMasterPassword = mPasswordNode.getText();
      final B5SyncAccountTask task = new B5SyncAccountTask(this, mAccount, new AccountKey(mAccountKeyNode.getText().toString()),
          mEmailNode.getText().toString());
      task.executeOnExecutor(THREAD_POOL_EXECUTOR);
    }
  }

  /**
   * Removal needs confirmation; the red positive button deletes, logs, refreshes navigation and
   * closes. It may also reset the app or return to the first screen.
   */
  private void performRemoveAccount() {
    final AlertDialog deleteAccountDialog = ActivityHelper.getAlertDialogBuilder(this, getString(R.string.b5AlertDialogDeleteAccountHeader),
        getString(R.string.b5AlertDialogDeleteAccountMsg), getString(R.string.CancelBtn), null)
        .setPositiveButton(R.string.removeAccountBtn, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface pDialog, final int pId) {
            try {
              boolean isDeletingMaster = false;
              // Checked before deleting, while the account is still in the collection: more than
              // one account, B5-only mode, and this being the master account.
              if (AccountsCollection.getAccounts().size() > 1 && MyPreferencesMgr.isB5OnlyMode(B5AccountActivity.this) && AccountsCollection.isMasterAccount(mAccount.mUuid)) {
                isDeletingMaster = true;
              }
              final String drSyncMsgs = B5Utils.deleteAccount(getContext(), mAccount);
              Utils.saveSyncLogToFile(B5AccountActivity.this, drSyncMsgs);
              OnePassApp.getNavController().update();
              ActivityHelper.showToast(B5AccountActivity.this.getContext(), R.string.b5ToastAccountRemovedMsg);
              // In B5-only mode, deleting the last account resets the app; after finish the user
              // is sent to the initial screen.
              if (!AccountsCollection.hasAccounts() && MyPreferencesMgr.isB5OnlyMode(B5AccountActivity.this.getContext())) {
                Utils.restoreAppToPristineState(B5AccountActivity.this);
              }
              if (isDeletingMaster) {
                setResult(CommonConstants.RESULT_CODE_MASTER_ACCOUNT_CHANGED);
              }
              finish();
              if (MyPreferencesMgr.isB5OnlyMode(B5AccountActivity.this) && !AccountsCollection.hasAccounts()) {
                ActivityHelper.redirectToInitialScreen(B5AccountActivity.this, true);
              }
            } catch (final AppInternalError ai) {
              LogUtils.logMsg("Cannot remove account " + mAccount.mUuid + ": " + Utils.getStacktraceString(ai));
              ActivityHelper.showToast(B5AccountActivity.this.getContext(), R.string.b5ToastRemoveAccountErrMsg);
            }
          }
        }).create();
    deleteAccountDialog.show();
    deleteAccountDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.pwd_fld_red));
  }

  /**
   * Shows the MFA panel set for the current method and digit count. After 600 ms it scrolls to the
   * bottom, focuses the entry and opens the keyboard; Save and spinner are hidden while a code is
   * awaited.
   */
  private void showTotpPanel() {
    if (mDoNotShowTotpPanel) {
      return;
    }
    // A newly shown panel waits for a new code, so finish() sends the null code again if none is
    // submitted.
    mTotpSubmitted = false;
    mTotpPanel = findViewById(R.id.totpPanel);
    mTotpPanel.configure(mMfaCodeType, mNoOfTotpDigits);
    mTotpPanel.setVisibility(View.VISIBLE);
    mTotpPanel.setTotpListener(new MFAPanel.TotpListener() {
      @Override
      public void onSubmitTotp(String oneTimePassword) {
        mTotpSubmitted = true;
        submitTotp(oneTimePassword);
      }
    });

    Utils.delayAction(new Runnable() {
      @Override
      public void run() {
        ((ScrollView) findViewById(R.id.scrolling_view)).fullScroll(ScrollView.FOCUS_DOWN);
        mTotpPanel.requestFocusOnMultiEntryPanel();
        ActivityHelper.showKeyboard(B5AccountActivity.this);
      }
    }, 600L);
    mSaveBtnContainer.setVisibility(View.GONE);
    mSaveBtn.setVisibility(View.GONE);
    mProgressBar.setVisibility(View.GONE);
  }

  /**
   * Registers once per activity, for five actions; finish() unregisters it. Each broadcast first
   * updates the digit count, and the code type when one is given.
   */
  private void registerReceiver() {
    if (mReceiver == null) {
      mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
          String action = intent.getAction();

          mNoOfTotpDigits = intent.getIntExtra("_%TOKEN_DATA_TOTP_DIGITS_NO%_", CommonConstants.TOTP_DIGITS_NUMBER_DEFAULT);
          if (intent.hasExtra("_%TOKEN_METHOD_TYPE%_")) {
            mMfaCodeType = Enumerations.MFACodeType.getCodeType(intent.getIntExtra("_%TOKEN_METHOD_TYPE%_", Enumerations.MFACodeType.TOTP.ordinal()));
          }
          // WebAuthn records the fallback method; if WebAuthn cannot start, the broadcast is
          // handled as a plain code request.
          if (action.equals("_%BROADCAST_ASK_FOR_WEBAUTHN%_")) {
            mMfaCodeTypeFallBack = Enumerations.MFACodeType.getCodeType(intent.getIntExtra("_%TOKEN_MFA_FALLBACK_METHOD%_", Enumerations.MFACodeType.TOTP.ordinal()));
            if (!B5Utils.startWebAuthnFromBroadcastIntent(B5AccountActivity.this, intent)) {
              action = "_%BROADCAST_ASK_FOR_INPUT_SYNC%_";
            }
          }

          // Only an add or update screen with no account UUID in the broadcast takes over the
          // prompt, switching in place to code entry; any other case just dismisses the tracked
          // dialog.
          if (action.equals("_%BROADCAST_ASK_FOR_INPUT_SYNC%_")) {
            if ((mLaunchType != Enumerations.LaunchTypeEnum.ADD && mLaunchType != Enumerations.LaunchTypeEnum.B5_UPDATE_LOGIN)
                || intent.hasExtra("_%TOKEN_ACCOUNT_UUID%_")) {
              dismissAlertDialogIfShown();
            } else {
              mLaunchType = Enumerations.LaunchTypeEnum.B5_ASK_FOR_INPUT;
              showTotpPanel();
              mHideTotpPanelAfterSubmission = true;
            }
          } else if (action.equals("_%BROADCAST_B5_SYNC_STOPPED%_")) {
            if (mAccount != null) {
              mAccount = AccountsCollection.getAccount(mAccount.mUuid);
              checkForSubscriptionToken();
              updateBillingBtnLabel();
            }
            restoreUIToInitialState();
            ActivityHelper.hideKeyboard(B5AccountActivity.this);

            SyncResult result = null;
            if (intent.hasExtra("SYNC_DATA")) {
              result = (SyncResult) intent.getSerializableExtra("SYNC_DATA");
            }
            final Enumerations.SyncStatusEnum syncStatus = result != null ? result.getSyncStatus() : null;
            // MFA credential failure gets a dialog that cannot be cancelled; Review starts a sync
            // of this account, or of the failed one when no account is loaded.
            if (syncStatus == Enumerations.SyncStatusEnum.INVALID_CREDENTIALS_MFA) {
              Activity activity = B5AccountActivity.this;
              String msg = Utils.getStringWithParams(getString(R.string.b5AlertDialogLoginFailedMsg), result.getAccountName());
              AlertDialog.Builder alertDialogBuilder = ActivityHelper.getAlertDialogBuilder(activity, activity.getString(R.string.b5AlertDialogLoginFailedHeader),
                  msg, activity.getString(R.string.LaterBtn), null)
                  .setCancelable(false);
              SyncResult finalResult = result;
              alertDialogBuilder.setPositiveButton(activity.getString(R.string.ReviewBtn),
                  (dialog, which) -> ActivityHelper.launchSyncB5Account(activity,
                      mAccount != null ? mAccount.mUuid : finalResult.getAccountUuid()));
              mAlertDialog = alertDialogBuilder.create();
              mAlertDialog.show();
              mLocalBroadcastMgr.sendBroadcast(new Intent("_%BROADCAST_DISMISS_ERROR_DIALOG%_"));
            } else if (syncStatus != Enumerations.SyncStatusEnum.SUCCESS) {
              mLocalBroadcastMgr.sendBroadcast(new Intent("_%BROADCAST_DISMISS_ERROR_DIALOG%_"));
              // if we are NOT updating the login
              if (mLaunchType != Enumerations.LaunchTypeEnum.B5_UPDATE_LOGIN && (mAlertDialog == null || !mAlertDialog.isShowing())) {
                mAlertDialog = ActivityHelper.getB5SyncErrorDialog(B5AccountActivity.this, result);
                if (mAlertDialog != null) {
                  SyncResult finalResult1 = result;
                  Enumerations.SyncStatusEnum finalSyncStatus = syncStatus;
                  mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ReviewBtn), (dialog, which) -> {
                    Intent i = new Intent(B5AccountActivity.this, B5AccountActivity.class);
                    i.putExtra("_%TOKEN_LAUNCH_TYPE%_", Enumerations.LaunchTypeEnum.B5_UPDATE_LOGIN);
                    i.putExtra("_%TOKEN_ACCOUNT_UUID%_", mAccount != null ? mAccount.mUuid : finalResult1.getAccountUuid());
                    if (finalSyncStatus == Enumerations.SyncStatusEnum.B5_ACCT_EMAIL_CHANGED && !TextUtils.isEmpty(finalResult1.getAccountNewEmail())) {
                      i.putExtra("_%TOKEN_ACCOUNT_NEW_EMAIL%_", finalResult1.getAccountNewEmail());
                    }
                    startActivity(i);
                    mDoNotShowTotpPanel = true; // do not show the TOTP panel in this activity any more
                    LogUtils.logB5Msg("getB5SyncErrorDialog() launch new B5AccountActivity");
                    dismissAlertDialogIfShown();
                  });
                  mAlertDialog.show();
                }
              }
            } else {// sync succeeded: restore the UI if the TOTP panel is still shown
              if (mTotpPanel != null && mTotpPanel.getVisibility() == View.VISIBLE) {
                restoreUIToInitialState();
              }
              dismissAlertDialogIfShown();
            }
          } else if (action.equals("_%LAUNCH_DUO_PAGE%_")) {
            // Keeps the coming onStop from resetting the lock flag while the Duo page is open.
            mIgnoreSettingLockRequestedAfterSyncFlag = true;
            if (ActivityLifecycleHandler.isAppInBackground()) {
              LogUtils.logB5Msg("app in background, cancel sync (no user action possible)");
              ActivityHelper.sendDuoBroadcast(LocalBroadcastManager.getInstance(B5AccountActivity.this), null); // cancel sync
            } else {
              ActivityHelper.launchDuoActivity(B5AccountActivity.this, intent);
            }
          } else if (action.equals("_%BROADCAST_EMAIL_CODE_DIGITS_PROVIDED%_")) {
            // A count above -999 shows the panel for the fallback method; otherwise a null code of
            // the fallback type is broadcast.
            mNoOfTotpDigits = intent.getIntExtra("_%TOKEN_DATA_TOTP_DIGITS_NO%_", CommonConstants.TOTP_DIGITS_NUMBER_DEFAULT);
            if (mNoOfTotpDigits > -999) {
              mMfaCodeType = mMfaCodeTypeFallBack;
              showTotpPanel();
              mHideTotpPanelAfterSubmission = true;
            } else {
              ActivityHelper.sendMFACodeBroadcast(mLocalBroadcastMgr, null, mMfaCodeTypeFallBack);
            }
          }
        }
      };
      IntentFilter filter = new IntentFilter();
      filter.addAction("_%BROADCAST_ASK_FOR_INPUT_SYNC%_");
      filter.addAction("_%LAUNCH_DUO_PAGE%_");
      filter.addAction("_%BROADCAST_B5_SYNC_STOPPED%_");
      filter.addAction("_%BROADCAST_ASK_FOR_WEBAUTHN%_");
      filter.addAction("_%BROADCAST_EMAIL_CODE_DIGITS_PROVIDED%_");
      mLocalBroadcastMgr.registerReceiver(mReceiver, filter);
    }
  }

  /**
   * The reference is dropped only after dismissing a dialog that was showing; one already closed
   * keeps its reference.
   */
  private void dismissAlertDialogIfShown() {
    if (mAlertDialog != null && mAlertDialog.isShowing()) {
      mAlertDialog.dismiss();
      mAlertDialog = null;
    }
  }

  /**
   * Only VIEW mode, a Google Play subscribable account and ACTIVE billing start the lookup; its
   * result comes back through onGetSubscriptionFinished, and errors only go to the app log.
   */
  private void checkForSubscriptionToken() {
    if (mLaunchType == Enumerations.LaunchTypeEnum.VIEW && mAccount.canSubscribeUsingGooglePlay()) {
      try {
        if (mAccount.getAccountBilling().getBillingStatus() == Enumerations.BillingStatusEnum.ACTIVE) {
          GetSubscriptionTask getSubscriptionTask = new GetSubscriptionTask(this, mAccount);
          getSubscriptionTask.setCompletionHandler(this);
          getSubscriptionTask.execute();
        }
      } catch (AppInternalError appInternalError) {
        Utils.saveAppLogToFile(this, "Unable to retrieve subscription token... " + Utils.getStacktraceString(appInternalError));
      }
    }
  }

  /**
   * Redraws the status icon, status text and billing button. Trial or frozen offers Subscribe.
   * Other statuses offer Manage only once a subscription token exists, so an ACTIVE account shows
   * no button until onGetSubscriptionFinished stores one.
   */
  private void updateBillingBtnLabel() {
    if (mAccount.isFrozen() || mAccount.isSuspended()) {
      mSnowflakeIcon.setImageResource(mAccount.isSuspended() ? R.drawable.ic_vault_error_medium : R.drawable.ic_snowflake);
      mSnowflakeIcon.setVisibility(View.VISIBLE);
    } else {
      mSnowflakeIcon.setVisibility(View.INVISIBLE);
    }
    if (mAccountStatusNode != null) {
      Enumerations.BillingStatusEnum status = null;
      try {
        status = mAccount.getAccountBilling().getBillingStatus();
      } catch (AppInternalError pE) {
        Utils.saveAppLogToFile(this, "Cannot get account billing info: " + Utils.getStacktraceString(pE));
      }
      boolean showBillingBtn = false;
      if (status != null) {
        mAccountStatusNode.setText(getString(status.getDescriptionResId()));
        if (mAccount.canSubscribeUsingGooglePlay()) {
          if (status == Enumerations.BillingStatusEnum.TRIAL || status == Enumerations.BillingStatusEnum.FROZEN) {
            mBillingBtnLabel.setText(R.string.subscribe_btn);
            showBillingBtn = true;
          } else if (mSubscriptionToken != null) {
            mBillingBtnLabel.setText(R.string.manage_subscription_btn);
            showBillingBtn = true;
          }
        }
      } else {
        // A failed billing lookup shows the generic unknown label and keeps the billing button
        // hidden.
        mAccountStatusNode.setText(getString(R.string.UnknownGenericLbl));
      }
      mBillingBtnLayout.setVisibility(showBillingBtn ? View.VISIBLE : View.GONE);
    }

  }


}
