package com.landeria.onepassword.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import com.landeria.onepassword.support.CommonConstants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import wifidesktop.WiFiDesktop;

/**
 * The network around the app under Robolectric, for WiFi sync: the device is on WiFi, and the desktop's
 * WiFi sync service (the wifidesktop stand-in on this machine) is announced over the shadowed NsdManager
 * as mDNS would: every discovery of its service type finds it, and resolving it gives localhost and the
 * stand-in's port. Runs on the main looper as long as this app does (a test's app ends with the test).
 */
public final class DesktopHost implements Runnable {
    private final Context mApp;
    private final NsdManager mNsd;
    private final int mPort;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<Object> mAnswered = Collections.newSetFromMap(new IdentityHashMap<>());

    private DesktopHost(Context ctx, int port) {
        mApp = ctx.getApplicationContext();
        mNsd = (NsdManager) ctx.getSystemService(Context.NSD_SERVICE);
        mPort = port;
    }

    /** Puts the device on WiFi and announces the desktop's service on port. */
    public static void install(Context ctx, int port) {
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        new DesktopHost(ctx, port).run();
    }

    /** For the start: announces the desktop when the README's command runs it (its port file is there). */
    public static void installIfRunning(Context ctx) throws Exception {
        if (WiFiDesktop.PORT_FILE.exists()) {
            install(ctx, Integer.parseInt(new String(Files.readAllBytes(WiFiDesktop.PORT_FILE.toPath())).trim()));
        }
    }

    static NsdServiceInfo service(int port) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(WiFiDesktop.SERVICE_NAME);
        info.setServiceType(CommonConstants.WI_FI_SERVICE_TYPE);
        if (port > 0) {
            info.setHost(InetAddress.getLoopbackAddress());
            info.setPort(port);
        }
        return info;
    }

    @Override
    public void run() {
        if (mApp != RuntimeEnvironment.getApplication()) {
            return;
        }
        ShadowNsdManager nsd = shadowOf(mNsd);
        for (NsdManager.DiscoveryListener listener : orNone(nsd.getDiscoveryListeners(CommonConstants.WI_FI_SERVICE_TYPE))) {
            if (mAnswered.add(listener)) {
                listener.onServiceFound(service(0));
            }
        }
        for (NsdManager.ResolveListener listener : orNone(nsd.getResolveListeners(service(0)))) {
            if (mAnswered.add(listener)) {
                listener.onServiceResolved(service(mPort));
            }
        }
        mHandler.postDelayed(this, 100);
    }

    static <T> List<T> orNone(List<T> listeners) {
        return listeners != null ? listeners : Collections.emptyList();
    }
}
