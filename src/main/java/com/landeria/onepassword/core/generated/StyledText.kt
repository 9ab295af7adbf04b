/*
 * Models a run of styled text as one of five serializable kinds, each wrapping a single content
 * value and told apart on decode by its serial name.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class StyledText {
    /**
     * Four kinds carry StyledPlainText and differ only by serial name, so the class discriminator
     * alone separates them.
     */
    @Serializable @SerialName("plainText") data class plainText(val content: StyledPlainText) : StyledText()
    @Serializable @SerialName("linkText") data class linkText(val content: StyledLinkText) : StyledText()
    @Serializable @SerialName("linkAppearanceText") data class linkAppearanceText(val content: StyledPlainText) : StyledText()
    @Serializable @SerialName("punctuationText") data class punctuationText(val content: StyledPlainText) : StyledText()
    @Serializable @SerialName("numericText") data class numericText(val content: StyledPlainText) : StyledText()
}
