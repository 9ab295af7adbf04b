/*
 * Accepted OTP URI schemes; @SerialName makes each serialize as its scheme text, identical to its
 * string field.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ValidOtpSchemes(val string: String) {
    @SerialName("apple-otpauth")
    AppleOtpAuth("apple-otpauth"),

    @SerialName("otpauth")
    OtpAuth("otpauth"),

    @SerialName("yjotp")
    Yjotp("yjotp")
}
