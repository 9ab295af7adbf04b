/*
 * Holds an account's display text and icon as a mutable, serializable record.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class ElementAccount(
  var displayValue: String,
  var icon: Icon
)
