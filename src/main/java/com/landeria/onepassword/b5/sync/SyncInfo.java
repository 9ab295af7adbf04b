/*
 * Pairs a short message for the user with a more detailed one in a serializable value object.
 */
package com.landeria.onepassword.b5.sync;

import java.io.Serializable;

public class SyncInfo implements Serializable {
	private static final long serialVersionUID = 8691833588451964719L;
	public String mUserMsg;
    public String mDetailedMsg;

    public SyncInfo(String userMsg, String detailedMsg) {
        this.mUserMsg = userMsg;
        this.mDetailedMsg = detailedMsg;
    }
}
