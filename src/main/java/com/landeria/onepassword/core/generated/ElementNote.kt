/*
 * Holds a note element's uuid, label, display text, and optional localization and border style.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * Only localization and borderStyle have null defaults, so decoded input may omit only those
 * fields.
 */
@Serializable
data class ElementNote(
  var uuid: String,
  var label: String,
  var localization: ItemDetailLocalization? = null,
  var displayValue: String,
  var borderStyle: ElementBorderStyle? = null,
)
