package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Element variants Email, Address and Date, each wrapping a single content value.
 */
@Serializable
sealed class Element {
  /**
   * SerialName fixes the serialized variant tag, so renaming this class keeps existing data
   * readable.
   */
  @Serializable
  @SerialName("Email")
  data class Email(val content: ElementText): Element()

  @Serializable
  @SerialName("Address")
  data class Address(val content: ElementAddress): Element()

  @Serializable
  @SerialName("Date")
  data class Date(val content: ElementDate): Element()

}
