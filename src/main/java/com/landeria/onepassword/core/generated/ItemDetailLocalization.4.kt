package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sealed, so each subclass is tagged by its SerialName when serialized.
 */
@Serializable
sealed class ItemDetailLocalization {

  /**
   * Renaming this SerialName breaks decoding of previously encoded values.
   */
  @Serializable
  @SerialName("PasswordStrengthNone")
  data class PasswordStrengthNone(
    val content: ItemDetailLocalizationArgumentsEmpty
  ) : ItemDetailLocalization()


  @Serializable
  @SerialName("PasswordStrengthTerrible")
  data class PasswordStrengthTerrible(
    val content: ItemDetailLocalizationArgumentsEmpty
  ) : ItemDetailLocalization()

}
