/*
 * Serializable class with no properties, and not a data class, so separate instances compare by
 * identity.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable class MdRule
