/*
 * Models one add-more menu entry as four serializable variants, each wrapping its own content
 * type; kotlinx.serialization chooses the variant by the serial name encoded with the value.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ElementAddMoreMenuItem {
    @Serializable
    @SerialName("Fancy")
    data class Fancy(val content: ElementAddMoreMenuItemFancy) : ElementAddMoreMenuItem()

    @Serializable
    @SerialName("Separator")
    data class Separator(val content: ElementAddMoreMenuItemSeparator) : ElementAddMoreMenuItem()

    @Serializable
    @SerialName("Plain")
    data class Plain(val content: ElementAddMoreMenuItemPlain) : ElementAddMoreMenuItem()

    @Serializable
    @SerialName("Title")
    data class Title(val content: ElementAddMoreMenuItemTitle) : ElementAddMoreMenuItem()
}
