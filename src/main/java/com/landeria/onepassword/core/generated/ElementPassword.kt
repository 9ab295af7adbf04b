/*
 * Models a password element as a mutable data class that kotlinx.serialization encodes and
 * decodes.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * Decoding requires uuid, label, displayValue and isRevealed; every other field may be absent and
 * then defaults to null.
 */
@Serializable
data class ElementPassword(
    var uuid: String,
    var label: String,
    var localization: ItemDetailLocalization? = null,
    var displayValue: List<StyledText>,
    var clipboardValue: String? = null,
    var largeTypeValue: List<StyledText>? = null,
    var passwordStrength: ElementPasswordStrength? = null,
    var inputTraits: ElementInputTraits? = null,
    var actions: List<ElementAction>? = null,
    var borderStyle: ElementBorderStyle? = null,
    var isRevealed: Boolean
)
