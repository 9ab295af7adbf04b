/*
 * Receives progress text and the result of a resolve (the resolved info or an error code), and
 * supplies the Context that resolvers need.
 */
package com.landeria.onepassword.wifi.sync;

import android.content.Context;
import android.net.nsd.NsdServiceInfo;

public interface ResolveServiceIface {
    void updateProgress(String... progress);

    void onServiceResolved(NsdServiceInfo info);

    void onResolveFailed(NsdServiceInfo info, int errorCode);

    Context getContext();
}
