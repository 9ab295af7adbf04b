/*
 * Models a URL classification as a closed set of serializable cases, each wrapping a content
 * payload, so kotlinx.serialization decodes JSON into whichever case its type discriminator names.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// To parse the JSON, add kotlinx-serialization-json and use `Json.decodeFromString<UrlClassification>(jsonString)`.

@Serializable
sealed class UrlClassification {
    /**
     * The JSON discriminator must match these SerialName strings, not the Kotlin class names;
     * changing a string stops decoding of JSON that uses the old value.
     */
    @Serializable
    @SerialName("B5Register")
    data class B5Register(val content: B5RegisterComponents): UrlClassification()
    @Serializable
    @SerialName("B5Signup")
    data class B5Signup(val content: B5SignUpComponents): UrlClassification()
    @Serializable
    @SerialName("B5SignIn")
    data class B5SignIn(val content: B5SignInComponents): UrlClassification()
    @Serializable
    @SerialName("EditItem")
    data class EditItem(val content: ItemRouteComponents): UrlClassification()
    @Serializable
    @SerialName("B5ItemLink")
    data class B5ItemLink(val content: B5ItemLinkComponents): UrlClassification()
}
