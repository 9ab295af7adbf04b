package com.landeria.onepassword.sync;

/**
 * Class represents callback interface for sync operation
 */
public interface SyncActionIface extends SyncActionAbsIface {
    /**
     * Called when sync operation starts
     */
    void onStartSync();
    
    /**
     * Retrieves currently used master password 
     * @return 1PW master password as a String
     */
    String getMasterPwd();

    /**
     * Called to refresh grid with last (updated) items if needed
     */
    void refreshResultSet();
}
