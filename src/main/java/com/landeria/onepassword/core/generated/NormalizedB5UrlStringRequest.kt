package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

// MARK: - Normalization Requests and Responses
@Serializable
data class NormalizedB5UrlStringRequest(
    /**
     * The B5 URL string to normalize.
     */
    var inputString: String,
    /**
     * Optional domain to use for normalization.
     */
    var domain: String? = null,
)
