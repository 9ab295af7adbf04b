/*
 * Kotlinx-serializable holder pairing an icon url with an optional masked flag.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * Because masked defaults to null, decoded input may omit it.
 */
@Serializable
data class RichIcon(
    var url: String,
    var masked: Boolean? = null
)
