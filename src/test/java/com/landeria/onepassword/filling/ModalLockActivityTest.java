package com.landeria.onepassword.filling;

import static com.landeria.onepassword.filling.FillingFixture.APP_PACKAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ScreenFixture;
import com.landeria.onepassword.filling.autofill.AutofillRetrieveActivity;
import com.landeria.onepassword.mgr.DataFixture;
import com.landeria.onepassword.mgr.LockMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * A filling screen opened while the app is locked puts the modal lock screen over itself; what that screen
 * hands back decides whether the filling goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class ModalLockActivityTest {
    private Context mContext;
    private ActivityController<AutofillRetrieveActivity> mRetrieve;
    private ShadowActivity.IntentForResult mLockRequest;
    private ActivityController<ModalLockActivity> mLock;

    @Before
    public void setUp() throws Exception {
        FillingFixture.shopLogin();
        mContext = ScreenFixture.context();
        FillingFixture.lock();

        mRetrieve = Robolectric.buildActivity(AutofillRetrieveActivity.class,
                new Intent(mContext, AutofillRetrieveActivity.class).putExtra("packageName", APP_PACKAGE)).setup();
        mLockRequest = shadowOf(mRetrieve.get()).getNextStartedActivityForResult();
        assertEquals(ModalLockActivity.class.getName(), mLockRequest.intent.getComponent().getClassName());
        mRetrieve.pause();
        mLock = Robolectric.buildActivity(ModalLockActivity.class, mLockRequest.intent);
        shadowOf(mLock.get()).setIsTaskRoot(false);
        mLock.setup();
    }

    @Test
    public void aWrongPasswordIsCountedAndTheMasterPasswordUnlocksForTheFillingScreen() throws Exception {
        EditText password = mLock.get().findViewById(R.id.pwdFld);
        password.setText("not-the-password");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // the field shows the failure, taking no input, until it clears itself
        DataFixture.waitFor(() -> LockMgr.getFailedUnlockCount() == 1 && password.getText().length() == 0);
        assertFalse(mLock.get().isFinishing());
        assertTrue(FillingUtils.isAppLocked());

        password.setText(DataFixture.MASTER_PWD);
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        DataFixture.waitFor(() -> mLock.get().isFinishing());

        returnToTheFillingScreen();

        RecyclerView list = mRetrieve.get().findViewById(R.id.list);
        assertEquals(Arrays.asList("Shop", mContext.getString(R.string.autofill_search_prompt),
                mContext.getString(R.string.autofill_create_new_login_prompt)), ScreenFixture.rowTexts(list, R.id.actionTitle));
        assertFalse(mRetrieve.get().isFinishing());
        assertEquals(0, LockMgr.getFailedUnlockCount());
    }

    @Test
    public void leavingTheLockScreenCancelsTheFillingRequest() throws Exception {
        mLock.get().onBackPressed();

        assertEquals(ModalLockActivity.RESULT_CODE_CANCELLED, shadowOf(mLock.get()).getResultCode());
        returnToTheFillingScreen();
        assertTrue(mRetrieve.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mRetrieve.get()).getResultCode());
    }

    private void returnToTheFillingScreen() {
        mLock.pause().stop().destroy();
        shadowOf(mRetrieve.get()).receiveResult(mLockRequest.intent, shadowOf(mLock.get()).getResultCode(),
                shadowOf(mLock.get()).getResultIntent());
        mRetrieve.resume();
    }
}
