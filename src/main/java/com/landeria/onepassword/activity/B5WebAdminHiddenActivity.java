/*
 * Runs the parent's admin console flow in hidden mode, then sends the task to the back and sets
 * the window's position and size to zero so nothing is visible.
 */
package com.landeria.onepassword.activity;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class B5WebAdminHiddenActivity extends B5WebAdminActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mLaunchInHiddenMode = true; // needs to be set before super.onCreate
        super.onCreate(savedInstanceState);
        moveTaskToBack(true);
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.x = 0;
        attributes.height = 0;
        attributes.width = 0;
        attributes.y = 0;
        window.setAttributes(attributes);
    }

}
