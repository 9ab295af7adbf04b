/*
 * Lists the actions an element can offer, each paired with a string equal to its constant's name.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * kotlinx serializes these constants by name, which here matches each string value.
 */
@Serializable
enum class ElementAction(
  val string: String
) {
  SecureCopy("SecureCopy"),
  Reveal("Reveal"),
  Conceal("Conceal"),
  LargeType("LargeType"),
  LookUpInHaveIBeenPwned("LookUpInHaveIBeenPwned"),
  ViewPasswordHistory("ViewPasswordHistory"),
  OpenUrl("OpenUrl"),
  OpenAndAutoFillUrl("OpenAndAutoFillUrl"),
  /**
   * These six copy individual address parts separately.
   */
  SecureCopyCountry("SecureCopyCountry"),
  SecureCopyZip("SecureCopyZip"),
  SecureCopyRegion("SecureCopyRegion"),
  SecureCopyState("SecureCopyState"),
  SecureCopyCity("SecureCopyCity"),
  SecureCopyStreet("SecureCopyStreet"),
  Preview("Preview"),
  OpenFile("OpenFile"),
  ShowInFileBrowser("ShowInFileBrowser"),
  RemoveLocalFile("RemoveLocalFile"),
  View("View"),
  Email("Email"),
  Call("Call");
}
