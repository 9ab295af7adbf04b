package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * urlString has no default, so decoding fails if the field is absent.
 */
@Serializable
data class NormalizedB5UrlStringResponse(
    /**
     * The normalized form of the input URL string.
     */
    var urlString: String,
)
