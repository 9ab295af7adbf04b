/*
 * Pairs an icon name with an optional masked flag, null when absent.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class DefaultIconSource(
    var file: DefaultIconFile,
    var masked: Boolean? = null,
)
