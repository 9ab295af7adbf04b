/*
 * Serializable element input settings; every field defaults to null, so keys missing when decoding
 * stay null.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class ElementInputTraits(
    var keyboard: ElementInputKeyboard? = null,
    var autoCorrect: Boolean? = null,
    var autoCapitalization: ElementInputAutoCapitalization? = null
)
