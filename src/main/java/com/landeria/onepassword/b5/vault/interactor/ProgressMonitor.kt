/*
 * A do-nothing TaskProgressMonitorIface: every progress update, pause, sleep and cancel call is
 * ignored, and it never reports being paused or cancelled.
 */
package com.landeria.onepassword.b5.vault.interactor

import com.landeria.onepassword.b5.sync.TaskProgressMonitorIface

class ProgressMonitor : TaskProgressMonitorIface {

    override fun updateProgress(userMsg: String?, drMsg: String?, debugMsg: String?) {
    }

    override fun updateProgress(feedbackMsg: String?, drMsg: String?) {
    }

    override fun updateProgress(drMsg: String?) {
    }

    override fun setPaused(isPaused: Boolean) {
    }

    /**
     * Fixed at false, so callers that poll for a pause or cancellation always keep running.
     */
    override fun isPaused(): Boolean = false

    override fun isTaskCancelled(): Boolean = false

    override fun putTaskToSleep()  {
    }

    override fun cancelTask(acctUuid: String?) {
    }
}
