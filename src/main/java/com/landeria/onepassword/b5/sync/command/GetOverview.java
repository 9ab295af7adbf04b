/*
 * Fetches the account overview with a GET and turns the decrypted reply into an AccountOverview
 * keyed by the session's account and user uuids. The top-level notifier and four version numbers
 * are required. Billing, user permissions, per-vault versions and hasPackages are optional and
 * take defaults when absent. printInfo and getAcctOverview read the result, which stays null until
 * parseResponse gets past the AccountOverview construction.
 */
package com.landeria.onepassword.b5.sync.command;

import android.content.Context;

import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.dataobj.AccountBilling;
import com.landeria.onepassword.b5.dataobj.UserOverview;
import com.landeria.onepassword.b5.sync.B5Session;
import com.landeria.onepassword.b5.sync.obj.AccountOverview;
import com.landeria.onepassword.b5.sync.obj.VaultOverview;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetOverview extends B5Command {

    AccountOverview mAccountOverview;

    public GetOverview(final Context context, final String serverUrl, B5Session b5Session) {
        super(context, serverUrl, b5Session);
        mCommandName = "OVERVIEW";

        mRequestType = Enumerations.HttpRequestTypesEnum.GET;

        LogUtils.logB5Msg("===" + mCommandName + "===");
    }

    @Override
    protected String getUrlPath() {
        return "/api/v1/overview";
    }

    @Override
    public void parseResponse(final JSONObject response) throws B5EncryptionException, B5CommandException {
        super.parseResponse(response);
        try {
            JSONObject rawResponse = new JSONObject(mDecryptedResponse);
            // notifier is checked up front to give its own message; the four versions below use
            // getInt, so a missing or non-numeric one instead lands in the generic cannot-parse
            // error.
            if (!rawResponse.has("notifier")) {
                throw new B5CommandException(mServerStatus, mServerErrorCode
                        , "ERROR [" + mCommandName + "] notifier missing");
            }

            mAccountOverview = new AccountOverview(mB5Session.getAccountUuid(), mB5Session.getUserUuid()
                    , rawResponse.getString("notifier")
                    , rawResponse.getInt("accountVersion")
                    , rawResponse.getInt("templateVersion")
                    , rawResponse.getInt("userVersion")
                    , rawResponse.getInt("keysetVersion")
                    , rawResponse.optBoolean("supportsItemUsage"));

            if (rawResponse.has("billingOverview")) {
                AccountBilling accountBilling = new AccountBilling();
                JSONObject bilingJson = rawResponse.getJSONObject("billingOverview");

                // Missing billing fields fall back to the opt defaults: an empty status string and
                // 0 for capacity, used storage and freeze time.
                accountBilling.mStatus = bilingJson.optString("status");
                accountBilling.mStorageCapacity = bilingJson.optLong("storageCapacity");
                accountBilling.mStorageUsed = bilingJson.optLong("storageUsed");
                accountBilling.mAccountWillFreezeAt = bilingJson.optLong("accountWillFreezeAt");
                mAccountOverview.addBillingOverview(accountBilling);
            }

            if (rawResponse.has("userOverview")) {
                UserOverview userOverview = new UserOverview();
                JSONObject userOverviewJson = rawResponse.getJSONObject("userOverview");
                // Absent permissions read as 0.
                userOverview.mAccountPermissions = userOverviewJson.optLong("permissions");
                mAccountOverview.addUserOverview(userOverview);
            }

            JSONArray vaultOverviewJsonArr = rawResponse.optJSONArray("vaults");
            VaultOverview vaultOverview;
            // Each vault entry is lenient, unlike the top-level versions: a missing uuid gives an
            // empty string and a missing version gives 0. A missing or empty vaults array adds no
            // vault overviews.
            if (vaultOverviewJsonArr != null && vaultOverviewJsonArr.length() > 0) {
                for (int v = 0; v < vaultOverviewJsonArr.length(); ++v) {
                    JSONObject vaultJson = vaultOverviewJsonArr.getJSONObject(v);
                    vaultOverview = new VaultOverview(vaultJson.optString("uuid")
                            , vaultJson.optInt("attrVersion")
                            , vaultJson.optInt("contentVersion")
                            , vaultJson.optInt("accessVersion")
                            );
                    mAccountOverview.addVaultOverview(vaultOverview);
                }
            }

            // optBoolean makes an absent hasPackages false.
            mAccountOverview.mHasPackages = rawResponse.optBoolean("hasPackages");

        } catch (JSONException e) {
            throw new B5CommandException(mServerStatus, mServerErrorCode
                    , "ERROR [" + mCommandName + "] cannot parse response");
        }
    }

    @Override
    public String printInfo() {
        // A failed command prints the base class's info; a successful one prints the overview's
        // own data.
        if (hasError()) {
            return super.printInfo();
        } else return mAccountOverview.printData();
    }

    public AccountOverview getAcctOverview() {
        return mAccountOverview;
    }
}
