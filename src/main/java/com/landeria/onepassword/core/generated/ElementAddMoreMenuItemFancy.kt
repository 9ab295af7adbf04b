/*
 * Serializable record of a uuid, label and sublabel, all required strings.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
public data class ElementAddMoreMenuItemFancy(

  var uuid: String,
  var label: String,
  var sublabel: String
)
