/*
 * Serializable record pairing a uuid string with a list of menu item entries.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
public data class ElementAddMore(

  var uuid: String,
  var menuItems: List<ElementAddMoreMenuItem>
)
