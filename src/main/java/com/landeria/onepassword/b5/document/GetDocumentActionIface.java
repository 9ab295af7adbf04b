/*
 * Callback contract for DecryptFileTask and GetDocumentTask: it supplies the context for paths and
 * strings and receives the start, progress, success and error events, plus the account sync
 * cancellation that GetDocumentTask forwards.
 */
package com.landeria.onepassword.b5.document;

import android.content.Context;

public interface GetDocumentActionIface {
    Context getContext();
    void onStartGettingFile(String msg);
    void onCancelB5Sync(String acctUuid);

    void onGotFileSuccess();
    void onGotFileError(String errorMsg);

    void updateProgress(String... msg);
}
