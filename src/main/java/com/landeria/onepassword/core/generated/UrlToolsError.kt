/*
 * Serializable URL tool error kinds; lacking @SerialName, each serializes by its constant name,
 * which equals its string field.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
enum class UrlToolsError(val string: String) {
    UnableToCreateUrl("UnableToCreateUrl"),
    UnableToParseUrl("UnableToParseUrl"),
    MalformedUrl("MalformedUrl"),
    NotB5Url("NotB5Url"),
    UnableToClassify("UnableToClassify"),
    UnableToParseEmail("UnableToParseEmail")
}
