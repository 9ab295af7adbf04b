/*
 * Serializable record grouping element tags under a uuid and label.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * Localization defaults to null, so decoding accepts input that omits it.
 */
@Serializable
data class ElementTagList(var uuid: String, var label: String, var localization: ItemDetailLocalization? = null, var tags: List<ElementTag>) {
}
