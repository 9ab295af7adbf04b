/*
 * Builds and reads one autofill row for an item. init copies the item and vault ids and the
 * favourite flag from a GenericItemBase. It collects the distinct naked domains and app IDs from
 * the item's overview JSON into lists that are not stored as columns. It then encrypts a small
 * JSON holding the title, ainfo, first URL and item UUID into mEncryptedData. setData reverses
 * that encryption with the same key and fills the fields behind getTitle, getSubtitle and
 * getPrimaryUrl, so those getters return null until it has run, and compareTo orders by a title
 * that only setData sets.
 */
package com.landeria.onepassword.b5.autofillpreview.dataobj;

import android.text.TextUtils;

import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.core.XplatformUtils;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.support.Base64;
import com.landeria.onepassword.support.CommonConstants;
import com.landeria.onepassword.support.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents Table associated with VaultB5.X data object. To accelerate access to autofill data structures
 * content is stored in DB as shadow table.
 */
@Entity
@Table(name = "autofill_data")
public class AutofillPreviewItem implements Comparable<AutofillPreviewItem> {

    @Id
    @Column(name = "id")
    public long mId;

    /**
     * The constructor sets this to the login template UUID, and isLoginType compares against that
     * same value.
     */
    @Column(name = "category_uuid")
    public String mTypeId;

    /**
     * init stores 1 or 0 here, while isFavorite counts any positive value as favourite.
     */
    @Column(name = "fave_index")
    public int mFavIndex;

    @Column(name = "account_id")
    public long mAccountId;

    @Column(name = "vault_id")
    public long mVaultId;

    /**
     * local B5.X item ID
     */
    @Column(name = "item_id")
    public long mItemId;

    /**
     * Holds a JSON container with Base64 "data" (the ciphertext) and "ivec" (the IV) keys; init
     * writes it and setData parses it.
     */
    @Column(name = "enc_data")
    public String mEncryptedData;

    /**
     * Set by init from the source item and set again by setData from the decrypted payload.
     */
    private String mItemUuid;
    private String mTitle;
    private String mAinfo;
    private String mPrimaryUrl;
    /**
     * These lists are not columns; each stays null until addDomain/addAppId or init adds a first
     * entry, so the getters can return null.
     */
    private List<AutofillPreviewDomain> mDomainCollection;
    private List<AutofillPreviewAppId> mAppIdCollection;

    public AutofillPreviewItem() {
        mTypeId = Enumerations.TemplateTypesEnum.LOGIN.getUuid();
    }

    /**
     * Non persistent collection of web domains related to underlying data record.
     *
     * @return List of domains
     */
    public List<AutofillPreviewDomain> getDomains() {
        return mDomainCollection;
    }

    public void addDomain(AutofillPreviewDomain domain) {
        if (mDomainCollection == null) {
            mDomainCollection = new ArrayList<>();
        }

        mDomainCollection.add(domain);
    }

    public void addAppId(AutofillPreviewAppId appId) {
        if (mAppIdCollection == null) {
            mAppIdCollection = new ArrayList<>();
        }

        mAppIdCollection.add(appId);
    }

    /**
     * Non persistent collection of App ID associated with underlying data record.
     *
     * @return List of Application Identifies.
     */
    public List<AutofillPreviewAppId> getAppIds() {
        return mAppIdCollection;
    }

    /**
     * The key passed here must also be the one given to setData later. JSON and cipher exceptions
     * propagate, and the method returns this for chaining.
     */
    public AutofillPreviewItem init(GenericItemBase itemB5, SecretKey key) throws Exception {
        mItemId = itemB5.id;
        mItemUuid = itemB5.mUuId;

        // With no vault, mAccountId and mVaultId keep their earlier values, which are 0 on a new
        // object.
        VaultB5 vaultB5 = itemB5.getVaultB5();
        if (vaultB5 != null) {
            mAccountId = vaultB5.mAccountId;
            mVaultId = vaultB5.mId;
        }

        mFavIndex = itemB5.isFavorite() ? 1 : 0;

        // A missing overview is read as an empty object, so no domains or app IDs are added, and
        // the encrypted payload carries only itemUuid.
        JSONObject decryptedJsonItem = itemB5.mOverviewJson == null ? new JSONObject() : itemB5.mOverviewJson;
        String primaryUrl = null;
        if (decryptedJsonItem.has("URLs")) {
            JSONArray urlArray = decryptedJsonItem.getJSONArray("URLs");
            if (urlArray.length() > 0) {
                // The set removes duplicates: two URLs whose naked domains are equal give a single
                // domain row. Rows follow HashSet order, not URL order.
                Set<String> domains = new HashSet<>();

                for (int i = 0; i < urlArray.length(); i++) {
                    JSONObject urlObj = urlArray.getJSONObject(i);
                    if (urlObj != null && urlObj.has("u")) {
                        String url = urlObj.getString("u");
                        // Because the test is isEmpty rather than null, an empty first "u" is
                        // replaced by the next one, so the primary URL is the first non-empty one.
                        if (TextUtils.isEmpty(primaryUrl)) {
                            primaryUrl = url;
                        }

                        domains.add(XplatformUtils.INSTANCE.getNakedDomainForUrl(url));
                    }
                }

                if (!domains.isEmpty()) {
                    if (mDomainCollection == null) {
                        mDomainCollection = new ArrayList<>();
                    }

                    for (String dmnName : domains) {
                        AutofillPreviewDomain domainRow = new AutofillPreviewDomain();
                        // Empty or null domain results are not added to the list.
                        if (!TextUtils.isEmpty(dmnName)) {
                            domainRow.mWebDomain = dmnName;
                            mDomainCollection.add(domainRow);
                        }
                    }
                }
            }
        }

        // App IDs are deduplicated the same way, and entries with no "id" or an empty "id" are
        // skipped.
        if (decryptedJsonItem.has("appIds")) {
            JSONArray appIdsArray = decryptedJsonItem.getJSONArray("appIds");
            if (appIdsArray.length() > 0) {
                Set<String> appIdsSet = new HashSet<>();

                for (int i = 0; i < appIdsArray.length(); i++) {
                    JSONObject appIdJsonObj = appIdsArray.getJSONObject(i);
                    if (appIdJsonObj.has("id")) {
                        String appIdStr = appIdJsonObj.getString("id");
                        if (!TextUtils.isEmpty(appIdStr)) {
                            appIdsSet.add(appIdStr);
                        }
                    }
                }

                if (!appIdsSet.isEmpty()) {
                    for (String appIdStr : appIdsSet) {
                        AutofillPreviewAppId appIdObj = new AutofillPreviewAppId();
                        appIdObj.mAppIdData = appIdStr;
                        if (mAppIdCollection == null) {
                            mAppIdCollection = new ArrayList<>();
                        }

                        mAppIdCollection.add(appIdObj);
                    }
                }
            }
        }

        // The cipher gets no IV in encrypt mode. The IV it used is read back with getIV after
        // doFinal and stored next to the ciphertext, because setData needs it to decrypt.
        Cipher cipherEnc = B5CryptoUtils.initCipherWithSecretKeyForAutofillPreview(key, Cipher.ENCRYPT_MODE, null);

        // generate the new JSON CITE object to encrypt
        JSONObject jsonDataObj = new JSONObject();
        if (decryptedJsonItem.has("title")) {
            jsonDataObj.put("title", decryptedJsonItem.getString("title"));
        }
        if (decryptedJsonItem.has("ainfo")) {
            jsonDataObj.put("ainfo", decryptedJsonItem.getString("ainfo"));
        }
        if (!TextUtils.isEmpty(primaryUrl)) {
            jsonDataObj.put("primaryUrl", primaryUrl);
        }
        jsonDataObj.put("itemUuid", mItemUuid);

        // generate final JSON container with encrypted data
        JSONObject jsonItemObj = new JSONObject();
        // The JSON text is encrypted as UTF-8 bytes and the result is Base64-encoded.
        String data = Base64.encodeBase64String(cipherEnc.doFinal(jsonDataObj.toString().getBytes(CommonConstants.UTF_8)));
        jsonItemObj.put("data", data);
        jsonItemObj.put("ivec", Base64.encodeBase64String(cipherEnc.getIV()));

        // final step with embedded encrypted json CITE data
        mEncryptedData = jsonItemObj.toString();

        return this;
    }

    /**
     * @return true if marked as favorite
     */
    public boolean isFavorite() {
        return mFavIndex > 0;
    }

    /**
     * Decrypting mEncryptedData field and initializing object fields with decrypted data
     *
     * @throws Exception
     */
    public void setData(SecretKey key) throws Exception {

        // mEncryptedData must be the container that init wrote; a missing "data" or "ivec" key
        // makes getString throw a JSONException.
        JSONObject jsonObject = new JSONObject(mEncryptedData);
        byte[] encrypted = Base64.decodeBase64(jsonObject.getString("data"));
        byte[] ivec = Base64.decodeBase64(jsonObject.getString("ivec"));

        Cipher cipher = B5CryptoUtils.initCipherWithSecretKeyForAutofillPreview(key, Cipher.DECRYPT_MODE, ivec);
        byte[] decryptedData = cipher.doFinal(encrypted);

        String jsonStr = new String(decryptedData);
        if (!TextUtils.isEmpty(jsonStr)) {
            JSONObject jsonCiteObj = new JSONObject(jsonStr);

            if (jsonCiteObj.has("title")) {
                mTitle = jsonCiteObj.getString("title");
            }
            if (jsonCiteObj.has("ainfo")) {
                mAinfo = jsonCiteObj.getString("ainfo");
            }
            if (jsonCiteObj.has("primaryUrl")) {
                mPrimaryUrl = jsonCiteObj.getString("primaryUrl");
            }

            // This is read without a has() check, so a payload without itemUuid throws a
            // JSONException.
            mItemUuid = jsonCiteObj.getString("itemUuid");
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mAinfo;
    }

    public String getPrimaryUrl() {
        return mPrimaryUrl;
    }

    public String getItemUuid() {
        return mItemUuid;
    }

    public boolean isLoginType() {
        return Enumerations.TemplateTypesEnum.LOGIN.getUuid().equals(mTypeId);
    }

    @Override
    public int compareTo(AutofillPreviewItem autofillPreviewItem) {
        // Ordering uses only the decrypted titles, so setData must have run on both objects before
        // sorting.
        return Utils.compareTitles(mTitle, autofillPreviewItem.mTitle);
    }
}
