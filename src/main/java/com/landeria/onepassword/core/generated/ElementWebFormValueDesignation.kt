/*
 * Lists two roles a web form value can take, each with a string equal to its name.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable()
public enum class ElementWebFormValueDesignation(public val string: String) {
  Username(string="Username"),

  Password(string="Password")
}
