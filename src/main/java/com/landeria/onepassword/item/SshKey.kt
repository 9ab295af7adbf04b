package com.landeria.onepassword.item

/**
 * API has template name: "b5.SshKey"
 */
class SshKey : GenericItem() {

    // Constructors
    init {
        // Type name must match the API template name.
        mTypeName = "b5.SshKey"
        mTypeId = 27
    }
}
