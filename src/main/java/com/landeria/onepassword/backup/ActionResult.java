/*
 * Carries an action's outcome: a status from the nested enum, an optional final message, and a
 * folder name that code in the same package sets after construction.
 */
package com.landeria.onepassword.backup;

public class ActionResult {
    private ACTION_STATUS mActionStatus;
    private String mFinalMsg;
    private String mBackupFolderName;


    /**
     * Result with a status only; the final message stays null.
     */
    public ActionResult(ACTION_STATUS status) {
        this(status, null);
    }


    public ActionResult(ACTION_STATUS status, String finalMsg) {
        mFinalMsg = finalMsg;
        mActionStatus = status;
    }


    ACTION_STATUS getActionStatus() {
        return mActionStatus;
    }


    public String getBackupFolderName() {
        return mBackupFolderName;
    }


    String getFinalMsg() {
        return mFinalMsg;
    }


    void setBackupFolderName(String folderName){
        mBackupFolderName = folderName;
    }


    public enum ACTION_STATUS {
        SUCCESS
        , FAILED
        , CANNOT_WRITE_EXTERNAL_STORAGE
    }
}
