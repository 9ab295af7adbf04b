/*
 * Immutable outcome of a migration action: a status value plus an optional closing message.
 */
package com.landeria.onepassword.sync.migration;

import com.landeria.onepassword.enums.Enumerations;

public class MigrationActionResult {

    public MigrationActionResult(Enumerations.SyncStatusEnum actionStatus, String finalMsg) {
        mFinalMsg = finalMsg;
        mActionStatus = actionStatus;
    }

    /**
     * Leaves the closing message null.
     */
    public MigrationActionResult(Enumerations.SyncStatusEnum actionStatus) {
        this(actionStatus, null ) ;
    }

    public Enumerations.SyncStatusEnum getActionStatus() {
        return mActionStatus;
    }

    /**
     * Package-private, so only classes in the migration package read the closing message.
     */
    String getFinalMsg() { return mFinalMsg; }

    private String mFinalMsg;
    private Enumerations.SyncStatusEnum mActionStatus;
}
