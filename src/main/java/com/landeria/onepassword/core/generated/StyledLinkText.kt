package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * No defaults are declared, so decoding fails if either field is missing.
 */
@Serializable
data class StyledLinkText(
	// The plain text to use as the link text
	var text: String,

	// A URL to link the text to
	var url: String
)
