/*
 * Holds an account's string fields, serializable with kotlinx.serialization under their property
 * names.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any field is missing.
 */
@Serializable
data class AccountMetadata(var uuid: String,
                              var accountType: String,
                              var name: String,
                              var baseAvatarUrl: String,
                              var avatarFilename: String,
                              var userAvatarFilename: String)
