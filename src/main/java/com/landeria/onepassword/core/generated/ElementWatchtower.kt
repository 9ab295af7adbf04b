/*
 * Serializable record for a watchtower alert: text with optional localizations, alert colour,
 * optional buttons and icon.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * Only the nullable properties default to null, so decoding may omit them; every other property is
 * required.
 */
@Serializable
data class ElementWatchtower(
	var uuid: String,
	var title: String,
	var titleLocalization: ItemDetailLocalization? = null,
	var description: List<StyledText>,
	var descriptionLocalization: ItemDetailLocalization? = null,
	var alertHexColor: String,
	var buttons: List<WatchtowerButton>? = null,
	var icon: Icon
)
