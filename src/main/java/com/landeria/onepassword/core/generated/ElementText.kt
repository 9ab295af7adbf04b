/*
 * Holds one text element's data, pairing styled display text with a plain clipboard string, and is
 * encoded and decoded through kotlinx.serialization.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * When decoding, properties without defaults must be present in the input, while the nullable ones
 * default to null if absent.
 */
@Serializable
data class ElementText(
    var uuid: String,
    var label: String,
    var localization: ItemDetailLocalization? = null,
    var isMultiline: Boolean,
    var isMetadata: Boolean,
    var displayValue: List<StyledText>,
    var clipboardValue: String,
    var largeTypeValue: List<StyledText>? = null,
    var borderStyle: ElementBorderStyle? = null,
    var inputTraits: ElementInputTraits? = null,
    var actions: List<ElementAction>? = null,
)
