/*
 * Downloads the compromised-sites file from the URL in the input data and processes it when the
 * download returns true. Each run gathers timestamped messages in a buffer and saves them to the
 * app log at the end.
 */
package com.landeria.onepassword.watchtower.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.landeria.onepassword.support.LogUtils
import com.landeria.onepassword.support.Utils
import com.landeria.onepassword.watchtower.WatchtowerHelper

class WatchtowerDownloadWorker (context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    private val mDRMsg = StringBuffer()

    override fun doWork(): Result {
        // This is the key createWorkRequest uses to store the URL.
        val downloadUrl = inputData.getString("com.google.android.gms.extras.uri")
        val msg = "####### Compromised Sites file download worker started #######"
        LogUtils.logWtMsg(msg)
        Utils.addDrMsgWithTimestamp(msg, mDRMsg)
        var result: Result? = null
        try {
            if (WatchtowerHelper.downloadWatchtowerDefinitions(applicationContext, downloadUrl)) {
                WatchtowerHelper.processCompromisedSitesFile(applicationContext)
            }

            // Reports success even when the download returns false; only an Exception leads to
            // retry.
            result = Result.success()
        } catch (e: Exception) {
            val errorMsg = "Compromised Sites file download worker failed: ${Utils.getStacktraceString(e)}"
            LogUtils.logWtMsg(errorMsg)
            Utils.addDrMsgWithTimestamp(errorMsg, mDRMsg)

            // Retry on every failure.
            result = Result.retry()
        } finally {
            // Runs before the return, so the buffer is saved whether the run succeeds or fails.
            finishJob(result)
        }

        return result!!
    }

    private fun finishJob(result: Result?) {
        val msg = "####### Compromised Sites file download worker finished. Result: $result #######"
        LogUtils.logWtMsg(msg)
        Utils.addDrMsgWithTimestamp(msg, mDRMsg)
        Utils.saveAppLogToFile(applicationContext, mDRMsg.toString())
    }
}
