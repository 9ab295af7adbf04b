/*
 * Serializable class with no properties, so it encodes as an empty object.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
class WatchtowerDetailsEmpty
