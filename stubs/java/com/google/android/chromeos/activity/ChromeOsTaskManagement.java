/*
 * Stand-in for the Chrome OS device shared library class
 * com.google.android.chromeos.activity.ChromeOsTaskManagement (window/task control of an app
 * window on a Chromebook; present only on Chromebooks, served by no registry). It answers as a
 * device that is not a Chromebook: every operation reports ERROR_INCORRECT_PLATFORM (-1), there
 * are no window bounds and no close requests. android/support/chromeos creates it only when the
 * device reports the Chrome OS (ARC) system feature.
 */
package com.google.android.chromeos.activity;

import android.app.Activity;
import android.graphics.Rect;

public class ChromeOsTaskManagement {

    /** Same value as android.support.chromeos.Constants.ERROR_INCORRECT_PLATFORM. */
    private static final int ERROR_INCORRECT_PLATFORM = -1;

    /** The window state of a task as the platform reports it. */
    public static class TaskWindowState {
        private final int mWindowState;

        public TaskWindowState(int windowState) {
            mWindowState = windowState;
        }

        public int getWindowState() {
            return mWindowState;
        }
    }

    public ChromeOsTaskManagement(int clientLibVersion, Activity activity) {
    }

    public int setTaskWindowState(int state) {
        return ERROR_INCORRECT_PLATFORM;
    }

    public TaskWindowState getTaskWindowState() {
        return new TaskWindowState(ERROR_INCORRECT_PLATFORM);
    }

    public int activateTask() {
        return ERROR_INCORRECT_PLATFORM;
    }

    public int hideCaptionButtons(int flags) {
        return ERROR_INCORRECT_PLATFORM;
    }

    public int getHiddenCaptionButtons() {
        return ERROR_INCORRECT_PLATFORM;
    }

    public int getCaptionHeight() {
        return ERROR_INCORRECT_PLATFORM;
    }

    public int setTaskWindowBounds(int displayId, Rect bounds) {
        return ERROR_INCORRECT_PLATFORM;
    }

    public Rect getTaskWindowBounds() {
        return null;
    }

    public int hideShadow(boolean hide) {
        return ERROR_INCORRECT_PLATFORM;
    }

    public boolean isShadowHidden() {
        return false;
    }

    /** There is no Chrome OS window caption, so the handler is never called. */
    public int setOnCloseRequestHandler(Runnable handler) {
        return ERROR_INCORRECT_PLATFORM;
    }

    public int removeOnCloseRequestHandler() {
        return ERROR_INCORRECT_PLATFORM;
    }

    public void onCloseRequestResponse(int closeRequestCode) {
    }
}
