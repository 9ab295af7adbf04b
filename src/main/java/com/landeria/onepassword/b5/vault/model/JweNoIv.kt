package com.landeria.onepassword.b5.vault.model

import kotlinx.serialization.Serializable

// JWE with no initialization vector.
@Serializable
data class JweNoIv(
    var cty: String, // Content type
    var data: String,
    var enc: String, // Encryption algorithm
    var kid: String  // Key identifier
)
