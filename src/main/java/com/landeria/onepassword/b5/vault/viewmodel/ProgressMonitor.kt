package com.landeria.onepassword.b5.vault.viewmodel

import com.landeria.onepassword.b5.sync.TaskProgressMonitorIface

/**
 * A progress monitor that ignores all progress updates (the commands pass null for a message they leave out).
 */
class ProgressMonitor : TaskProgressMonitorIface {

    /**
     * Never paused or cancelled, so a task runs to the end. Sleep, progress and cancel calls are
     * dropped.
     */
    override fun isPaused(): Boolean {
        return false
    }

    override fun isTaskCancelled(): Boolean {
        return false
    }

    override fun putTaskToSleep() {
    }

    override fun updateProgress(drMsg: String?) {
    }

    override fun updateProgress(feedbackMsg: String?, drMsg: String?) {
    }

    override fun updateProgress(userMsg: String?, drMsg: String?, debugMsg: String?) {
    }

    override fun setPaused(isPaused: Boolean) {
    }

    override fun cancelTask(acctUuid: String) {
    }

}
