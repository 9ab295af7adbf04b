/*
 * Shows a dialog that the back key cannot dismiss and that asks for a password or a secret. It
 * hands the result, or a cancel marker, to the caller's Handler, or sends it as a local broadcast
 * when no handler was given. The message type given at construction decides several things: the
 * label and hint, whether the input is masked, the bundle or extra key the value is stored under,
 * and which cancel token is sent. Pressing OK with an empty field does nothing and leaves the
 * dialog open.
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

public class EnterPwdDialog extends Dialog implements View.OnClickListener {

    private Activity mActivity;
    private Handler mTaskHandler;
    private String mMsgType;

    private EditText mPwdFld;

    public EnterPwdDialog(final Activity activity, Handler taskHandler, String msgType, String pwdHint) {
        super(activity);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wifi_enter_pwd_dialog);
        setCancelable(false);

        mMsgType  = msgType;
        mActivity = activity;
        mPwdFld = (EditText) findViewById(R.id.pwdFld);
        mPwdFld.requestFocus();

        mTaskHandler = taskHandler;
        // Only the secret type swaps the label and hint and leaves the text readable. Every other
        // type masks the input as a password.
        if (mMsgType.equals("_%SECRET_TOKEN%_")) {
            ((TextView) findViewById(R.id.dialogLbl)).setText(R.string.WiFiSyncEnterSecretLbl);
            ((TextView) findViewById(R.id.pwdFld)).setHint(R.string.WiFiEnterSecretHint);
        } else {
            mPwdFld.setTransformationMethod(new PasswordTransformationMethod());
        }

        findViewById(R.id.OkBtnPanel).setOnClickListener(this);
        findViewById(R.id.CancelBtnPanel).setOnClickListener(this);

        if (!TextUtils.isEmpty(pwdHint)) {
            // The same hint toast is queued three times in a row. Toasts are shown one after
            // another, so the hint stays on screen longer.
            for (int i=0; i<3; i++) {
                ActivityHelper.showToastLong(
                        getContext(),
                        Utils.getStringWithParams(
                            getContext().getString(R.string.PwdHintToastMsg),
                            pwdHint
                        )
                );
            }
        }

        // The keyboard request is posted to run 100 ms later instead of running at once. The
        // Handler binds to the thread running the constructor.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityHelper.showKeyboard(activity, mPwdFld);
            }
        }, 100);
    }

    @Override
    public void onClick(View view) {
        // The text stays empty for the cancel button, so only OK reads the field.
        String pwd = "";
        if (view.getId() == R.id.OkBtnPanel) {
            pwd = mPwdFld.getText().toString();
        }

        // Cancel always proceeds. OK proceeds only with non-empty text, otherwise the click is
        // ignored.
        if (!TextUtils.isEmpty(pwd) || view.getId() != R.id.OkBtnPanel) {

            String cancelToken = null;
            if (view.getId() == R.id.CancelBtnPanel) {
                // The password type gets the password cancel token. Any other type, the secret
                // type included, gets the secret cancel token.
                if (mMsgType.equals("_%PASSWORD_TOKEN%_")) {
                    cancelToken = "_%PWD_CANCEL_TOKEN%_";
                } else {
                    cancelToken = "_%SECRET_CANCEL_TOKEN%_";
                }
            }

            if (mTaskHandler != null) {
                Message m = new Message();
                Bundle b = new Bundle();
                if (view.getId() == R.id.OkBtnPanel) {
                    // The entered text is stored under the message type as its key. A cancel
                    // stores the token as both key and value, so a receiver can test which key is
                    // present.
                    b.putString(mMsgType, pwd);
                } else {
                    b.putString(cancelToken, cancelToken);
                }
                m.setData(b);

                mTaskHandler.sendMessage(m);
            } else {
                // No task handler: deliver the result as a local broadcast instead.
                Intent intent = new Intent("com.landeria.onepassword.services.MASTER_PWD_PROVIDED");
                if (view.getId() == R.id.OkBtnPanel) {
                    intent.putExtra(mMsgType, pwd);
                } else {
                    intent.putExtra(cancelToken, cancelToken);
                }
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }

            // The keyboard is hidden before dismissing while the field is still attached.
            ActivityHelper.hideKeyboard(mActivity, mPwdFld);
            dismiss();
        }
    }
}
