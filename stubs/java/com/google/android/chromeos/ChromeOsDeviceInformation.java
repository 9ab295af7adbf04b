/*
 * Stand-in for the Chrome OS device shared library class
 * com.google.android.chromeos.ChromeOsDeviceInformation (present only on Chromebooks, served by no
 * registry). It answers as a device that is not a Chromebook: getInstance() gives no instance, and
 * an instance reports no Chrome OS workspace, topology or mode changes.
 */
package com.google.android.chromeos;

import android.graphics.Point;
import android.graphics.Rect;

public class ChromeOsDeviceInformation {

    /** Same value as android.support.chromeos.Constants.ERROR_INCORRECT_PLATFORM. */
    private static final int ERROR_INCORRECT_PLATFORM = -1;

    /** Device information change events sent by the platform. */
    public interface ArcDeviceInformationCallback {
        void onDeviceModeChanged(int deviceMode);

        void onWorkspaceInsetsChanged(int displayId, Rect insets);
    }

    /**
     * The platform's device information for the given client library version; null here, as on
     * any device that is not a Chromebook.
     */
    public static ChromeOsDeviceInformation getInstance(int clientLibVersion) {
        return null;
    }

    public int getDeviceMode() {
        return ERROR_INCORRECT_PLATFORM;
    }

    public int getWorkspaceInsets(int displayId, Rect outInsets) {
        return ERROR_INCORRECT_PLATFORM;
    }

    public int getDisplayTopology(int displayId, Point outOffset) {
        return ERROR_INCORRECT_PLATFORM;
    }

    /** No device mode or inset changes happen off Chrome OS, so the callback is never called. */
    public void registerArcDeviceInformationCallback(ArcDeviceInformationCallback callback) {
    }

    public void unregisterArcDeviceInformationCallback(ArcDeviceInformationCallback callback) {
    }
}
