/*
 * Serializable wrapper carrying a single required integer count.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class ItemDetailLocalizationArgumentsCount(
    var count: Int,
)
