/*
 * Declares a property-less serializable class, which encodes to an empty object.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
class MdInlineCode
