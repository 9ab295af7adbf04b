/*
 * Holds two required, mutable strings in a serializable data class, encoded under the keys value
 * and color.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
public data class MonogramIconSource(
    public var `value`: String,
    public var color: String,
)
