package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * When decoding, localization may be missing; every other field is required.
 */
@Serializable
data class WatchtowerButton(
    var uuid: String,
    var title: String,
    var localization: ItemDetailLocalization? = null,
    var action: WatchtowerAction,
    // If this button is the primary button
    var isPrimary: Boolean
)
