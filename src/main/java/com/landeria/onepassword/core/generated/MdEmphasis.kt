/*
 * Declares a serializable class with no properties, so it carries no data.
 */
package com.landeria.onepassword.core.generated

@kotlinx.serialization.Serializable
class MdEmphasis
