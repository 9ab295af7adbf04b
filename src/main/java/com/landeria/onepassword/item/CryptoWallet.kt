/*
 * Defines the crypto wallet item type: construction sets its type name and category id, and the
 * subtitle is always cleared, whatever the secure content holds.
 */
package com.landeria.onepassword.item

import com.landeria.onepassword.enums.CategoryEnum

import org.json.JSONObject

class CryptoWallet : GenericItemB5() {

    // Constructors
    init {
        mTypeName = "b5.CryptoWallet"
        mTypeId = CategoryEnum.ITEM_TYPE_ID_CRYPTO_WALLET
    }

    override fun setSubtitleInternal(secureContentJson: JSONObject?) {
        // Crypto wallet items have no subtitle
        mSubtitle = ""
    }
}
