/*
 * Enumerates two serializable link kinds whose serial names equal their string property.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MdLinkType (val string: String) {
    @SerialName("web")
    Web("web"),

    @SerialName("email")
    Email("email");

}
