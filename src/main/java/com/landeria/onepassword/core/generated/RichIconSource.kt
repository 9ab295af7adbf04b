/*
 * Holds an icon URL and an optional masked flag, which decodes to null when the input omits it.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class RichIconSource(
    @SerialName("url") public var url: String,
    @SerialName("masked") public var masked: Boolean? = null
)
