/*
 * Runs the accessibility filling path against AccessibilityHost. A focus event on a shown login
 * window makes the service add a RecyclerView through the window manager. Clicking that view's
 * first row starts the retrieve screen, with the package and the field nodes' hash codes in a
 * fillingData bundle. The test then runs that screen and picks the login. It sends a
 * content-changed event, after which the service sets the username and password text on the host's
 * nodes. Polling covers each step the service takes later or off the test's thread.
 */
package com.landeria.onepassword.filling.accessibility;

import static com.landeria.onepassword.filling.FillingFixture.APP_PACKAGE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.landeria.onepassword.R;
import com.landeria.onepassword.activity.ScreenFixture;
import com.landeria.onepassword.filling.FillingFixture;
import com.landeria.onepassword.mgr.DataFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;

/**
 * The accessibility filling service while an app's login window is in front: it offers its prompt, opens
 * the retrieve screen, and types the picked login into the window's fields.
 */
@RunWith(RobolectricTestRunner.class)
public class FillingAccessibilityServiceTest {
    private AccessibilityHost mHost;

    @Before
    public void setUp() throws Exception {
        FillingFixture.shopLogin();
        // A fresh host and service for each test. The service is destroyed in tearDown.
        mHost = AccessibilityHost.connect();
    }

    @After
    public void tearDown() {
        mHost.controller.destroy();
    }

    @Test
    public void loginWindowGetsThePromptAndThePickedLoginIsTypedIntoItsFields() throws Exception {
        mHost.showLoginWindow(APP_PACKAGE);
        mHost.event(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        // The prompt appears later, so the test polls the window manager until a RecyclerView has
        // been added.
        DataFixture.waitFor(() -> prompt() != null);

        RecyclerView prompt = prompt();
        // Views added straight to the window manager are not laid out here, so the list is
        // measured and laid out by hand at a width of 1080. A RecyclerView creates its row views
        // only during layout, so without this getChildAt(0) has nothing to return.
        prompt.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        prompt.layout(0, 0, 1080, prompt.getMeasuredHeight());
        prompt.getChildAt(0).performClick();
        Intent retrieveIntent = shadowOf(mHost.service).getNextStartedActivity();
        assertEquals(AccessibilityRetrieveActivity.class.getName(), retrieveIntent.getComponent().getClassName());
        Bundle fillingData = retrieveIntent.getBundleExtra("fillingData");
        assertEquals(APP_PACKAGE, fillingData.getString("packageName"));
        // The fields travel as the hash codes of the host's node objects, not as the nodes
        // themselves.
        assertEquals(mHost.username.hashCode(), fillingData.getInt("usernameNodeHash"));
        assertEquals(mHost.password.hashCode(), fillingData.getInt("passwordNodeHash"));

        Activity retrieve = Robolectric.buildActivity(AccessibilityRetrieveActivity.class, retrieveIntent).setup().get();
        ScreenFixture.rowWithText(retrieve.findViewById(R.id.list), R.id.actionTitle, "Shop").performClick();
        // Drains what picking the login posted to the main looper before the content-changed
        // event, which is what the service fills on.
        ShadowLooper.idleMainLooper();
        mHost.event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        // Polls on the password because its text is set after the username's.
        DataFixture.waitFor(() -> !AccessibilityHost.textsSet(mHost.password).isEmpty());

        // Each field gets exactly one set-text, carrying the shop login's username and password.
        assertEquals(Collections.singletonList("ann@example.com"), AccessibilityHost.textsSet(mHost.username));
        assertEquals(Collections.singletonList("s3cret-shop"), AccessibilityHost.textsSet(mHost.password));
    }

    /**
     * Returns the first RecyclerView among the views added to the service's window manager, or
     * null while none is shown.
     */
    private RecyclerView prompt() {
        WindowManager windowManager = (WindowManager) mHost.service.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view instanceof RecyclerView) {
                return (RecyclerView) view;
            }
        }
        return null;
    }
}
