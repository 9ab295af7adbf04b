/*
 * Holds sign-in details as a kotlinx-serializable data class whose fields are all optional except
 * flow.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * Decoding fails when flow is absent because it has no default, while the other fields fall back
 * to null.
 */
@Serializable
data class B5SignInComponents (
  var emailAddress: String? = null,
  var secretKey: String? = null,
  var server: String? = null,
  var avatarUrl: String? = null,
  var accountName: String? = null,
  var flow: SignInFlow
)
