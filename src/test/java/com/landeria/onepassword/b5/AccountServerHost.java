package com.landeria.onepassword.b5;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Arrays;

/**
 * The host's part of the account jobs (Android's HttpURLConnection accepts PATCH; the JVM's refuses it): adds
 * PATCH to the methods the JVM's HttpURLConnection accepts. Installed by the account tests and by AppStart.
 */
public final class AccountServerHost {

    private AccountServerHost() {
    }

    public static synchronized void install() {
        try {
            Field field = HttpURLConnection.class.getDeclaredField("methods");
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            Object base = unsafe.staticFieldBase(field);
            long offset = unsafe.staticFieldOffset(field);
            String[] methods = (String[]) unsafe.getObject(base, offset);
            if (!Arrays.asList(methods).contains("PATCH")) {
                String[] withPatch = Arrays.copyOf(methods, methods.length + 1);
                withPatch[methods.length] = "PATCH";
                unsafe.putObject(base, offset, withPatch);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot let HttpURLConnection send PATCH", e);
        }
    }
}
