/*
 * Adds master password lookup, a start notice and a result refresh to the basic sync callbacks.
 */
package com.landeria.onepassword.sync.action;

public interface SyncActionIface extends SyncActionAbsIface {

    String              getMasterPwd();
    void                refreshResultSet();
    void                onStartSync();
    
}
