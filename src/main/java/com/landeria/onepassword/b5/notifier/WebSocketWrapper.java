/*
 * Keeps one notifier websocket for an account session alive and turns its text messages into
 * account syncs. The constructor and every successful reconnect attach the same four callbacks, so
 * each replacement socket is handled like the first. A message whose session id differs from the
 * stored one starts a sync unless one is already running. When the socket closes and
 * setClosingExplicitly has not been called, a background thread retries the wss connection with a
 * growing wait until a connect succeeds or the wait reaches an hour. mWebSocket,
 * mIntervalReconnectMSec and mClosingExplicitly are shared between the callback thread and that
 * retry thread.
 */
package com.landeria.onepassword.b5.notifier;

import android.content.Context;
import android.text.TextUtils;

import com.landeria.onepassword.activity.ActivityHelper;
import com.landeria.onepassword.app.OnePassApp;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketWrapper {
    /**
     * Replaced inside the retry thread's connect callback, so it can refer to a different socket
     * than the one passed to the constructor.
     */
    private WebSocket mWebSocket;
    /**
     * Once set it stays true for this wrapper, so any later close, including the close of a
     * reconnected socket, skips the retry loop.
     */
    private boolean mClosingExplicitly;
    /**
     * Compared with the "session" field of each incoming message; setSessionId records the id of
     * this client's own latest server update, so the notice for that update is ignored.
     */
    private String mSessionId;
    private String mAcctUuId;
    private String mNotifierUrl;
    private Context mContext;

    final int INITIAL_RECONNECT_TIME_INTERVAL_MSEC = 2 * 1_000; //2 seconds
    final int MAX_RECONNECT_TIME_INTERVAL_MSEC = 60 * 60 * 1_000; //1 hour
    /**
     * Grows by 2 seconds after each wait, giving waits of 2 s, 4 s, 6 s and so on. It reaches
     * 3,600,000 ms after 1799 waits and the loop ends, or it jumps straight to that cap when a
     * connect succeeds.
     */
    int mIntervalReconnectMSec = INITIAL_RECONNECT_TIME_INTERVAL_MSEC;
    /**
     * A separate client on its own new AsyncServer, used only by the retry loop to reconnect.
     */
    private final AsyncHttpClient mReconnectClient = new AsyncHttpClient(new AsyncServer());

    public WebSocketWrapper(Context context, WebSocket webSocket, String sessionId, String acctUuId, String notifierUrl) {
        mWebSocket = webSocket;
        mContext = context;
        mAcctUuId = acctUuId;
        mSessionId = sessionId;
        mNotifierUrl = notifierUrl;
        //Disconnection handling
        mWebSocket.setStringCallback(mStringCallback);
        mWebSocket.setPingCallback(mPingCallback);
        mWebSocket.setClosedCallback(mClosedCallback);
        mWebSocket.setEndCallback(mEndCallback);
        LogUtils.logNotifierMsg(printWebSocketInfo());
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    public String getAcctUuId() {
        return mAcctUuId;
    }

    public String getNotifierUrl() {
        return mNotifierUrl;
    }

    /**
     * Closes only the transport and leaves mClosingExplicitly unchanged. Call setClosingExplicitly
     * first, or the closed callback treats this close as unexpected and starts reconnecting.
     */
    public void closeWebsocket() {
        if (mWebSocket != null) {
            LogUtils.logNotifierMsg("Closing " + printWebSocketName() + " for acct:" + mAcctUuId + " session:" + mSessionId);
            if (!mWebSocket.getSocket().isOpen()) {
                LogUtils.logNotifierMsg(printWebSocketName() + ": is already closed !");
            } else {
                mWebSocket.getSocket().close();
            }
        }
    }

    /**
     * Identifies the current socket in log lines by class name and identity hash, so the name
     * changes after each reconnect.
     */
    public String printWebSocketName() {
        if ( mWebSocket != null )
            return mWebSocket.getClass().getSimpleName() + "&" + mWebSocket.hashCode();
        else
            return "webSocket is NULL !";
    }

    public void setClosingExplicitly() {
        mClosingExplicitly = true;
    }

    WebSocket.PingCallback mPingCallback = new WebSocket.PingCallback() {
        @Override
        public void onPingReceived(String s) {
            LogUtils.logNotifierMsg(printWebSocketName() + " ping received ");
        }
    };

    CompletedCallback mEndCallback = new CompletedCallback() {
        @Override
        public void onCompleted(Exception e) {
            LogUtils.logNotifierMsg(printWebSocketName() + " endCall:" + (null == e ? "OK" : Utils.getExceptionName(e)) );
        }
    };

    /**
     * Runs whenever the current socket closes, whatever the cause; only mClosingExplicitly decides
     * whether a reconnect is attempted.
     */
    CompletedCallback mClosedCallback = new CompletedCallback() {
        @Override
        public void onCompleted(Exception e) {
            LogUtils.logNotifierMsg(printWebSocketName() + " closed:" + (null == e ? "OK" : Utils.getExceptionName(e)) + " explicity:" + mClosingExplicitly);

            // The retry loop sleeps between attempts, so it runs on a thread of its own and the
            // thread that delivers this callback stays free. It ends when a connect succeeds or
            // the interval reaches the cap, and afterwards the interval is reset to 2 seconds.
            if (!mClosingExplicitly) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The loop condition is the only exit: a successful connect ends it by
                        // raising the interval to the cap, and otherwise the interval keeps
                        // growing until it reaches the cap.
                        while (mIntervalReconnectMSec < MAX_RECONNECT_TIME_INTERVAL_MSEC) {
                            if (Utils.isNetworkAvailable(mContext)) {
                                LogUtils.logNotifierMsg("Network is avail. Recreating Websocket...");

                                //previous was detected as closed by service, closing client side
                                if (mWebSocket.isOpen()) {
                                    mWebSocket.close();
                                    LogUtils.logNotifierMsg("Closed socket " + mWebSocket.hashCode() + ": " + printWebSocketInfo());
                                } else
                                    LogUtils.logNotifierMsg("Socket " + mWebSocket.hashCode() + " is already closed");

                                AsyncHttpClient ahc = mReconnectClient;
                                AsyncServer as = ahc.getServer();

                                //stop the server if it is still running
                                String stInf = "Server " + as.hashCode();
                                // This wrapper's own server: other sockets of the app are not
                                // stopped with it.
                                if ( as.isRunning() ) {
                                    as.stop();
                                    stInf += " is running. STOPPED (" + (!as.isRunning() ? "OK" : "ERROR: CANNOT STOP SERVER") + ")";
                                } else
                                    stInf += " is NOT running.";

                                LogUtils.logNotifierMsg(stInf + " Reconnecting....");

                                //attempts to reconnect to wss
                                ahc.websocket(mNotifierUrl, "wss", new AsyncHttpClient.WebSocketConnectCallback() {
                                    @Override
                                    public void onCompleted(Exception ex, WebSocket webSocket) {
                                        // A failed attempt only logs; the interval stays below the
                                        // cap, so the loop waits and then tries again.
                                        if (ex != null) {
                                            LogUtils.logNotifierMsg("Got exception on getting Websocket:" + Utils.getExceptionName(ex));
                                            return;
                                        }
                                        // Runs on the client's server thread, possibly while the
                                        // retry thread is already sleeping; the loop sees the
                                        // raised interval only the next time it checks its
                                        // condition.
                                        mWebSocket = webSocket;
                                        LogUtils.logNotifierMsg("Recreated Websocket " + printWebSocketInfo());

                                        //connection has succeeded.
                                        mIntervalReconnectMSec = MAX_RECONNECT_TIME_INTERVAL_MSEC;
                                        //Disconnection handling
                                        mWebSocket.setStringCallback(mStringCallback);
                                        mWebSocket.setPingCallback(mPingCallback);
                                        // Re-attaching mClosedCallback means a later unexpected
                                        // close of the new socket starts a fresh retry thread.
                                        mWebSocket.setClosedCallback(mClosedCallback);
                                        mWebSocket.setEndCallback(mEndCallback);
                                    }
                                });

                                //if we haven't connected then wait a while and retry
                                if (mIntervalReconnectMSec < MAX_RECONNECT_TIME_INTERVAL_MSEC) {
                                    try {
                                        LogUtils.logNotifierMsg("Waiting: " + (mIntervalReconnectMSec / 1_000) + " sec...");
                                        Thread.sleep(mIntervalReconnectMSec);
                                        // Skipped when the sleep is interrupted, so the next round
                                        // uses the same interval again.
                                        mIntervalReconnectMSec += INITIAL_RECONNECT_TIME_INTERVAL_MSEC;
                                    } catch (InterruptedException e2) {
                                        //do nothing.
                                    }
                                }
                            } else {
                                // With no network, no connect is tried but the wait still grows,
                                // so a long outage can use up the whole loop without a single
                                // attempt.
                                try {
                                    LogUtils.logNotifierMsg("No network avail. waiting: " + (mIntervalReconnectMSec / 1_000) + " sec...");
                                    Thread.sleep(mIntervalReconnectMSec);
                                    mIntervalReconnectMSec += INITIAL_RECONNECT_TIME_INTERVAL_MSEC;
                                } catch (InterruptedException e2) {
                                    //do nothing.
                                }
                            }
                        }

                        //we abandon the retry loop, let's reset reconnection interval
                        mIntervalReconnectMSec = INITIAL_RECONNECT_TIME_INTERVAL_MSEC;
                    }
                }).start();
            }
        }
    };

    /**
     * Treats any text frame as a change notice and reads only its "session" field.
     */
    private WebSocket.StringCallback mStringCallback = new WebSocket.StringCallback() {
        @Override
        public void onStringAvailable(String s) {
            String msg;
            try {
                JSONObject data = new JSONObject(s);
                // optString returns an empty string rather than null when the key is missing, so
                // the equals call below always has an object to call.
                String sessionId = data.optString("session");

                if (TextUtils.isEmpty(sessionId) ) {
                    msg = "Failed to get sessionId from server:" + s;
                } else {
                    msg = "**** " + printWebSocketName() + " Got data from notifier.";
                }

                // A missing id is logged as a failure but is still compared here, so unless the
                // stored id is also empty it takes the sync branch.
                if (!sessionId.equals(mSessionId)) {
                    if (!OnePassApp.isSyncInProgress()) {
                        msg += "\n****Launching sync ***....";
                        // The sync is launched for this wrapper's own account id; nothing else
                        // from the message is used.
                        ActivityHelper.launchSyncB5Account(mContext, mAcctUuId);
                    } else
                        msg += "\n****Sync already in progress, ignoring***....";
                } else {
                    msg += "\nIgnoring, we just updated server (sessionId:" + mSessionId + ")";
                }
            } catch (JSONException e) {
                // A frame that is not JSON is only logged, and no sync is launched.
                msg = "Malformed server data: (" + Utils.getExceptionName(e) + ")";
            }

            LogUtils.logNotifierMsg(msg);
        }
    };

    /**
     * Reports flags of the underlying AsyncSocket, each as T or F: whether it is chunked, open,
     * paused, and whether its server is running.
     */
    private String printWebSocketInfo() {
        String result;
        if ( mWebSocket != null ) {
            AsyncSocket as = mWebSocket.getSocket();
            result = printWebSocketName() +
                    "=> [chunked:" + (as.isChunked() ? "T" : "F") +
                    "|open:" + (as.isOpen() ? "T" : "F") +
                    "|paused:" + (as.isPaused() ? "T" : "F") +
                    "|serverRunning:" +
                    (as.getServer().isRunning() ? "T" : "F") + "]";
        }
        else
            result = "webSocket is NULL !";

        return result;
    }
}
