package com.landeria.onepassword.sync;

import com.landeria.onepassword.support.CommonConstants;

/**
 * Class represents custom exception which ehnahces standard one
 * by ability to deal with localized error messages
 */
public class SyncException extends Exception {

    /**
     * Fixed so serialized instances stay compatible. Changing it breaks reading earlier serialized
     * ones.
     */
    private static final long serialVersionUID = -2507311680419085062L;

    /**
     * Null unless set by the two- or three-argument constructor. getLocalizedMessage then falls
     * back to the detail message.
     */
    private String mLocalizedMessage;
    /**
     * Null unless the three-argument constructor was used, so callers must handle a missing error
     * type.
     */
    private CommonConstants.SyncErrorEnum mSyncErrorEnum;

    /**
     * Initialize class instance with empty error mLocalizedMessage
     */
    public SyncException() {
        super();
    }

    /**
     * Initialize class instance with the specified detail message.
     * 
     * @param detailMessage
     *            the detail message for this {@code Throwable}. It may be
     *            translated and displayed to the user who caused this {@code Throwable} to be thrown.
     */
    public SyncException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Initialize class instance with the specified mLocalizedMessage and detail message.
     * 
     * @param localizedMessage
     *            the localized detail message for this {@code Throwable}. It may be
     *            translated and displayed to the user who caused this {@code Throwable} to be thrown.
     * @param detailMessage
     *            the detail message for this {@code Throwable}. It may be used
     *            in technical error messages as text for developers
     */
    public SyncException(String localizedMessage, String detailMessage) {
        // The detail message goes to Throwable. getMessage returns it, while getLocalizedMessage
        // returns localizedMessage.
        super(detailMessage);
        mLocalizedMessage = localizedMessage;
    }

    /**
     * Initialize class instance with the specified mLocalizedMessage and detail message and enum
     * 
     * @param localizedMessage
     *            the localized detail message for this {@code Throwable}. It may be
     *            translated and displayed to the user who caused this {@code Throwable} to be thrown.
     * @param detailMessage
     *            the detail message for this {@code Throwable}. It may be used
     *            in technical error messages as text for developers
     * @param syncErrorEnum
     *            instance syncErrorEnum which describes type of error which occurred during sync
     *            
     */
    public SyncException(String localizedMessage, String detailMessage, CommonConstants.SyncErrorEnum syncErrorEnum) {
        this(localizedMessage, detailMessage);
        mSyncErrorEnum = syncErrorEnum;
    }

    /**
     * Retrieves mLocalizedMessage string. If mLocalizedMessage was null 
     * default message will be returned 
     * @see Throwable#getLocalizedMessage
     * @return Localized message 
     */
    @Override
    public String getLocalizedMessage() {
        // With no localized message, e.g. new SyncException("x"), both getMessage and this return
        // "x".
        return mLocalizedMessage == null ? getMessage() : mLocalizedMessage;
    }

    /**
     * Retrieves instance of {@link CommonConstants.SyncErrorEnum} which describes type of error
     * 
     * @return Enum which represents type of error which occurred during sync
     */
    public CommonConstants.SyncErrorEnum getSyncErrorEnum() {
        return mSyncErrorEnum;
    }
}
