/*
 * Serializable icon source built from a list of Icon components.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class CompositeIconSource(
    var components: List<Icon>
)
