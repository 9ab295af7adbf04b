/*
 * Describes an item that carries attached-file metadata. The FileAttributes are parsed lazily from
 * the "documentAttributes" key of mSecureContent. When valid, they are written back into the
 * secure-content JSON that the superclass builds. getDocumentAttributes parses them on first use,
 * while useAPI2 and getDocumentId read the field directly and need it filled beforehand.
 */
package com.landeria.onepassword.item;

import android.content.Context;
import android.text.TextUtils;

import com.landeria.onepassword.b5.files.FileAttributes;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * an B5 synced item is just like any other item but with documentAttributes
 */
public class DocumentB5 extends GenericItem {
    private FileAttributes mFileAttributes;

    /**
     * The key is stored only when attributes already exist, so this should follow
     * getDocumentAttributes or fillDocumentAttributes.
     */
    public void setSigningKey(JSONObject privateFileKeyJson) {
        if (mFileAttributes != null) {
            mFileAttributes.putSigningKey(privateFileKeyJson);
        }
    }

    public FileAttributes getDocumentAttributes() {
        // If the content has no attributes, the field stays null and every call parses again.
        if(mFileAttributes == null) {
            fillDocumentAttributes();
        }
        return mFileAttributes;
    }

    @Override
    protected JSONObject getSecureContentJSonB5(Context context) throws AppInternalError {
        JSONObject contentJson = super.getSecureContentJSonB5(context);
        // Only valid attributes are added; if put fails, the error is logged and the superclass
        // JSON is returned without them.
        if (mFileAttributes != null && mFileAttributes.isValid()) {
            try {
                contentJson.put("documentAttributes", mFileAttributes);
            } catch (JSONException e) {
                LogUtils.logB5Msg("DocumentB5:getSecureContentJSonB5: cannot add doc attrs:" + Utils.getExceptionName(e));
            }
        }

        return contentJson;
    }

    public boolean hasValidDocAttrs() {
        return mFileAttributes != null && mFileAttributes.isValid();
    }

    /**
     * Dereferences mFileAttributes directly, so the attributes must be filled first, as checked by
     * hasValidDocAttrs.
     */
    public boolean useAPI2() {
        return mFileAttributes.usesFilesApi2();
    }

    public String getDocumentId() {
        return mFileAttributes.getDocumentId();
    }

    public void fillDocumentAttributes() {

        // Empty content, a missing key or a parse error each leave any previous mFileAttributes
        // unchanged; only the parse error is logged.
        if (!TextUtils.isEmpty(mSecureContent)) {
            try {
                JSONObject secureContent = new JSONObject(mSecureContent);

                if (!secureContent.has("documentAttributes")) {
                    return;
                }

                // The nested object is serialized back to a string for the FileAttributes
                // constructor, which gets null as its second argument.
                mFileAttributes = new FileAttributes(secureContent.getJSONObject("documentAttributes").toString(), null);
            } catch (JSONException jse) {
                LogUtils.logB5Msg("fillDocumentAttributes: got error: " + Utils.getExceptionName(jse));
            }
        }
    }
}
