package com.landeria.onepassword.b5.sync.obj;

import android.text.TextUtils;

public class VaultOverview {
// Class represents the overview data of a vault

    public String mUuid; //Vault's uuid

    public int mAccessVersion;
    public int mAttrVersion;         //Vault attributes version
    public int mContentVersion;      //Vault content version - items

    /**
     * The arguments come in the order attr, content, access, which differs from the field order,
     * so the content version goes second.
     */
    public VaultOverview(String uuid, int attrVersion, int ctxtVersion, int accessVersion) {
        mUuid = uuid;
        mAttrVersion = attrVersion;
        mContentVersion = ctxtVersion;
        mAccessVersion = accessVersion;
    }

    public String printData() {
        // A null or empty uuid prints as UNKNOWN_VALUE.
        return "Vault:" + (TextUtils.isEmpty(mUuid) ? "UNKNOWN_VALUE" : mUuid) +
                "\nVer=> Attr:" + mAttrVersion + " Context:" + mContentVersion + " Access:" + mAccessVersion;
    }
}
