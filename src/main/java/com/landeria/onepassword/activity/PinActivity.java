/*
 * PIN variant of the master password screen: it switches the field to numeric password input,
 * records with LockMgr that the lock screen is shown, clears that and sets the lock request flag
 * on finish, and reports isInputPwd as false.
 */
package com.landeria.onepassword.activity;

import android.os.Bundle;
import android.text.InputType;

import com.landeria.onepassword.R;
import com.landeria.onepassword.mgr.LockMgr;

public class PinActivity extends MasterPwdActivityAbs {
    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the clear call in finish, which runs on every way out of this screen.
        LockMgr.setLockScreenDisplayed(1);

        mPwdFld.setInputType(InputType.TYPE_CLASS_NUMBER |
                InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        mPwdFld.setHint(R.string.EnterPinHint);
    }

    @Override
    public void finish() {
        LockMgr.clearLockScreenDisplayed(1);
        setRequestLockFlag();
        super.finish();
    }

    @Override
    public boolean isInputPwd() {
        return false;
    }
}
