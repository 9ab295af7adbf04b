/*
 * Callback that reports a running task's progress as an integer percent.
 */
package com.landeria.onepassword.b5.utils;

public interface ProcessProgressIface {
    public void onProgressUpdate(int percent);
}
