/*
 * Serializable JWE record for kotlinx serialization, where only iv is optional and defaults to
 * null.
 */
package com.landeria.onepassword.b5.vault.model

import kotlinx.serialization.Serializable

@Serializable
data class Jwe(
    var cty: String,
    var data: String,
    var enc: String,
    var iv: String? = null,
    var kid: String
)
