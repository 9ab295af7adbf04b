/*
 * Declares no properties, so its serialized form carries no fields.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
class B5RegisterComponents
