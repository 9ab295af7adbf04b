/*
 * Serializable Watchtower action kinds; without @SerialName each serializes by constant name,
 * which equals its string field.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
enum class WatchtowerAction(val string: String) {
    ReusedPasswordsListOtherItems("ReusedPasswordsListOtherItems"),
    UnsecuredUseHttps("UnsecuredUseHttps"),
    IgnoreUnsecuredHttp("IgnoreUnsecuredHttp"),
    TwoFactorScanQrCode("TwoFactorScanQrCode"),
    TwoFactorDontSave("TwoFactorDontSave")
}
