/*
 * Callback contract used by CreateDocumentTask, which reads the context, record manager and target
 * vault from it and reports the start, progress, success or failure of creating a document.
 */
package com.landeria.onepassword.b5.document;

import android.content.Context;

import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.mgr.RecordMgrB5;

public interface CreateDocumentActionIface {
    Context getContext();

    RecordMgrB5 getRecordMgrB5();
    VaultB5 getVaultB5();

    void onStartCreatingDocument(String msg);
    void onCreatingDocumentSuccess(String item, String status);
    void onCreatingDocumentError(String errorMsg);

    /**
     * Receives the array published by the task: a log text followed by a timestamped display text,
     * and either of them may be null.
     */
    void updateProgress(String... msg);
}
