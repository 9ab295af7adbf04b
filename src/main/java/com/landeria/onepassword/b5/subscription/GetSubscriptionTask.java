/*
 * Asks the server for an account's subscription id and token on a background thread, using the
 * sync session already registered for that account. doInBackground runs the GetSubscription
 * command with this task as its progress monitor, so every updateProgress message, plus any
 * exception trace, lands in one text buffer. onPostExecute then runs on the main thread: it saves
 * that buffer to the sync log and passes status, id and token to the listener, if one is still
 * reachable. Context and listener are held weakly, so the task does not keep them alive. The pause
 * and cancel hooks do nothing.
 */
package com.landeria.onepassword.b5.subscription;

import android.content.Context;
import android.os.AsyncTask;

import com.landeria.onepassword.b5.collection.B5SessionCollection;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.b5.sync.TaskProgressMonitorIface;
import com.landeria.onepassword.b5.sync.command.GetSubscription;
import com.landeria.onepassword.support.Utils;

import java.lang.ref.WeakReference;

public class GetSubscriptionTask extends AsyncTask<Void, Void, Integer> implements TaskProgressMonitorIface
{
    public interface OnGetFinishedListener
    {
        void onGetSubscriptionFinished(int status, String subscriptionId, String subscriptionToken);
    }

    private Account mAccount;
    /**
     * Log text for one run: created at the start of doInBackground and read in onPostExecute.
     */
    private StringBuffer mDrBuffer;
    private WeakReference<OnGetFinishedListener> mHandlerRef;
    private WeakReference<Context> mContextRef;
    /**
     * Set only once the command has finished executing; if it throws first, both stay null and
     * reach the listener as null.
     */
    private String mSubscriptionID;
    private String mSubscriptionToken;

    public GetSubscriptionTask(Context context, Account account)
    {
        mContextRef = new WeakReference<Context>(context);
        mAccount = account;
    }

    /**
     * Held weakly, so the caller must keep its own reference, or the callback is skipped without
     * notice.
     */
    public void setCompletionHandler(OnGetFinishedListener handler)
    {
        mHandlerRef = new WeakReference<OnGetFinishedListener>(handler);
    }

    @Override
    protected Integer doInBackground(Void... params)
    {
        // The session is looked up by account id, not created, unlike PostSubscriptionTask, which
        // builds and authenticates a fresh one.
        B5Session syncSession = B5SessionCollection.getSyncSession(mAccount.mId);
        Integer serverStatus = 0;
        GetSubscription cmd = new GetSubscription(mContextRef.get(), mAccount.mServer, syncSession);
        // Must exist before execute, because execute reports back through updateProgress, which
        // appends here.
        mDrBuffer = new StringBuffer();

        try
        {
            cmd.execute(this);
            serverStatus = cmd.getServerStatus();

            mSubscriptionID = cmd.getSubscriptionId();
            mSubscriptionToken = cmd.getSubscriptionToken();

        }
        catch (Exception e)
        {
            mDrBuffer.append(Utils.getStacktraceString(e)+ "\n");
            // Any exception becomes status 0, with its trace kept in the log.
            serverStatus = 0;
        }

        return serverStatus;
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        final Context context = mContextRef.get();

        // The log is written on failure as well as on success.
        Utils.saveSyncLogToFile(context, mDrBuffer.toString());

        if (mHandlerRef != null)
        {
            final OnGetFinishedListener handler = mHandlerRef.get();
            if (handler != null)
            {
                handler.onGetSubscriptionFinished(result, mSubscriptionID, mSubscriptionToken);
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
     * Always false, so the command never sees a pause or cancel request.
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
     * All three overloads drop the tags and log only the message text.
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
