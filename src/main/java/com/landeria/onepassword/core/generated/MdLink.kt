package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * Record
 *
 * @property url URL to navigate to.
 * @property linkType Type of URL.
 */
@Serializable
data class MdLink (
    var url: String,
    var linkType: MdLinkType
)
