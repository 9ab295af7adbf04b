/*
 * Loads the item templates with a GET and replaces the account's template list with the ones in
 * the decrypted reply, adopting the reply's version only when the account has none yet.
 */
package com.landeria.onepassword.b5.sync.command;

import android.content.Context;

import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.Template;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTemplates extends B5Command {

    private Account mAccount;

    public GetTemplates(final Context context, final String serverUrl, final Account account, B5Session b5Session) {
        super(context, serverUrl, b5Session);

        mCommandName = "TEMPLATES";
        mRequestType = Enumerations.HttpRequestTypesEnum.GET;

        mAccount = account;
    }

    @Override
    public void parseResponse(final JSONObject response) throws B5EncryptionException, B5CommandException {
        LogUtils.logB5Msg("\n=======DECRYPTED TEMPLATES======\n");

        super.parseResponse(response);

        Template tplAttr;

        try {
            JSONObject rawResponse = new JSONObject(mDecryptedResponse);
            // templates is required: without it getJSONArray throws and the account's templates
            // stay untouched.
            JSONArray templateAttrsArr = rawResponse.getJSONArray("templates");
            // A version of 0 is taken as unset. A nonzero version the account already holds is
            // kept even if the reply's differs, and a missing version key leaves 0.
            if (mAccount.mTemplateVersion == 0) {
                mAccount.mTemplateVersion = rawResponse.optInt("version");
            }
            // An empty array keeps the existing templates. Otherwise they are wiped first, so
            // after success the account holds exactly this reply's templates, and a Template that
            // fails to build leaves only those added before it.
            if (templateAttrsArr.length() > 0) {
                mAccount.wipeOutTemplates();

                for (int v = 0; v < templateAttrsArr.length(); ++v) {
                    tplAttr = new Template(templateAttrsArr.getJSONObject(v), mContext);
                    mAccount.addTemplate(tplAttr);
                }
            }
        } catch (JSONException | AppInternalError e) {
            throw new B5CommandException(mServerStatus, mServerErrorCode
                    , getCommandName() + " ERROR " + Utils.getExceptionName(e) + " getting template attrs"
            );
        }
    }

    @Override
    protected String getUrlPath() {
        return "/api/v2/templates";
    }
}
