/*
 * Sends a Play Store purchase for an account to the server on a background thread. doInBackground
 * first authenticates a new session through B5Utils.processAuth, then runs PostSubscription on
 * that session with the purchase's sku, token and order id. Progress messages and any exception
 * trace collect in one buffer, which onPostExecute saves to the sync log before handing the
 * listener the status and the purchase object built in the constructor. Context and listener are
 * held weakly, and the pause and cancel hooks do nothing.
 */
package com.landeria.onepassword.b5.subscription;

import android.content.Context;
import android.os.AsyncTask;

import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.b5.sync.TaskProgressMonitorIface;
import com.landeria.onepassword.b5.sync.command.PostSubscription;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.support.Utils;

import java.lang.ref.WeakReference;

public class PostSubscriptionTask extends AsyncTask<Void, Void, Integer> implements TaskProgressMonitorIface
{
    public interface OnPostFinishedListener
    {
        void onPostSubscriptionFinished(int status, GooglePlaySubscription subscription);
    }

    private Account mAccount;
    private StringBuffer mDrBuffer;
    private WeakReference<OnPostFinishedListener> mHandlerRef;
    private WeakReference<Context> mContextRef;
    /**
     * Built once in the constructor and only read afterwards; the listener gets this same object
     * back, so it can tie the result to the purchase.
     */
    private GooglePlaySubscription mGooglePlaySubscription;

    public PostSubscriptionTask(Context context, Account account, String subscriptionSku, String token, String orderId)
    {
        mContextRef = new WeakReference<Context>(context);
        mAccount = account;
        mGooglePlaySubscription = new GooglePlaySubscription(account, subscriptionSku, token, orderId);
    }

    public void setCompletionHandler(OnPostFinishedListener handler)
    {
        mHandlerRef = new WeakReference<OnPostFinishedListener>(handler);
    }

    @Override
    protected Integer doInBackground(Void... params)
    {
        B5Session syncSession = new B5Session();
        Integer serverStatus = 0;

        // Created before processAuth, because this task is passed to it as the progress monitor
        // and messages are appended here.
        mDrBuffer = new StringBuffer();

        try
        {
            // Have session valid
            B5Utils.processAuth(mContextRef.get(), this, mAccount, syncSession);

            PostSubscription cmd = new PostSubscription(mContextRef.get(),
                                                        mAccount.mServer, syncSession);

            // The purchase's sku is sent as the subscription ID.
            cmd.setSubscriptionID(mGooglePlaySubscription.mSku);
            cmd.setToken(mGooglePlaySubscription.mToken);
            cmd.setOrderId(mGooglePlaySubscription.mOrderId);
            cmd.execute(this);

            serverStatus = cmd.getServerStatus();
        }
        catch (Exception e)
        {
            mDrBuffer.append(Utils.getStacktraceString(e)+ "\n");
            // A failure in either authentication or the post gives status 0, with the trace kept
            // in the log.
            serverStatus = 0;
        }

        return serverStatus;
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        final Context context = mContextRef.get();

        Utils.saveSyncLogToFile(context, mDrBuffer.toString());

        if (mHandlerRef != null)
        {
            final OnPostFinishedListener handler = mHandlerRef.get();
            if (handler != null)
            {
                // The purchase is passed even when the post failed; only the status tells the two
                // cases apart.
                handler.onPostSubscriptionFinished(result, mGooglePlaySubscription);
            }
        }
    }

    @Override
    public void putTaskToSleep()
    {

    }

    @Override
    public void setPaused(boolean paused)
    {

    }

    /**
     * Always false, so neither processAuth nor the command can be paused or cancelled through this
     * task.
     */
    @Override
    public boolean isPaused()
    {
        return false;
    }

    @Override
    public boolean isTaskCancelled()
    {
        return false;
    }

    @Override
    public void cancelTask(String errMsg)
    {

    }

    /**
     * Tags are dropped here and in the other overloads; only the message is logged.
     */
    @Override
    public void updateProgress(String msg)
    {
        appendDrMsg(msg);
    }

    @Override
    public void updateProgress(String progressTag, String msg)
    {
        appendDrMsg(msg);
    }

    @Override
    public void updateProgress(String progressTag, String msg, String extraTag)
    {
        appendDrMsg(msg);
    }

    private void appendDrMsg(String msg)
    {
        mDrBuffer.append(msg+ "\n");
    }
}
