/*
 * One record entry from a sync manifest: a UUID with its last-edited and transaction timestamps
 * and a trashed flag, which the three-argument constructor sets to false.
 */
package com.landeria.onepassword.wifi.command;

public class CommunicationToken {
    
    public CommunicationToken (String uuid, long updatedTimestamp, long txTimestamp) {
        this(uuid, updatedTimestamp, txTimestamp, false);
    }
    public CommunicationToken (String uuid, long updatedTimestamp, long txTimestamp, boolean isTrashed) {
        mUuid = uuid;
        mUpdatedTimestamp = updatedTimestamp;
        mTxTimestamp = txTimestamp;
        mIsTrashed = isTrashed;
    }
    public String mUuid;
    public long mUpdatedTimestamp;
    public long mTxTimestamp;
    public boolean mIsTrashed;
}
