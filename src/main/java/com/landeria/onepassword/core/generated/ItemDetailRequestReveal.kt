/*
 * Serializable reveal settings: a concealed-by-default flag, a reveal-all flag and a list of
 * revealed element ids.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class ItemDetailRequestReveal(
    var isConcealedByDefault: Boolean,
    var revealAll: Boolean,
    var revealedElementIds: List<String>
)
