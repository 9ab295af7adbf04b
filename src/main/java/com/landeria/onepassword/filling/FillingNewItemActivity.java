/*
 * Base screen for entering a new login. It builds an editable username field and a masked password
 * field inside the shared filling frame, and keeps Next disabled until at least one of them holds
 * text. Cancel, back and error paths all end in finishWithNoResult, which subclasses implement.
 * Next and Cancel clicks arrive at onClick, which is empty here for subclasses to fill in.
 */
package com.landeria.onepassword.filling;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.control.EditNode;
import com.landeria.onepassword.control.EditNodePwd;
import com.landeria.onepassword.item.ItemProperty;
import com.landeria.onepassword.item.ItemPropertyPassword;

public abstract class FillingNewItemActivity extends FillingBaseActivity implements View.OnClickListener, TextWatcher {
    protected EditNodePwd mPasswordNode;
    protected EditNode mUsernameNode;
    protected Button mNextBtn;
    protected TextView mErrorText;

    protected ItemProperty mUsernameProperty;
    protected ItemPropertyPassword mPasswordProperty;

    protected boolean mIsAutofillSaveRequest = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Goes through FillingBaseActivity.setContentView, so this layout lands inside the shared
        // frame; it must come before the findViewById calls below.
        setContentView(R.layout.filling_new_item_activity);

        mNextBtn = (Button) findViewById(R.id.action_button);
        mNextBtn.setText(R.string.NextBtn);
        // Starts disabled; afterTextChanged enables it once either field has text.
        mNextBtn.setEnabled(false);
        mNextBtn.setOnClickListener(this);

        mErrorText = (TextView) findViewById(R.id.errorText);

        TextView cancelBtn = (TextView) findViewById(R.id.cancel_button);
        cancelBtn.setText(R.string.CancelBtn);
        findViewById(R.id.cancel_button).setOnClickListener(this);

        mUsernameProperty = new ItemProperty("username", R.string.lbl_UserName);
        mPasswordProperty = new ItemPropertyPassword("password", R.string.lbl_Pwd);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentView);
        mUsernameNode = new EditNode(contentLayout, mUsernameProperty);
        mPasswordNode = new EditNodePwd(contentLayout, mPasswordProperty);

        // Both fields report to the same watcher, so a change to either one re-checks both.
        mUsernameNode.addTextChangedListener(this);
        mPasswordNode.addTextChangedListener(this);

        mUsernameNode.setEnabled(true);
        mPasswordNode.setEnabled(true);
        mUsernameNode.setFocus();

        ActivityHelper.showKeyboard(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        onUserCanceled();
    }

    @Override
    protected void onUserCanceled() {
        // Every cancel path from the base class, such as pause, stop or back, ends here without a
        // result.
        finishWithNoResult();
    }

    @Override
    protected void onErrorOccurred() {
        finishWithNoResult();
    }

    protected abstract void finishWithNoResult();

    @Override
    public void onClick(View v) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reads both properties rather than the changed text. For example, username "a" with an
        // empty password enables Next, and clearing both disables it again.
        mNextBtn.setEnabled(!TextUtils.isEmpty(mUsernameProperty.getValue()) || !TextUtils.isEmpty(mPasswordProperty.getValue()));
    }
}
