/*
 * A serializable data class holding one mutable url string, compared by value.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable() public data class ItemDetailLocalizationArgumentsLink constructor(
  public var url: String
)
