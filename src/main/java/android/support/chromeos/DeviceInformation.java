package android.support.chromeos;

import android.graphics.Rect;
import androidx.annotation.IntDef;
import androidx.annotation.UiThread;

import com.google.android.chromeos.ChromeOsDeviceInformation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashSet;
import java.util.Set;

/** Represents all Chrome OS related device information. */
public class DeviceInformation {
  public static final int DEVICE_MODE_CLAMSHELL = 0;
  public static final int DEVICE_MODE_TABLET = 1;

  /** The current device mode. */
  @IntDef({
      DeviceInformation.DEVICE_MODE_CLAMSHELL,
      DeviceInformation.DEVICE_MODE_TABLET
  })
  @Retention(RetentionPolicy.SOURCE)
  public @interface DeviceMode { }

  /** An interface for communicating device information changes. */
  public interface DeviceInformationCallback {
    /**
     * Called when workspace insets have changed.
     * @param displayId The ID of the display where the insets have been changed.
     * @param insets The changed workspace insets. Insets rectangle is relative to the physical top
     *               left corner of the display (rather than to the origin of multi-display system).
     *               The ownership of the passed object is not transferred.
     */
    void onWorkspaceInsetsChanged(int displayId, android.graphics.Rect insets);

    /**
     * Called when the device mode changed.
     *
     * @param deviceMode The changed device mode.
     */
    void onDeviceModeChanged(int deviceMode);
  }

  /**
   * Forwards each platform event to every registered local callback. Callbacks run while the set's
   * lock is held, so a register or unregister call from another thread waits until dispatch
   * finishes.
   */
  private final ChromeOsDeviceInformation.ArcDeviceInformationCallback
      remoteDeviceInformationCallback =
      new ChromeOsDeviceInformation.ArcDeviceInformationCallback() {
        @Override
        public void onDeviceModeChanged(int deviceMode) {
          synchronized (deviceInformationCallbacks) {
            for (DeviceInformationCallback callback : new HashSet<>(deviceInformationCallbacks)) {
              callback.onDeviceModeChanged(deviceMode);
            }
          }
        }

        @Override
        public void onWorkspaceInsetsChanged(int displayId, Rect insets) {
          synchronized (deviceInformationCallbacks) {
            for (DeviceInformationCallback callback : new HashSet<>(deviceInformationCallbacks)) {
              callback.onWorkspaceInsetsChanged(displayId, insets);
            }
          }
        }
      };

  /**
   * Guarded by its own monitor. The remote callback is registered with the platform only while
   * this set is non-empty.
   */
  private final Set<DeviceInformationCallback> deviceInformationCallbacks = new HashSet<>();
  /**
   * Static, so all instances share it, and each constructor reassigns it. Null means the platform
   * is not available, and the getters below check for that.
   */
  private static ChromeOsDeviceInformation deviceInformation;

  /** Constructor. */
  public DeviceInformation() {
    deviceInformation = ChromeOsDeviceInformation.getInstance(1);
  }

  /** Returns the current device mode. */
  public @DeviceMode int getDeviceMode() {
    // ERROR_INCORRECT_PLATFORM (-1) cannot be confused with DEVICE_MODE_CLAMSHELL (0) or
    // DEVICE_MODE_TABLET (1).
    if (deviceInformation == null) {
      return Constants.ERROR_INCORRECT_PLATFORM;
    }
    return deviceInformation.getDeviceMode();
  }

  /**
   * Retrieves workspace insets info for the given display ID.
   * @param displayId The ID of the display that may have workspace insets changed.
   * @param outInsets Contains a predefined region in which submitted frames are not rendered (e.g.
   *                  taskbar area). Insets rectangle is relative to the physical top left corner of
   *                  the display (rather than to the origin of multi-display system).
   */
  @Constants.StatusCode
  public int getWorkspaceInsets(int displayId, android.graphics.Rect outInsets) {
    if (deviceInformation == null) {
      return Constants.ERROR_INCORRECT_PLATFORM;
    }
    // outInsets is filled in by the platform call. Read it only when the result is SUCCESS.
    return deviceInformation.getWorkspaceInsets(displayId, outInsets);
  }

  /**
   * Retrieves display topology info.
   *
   * @param displayId (IN) The ID of the display that may have topology changed.
   * @param outOffset (OUT) The display's offset in the display topology.
   * @return A status code; {@link Constants#ERROR_INCORRECT_PLATFORM} if no device information is
   *     available.
   */
  @Constants.StatusCode
  public int getDisplayTopology(int displayId, android.graphics.Point outOffset) {
    if (deviceInformation == null) {
      return Constants.ERROR_INCORRECT_PLATFORM;
    }
    return deviceInformation.getDisplayTopology(displayId, outOffset);
  }

  /** Registers an observer to get notifications about device information changes. */
  @UiThread
  public void registerDeviceInformationCallback(DeviceInformationCallback callback) {
    synchronized (deviceInformationCallbacks) {
      // Only the first local callback triggers the platform registration, so the platform holds
      // one forwarding callback no matter how many local ones exist.
      if (deviceInformationCallbacks.isEmpty() && deviceInformation != null) {
        deviceInformation.registerArcDeviceInformationCallback(remoteDeviceInformationCallback);
      }
      // Set semantics: adding the same callback twice keeps one entry, and one unregister call
      // removes it.
      this.deviceInformationCallbacks.add(callback);
    }
  }

  /** Unregisters observer to stop getting notifications about device information changes. */
  @UiThread
  public void unregisterDeviceInformationCallback(DeviceInformationCallback callback) {
    synchronized (deviceInformationCallbacks) {
      // Removing a callback that was never added changes nothing.
      deviceInformationCallbacks.remove(callback);
      // Once the last local callback is gone, the forwarding callback is detached from the
      // platform.
      if (deviceInformationCallbacks.isEmpty() && deviceInformation != null) {
        deviceInformation.unregisterArcDeviceInformationCallback(remoteDeviceInformationCallback);
      }
    }
  }
}
