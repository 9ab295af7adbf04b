package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

// Models specific to individual elements, like attachment items

@Serializable
data class ElementAttachment(
    var uuid: String,
    var label: String,
    var avatarUrl: String? = null
)
