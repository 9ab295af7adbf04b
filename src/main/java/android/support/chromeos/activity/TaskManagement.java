package android.support.chromeos.activity;

import android.app.Activity;
import android.content.Context;
import androidx.annotation.IntDef;
import android.support.chromeos.Constants;
import android.support.chromeos.internal.SharedLibraryVersion;

import com.google.android.chromeos.activity.ChromeOsTaskManagement;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Chrome OS operations about common task management. */
public final class TaskManagement {
  private static final String TAG = "TaskManagement";

  /**
   * Used in {@link #setTaskWindowState} and {@link #getTaskWindowState} to set and retrieve the
   * application's window state.
   */
  public static final int WINDOW_STATE_NORMAL = 0;
  public static final int WINDOW_STATE_MAXIMIZED = 1;
  public static final int WINDOW_STATE_MINIMIZED = 2;
  public static final int WINDOW_STATE_ALWAYS_ON_TOP = 4;
  public static final int WINDOW_STATE_APP_MANAGED = 256;

  /** The window state of the task. */
  @IntDef({
      TaskManagement.WINDOW_STATE_ALWAYS_ON_TOP,
      TaskManagement.WINDOW_STATE_APP_MANAGED,
      TaskManagement.WINDOW_STATE_MAXIMIZED,
      TaskManagement.WINDOW_STATE_MINIMIZED,
      TaskManagement.WINDOW_STATE_NORMAL
  })
  @Retention(RetentionPolicy.SOURCE)
  public @interface WindowState { }

  /** Caption buttons for the legacy mode. */
  public static final int FLAG_CAPTION_BUTTON_GO_BACK = 1 << 0;
  public static final int FLAG_CAPTION_BUTTON_MINIMIZE = 1 << 1;
  /**
   * Two bits, 4 | 8 = 12, so the maximize and restore buttons are always hidden or shown together.
   * All five flags combined give 63, and CLOSE_TASK plus this flag gives 44.
   */
  public static final int FLAG_CAPTION_BUTTONS_MAXIMIZE_AND_RESTORE = 1 << 2 | 1 << 3;
  public static final int FLAG_CAPTION_BUTTON_LEGACY_MENU = 1 << 4;
  public static final int FLAG_CAPTION_BUTTON_CLOSE_TASK = 1 << 5;

  /**
   * Represents the possible values of {@link TaskManagement#hideCaptionButtons(int)}'s flags and
   * return value. The values can be combined. For example, use FLAG_CAPTION_BUTTON_CLOSE_TASK |
   * FLAG_CAPTION_BUTTONS_MAXIMIZE_AND_RESTORE to hide both the close button and the maximize button
   * on the caption.
   */
  @IntDef(flag = true, value = {
      TaskManagement.FLAG_CAPTION_BUTTONS_MAXIMIZE_AND_RESTORE,
      TaskManagement.FLAG_CAPTION_BUTTON_CLOSE_TASK,
      TaskManagement.FLAG_CAPTION_BUTTON_GO_BACK,
      TaskManagement.FLAG_CAPTION_BUTTON_LEGACY_MENU,
      TaskManagement.FLAG_CAPTION_BUTTON_MINIMIZE
  })
  @Retention(RetentionPolicy.SOURCE)
  public @interface CaptionButton { }

  /** Codes for responding to a close request. */
  public static final int CLOSE_REQUEST_CODE_WAIT = 0;
  /**
   * The IntDef below lists these three codes for onCloseRequestResponse.
   */
  public static final int CLOSE_REQUEST_CODE_ABORT = 1;
  public static final int CLOSE_REQUEST_CODE_CLOSE = 2;

  /** Codes passed to onCloseRequestResponse(). */
  @IntDef({
      TaskManagement.CLOSE_REQUEST_CODE_ABORT,
      TaskManagement.CLOSE_REQUEST_CODE_CLOSE,
      TaskManagement.CLOSE_REQUEST_CODE_WAIT
  })
  @Retention(RetentionPolicy.SOURCE)
  public @interface CloseRequestCode { }

  /**
   * Null when not running on a supported device. Every method checks it first and returns an error
   * code, null, false or nothing.
   */
  private final ChromeOsTaskManagement taskManagement;

  /** The version of the Chrome OS shared library. */
  public static int getLibraryVersion() {
    // Unlike the instance methods, this throws IllegalStateException instead of returning an error
    // code when the shared library is absent.
    return SharedLibraryVersion.version();
  }

  /**
   * Returns whether or not the provided Context is running on a Chrome OS device (API level 25 or
   * higher with the ARC system feature).
   */
  public static boolean isChromeOsSupportedDevice(Context context) {
    // This checks only the device, not whether the shared library is present. A true result does
    // not guarantee that the constructor creates a delegate.
    return SharedLibraryVersion.isChromeOsSupportedDevice(context);
  }

  /**
   * Constructs a TaskManagement object for a given activity. When not running on a supported
   * device, the operations return {@link Constants#ERROR_INCORRECT_PLATFORM}.
   */
  public TaskManagement(final Activity activity) {
    // Both checks are required: the shared library must load, and the device must report the ARC
    // feature.
    boolean onChromeOs = SharedLibraryVersion.isRunningOnSupportedDevice(activity);
    taskManagement =
        onChromeOs
            ? new ChromeOsTaskManagement(SharedLibraryVersion.CLIENT_LIB_VERSION, activity)
            : null;
  }

  /**
   * Changes the state of the app's window.
   *
   * @param state The state that can be one of {@code WINDOW_STATE_NORMAL},
   *    {@code WINDOW_STATE_MAXIMIZED}, {@code WINDOW_STATE_MINIMIZED},
   *    or {@code WINDOW_STATE_ALWAYS_ON_TOP}.
   * @return A status code; {@link Constants#ERROR_INCORRECT_PLATFORM} if not running on a
   *     supported device.
   */
  @Constants.StatusCode
  public int setTaskWindowState(@WindowState int state) {
    if (taskManagement == null) {
      return Constants.ERROR_INCORRECT_PLATFORM;
    }
    return taskManagement.setTaskWindowState(state);
  }

  /**
   * Retrieves the current window state of the application.
   *
   * @return The current window state. Returns {@link Constants#ERROR_INCORRECT_PLATFORM} if not
   *     running on a supported device.
   */
  @Constants.StatusCode
  public int getTaskWindowState() {
    if (taskManagement == null) {
      return Constants.ERROR_INCORRECT_PLATFORM;
    }
    // Off-platform the result is -1, while window states are 0 or greater.
    return taskManagement.getTaskWindowState().getWindowState();
  }

  /**
   * Activates this task.
   *
   * @return A status code; {@link Constants#ERROR_INCORRECT_PLATFORM} if not running on a
   *     supported device.
   */
  @Constants.StatusCode
  public int activateTask() {
    if (taskManagement == null) {
      return Constants.ERROR_INCORRECT_PLATFORM;
    }
    return taskManagement.activateTask();
  }

  /**
   * Hides the caption buttons if the legacy mode is enabled.
   *
   * @param flags The bit field representing which buttons to hide.
   * @return A bit field with the flags of hidden buttons, or
   *     {@link Constants#ERROR_INCORRECT_PLATFORM} if not running on a supported device.
   */
  @Constants.StatusCode
  @CaptionButton
  public int hideCaptionButtons(@CaptionButton int flags) {
    // Valid results are non-negative bit fields (at most 63), so a negative value always means an
    // error.
    if (taskManagement == null) {
      return Constants.ERROR_INCORRECT_PLATFORM;
    }
    return taskManagement.hideCaptionButtons(flags);
  }

  /**
   * Returns a bit field with the flags of currently hidden caption buttons.
   * @return {@link Constants#ERROR_INCORRECT_PLATFORM} if not running on a supported device.
   */
  @Constants.StatusCode
  @CaptionButton
  public int getHiddenCaptionButtons() {
    if (taskManagement == null) {
      return Constants.ERROR_INCORRECT_PLATFORM;
    }
    return taskManagement.getHiddenCaptionButtons();
  }

  /**
   * Retrieves caption height.
   *
   * @return The caption's height. It returns {@link Constants#ERROR_INCORRECT_PLATFORM} if not
   *     running on a supported device.
   */
  @Constants.StatusCode
  public int getCaptionHeight() {
    // A height of zero or more is distinguishable from the negative error code.
    if (taskManagement == null) {
      return Constants.ERROR_INCORRECT_PLATFORM;
    }
    return taskManagement.getCaptionHeight();
  }

  /**
   * Changes bounds of the application window.
   *
   * @param displayId The logical id of the display that contains the window bounds.
   * @param bounds The new window bounds to set. Bounds are relative to the physical top left corner
   *     of the display (rather than to the origin of multi-display system).
   * @return A status code; {@link Constants#ERROR_INCORRECT_PLATFORM} if not running on a
   *     supported device.
   */
  @Constants.StatusCode
  public int setTaskWindowBounds(int displayId, android.graphics.Rect bounds) {
    if (taskManagement == null) {
      return Constants.ERROR_INCORRECT_PLATFORM;
    }
    return taskManagement.setTaskWindowBounds(displayId, bounds);
  }

  /**
   * Returns the bounds of the window.
   *
   * @return An {@code android.graphics.Rect} object that represents the bounds of the window that
   *     are relative to the physical top left corner of the display (rather than to the origin of
   *     multi-display system), or null if not running on a supported device.
   */
  public android.graphics.Rect getTaskWindowBounds() {
    // The return type is a Rect, so off-platform this returns null instead of a status code.
    // Callers must check for null.
    if (taskManagement == null) {
      return null;
    }
    return taskManagement.getTaskWindowBounds();
  }

  /**
   * Hides the shadow around the window.
   *
   * @param hide Whether or not to hide the window shadow.
   * @return A status code; {@link Constants#ERROR_INCORRECT_PLATFORM} if not running on a
   *     supported device.
   */
  @Constants.StatusCode
  public int hideShadow(boolean hide) {
    if (taskManagement == null) {
      return Constants.ERROR_INCORRECT_PLATFORM;
    }
    return taskManagement.hideShadow(hide);
  }

  /** Returns whether or not the shadow is hidden. */
  public boolean isShadowHidden() {
    // Off-platform this returns false, which looks the same as a visible shadow on a supported
    // device.
    if (taskManagement == null) {
      return false;
    }
    return taskManagement.isShadowHidden();
  }

  /**
   * Assigns a handler for close request.
   *
   * <p>The handler is called when a user attempts to close this task window. The decision is
   * reported with onCloseRequestResponse() using one of the CLOSE_REQUEST_CODE values.
   *
   * @param handler The handler to set for close operation.
   * @return {@link Constants#SUCCESS} if the close request handler is assigned.
   */
  @Constants.StatusCode
  public int setOnCloseRequestHandler(Runnable handler) {
    if (taskManagement == null) {
      return Constants.ERROR_INCORRECT_PLATFORM;
    }
    // The delegate's result is not used here; SUCCESS is reported whenever the delegate exists.
    taskManagement.setOnCloseRequestHandler(handler);
    return Constants.SUCCESS;
  }

  // Removes the previously assigned close request handler.
  @Constants.StatusCode
  public int removeOnCloseRequestHandler() {
    if (taskManagement == null) {
      return Constants.ERROR_INCORRECT_PLATFORM;
    }
    taskManagement.removeOnCloseRequestHandler();
    return Constants.SUCCESS;
  }

  /**
   * Confirms the interaction with a close request.
   *
   * <p>The code must be one of TaskManagement::CloseRequestCode. See setOnCloseRequestHandler()
   * for the details.
   *
   * @param closeRequestCode TaskManagement::CloseRequestCode to "confirm" with.
   */
  public void onCloseRequestResponse(@CloseRequestCode int closeRequestCode) {
    // Ignored without any status off-platform.
    if (taskManagement == null) {
      return;
    }
    taskManagement.onCloseRequestResponse(closeRequestCode);
  }
}
