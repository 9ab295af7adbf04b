package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * Record
 */
@Serializable
data class MdHeading (var level: Long)
