/*
 * Stand-in for the Chrome OS device shared library class com.google.android.chromeos.ChromeOsSharedLib
 * (<uses-library android:name="com.google.android.chromeos"/>, present only on Chromebooks, served by
 * no registry). Used by android/support/chromeos to read the library version.
 */
package com.google.android.chromeos;

public final class ChromeOsSharedLib {

    public static final int VERSION = 1;

    private ChromeOsSharedLib() {
    }

    public static int version() {
        return VERSION;
    }
}
