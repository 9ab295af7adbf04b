package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * Fields without defaults (uuid, displayValue, timestamp, borderStyle, isRevealed) must be present
 * when decoding; the nullable ones become null when their keys are missing.
 */
@Serializable
data class ElementPasswordHistory(
	var uuid: String,
	/**
	 * The password value to display for the PasswordHistory element
	 *
	 */
	var displayValue: List<StyledText>,
	/**
	 * The password value to add to the clipboard for the PasswordHistory element
	 *
	 */
	var clipboardValue: String? = null,
	/**
	 * The large type display for the PasswordHistory element
	 *
	 */
	var largeTypeValue: List<StyledText>? = null,
	/**
	 * Time the password history was recorded.
	 *
	 */
	var timestamp: Long,
	/**
	 * The actions for the PasswordHistory element
	 *
	 */
	var actions: List<ElementAction>? = null,
	/**
	 * The UI component style to use for the `PasswordHistory` element.
	 *
	 */
	var borderStyle: ElementBorderStyle,
	/**
	 * Whether the password history component is revealed or hidden.
	 *
	 */
	var isRevealed: Boolean
)
