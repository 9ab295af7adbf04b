/*
 * Serializable enum of seven separator kinds; each constant's string property repeats its own name
 * exactly.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
enum class SeparatorType(val string: String) {
	Digits("Digits"),

	DigitsAndSymbols("DigitsAndSymbols"),

	Spaces("Spaces"),

	Hyphens("Hyphens"),

	Underscores("Underscores"),

	Periods("Periods"),

	Commas("Commas")
}
