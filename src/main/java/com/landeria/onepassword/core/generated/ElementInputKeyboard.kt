/*
 * Lists keyboard types for a text input; kotlinx serializes each entry by its name, which its
 * string matches.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
enum class ElementInputKeyboard (val string: String) {
    DefaultKeyboard("DefaultKeyboard"),
    NumberPad("NumberPad"),
    NamePhonePad("NamePhonePad"),
    NumbersAndPunctuation("NumbersAndPunctuation"),
    EmailAddress("EmailAddress"),
    Url("Url"),
}
