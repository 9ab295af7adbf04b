/*
 * Serializable enum with one value, whose serial name matches its string property.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName

@kotlinx.serialization.Serializable
public enum class MdError(public val `string`: String) {
    @SerialName("failed")
    Failed("failed"),
}
