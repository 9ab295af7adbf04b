/*
 * Describes a serializable element holding a secret string, with optional localization, input
 * traits, actions and border style.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * Decoding fails if uuid, label or secret is missing, while fields with defaults may be absent.
 */
@Serializable
data class ElementTotp(
    var uuid: String,
    var label: String,
    var localization: ItemDetailLocalization? = null,
    var secret: String,
    var inputTraits: ElementInputTraits? = null,
    var actions: List<ElementAction>? = null,
    var borderStyle: ElementBorderStyle? = null,
)
