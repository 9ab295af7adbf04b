/*
 * Serializable wrapper holding one mutable URL classification for JSON exchange.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class UrlClassificationResponse(
    var classification: UrlClassification
)
