/*
 * Serializable choice between two sign-in flows, each string matching its constant name.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
enum class SignInFlow(val string: String) {
	AuthChallenge("AuthChallenge"),

	Default("Default")
}
