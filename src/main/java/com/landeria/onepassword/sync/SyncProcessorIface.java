package com.landeria.onepassword.sync;

/**
 * Handles all forms of synchronization
 *
 */
public interface SyncProcessorIface {
    /**
     * Performs the synchronization for the keychain at the given path
     *
     * @param keychainPath      Path for the Keychain in local file system, or Dropbox location
     * @return                  SyncResult with exit status and message
     */
    SyncResult performSync(String keychainPath) throws Exception;

    /**
     * Synchronizes a new master password and hint.
     *
     * @param filePath          Path for Keychain
     * @return                  SyncResult with exit status and message
     */
    SyncResult performSyncPwd(String filePath, String newMasterPwd, String newHint) throws Exception;
}
