/*
 * Holds the result of encrypting a stream: the encrypted and original byte counts, the integrity
 * hash and a process log text. CreateDocumentTask copies these values into the new document's
 * attributes and log.
 */
package com.landeria.onepassword.b5.document;

import org.jose4j.base64url.Base64Url;

public class EncryptedFileData {
    private long mEncrytedFileSize;
    private long mOriginalFileSize;
    private String mIntegrityHash = null;
    private String mProcessMsg;

    public EncryptedFileData(long enctFileSize, long decrFileSize, byte[] hash, String processMsg) {
        mEncrytedFileSize = enctFileSize;
        mOriginalFileSize = decrFileSize;
        // Stores the hash as base64url text, the same encoding that GetDocumentTask.verifyDigest
        // decodes before it compares bytes.
        mIntegrityHash = Base64Url.encode(hash);
        mProcessMsg = processMsg;
    }

    public String getIntegrityHash() {
        return mIntegrityHash;
    }

    public long getEncryptedFileSize() {
        return mEncrytedFileSize;
    }

    public long getOriginalFileSize() {
        return mOriginalFileSize;
    }

    public String getProcessMsg() {
        return mProcessMsg;
    }
}
