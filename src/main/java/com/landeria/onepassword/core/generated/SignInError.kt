/*
 * Serializable set of three sign-in error cases; each string equals its constant's name.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
enum class SignInError(val string: String) {
	UnableToCreateUrl("UnableToCreateUrl"),

	UnableToParseUrl("UnableToParseUrl"),

	InvalidSignInUrl("InvalidSignInUrl")
}
