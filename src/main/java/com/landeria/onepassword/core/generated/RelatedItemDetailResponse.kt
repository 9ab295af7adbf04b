/*
 * Carries a related item's icon, title, subtitle and list of actions as one serializable, mutable
 * record.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class RelatedItemDetailResponse
/** @suppress */
constructor(
    var icon: Icon,
    var title: String,
    var subtitle: String,
    var actions: List<ElementAction>,
)
