package android.support.chromeos.internal;

import android.content.Context;
import android.os.Build;

import com.google.android.chromeos.ChromeOsSharedLib;

/** Exposes the version number of ChromeOsSharedLib and checks for supported devices. */
public final class SharedLibraryVersion {
  // The version of this client library.
  public static final int CLIENT_LIB_VERSION = 1;

  /**
   * Guards the lazily computed device check result.
   */
  private static final Object sIsRunningOnSupportedDeviceLock = new Object();

  /**
   * The system feature name checked through PackageManager.
   */
  private static final String FEATURE_CHROME_OS = "org.chromium.arc";

  // Initialization on demand holder.
  private static final class PresenceHolder {
    /**
     * The holder class is initialized on first access to PRESENT. The JVM runs that initialization
     * once and thread-safely, so the class lookup happens a single time.
     */
    static final boolean PRESENT = isSharedLibPresent();

    private static boolean isSharedLibPresent() {
      try {
        Class.forName("com.google.android.chromeos.ChromeOsSharedLib");
        return true;
      } catch (ClassNotFoundException cnfe) {
        return false;
      }
    }
  }

  /**
   * The version of the Chrome OS extensions library.
   *
   * @throws IllegalStateException when used on a platform where the shared library is not present
   */
  public static int version() throws IllegalStateException {
    // This must run before ChromeOsSharedLib is touched, because resolving an absent class throws
    // NoClassDefFoundError.
    if (!PresenceHolder.PRESENT) {
      throw new IllegalStateException(
          "Could not find Chrome OS shared library classes. "
              + "Please add <uses-library "
              + "android:name=\"com.google.android.chromeos\" "
              + "android:required=\"false\" /> to the application manifest");
    }
    return ChromeOsSharedLib.version();
  }

  /**
   * Returns whether the shared library is present and the provided Context is running on a Chrome
   * OS device.
   */
  public static boolean isRunningOnSupportedDevice(Context context) {
    // The && short-circuits, so without the library the device check is skipped and the cache
    // stays unset.
    return PresenceHolder.PRESENT && isChromeOsSupportedDevice(context);
  }

  /**
   * Null means not yet computed. Read and written only under the lock above.
   */
  private static Boolean sIsRunningOnSupportedDevice;

  /**
   * Returns whether or not the provided Context is running on a Chrome OS device. The result is
   * computed once and cached.
   */
  public static boolean isChromeOsSupportedDevice(Context context) {
    synchronized (sIsRunningOnSupportedDeviceLock) {
      if (sIsRunningOnSupportedDevice == null) {
        // N_MR1 is API level 25. The Context of the first call decides the cached answer for every
        // later call.
        sIsRunningOnSupportedDevice =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                && context.getPackageManager().hasSystemFeature(FEATURE_CHROME_OS);
      }
      return sIsRunningOnSupportedDevice;
    }
  }

  private SharedLibraryVersion() {}
}
