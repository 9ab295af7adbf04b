package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each subclass's SerialName string is its serialized type discriminator, so renaming it breaks
 * decoding of previously encoded values.
 */
@Serializable
sealed class ItemDetailLocalization {
  /**
   * @property content args
   */
  @Serializable
  @SerialName("WatchtowerHaveIBeenPwnedTitle")
  data class WatchtowerHaveIBeenPwnedTitle(
    val content: ItemDetailLocalizationArgumentsEmpty
  ) : ItemDetailLocalization()

  /**
   * @property content args
   */
  @Serializable
  @SerialName("WatchtowerDuplicatePasswordTitle")
  data class WatchtowerDuplicatePasswordTitle(
    val content: ItemDetailLocalizationArgumentsEmpty
  ) : ItemDetailLocalization()

}
