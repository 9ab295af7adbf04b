/*
 * Callbacks a document download uses to obtain a Context, pass on progress text, and report
 * cancellation, start, failure or success.
 */
package com.landeria.onepassword.b5.sync;

import android.content.Context;

public interface GetDocumentActionIface
{
    Context getContext();
    void updateProgress(String... values);
    void onCancelB5Sync(String accountUuid);
    void onStartGettingFile(String documentId);
    void onGotFileError(String msg);
    void onGotFileSuccess();
}
