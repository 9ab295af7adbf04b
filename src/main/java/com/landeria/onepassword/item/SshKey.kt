package com.landeria.onepassword.item

import com.landeria.onepassword.enums.CategoryEnum

/**
 * API has template name: "b5.SshKey"
 */
class SshKey : GenericItem() {

    // Constructors
    init {
        // Type name must match the API template name.
        mTypeName = "b5.SshKey"
        mTypeId = CategoryEnum.ITEM_TYPE_ID_SSH_KEY
    }
}
