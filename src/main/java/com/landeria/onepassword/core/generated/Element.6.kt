package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sealed class Element. The nested variants Phone, CreditCardNumber and Menu are
 * serializable data classes that each wrap one piece of content.
 */
@Serializable
sealed class Element {
    /**
     * Each SerialName is the type discriminator stored in encoded data, so renaming one breaks
     * decoding of existing payloads.
     */
    @Serializable
    @SerialName("Phone")
    data class Phone(val content: ElementText) : Element()

    @Serializable
    @SerialName("CreditCardNumber")
    data class CreditCardNumber(val content: ElementText) : Element()

    @Serializable
    @SerialName("Menu")
    data class Menu(val content: ElementMenu) : Element()

}
