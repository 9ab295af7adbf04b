/*
 * Serializable icon pairing a DefaultIconFile with an optional masked flag that defaults to null.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class DefaultIcon(
    var file: DefaultIconFile,
    var masked: Boolean? = null
)
