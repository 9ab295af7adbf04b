/*
 * Models a reference to either an item or a vault, each wrapping one string.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded polymorphically: each subclass's SerialName, "Item" or "Vault", becomes its
 * discriminator value.
 */
@Serializable
public sealed class ResourceId {
    @Serializable
    @SerialName("Item")
    public data class Item(@SerialName("content") public val content: String) : ResourceId()

    @Serializable
    @SerialName("Vault")
    public data class Vault(@SerialName("content") public val content: String) : ResourceId()
}
