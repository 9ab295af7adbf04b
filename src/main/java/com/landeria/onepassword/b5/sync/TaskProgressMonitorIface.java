package com.landeria.onepassword.b5.sync;

//interface to coordinate progress of the task with the updates to the UI
public interface TaskProgressMonitorIface {

    /**
     * The overloads take the same group name, with an optional progress message and an optional
     * error message.
     */
    void updateProgress(final String progressGroupName);

    void updateProgress(final String progressGroupName, final String progressMsg);

    void updateProgress(final String progressGroupName, final String progressMsg, final String errorMsg);

    void cancelTask(final String progressGroupName);

    void setPaused(boolean isPaused);

    boolean isPaused();

    void putTaskToSleep();

    boolean isTaskCancelled();

}
