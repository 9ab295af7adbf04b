/*
 * Serializable sign-up data: server is required, while email address and promo code default to
 * null.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class B5SignUpComponents(
    var emailAddress: String? = null,
    var promoCode: String? = null,
    var server: String
)
