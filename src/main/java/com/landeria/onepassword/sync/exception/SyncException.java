/*
 * Checked sync exception that can carry a separate user-facing message and a sync error category,
 * besides the usual message.
 */
package com.landeria.onepassword.sync.exception;

import com.landeria.onepassword.enums.Enumerations;

public class SyncException extends Exception {
	
    /**
     * Stays null unless one of the two-argument or three-argument constructors sets it.
     */
    private String mLocalizedMessage;

	public SyncException( ) {
		super();
	}

    public SyncException( String msg ) {
        super( msg );
    }

    public SyncException( String localizedMessage, String msg ) {
        super( msg );
        mLocalizedMessage = localizedMessage;
    }

    /**
     * Only this constructor sets the error category, so getSyncErrorEnum returns null for
     * exceptions built any other way.
     */
    public SyncException( String localizedMessage, String msg, Enumerations.SyncErrorEnum syncErrorEnum ) {
		this( localizedMessage, msg);
		mSyncErrorEnum = syncErrorEnum;
	}

	private static final long serialVersionUID = -2507311680419085062L;
    private Enumerations.SyncErrorEnum mSyncErrorEnum;
    
    /**
     * Prefers the stored user-facing text and falls back to the plain message when none was given.
     */
    @Override
    public String getLocalizedMessage(){
        String localizedMessage = mLocalizedMessage;
        if(localizedMessage == null){
            localizedMessage = getMessage();
        }

        return localizedMessage;
    }

	public Enumerations.SyncErrorEnum getSyncErrorEnum( ){ return mSyncErrorEnum; }
}
