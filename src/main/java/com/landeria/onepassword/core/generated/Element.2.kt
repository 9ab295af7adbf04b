package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An element shown on the interface.
 */

@Serializable
public sealed class Element {
    /**
     * The title of the display.
     */
    @Serializable
    @SerialName("Title")
    public data class Title(val content: ElementTitle) : Element()

    /**
     * The account and vault selector.
     */
    @Serializable
    @SerialName("Vault")
    public data class Vault(val content: ElementAccountVaultSelector) : Element()

    /**
     * A section header.
     */
    @Serializable
    @SerialName("SectionHeader")
    public data class SectionHeader(val content: ElementSectionHeader) : Element()

}
