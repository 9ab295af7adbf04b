/*
 * Runs DNS-SD discovery and resolution for the "_1password4._tcp." service type through NsdManager
 * and reports each event to a Handler. Each report is a Message whose data Bundle carries
 * "messageStr" and "debugStr", and it may also carry the NsdServiceInfo plus a found, resolved or
 * error-code entry. initializeNsd must run before discoverServices or stopDiscovery, since they
 * pass the listener it creates. mInDiscoveryMode keeps start and stop requests from repeating; it
 * is updated both by those calls and by the listener callbacks.
 */
package com.landeria.onepassword.activity.wifi;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.landeria.onepassword.R;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

public class NsdHelper {

    NsdManager mNsdManager;
    Context mContext;
    Handler mHandler;
    NsdManager.DiscoveryListener mDiscoveryListener = null;
    /**
     * Set true when discovery is requested or reported started. Set false only by the stopped and
     * failed callbacks, so it stays true after stopDiscovery until the platform confirms the stop.
     */
    boolean mInDiscoveryMode;

    public NsdHelper(Context context, Handler handler) {
        mContext = context;
        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);

        mHandler = handler;
    }

    /**
     * Until this runs mDiscoveryListener is null, and discoverServices would hand null to
     * NsdManager.
     */
    public void initializeNsd() {

        // Instantiate a new DiscoveryListener
        mDiscoveryListener = new NsdManager.DiscoveryListener() {

            @Override
            public void onDiscoveryStarted(String serviceType) {
                // Element 0 of the returned array is sent as the user message, and element 1 is
                // logged and sent as the debug text; the other callbacks use the same pattern.
                String[] resMsg = Utils.getStringArrWithStringParam(mContext, R.string.WiFiSyncDiscoveryStartedMsg, serviceType);

                mInDiscoveryMode = true;

                LogUtils.logMsg(resMsg[1]);

                sendMessage(resMsg[0], resMsg[1]);
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                String type = service.getServiceType();
                // Only services of exactly this type reach the handler; the trailing dot matches
                // the form NsdManager reports.
                if (!type.equals("_1password4._tcp.")) {
                    return;
                }

                String[] resMsg = Utils.getStringArrWithStringParam(mContext, R.string.WiFiSyncFoundServiceMsg, service.getServiceName());

                LogUtils.logMsg(resMsg[1]);

                // A freshly found service has not been resolved yet, so its port is 0 and the
                // handler receives "serviceFound" = 1.
                sendMessage(resMsg[0], resMsg[1], service, true);
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                String[] resMsg = Utils.getStringArrWithStringParam(mContext, R.string.WiFiSyncLostServiceMsg, service.getServiceName());

                LogUtils.logMsg(resMsg[1]);

                // A lost service is reported with "serviceFound" = -1 via the same port-0 path.
                sendMessage(resMsg[0], resMsg[1], service, false);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                mInDiscoveryMode = false;

                String[] resMsg = Utils.getStringArrWithStringParam(mContext, R.string.WiFiSyncDiscoveryStoppedMsg, serviceType);

                LogUtils.logMsg(resMsg[1]);

                sendMessage(resMsg[0], resMsg[1]);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                String[] resMsg = Utils.getStringArrWithStringParam(mContext, R.string.WiFiSyncOnStartDiscoveryFailedMsg, "" + errorCode);

                LogUtils.logMsg(resMsg[1]);

                mInDiscoveryMode = false;

                sendMessage(resMsg[0], resMsg[1]);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                String[] resMsg = Utils.getStringArrWithStringParam(mContext, R.string.WiFiSyncOnStopDiscoveryFailedMsg, "" + errorCode);

                LogUtils.logMsg(resMsg[1]);

                // Although we had error here let's put false just for simplicity
                mInDiscoveryMode = false;

                sendMessage(resMsg[0], resMsg[1]);
            }
        };
    }

    public void discoverServices() {
        // Should not be called if NSD service discovery is in progress.
        if (!mInDiscoveryMode) {
            mNsdManager.discoverServices("_1password4._tcp.", NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
            // The flag is set right away, so a second call made before onDiscoveryStarted arrives
            // does not start discovery again.
            mInDiscoveryMode = true;
        }
    }

    public void stopDiscovery() {
        // Stop service discovery only if it is in progress
        if (mInDiscoveryMode) {
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);

            // The resource takes no argument here, so null is passed as the parameter.
            String[] resMsg = Utils.getStringArrWithStringParam(mContext, R.string.WiFiSyncStoppingDiscoveryMsg, null);

            sendMessage(resMsg[0], resMsg[1]);
        }
    }

    public void resolveService(NsdServiceInfo serviceInfo) {
        mNsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                // The int errorCode selects the int overload, which stores the code under a key of
                // its own when this sentinel is the message.
                sendMessage("_%FALIED_RESOLUTION%_", "_%FALIED_RESOLUTION%_", serviceInfo, errorCode);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                // The boolean literal selects the boolean overload; a resolved service has a port
                // above 0, so "serviceResolved" is set.
                sendMessage("_%SERVICE_RESOLVED%_", "_%SERVICE_RESOLVED%_", serviceInfo, true);
            }
        });
    }

    /**
     * Status-only report: with no serviceInfo, neither a found nor a resolved key is added.
     */
    private void sendMessage(String messageStr, String debugStr) {
        sendMessage(messageStr, debugStr, null, false);
    }

    private void sendMessage(String messageStr, String debugStr, NsdServiceInfo serviceInfo, int errorCode) {
        // The Message has no what code, so the handler must tell events apart by the Bundle keys
        // alone.
        Message msg = new Message();
        Bundle args = new Bundle();
        if (serviceInfo != null) {
            args.putParcelable("serviceInfo", serviceInfo);
        }
        if (messageStr.equals("_%FALIED_RESOLUTION%_")) {
            args.putInt("_%FALIED_RESOLUTION%_ERR_CODE%_", errorCode);
        }
        args.putString("messageStr", messageStr);
        args.putString("debugStr", debugStr);
        msg.setData(args);
        mHandler.sendMessage(msg);
    }

    private void sendMessage(String messageStr, String debugStr, NsdServiceInfo serviceInfo, boolean successOperation) {
        Message msg = new Message();
        Bundle args = new Bundle();
        if (serviceInfo != null) {
            args.putParcelable("serviceInfo", serviceInfo);

            // The port separates resolution from discovery: with port 0 a found service gives
            // "serviceFound" = 1 and a lost one gives -1, while any port above 0 gives
            // "serviceResolved" = true whatever successOperation is.
            if (serviceInfo.getPort() > 0) {
                args.putBoolean("serviceResolved", true);
            } else {
                args.putInt("serviceFound", successOperation ? 1 : -1);
            }
        }

        args.putString("messageStr", messageStr);
        args.putString("debugStr", debugStr);
        msg.setData(args);
        mHandler.sendMessage(msg);
    }
}
