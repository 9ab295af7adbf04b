/*
 * Asks the server which groups must or may be attached when a vault is created. It records the
 * admin-groups-by-default flag and two lists of group uuids from the decrypted response. The
 * results are read through the getters after execution. An absent flag reads as false, and absent
 * arrays leave the lists empty.
 */
package com.landeria.onepassword.b5.sync.command;

import android.content.Context;

import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCreateVaultPreflight extends B5Command {

    private boolean mEnableAdminGroupsByDefault;
    /**
     * Both lists start empty and are only appended to, never cleared. Parsing a second response on
     * the same instance would add its uuids after the first set.
     */
    private List<String> mMandatoryGroupUuids = new ArrayList<>();
    private List<String> mAdminGroupUuids = new ArrayList<>();

    public GetCreateVaultPreflight(Context context, String b5Server, B5Session session) {
        super(context, b5Server, session);
        mCommandName = "VAULT_PREFLIGHT";
        mRequestType = Enumerations.HttpRequestTypesEnum.GET;

        LogUtils.logB5Msg("===" + mCommandName + "===");
    }

    @Override
    public void parseResponse(JSONObject response) throws B5EncryptionException, B5CommandException {
        super.parseResponse(response);
        try {
            JSONObject obj = new JSONObject(mDecryptedResponse);
            // optBoolean returns false when the key is missing or is not a boolean.
            mEnableAdminGroupsByDefault = obj.optBoolean("enableAdminGroupsByDefault");

            // A missing or non-array value gives null, and together with the length check it skips
            // the loop.
            JSONArray adminGroups = obj.optJSONArray("adminGroupUuids");
            if (adminGroups != null && adminGroups.length() > 0) {
                for (int i = 0; i < adminGroups.length(); i++) {
                    // An element that getString cannot return aborts the parse with the generic
                    // error. Uuids already added stay in the list.
                    String adminGroupUuid = adminGroups.getString(i);
                    mAdminGroupUuids.add(adminGroupUuid);
                }
            }

            JSONArray mandatoryGroups = obj.optJSONArray("mandatoryGroupUuids");
            if (mandatoryGroups != null && mandatoryGroups.length() > 0) {
                for (int i = 0; i < mandatoryGroups.length(); i++) {
                    String mandatoryGroupUuid = mandatoryGroups.getString(i);
                    mMandatoryGroupUuids.add(mandatoryGroupUuid);
                }
            }

        } catch (JSONException e) {
            throw new B5CommandException(mServerStatus, mServerErrorCode, "ERROR [" + mCommandName + "] cannot parse response");
        }
    }

    @Override
    protected String getUrlPath() {
        return "/api/v1/vault/preflight/create";
    }

    public boolean isEnableAdminGroupsByDefault() {
        return mEnableAdminGroupsByDefault;
    }

    /**
     * The live list is returned, so changes by the caller affect this command's state.
     */
    public List<String> getMandatoryGroupUuids() {
        return mMandatoryGroupUuids;
    }

    public List<String> getAdminGroupUuids() {
        return mAdminGroupUuids;
    }
}
