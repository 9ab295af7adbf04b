/*
 * Shows the signed-in accounts in a list and offers sign-in and sign-up when there are none.
 * onCreateView builds the views once and keeps the header, section heading and footer detached.
 * onResume reloads the accounts each time, rebuilds the adapter and attaches those extra rows only
 * when accounts exist. Clicks on rows and buttons start other activities with request codes, and
 * onActivityResult answers only a master-account change. When hosted by OP8MigrationActivity, a
 * row click starts a migration, and sign-in and sign-up ask to show migration afterwards.
 */
package com.landeria.onepassword.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.collection.AccountsCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.Utils;

import java.util.List;

public class SettingsB5AccountFrag extends Fragment implements AdapterView.OnItemClickListener,
																	   View.OnClickListener
{
	/**
	 * Request codes for the activities started here; onActivityResult reacts only to
	 * REQUEST_CODE_UPDATE_ACCOUNT.
	 */
	private static final int REQUEST_CODE_SIGN_UP = 1;
	private static final int REQUEST_CODE_ADD_ACCOUNT = 2;
	private static final int REQUEST_CODE_UPDATE_ACCOUNT = 3;

	ListView mListView;
	View mHeaderView, mFooterView, mSignUpView, mFab;
	TextView mAccountsTitle, mHeaderDescriptionText;

	/**
	 * One shared span object, applied both to the sign-up description in the fragment layout and
	 * to the list header description in onResume.
	 */
	ClickableSpan mClickableSpan;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onPrepareOptionsMenu is called, which hides search and refresh on this screen.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int frgLayoutId = R.layout.settings_b5_account_frag;
		int headerLayoutId = R.layout.b5_account_list_header;
		// MainActivity gets the compact layouts; any other host, such as the migration activity,
		// gets the full-screen variants.
		if (!(getActivity() instanceof MainActivity)) {
			headerLayoutId = R.layout.b5_account_list_header_full;
			frgLayoutId = R.layout.settings_b5_account_full;
		}

		View view = inflater.inflate(frgLayoutId, container, false);
		View emptyView = view.findViewById(R.id.empty_view);
		mListView = (ListView)view.findViewById(R.id.list_view);
		mListView.setEmptyView(emptyView);
		mListView.setOnItemClickListener(this);

		// The footer, header and section heading are inflated with the list as parent for layout
		// params but not attached; onResume adds them only when there are accounts.
		mFooterView = inflater.inflate(R.layout.list_fab_footer, mListView, false);
		mHeaderView = inflater.inflate(headerLayoutId, mListView, false);
		mAccountsTitle = (TextView)inflater.inflate(R.layout.b5_account_list_section_heading, mListView, false);

		View signInBtn = view.findViewById(R.id.sign_in_button);
		signInBtn.setOnClickListener(this);
		View signUpBtn = view.findViewById(R.id.sign_up_button);
		signUpBtn.setOnClickListener(this);

		TextView headerTitle = (TextView)view.findViewById(R.id.b5_header_title);
		headerTitle.setText(R.string.b5AccountSignUpTitle);

		mSignUpView = view.findViewById(R.id.sign_up_view);
		mFab = view.findViewById(R.id.fab);
		mFab.setOnClickListener(this);

		mClickableSpan = new ClickableSpan() {
			@Override
			public void onClick(@NonNull View view) {
				startActivity(HelpActivity.getStartActivityIntent(getActivity(), R.string.filling_service_title, R.string.url_sign_up_learn_more));
			}

			@Override
			public void updateDrawState(@NonNull TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
			}
		};

		// This field first points at the description in the fragment layout; onResume later points
		// it at the copy inside mHeaderView.
		mHeaderDescriptionText = (TextView)view.findViewById(R.id.b5_header_description);
		String msg1 = getString(R.string.b5AccountSignUpDescription);
		String msg2 = getString(R.string.setup_welcome_sign_in_btn);
		// The text is msg1, a space, msg2 and a period. The span runs from msg1.length() + 1 to
		// ss.length() - 1, so it covers msg2 alone: with msg1 of 10 chars and msg2 of 8, the text
		// is 20 chars long and the span is 11..19.
		SpannableString ss = new SpannableString(msg1 + " " + msg2 + ".");
		ss.setSpan(mClickableSpan, msg1.length() + 1, ss.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mHeaderDescriptionText.setText(ss);
		// Without LinkMovementMethod the ClickableSpan draws but taps on it do nothing.
		mHeaderDescriptionText.setMovementMethod(LinkMovementMethod.getInstance());

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListView.setFooterDividersEnabled(false);
	}

	@Override
	public void onPrepareOptionsMenu(@NonNull Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_search);
		if (item != null) {
			item.setVisible(false);
		}
		item = menu.findItem(R.id.menu_refresh);
		if (item != null) {
			item.setVisible(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		final List<Account> accounts = AccountsCollection.getAccounts();

		// Detaching first keeps repeated resumes from stacking duplicate header and footer rows.
		// Removing a view that is not attached is harmless.
		mListView.removeHeaderView(mHeaderView);
		mListView.removeHeaderView(mAccountsTitle);
		mListView.removeFooterView(mFooterView);
		final AccountAdapter adapter = new AccountAdapter(accounts);
		mListView.setAdapter(adapter);

		// A null or empty list leaves the list bare and shows the sign-up view instead of the FAB.
		if (accounts != null && accounts.size() > 0) {
			mHeaderDescriptionText = (TextView)mHeaderView.findViewById(R.id.b5_header_description);
			String msg1 = getString(R.string.b5AccountListDescription);
			// Here the period is part of msg2, so ss.length() - 1 again ends the span just before
			// it.
			String msg2 = getString(R.string.setup_welcome_sign_in_btn) + ".";
			SpannableString ss = new SpannableString(msg1 + " " + msg2);
			ss.setSpan(mClickableSpan, msg1.length() + 1, ss.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mHeaderDescriptionText.setText(ss);
			mHeaderDescriptionText.setMovementMethod(LinkMovementMethod.getInstance());

			// The extra rows are added as not selectable with null data. getItemAtPosition returns
			// null for them, which onItemClick filters out.
			mListView.addHeaderView(mHeaderView, null, false);
			mListView.addHeaderView(mAccountsTitle, null, false);
			mListView.addFooterView(mFooterView, null, false);

			mFab.setVisibility(View.VISIBLE);
			mSignUpView.setVisibility(View.GONE);
		}
		else {
			mFab.setVisibility(View.GONE);
			mSignUpView.setVisibility(View.VISIBLE);
		}

		// On each resume while the preference is set, the emergency kit screen opens for the first
		// account, carrying its name, email, full key, server, account name and setup URL.
		if (MyPreferencesMgr.isShowEmergencyKit(this.getActivity())) {
			Intent i = new Intent(this.getActivity(), EmergencyKitWelcomeActivity.class);
			Account account = AccountsCollection.getAccounts().get(0);
			i.putExtra("com.landeria.onepassword.EXTRA_FULL_NAME", account.mFirstName + " " + account.mLastName);
			i.putExtra("com.landeria.onepassword.EXTRA_EMAIL", account.mEmail);
			i.putExtra("com.landeria.onepassword.EXTRA_SECRET_KEY", account.getAccountKey().getKeyFull());
			i.putExtra("com.landeria.onepassword.EXTRA_SERVER", account.mServer);
			i.putExtra("com.landeria.onepassword.EXTRA_DOMAIN", account.mAccountName);
			i.putExtra("com.landeria.onepassword.EXTRA_SETUP_URL", account.getAddAccountURLString());
			startActivity(i);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Object obj = adapterView.getItemAtPosition(position);
		// Skips header, section heading and footer rows, whose data is null.
		if (obj == null || !(obj instanceof Account)) {
			return;
		}

		// Under the migration host a tap starts migration for that account's UUID; otherwise the
		// account opens in view mode, and the result may report a master-account change.
		if (getActivity() instanceof OP8MigrationActivity) {
			((OP8MigrationActivity)getActivity()).startMigrationForAccount(((Account)obj).mUuid);
		}
		else {
			Intent intent = new Intent(getActivity(), B5AccountActivity.class);
			intent.putExtra("_%TOKEN_LAUNCH_TYPE%_", Enumerations.LaunchTypeEnum.VIEW);
			intent.putExtra("_%TOKEN_ACCOUNT_UUID%_", ((Account)obj).mUuid);
			startActivityForResult(intent, REQUEST_CODE_UPDATE_ACCOUNT);
		}
	}

	@Override
	public void onClick(View view) {
		FragmentActivity activity = getActivity();
		Intent intent;
		int requestCode;
		// The default case shares the sign-in branch, so the FAB and any other view with this
		// listener also start the restore-account flow.
		switch (view.getId()) {
			case R.id.sign_in_button:
			default:
				intent = new Intent(activity, B5RestoreAccountActivity.class).putExtra("INVOKED_FROM_SETTINGS_TOKEN", true);
				if (requireActivity() instanceof OP8MigrationActivity) {
					intent.putExtra("SHOW_MIGRATION_AFTER_SIGNUP", true);
				}
				requestCode = REQUEST_CODE_ADD_ACCOUNT;
				break;

			case R.id.sign_up_button:
				// In migration, sign-up checks the network first and stops with a toast when
				// offline. Outside migration it goes to the subscription screen.
				if (getActivity() instanceof OP8MigrationActivity) {
					if (!Utils.isNetworkAvailable(requireContext())) {
						ActivityHelper.showToast(activity, R.string.ConnectionFailedMsg);
						return;
					}
					intent = new Intent(activity, B5SignUpActivity.class).putExtra("SHOW_MIGRATION_AFTER_SIGNUP", true);
				}
				else {
					intent = SubscriptionActivity.newIntent(activity, null);
				}
				requestCode = REQUEST_CODE_SIGN_UP;
				break;
		}

		startActivityForResult(intent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_UPDATE_ACCOUNT && resultCode == CommonConstants.RESULT_CODE_MASTER_ACCOUNT_CHANGED) {
			final List<Account> accounts = AccountsCollection.getAccounts();
			// The first account's name is HTML-escaped before it goes into the HTML format string,
			// so characters like < show as text rather than markup.
			String commonName = TextUtils.htmlEncode(accounts.get(0).mAccountName);
			Spanned message = Html.fromHtml(String.format(getString(R.string.b5MasterAccountChangedMsg), commonName));
			AlertDialog.Builder errDialog = ActivityHelper.getAlertDialogBuilder(getActivity(),
					getString(R.string.b5MasterAccountChangedTitle),
					message , getString(R.string.DismissBtn), null);
			// The dialog cannot be cancelled with back or an outside tap; only its dismiss button
			// closes it.
			errDialog.setCancelable(false);
			errDialog.show();
		}
	}

	/**
	 * Adapts the account list to rows showing name, email, an avatar with a border and a status
	 * icon.
	 */
	private class AccountAdapter extends BaseAdapter {

		private List<Account> mAccounts;
		/**
		 * Decoded once per adapter; onResume builds a new adapter, and so a new bitmap, on every
		 * resume.
		 */
		private Bitmap mDefaultAcctAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.b5_avatar_acct_default);

		public AccountAdapter(List<Account> accounts) {
			mAccounts = accounts;
		}

		@Override
		public View getView(int position, View itemView, ViewGroup viewGroup) {
			// Reuses the recycled row when the list passes one, so every per-row field below must
			// be set on both paths.
			if (itemView == null) {
				itemView = LayoutInflater.from(getActivity()).inflate(R.layout.b5_account_list, null, true);
			}

			TextView textView1 = (TextView)itemView.findViewById(R.id.recordLine1);
			textView1.setText(mAccounts.get(position).mAccountName);
			TextView textView2 = (TextView)itemView.findViewById(R.id.recordLine2);
			textView2.setText(mAccounts.get(position).mEmail);

			ImageView iconView = (ImageView)itemView.findViewById(R.id.recordViewIcon);
			Bitmap avatar = (mAccounts.get(position).getTeamAvatarBitmap() != null) ? mAccounts.get(position).getTeamAvatarBitmap() : mDefaultAcctAvatar;
			// Suspended takes precedence over frozen for the icon. The else branch hides the icon
			// so a recycled row does not keep the last row's state.
			if (mAccounts.get(position).isFrozen() || mAccounts.get(position).isSuspended()) {
				final ImageView favoriteIcon = (ImageView)itemView.findViewById(R.id.favoriteIcon);
				favoriteIcon.setImageResource(mAccounts.get(position).isSuspended() ? R.drawable.ic_vault_error_small : R.drawable.ic_snowflake);
				favoriteIcon.setVisibility(View.VISIBLE);
			}
			else {
				itemView.findViewById(R.id.favoriteIcon).setVisibility(View.GONE);
			}
			iconView.setImageBitmap(B5Utils.getAccountAvatarWithBorder(avatar, getActivity()));
			return itemView;
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows, so the ListView never calls getItem or getView on
			// it.
			return mAccounts != null ? mAccounts.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mAccounts.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; onItemClick works from the position, not the id.
			return 0;
		}
	}
}
