package com.landeria.onepassword.watchtower.worker

import android.app.job.JobScheduler
import android.content.Context
import android.os.AsyncTask
import androidx.annotation.VisibleForTesting
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.landeria.onepassword.R
import com.landeria.onepassword.app.OnePassApp
import com.landeria.onepassword.mgr.MyPreferencesMgr
import com.landeria.onepassword.support.LogUtils
import com.landeria.onepassword.support.Utils
import com.landeria.onepassword.watchtower.WatchtowerHelper
import java.util.concurrent.TimeUnit

object WatchtowerWorkManager {
    private const val WATCHTOWER_JOB_ID = 1000
    private const val WATCHTOWER_WORKER_NAME = "WT_WORKER"
    const val WATCHTOWER_WORKER_INTERVAL = 1L
    val WATCHTOWER_WORKER_TIME_UNIT = TimeUnit.DAYS

    /**
     * Decides whether to create worker for downloading Compromised Sites file, or to kill it if it already exists.
     *
     * @param context  the context
     * @param isActive  a flag on whether or not we want to turn on WT
     */
    fun check(context: Context, isActive: Boolean) {
        // First check if the old JobService is running and kill it if needed
        val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // The legacy JobScheduler job shares this ID, so it is cancelled to prevent two schedulers
        // downloading the same file.
        if (isOldJobServiceOn(jobScheduler))
            jobScheduler.cancel(WATCHTOWER_JOB_ID)

        // Figure out what will be the URL of the Compromised Sites file
        var downloadUrl: String = context.resources.getString(R.string.wt_db_download_url)
        // QA state replaces the production URL for both the immediate download and the periodic
        // download.
        if (OnePassApp.isWtQaState()) {
            LogUtils.logWtMsg("Using test URL")
            downloadUrl = context.resources.getString(R.string.wt_db_test_url)
        }

        if (isActive) {
            var pr: PeriodicWorkRequest

            // First time installation. We need to download Compromised Sites file immediately
            if (MyPreferencesMgr.getWatchtowerFileLastModified(context) == 0L) {
                LogUtils.logWtMsg("No Compromised Sites file, download immediately")
                var finalDownloadUrl = downloadUrl
                AsyncTask.execute {
                    try {
                        if (WatchtowerHelper.downloadWatchtowerDefinitions(context, finalDownloadUrl))
                            WatchtowerHelper.processCompromisedSitesFile(context)
                    } catch (e: Exception) {
                        val msg = "Compromised Sites file download failed: ${Utils.getStacktraceString(e)}"
                        LogUtils.logWtMsg(msg)
                        Utils.addDrMsgWithTimestamp(msg, StringBuffer(msg))
                    }
                }
            } else AsyncTask.execute { WatchtowerHelper.processCompromisedSitesFile(context) }

            // Create worker to make periodic requests to download Compromised Sites file
            pr = createWorkRequest(downloadUrl)
            // With KEEP an existing worker stays as it is, so a URL change, such as entering or
            // leaving QA state, takes effect only after the work is cancelled.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(WATCHTOWER_WORKER_NAME, ExistingPeriodicWorkPolicy.KEEP, pr)

        } else {
            // Kill WT data from the db
            WatchtowerHelper.clearCompromisedItems(context)
            // Cancel worker if it exists
            WorkManager.getInstance(context).cancelUniqueWork(WATCHTOWER_WORKER_NAME)
        }

    }

    // Check if the old JobService is still scheduled
    private fun isOldJobServiceOn(jobScheduler: JobScheduler): Boolean {
        for (jobInfo in jobScheduler.allPendingJobs) {
            if (jobInfo.id == WATCHTOWER_JOB_ID)
                return true
        }

        return false
    }

    /**
     * Creates request that is used by WorkManager
     *
     * @param downloadUrl  where Compromised Sites definition file lies on the server
     * @return  WorkRequest
     */
    @VisibleForTesting
    fun createWorkRequest(downloadUrl: String): PeriodicWorkRequest {
        // Here you set the current parameters of the Work
        // In our case it's just the download URL
        val inputData: Data = workDataOf("com.google.android.gms.extras.uri" to downloadUrl)

        // Describe the constraints for WT work request.
        // In our case we just need to have working internet connection
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Create a PeriodicWorkRequest - request that represents the execution of the defined worker in the defined intervals
        return PeriodicWorkRequestBuilder<WatchtowerDownloadWorker>(WATCHTOWER_WORKER_INTERVAL, WATCHTOWER_WORKER_TIME_UNIT)
            .setInputData(inputData)
            .setConstraints(constraints)
            .build()
    }
}
