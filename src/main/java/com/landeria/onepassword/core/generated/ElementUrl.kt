/*
 * Holds a URL element's data: styled display text, a separate plain clipboard string, a warning
 * flag, and optional localization, input traits, actions and border style.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * Decoding fails if uuid, label, displayValue, clipboardValue or requiresIdnWarning is absent,
 * while the nullable fields fall back to null when missing.
 */
@Serializable
data class ElementUrl(
    var uuid: String,
    var label: String,
    var localization: ItemDetailLocalization? = null,
    var displayValue: List<StyledText>,
    var clipboardValue: String,
    var largeTypeValue: List<StyledText>? = null,
    var inputTraits: ElementInputTraits? = null,
    var actions: List<ElementAction>? = null,
    var borderStyle: ElementBorderStyle? = null,
    var requiresIdnWarning: Boolean,
)
