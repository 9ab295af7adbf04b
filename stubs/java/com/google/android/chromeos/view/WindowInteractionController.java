/*
 * Stand-in for the Chrome OS device shared library class
 * com.google.android.chromeos.view.WindowInteractionController (lets a view act as the caption or
 * resize border of a Chromebook window; present only on Chromebooks, served by no registry). It
 * answers as a device that is not a Chromebook: there is no window frame to move or resize, so the
 * listener is never asked.
 */
package com.google.android.chromeos.view;

import android.view.View;

public class WindowInteractionController {

    /** Classifies a hit location of the view as a HIT_TYPE value. */
    public interface OnHitListener {
        int onHit(int x, int y);
    }

    public WindowInteractionController(View view, OnHitListener onHitListener) {
    }
}
