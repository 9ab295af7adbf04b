/*
 * Shows a non-cancelable dialog that asks for a masked password, or for visible text when the type
 * is the secret token. It reports the result as a Message to a given Handler, or as a local
 * broadcast when there is none. The message type is also the key under which the entered text is
 * sent, while cancelling sends a cancel token keyed to itself. An empty entry on OK keeps the
 * dialog open; every reported outcome hides the keyboard and dismisses the dialog.
 */
package com.landeria.onepassword.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landeria.onepassword.R;
import com.landeria.onepassword.support.Utils;

public class AskForInputDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private EditText	mPwdFld;
	private Handler		mTaskHandler;
	private String		mMsgType;

	public AskForInputDialog(Context context, Handler taskHandler, String msgType, String pwdHint) {
		this(context, taskHandler, msgType, pwdHint, R.string.OkBtn);
	}

	public AskForInputDialog(final Context context, Handler taskHandler, String msgType, String pwdHint, int okBtnLabel) {
		super(context);
		LayoutInflater vi = LayoutInflater.from(context);
		mPwdFld = (EditText) vi.inflate(R.layout.enter_pwd_field, null, false);

		int px = context.getResources().getDimensionPixelSize(R.dimen.dialog_margin);
		setView(mPwdFld, px, 0, px, 0);

		setCancelable(false);
		mMsgType = msgType;

		mPwdFld.requestFocus();

		mTaskHandler = taskHandler;

		// Any type other than the secret token is treated as a password and masked.
		if (mMsgType.equals("_%SECRET_TOKEN%_")) {
			setTitle(R.string.WiFiSyncEnterSecretLbl);
			mPwdFld.setHint(R.string.WiFiEnterSecretHint);
		} else {
			mPwdFld.setTransformationMethod(new PasswordTransformationMethod());
		}

		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.CancelBtn), this);
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(okBtnLabel), this);

		if (!TextUtils.isEmpty(pwdHint)) {
			// Queuing the long toast three times keeps the hint on screen for longer.
			for (int i = 0; i < 3; i++) {
				ActivityHelper.showToastLong(context, Utils.getStringWithParams(context.getString(R.string.PwdHintToastMsg), pwdHint));
			}
		}

		setOnShowListener(new OnShowListener() {

			@Override
			public void onShow(final DialogInterface dialog) {

				// The positive button's listener is replaced once the dialog is shown because the
				// default button handler dismisses the dialog; this way an empty entry can return
				// without closing it.
				Button loginBtn = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
				loginBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						processButtonClick(true);
					}
				});
			}
		});
		/* show the keyboard after a short delay */
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mPwdFld, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 200);
	}

	public AskForInputDialog setLabelAndMessage(String titleString, CharSequence message) {
		setMessage(message);
		setTitle(titleString);
		return this;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Once the dialog is shown, only the negative button reaches here, because onShow replaces
		// the positive button's listener.
		processButtonClick(which == DialogInterface.BUTTON_POSITIVE);
	}

	private void processButtonClick(boolean okPressed) {
		String pwdString = okPressed ? mPwdFld.getText().toString() : "";

		if (TextUtils.isEmpty(pwdString) && okPressed) {
			return;
		}

		String cancelTpken = null;

		if (!okPressed) {
			// Only the password type maps to the password cancel token; any other type, including
			// the secret token, gets the secret cancel token.
			if (mMsgType.equals("_%PASSWORD_TOKEN%_")) {
				cancelTpken = "_%PWD_CANCEL_TOKEN%_";
			} else {
				cancelTpken = "_%SECRET_CANCEL_TOKEN%_";
			}
		}

		if (mTaskHandler != null) {
			Message msg = new Message();
			Bundle myData = new Bundle();
			if (okPressed) {
				// Example: with type _%PASSWORD_TOKEN%_ and input abc, the bundle holds abc under
				// _%PASSWORD_TOKEN%_; on cancel it holds _%PWD_CANCEL_TOKEN%_ mapped to itself.
				myData.putString(mMsgType, pwdString);
			} else {
				myData.putString(cancelTpken, cancelTpken);
			}

			msg.setData(myData);
			mTaskHandler.sendMessage(msg);
		} else {
			// Without a handler, the same key and value go out as extras on a local broadcast,
			// which reaches only receivers in this app registered for this action.
			Intent intent = new Intent("_%BROADCAST_MASTER_PWD_PROVIDED%_");
			if (okPressed) {
				intent.putExtra(mMsgType, pwdString);
			} else {
				intent.putExtra(cancelTpken, cancelTpken);
			}

			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
		}

		final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mPwdFld.getWindowToken(), 0);

		dismiss();
	}
}
