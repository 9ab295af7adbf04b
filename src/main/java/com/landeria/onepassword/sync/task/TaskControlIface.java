/*
 * Lets a task get a Context, report progress messages, say whether it syncs, and look up string
 * arrays.
 */
package com.landeria.onepassword.sync.task;

import android.content.Context;

public interface TaskControlIface {
    Context getContext();

    void updateProgress(String[] messages);

    boolean isSyncTask();

    String[] getStringArr(int id, String[] formatArgs);
}
