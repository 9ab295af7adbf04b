package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * Request for url classification
 *
 * @property url URL to classify
 */
@Serializable
data class UrlClassificationRequest(
    var url: String,
)
