/*
 * A serializable data class holding one mutable Long websiteNumber, compared by value.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable() public data class ItemDetailLocalizationArgumentsWebsite constructor(
  public var websiteNumber: Long
)
