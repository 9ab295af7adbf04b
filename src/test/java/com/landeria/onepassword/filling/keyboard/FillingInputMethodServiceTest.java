/*
 * Robolectric tests drive FillingInputMethodService through the same callbacks the system would,
 * then check what the keyboard types into an app's EditText. setUp creates the service, binds it
 * to the field's input connection under a uid mapped to APP_PACKAGE, and starts input and the
 * input view on an email field. A test presses the filling key, and pickShopLogin follows the
 * activity the keyboard started and picks the Shop row. The test then checks the filling bar and
 * the field text. The fields set in setUp are shared by every test, and tearDown destroys the
 * service after each one.
 */
package com.landeria.onepassword.filling.keyboard;

import static com.landeria.onepassword.filling.FillingFixture.APP_PACKAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.InputType;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.widget.EditText;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ScreenFixture;
import com.landeria.onepassword.filling.FillingFixture;
import com.landeria.onepassword.filling.accessibility.AccessibilityHost;
import com.landeria.onepassword.filling.accessibility.AccessibilityRetrieveActivity;
import com.landeria.onepassword.mgr.DataFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * The filling keyboard as the system drives it: created, bound to an app's input connection and started
 * on the app's field; the user long-presses the filling key and picks a login.
 */
@RunWith(RobolectricTestRunner.class)
public class FillingInputMethodServiceTest {
    /**
     * Uid carried by the InputBinding; setUp registers APP_PACKAGE for it in the package manager,
     * so a uid lookup during the tests yields that package.
     */
    private static final int APP_UID = 10123;

    /**
     * Kept so tearDown can destroy the service that setUp created.
     */
    private ServiceController<FillingInputMethodService> mController;
    private FillingInputMethodService mKeyboard;
    /**
     * The bound input connection comes from this field, so whatever the keyboard commits appears
     * in its text and the assertions read it back.
     */
    private EditText mField;
    /**
     * View returned by onCreateInputView; tests look up the filling bar, the username and password
     * buttons and the KeyboardView inside it.
     */
    private View mInputView;

    @Before
    public void setUp() throws Exception {
        // Seeds the Shop login that pickShopLogin later selects.
        FillingFixture.shopLogin();
        shadowOf(ScreenFixture.context().getPackageManager()).setPackagesForUid(APP_UID, APP_PACKAGE);

        // A set-up activity gives the EditText a host and a window for its input connection.
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        mField = new EditText(app);
        app.setContentView(mField);
        EditorInfo editorInfo = new EditorInfo();
        editorInfo.packageName = APP_PACKAGE;
        editorInfo.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;

        // create() only runs onCreate, so the remaining input method callbacks follow by hand in
        // the system's order: initialize the interface, bind input, start input, create the input
        // view, then start it.
        mController = Robolectric.buildService(FillingInputMethodService.class).create();
        mKeyboard = mController.get();
        mKeyboard.onInitializeInterface();
        // The connection is built from a fresh EditorInfo; the one describing the app's email
        // field goes to onStartInput and onStartInputView instead.
        mKeyboard.onCreateInputMethodInterface().bindInput(
                new InputBinding(mField.onCreateInputConnection(new EditorInfo()), null, APP_UID, 1));
        mKeyboard.onStartInput(editorInfo, false);
        mInputView = mKeyboard.onCreateInputView();
        mKeyboard.onStartInputView(editorInfo, false);
    }

    @After
    public void tearDown() {
        mController.destroy();
    }

    @Test
    public void fillingKeyOpensTheRetrieveScreenAndThePickedLoginIsTypedThenDropped() throws Exception {
        // A long press of the filling key opens the retrieve screen here, while the accessibility
        // test uses a plain press.
        mKeyboard.onLongKey(FillingKeyboard.KEYCODE_FILLING, null);
        pickShopLogin();

        // Restarting the input view with restarting set to true mirrors the field regaining focus
        // once the retrieve screen is gone; the filling bar is then expected to show.
        mKeyboard.onStartInputView(new EditorInfo(), true);
        View fillingBar = mInputView.findViewById(R.id.filling_bar);
        assertEquals(View.VISIBLE, fillingBar.getVisibility());
        mInputView.findViewById(R.id.username_btn).performClick();
        assertEquals("ann@example.com", mField.getText().toString());
        mInputView.findViewById(R.id.password_btn).performClick();
        assertEquals("s3cret-shop", mField.getText().toString());

        // After 30 seconds of main-looper time the bar is hidden and the password button types
        // nothing, so the picked login is dropped within that delay.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(View.GONE, fillingBar.getVisibility());
        mInputView.findViewById(R.id.password_btn).performClick();
        assertEquals("", mField.getText().toString());
    }

    @Test
    public void withTheAccessibilityServiceOnThePickedLoginIsTypedFieldByField() throws Exception {
        // With a login window of APP_PACKAGE shown and a focus event sent, the test waits until
        // the service has found the password node before it presses the key.
        AccessibilityHost accessibility = AccessibilityHost.connect();
        try {
            accessibility.showLoginWindow(APP_PACKAGE);
            accessibility.event(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            DataFixture.waitFor(accessibility.service::hasPasswordNode);

            mKeyboard.onKey(FillingKeyboard.KEYCODE_FILLING, null);
            pickShopLogin();
            // A content-change event after the pick starts the field-by-field filling; the wait
            // ends once the username node has received an action.
            accessibility.event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
            DataFixture.waitFor(() -> !AccessibilityHost.actions(accessibility.username).isEmpty());

            assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_FOCUS), AccessibilityHost.actions(accessibility.username));
            // Each 250 ms step advances one stage: first the username is typed, then the password
            // node is focused, then the password is typed.
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            assertEquals("ann@example.com", mField.getText().toString());
            assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_FOCUS), AccessibilityHost.actions(accessibility.password));
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            assertEquals("s3cret-shop", mField.getText().toString());
        } finally {
            accessibility.controller.destroy();
        }
    }

    /** Shift on the letters, then the symbols key: typing a symbol leaves the symbols layout in place. */
    @Test
    public void symbolsChosenAfterShiftStayWhileTyping() {
        // The shift press comes first on purpose, so the symbols layout is reached from a shifted
        // letters layout.
        KeyboardView keyboardView = mInputView.findViewById(R.id.keyboard);
        mKeyboard.onKey(Keyboard.KEYCODE_SHIFT, null);
        mKeyboard.onKey(Keyboard.KEYCODE_MODE_CHANGE, null);
        Keyboard symbols = keyboardView.getKeyboard();

        mKeyboard.onKey('1', null);

        assertSame(symbols, keyboardView.getKeyboard());
    }

    /** The retrieve screen the filling key opened, where the user picks the app's login. */
    private void pickShopLogin() throws Exception {
        // The keyboard's started intent must target AccessibilityRetrieveActivity and carry the
        // app package in its fillingData bundle.
        Intent retrieveIntent = shadowOf(mKeyboard).getNextStartedActivity();
        assertEquals(AccessibilityRetrieveActivity.class.getName(), retrieveIntent.getComponent().getClassName());
        assertEquals(APP_PACKAGE, retrieveIntent.getBundleExtra("fillingData").getString("packageName"));
        Activity retrieve = Robolectric.buildActivity(AccessibilityRetrieveActivity.class, retrieveIntent).setup().get();
        ScreenFixture.rowWithText(retrieve.findViewById(R.id.list), R.id.actionTitle, "Shop").performClick();
        // Runs the work posted by the row click so the picked login reaches the keyboard before
        // the caller goes on.
        ShadowLooper.idleMainLooper();
    }
}
