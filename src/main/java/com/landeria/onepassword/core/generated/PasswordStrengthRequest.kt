/*
 * Wraps one password string in a kotlinx-serializable request object for a strength query.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class PasswordStrengthRequest(
    var password: String,
)
