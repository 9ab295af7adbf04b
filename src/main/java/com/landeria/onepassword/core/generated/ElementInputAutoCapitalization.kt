/*
 * Lists text input capitalization modes, each carrying a string equal to its own name.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
enum class ElementInputAutoCapitalization (val string: String) {
    None("None"),
    Words("Words"),
    Sentences("Sentences"),
    AllCharacters("AllCharacters"),
}
