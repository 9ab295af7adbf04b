/*
 * Holds one address entry as a serializable record, with separate display and clipboard strings
 * for each address part alongside styling, input and action data.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * Only uuid and label are required when decoding; every other property defaults to null, so input
 * without them still deserializes.
 */
@Serializable
data class ElementAddress(
	var uuid: String,
	var label: String,
	var localization: ItemDetailLocalization? = null,
	var displayStreet: String? = null,
	var displayCity: String? = null,
	var displayCountry: String? = null,
	var displayZip: String? = null,
	var displayState: String? = null,
	var displayValue: String? = null,
	var clipboardStreet: String? = null,
	var clipboardCity: String? = null,
	var clipboardCountry: String? = null,
	var clipboardZip: String? = null,
	var clipboardState: String? = null,
	var clipboardValue: String? = null,
	var largeTypeValue: List<StyledText>? = null,
	var inputTraits: ElementInputTraits? = null,
	var actions: List<ElementAction>? = null,
	var borderStyle: ElementBorderStyle? = null,
)
