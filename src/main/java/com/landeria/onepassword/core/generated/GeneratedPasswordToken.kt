/*
 * Represents a generated password as string-carrying tokens of two kinds, each serialized
 * polymorphically by its own name.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Being sealed lets kotlinx.serialization find both subclasses without manual registration.
 */
@Serializable
sealed class GeneratedPasswordToken {
    @Serializable
    @SerialName("atom")
    data class atom(val content : String): GeneratedPasswordToken()

    @Serializable
    @SerialName("separator")
    data class separator(val content : String): GeneratedPasswordToken()
}
