/*
 * Holds a password strength score as a single mutable float for kotlinx serialization.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class PasswordStrengthResponse
/** @suppress */
constructor(
    var strength: Float,
)
