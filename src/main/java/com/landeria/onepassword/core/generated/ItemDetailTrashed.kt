/*
 * Serializable enum of three trashed states, where each entry's serial name equals its string
 * property, so encoded text matches that value.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ItemDetailTrashed(val string: kotlin.String) {

    @SerialName(value = "No")
    No("No"),

    @SerialName(value = "Recoverable")
    Recoverable("Recoverable"),

    @SerialName(value = "Permanent")
    Permanent("Permanent"),
}
