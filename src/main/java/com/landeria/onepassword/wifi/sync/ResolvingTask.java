/*
 * Finds and resolves one DNS-SD service of a fixed type whose name matches the given service info,
 * and reports progress and the outcome to a ResolveServiceIface. onPreExecute gets the NsdManager
 * from the listener's Context. doInBackground starts discovery with this task as the listener and
 * then only sleeps for the timeout, while the NSD callbacks do the work: a matching service is
 * resolved and any other is ignored. mServiceDiscoveredAndResolved is shared by the resolve
 * callbacks, the delayed timeout check and onCancelled. Whichever sets it first gives the only
 * success or failure report and stops discovery.
 */
package com.landeria.onepassword.wifi.sync;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.AsyncTask;

import com.landeria.onepassword.R;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

public class ResolvingTask extends AsyncTask<Void, String, Void> implements NsdManager.DiscoveryListener {
    /**
     * Ten seconds (10 * 1000 ms). It is used both as the background sleep and as the delay before
     * the timeout check runs after discovery starts.
     */
    private static final long NSD_DISCOVERY_TIMEOUT = 10 * 1000L;

    private ResolveServiceIface mActionListener;
    /**
     * Once-only guard set by the first of resolve success, a reported resolve failure, the timeout
     * or cancellation; every later path checks it and does nothing.
     */
    private boolean mServiceDiscoveredAndResolved;
    private String mMsgString;

    public ResolvingTask(ResolveServiceIface actionListener, NsdServiceInfo serviceInfo) {
        super();
        mActionListener = actionListener;
        mServiceInfo = serviceInfo;
    }

    NsdManager mNsdManager = null;
    /**
     * Holds the name filter until a match is resolved, then is replaced by the resolved info that
     * carries host and port.
     */
    NsdServiceInfo mServiceInfo;

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so mNsdManager is set before discovery uses
        // it; resetting the flag allows a fresh run.
        mNsdManager = (NsdManager) mActionListener.getContext().getSystemService(Context.NSD_SERVICE);

        mServiceDiscoveredAndResolved = false;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String serviceType = "_1password4._tcp.";

        if (!mServiceDiscoveredAndResolved) {
            mNsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, this);
        }

        try {
            // Keeps the task alive while NSD callbacks arrive. An interrupt, as from cancel(true),
            // ends the wait early and the task returns.
            Thread.sleep(NSD_DISCOVERY_TIMEOUT);
        } catch (InterruptedException e) {
        }

        return null;
    }

    @Override
    protected void onCancelled() {
		mMsgString = "Cancelled Resolving Task";
		LogUtils.logMsg(mMsgString);

        mNsdManager = null;
        mServiceInfo = null;
        // With the flag set, a pending timeout check and any later resolve callback do nothing, so
        // they never touch mNsdManager, which is now null.
        mServiceDiscoveredAndResolved = true;

        super.onCancelled();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

		LogUtils.logMsg(mMsgString);

        mActionListener.updateProgress(values);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
		publishProgress(Utils.getStringArr(mActionListener.getContext(), R.string.WiFiSyncResolvingTaskCompletedMsg, null));
        super.onPostExecute(aVoid);
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        publishProgress("ERROR: cannot find service ("+errorCode+")");
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        publishProgress(Utils.getStringArr(mActionListener.getContext(), R.string.WiFiSyncOnStopDiscoveryFailedMsg, new String[]{errorCode + ""}));
    }

    @Override
    public void onDiscoveryStarted(final String serviceType) {
        publishProgress(Utils.getStringArr(mActionListener.getContext(), R.string.WiFiSyncDiscoveryStartedMsg, new String[]{serviceType}));

        // Timeout check: if nothing has set the flag NSD_DISCOVERY_TIMEOUT after discovery
        // started, discovery is stopped and the listener gets onResolveFailed with code -1.
        Utils.delayAction(new Runnable() {
            @Override
            public void run() {
                if(!mServiceDiscoveredAndResolved) {
                    mNsdManager.stopServiceDiscovery(ResolvingTask.this);
                    mServiceDiscoveredAndResolved = true;
                    mActionListener.onResolveFailed(mServiceInfo, -1);
                }
            }
        }, NSD_DISCOVERY_TIMEOUT);
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
        publishProgress(Utils.getStringArr(mActionListener.getContext(), R.string.WiFiSyncDiscoveryStoppedMsg, new String[]{serviceType}));
    }

    @Override
    public void onServiceFound(NsdServiceInfo serviceInfo) {
        String serviceFilterName = mServiceInfo.getServiceName(); // the service filter name which we want
        String foundServiceName = serviceInfo.getServiceName(); // the service name that is detected

        // Compare only the part after "@" if present
        if( serviceFilterName.contains("@") ) {
            // A limit of -1 keeps empty parts, so index 1 exists whenever "@" is present. For
            // "a@Desk" and "b@Desk" both sides become "Desk" and match; with two "@", only the
            // middle part is compared.
            String[] nameParts = serviceFilterName.split("@", -1);
            serviceFilterName = nameParts[1];
        }
        if( foundServiceName.contains("@") ) {
            String[] nameParts = foundServiceName.split("@", -1);
            foundServiceName = nameParts[1];
        }

        // The escaped sequence becomes a plain space on both sides, so an escaped and an unescaped
        // form of the same name compare equal.
        serviceFilterName = serviceFilterName.replace("\\032", " ");
        foundServiceName = foundServiceName.replace("\\032", " ");
        if (serviceFilterName.equals(foundServiceName)) {
            publishProgress(Utils.getStringArr(mActionListener.getContext(), R.string.WiFiSyncFoundServiceMsg, new String[]{serviceInfo.getServiceName()}));
            // Resolve callbacks can arrive after the timeout or cancellation, which is why both of
            // them check the flag first.
            mNsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    if (!mServiceDiscoveredAndResolved) {
                        if (NsdManager.FAILURE_ALREADY_ACTIVE != errorCode) {
                            // Report every failure except an already active resolve request
                            mServiceDiscoveredAndResolved = true;
                            mNsdManager.stopServiceDiscovery(ResolvingTask.this);
                            mActionListener.onResolveFailed(mServiceInfo, errorCode);
                        }
                    }
                }

                @Override
                public void onServiceResolved(NsdServiceInfo serviceInfo) {
                    if (!mServiceDiscoveredAndResolved) {
                        mServiceInfo = serviceInfo;
                        mActionListener.onServiceResolved(mServiceInfo);
                        mServiceInfo = serviceInfo;

                        // Once the flag is set, the pending timeout check cannot also report a
                        // failure for this run.
                        mServiceDiscoveredAndResolved = true;
                        mNsdManager.stopServiceDiscovery(ResolvingTask.this);
                    }
                }
            });
        } else {
            publishProgress(Utils.getStringArr(mActionListener.getContext(), R.string.WiFiSyncIgnoringServiceMsg, new String[]{serviceInfo.getServiceName()}));
        }
    }

    @Override
    public void onServiceLost(NsdServiceInfo serviceInfo) {
        publishProgress("Service lost:" + serviceInfo.getServiceName());
    }
}
