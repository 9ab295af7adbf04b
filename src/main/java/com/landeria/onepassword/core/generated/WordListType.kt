/*
 * Serializable enum of two word-list kinds, each with a string equal to its name.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
enum class WordListType(val string: String) {
    FullWords("FullWords"),
    Syllables("Syllables"),
}
