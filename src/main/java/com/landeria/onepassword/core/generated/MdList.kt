/*
 * Serializable data holder pairing a mutable Long level with a mutable MdParagraphIndent, compared
 * by value as a data class.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class MdList(var level: Long, var indent: MdParagraphIndent)
