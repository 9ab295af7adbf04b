package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Localization variants for item details, each wrapping a single arguments object.
 */
@Serializable
public sealed class ItemDetailLocalization {
  /**
   * The SerialName string is the encoded type discriminator; renaming it stops previously encoded
   * values from decoding.
   */
  @Serializable
  @SerialName("PasswordStrengthFantastic")
  public data class PasswordStrengthFantastic(
      public val content: ItemDetailLocalizationArgumentsEmpty,
  ) : ItemDetailLocalization()

  @Serializable
  @SerialName("WatchtowerCompromisedDomainTitle")
  public data class WatchtowerCompromisedDomainTitle(
      public val content: ItemDetailLocalizationArgumentsEmpty,
  ) : ItemDetailLocalization()
}
