package com.landeria.onepassword.item

import org.json.JSONObject

class CryptoWallet : GenericItemB5() {

    // Constructors
    init {
        mTypeName = "b5.CryptoWallet"
        mTypeId = 28
    }

    /**
     * Always clears the subtitle; the secure content is never read.
     */
    override fun setSubtitleInternal(secureContentJson: JSONObject?) {
        // Crypto wallet items have no subtitle
        mSubtitle = ""
    }
}
