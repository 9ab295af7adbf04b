/*
 * Serializable holder for one inbox banner's string fields.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class ElementInboxBanner (
    var uuid: String,
    var title: String,
    var subtitle: String,
    var body: String,
    var bannerHexColor: String,
)
