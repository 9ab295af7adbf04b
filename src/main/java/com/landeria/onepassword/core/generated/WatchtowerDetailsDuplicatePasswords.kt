/*
 * Holds one mutable Long count that kotlinx.serialization can encode and decode.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class WatchtowerDetailsDuplicatePasswords(
    var otherItemsCount: Long,
)
