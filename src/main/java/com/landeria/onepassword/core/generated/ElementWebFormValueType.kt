/*
 * Lists twelve kinds of web form input value, each paired with a string equal to its constant
 * name.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * kotlinx serialization encodes these constants by name, which here matches each string field.
 */
@Serializable()
public enum class ElementWebFormValueType(public val string: String) {
  Text(string="Text"),

  Email(string="Email"),

  Url(string="Url"),

  Number(string="Number"),

  Password(string="Password"),

  Checkbox(string="Checkbox"),

  Radio(string="Radio"),

  Telephone(string="Telephone"),

  Submit(string="Submit"),

  Select(string="Select"),

  Range(string="Range"),

  Button(string="Button")
}
