/*
 * Shows a dialog that cannot be cancelled and collects a typed value: plain-text input for the
 * secret token, masked input for any other message type. OK with non-empty text sends the text
 * with the message type as its key. Cancel sends a cancel token stored under itself as both key
 * and value. The result goes to the given Handler when there is one, otherwise out as a local
 * broadcast; either way the keyboard is hidden and the dialog dismissed.
 */
package com.landeria.onepassword.activity.wifi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.support.Utils;

public class AskForInputDialog extends Dialog implements android.view.View.OnClickListener
{
	/**
	 * Sets the label and masking, and is the result key on OK; it must be non-null because equals
	 * is called on it.
	 */
	private String	mMsgType;
	private EditText	mPwdFld;
	private Handler	mTaskHandler;
    private Activity mActivity;

	public AskForInputDialog (final Activity activity, Handler taskHandler, String msgType, String hint)
	{
		super (activity);
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		setContentView (R.layout.ask_for_input_dialog);
        setCancelable (false);

		mMsgType = msgType;
        mActivity = activity;
        mPwdFld = (EditText)findViewById (R.id.pwdFld);
        mPwdFld.requestFocus ();
        mTaskHandler = taskHandler;
		TextView lblView = (TextView)findViewById (R.id.dialogLbl);
		TextView pwdView = (TextView)findViewById (R.id.pwdFld);

		// Only the exact secret token gets the secret label and stays unmasked.
		if (mMsgType.equals ("_%SECRET_TOKEN%_"))
		{
			lblView.setText (R.string.WiFiSyncEnterSecretLbl);
			pwdView.setHint (R.string.WiFiEnterSecretHint);
		}
		else
		{
			mPwdFld.setTransformationMethod (new PasswordTransformationMethod ());
		}

		findViewById (R.id.OkBtnPanel).setOnClickListener (this);
        findViewById (R.id.CancelBtnPanel).setOnClickListener (this);

        // A null or empty hint shows no toast.
        if (!TextUtils.isEmpty (hint))
        {
            // repeated so the hint stays visible longer than a single toast
            for (int i = 0; i < 3; i++)
            {
                ActivityHelper.showToastLong (getContext (), Utils.getStringWithParams (getContext ().getString (R.string.PwdHintToastMsg), hint));
            }
        }

        // The new Handler needs a Looper on the constructing thread; the keyboard request runs 100
        // ms later, after the constructor has returned.
        new Handler ().postDelayed (new Runnable ()
        {
            @Override
            public void run ()
            {
                ActivityHelper.showKeyboard (activity, mPwdFld);
            }
        }, 100);
	}

	@Override
	public void onClick (View v)
	{
        String password = "";
        String cancelToken = null;

        if (v.getId () == R.id.OkBtnPanel)
        {
            password = mPwdFld.getText ().toString ();
        }

        // An empty OK sends nothing and keeps the dialog open.
        if (TextUtils.isEmpty (password) && v.getId () == R.id.OkBtnPanel)
            return;

        if (v.getId () == R.id.CancelBtnPanel)
        {
            // Any type other than the password token, the secret token included, maps to the
            // secret cancel token.
            if (mMsgType.equals ("_%PASSWORD_TOKEN%_"))
                cancelToken = "_%PWD_CANCEL_TOKEN%_";
            else
                cancelToken = "_%SECRET_CANCEL_TOKEN%_";
        }

        if (mTaskHandler != null)
        {
            Message msg = new Message ();
            Bundle data = new Bundle ();
            if (v.getId () == R.id.OkBtnPanel)
                data.putString (mMsgType, password);
            else
                data.putString (cancelToken, cancelToken);
            msg.setData (data);
            mTaskHandler.sendMessage (msg);
        }
        else
        {
            // Receivers registered for this action read whichever single extra key is present.
            Intent masterPwdInStore = new Intent ("_%BROADCAST_MASTER_PWD_PROVIDED%_");
            if (v.getId () == R.id.OkBtnPanel)
                masterPwdInStore.putExtra (mMsgType, password);
            else
                masterPwdInStore.putExtra (cancelToken, cancelToken);
            LocalBroadcastManager.getInstance (getContext ()).sendBroadcast (masterPwdInStore);
        }

        ActivityHelper.hideKeyboard (mActivity, mPwdFld);
		dismiss ();
	}
}
