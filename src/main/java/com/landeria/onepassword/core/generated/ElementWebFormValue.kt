/*
 * Describes one web form value as a serializable record with an id, label, optional text, type and
 * reveal flag.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * When decoding, fields without defaults are required, and the nullable ones may be missing.
 */
@Serializable
data class ElementWebFormValue(
    var uuid: String,
    var label: String,
    var displayValue: List<StyledText>? = null,
    var clipboardValue: String? = null,
    var designation: ElementWebFormValueDesignation? = null,
    var valueType: ElementWebFormValueType,
    var isRevealed: Boolean,
)
