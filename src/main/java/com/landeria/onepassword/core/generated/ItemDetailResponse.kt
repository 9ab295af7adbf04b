/*
 * Serializable holder pairing an element list with password-history entries, both mutable and
 * non-null.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class ItemDetailResponse(
    var elements: List<Element>,
    var passwordHistory: List<ElementPasswordHistory>
)
