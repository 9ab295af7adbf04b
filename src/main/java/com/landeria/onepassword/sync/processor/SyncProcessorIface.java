/*
 * Declares the two sync entry points, regular sync and master-password sync, each returning a
 * SyncResult.
 */
package com.landeria.onepassword.sync.processor;

import com.landeria.onepassword.sync.result.SyncResult;

public interface SyncProcessorIface {

    public SyncResult performSync(String keychainPath) throws Exception;

    public SyncResult performSyncPwd(String keychainPath, String masterPwd, String masterPwdHint) throws Exception;

}
