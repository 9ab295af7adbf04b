package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 *  StyledPlainText represents formatted text information.
 */

@Serializable
data class StyledPlainText(
    var text: String,
)
