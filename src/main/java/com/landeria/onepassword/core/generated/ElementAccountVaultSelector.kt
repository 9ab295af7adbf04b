/*
 * Serializable record: uuid and vault must be present when decoding, while a missing account
 * decodes as null.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
data class ElementAccountVaultSelector(
  var uuid: String,
  var account: ElementAccount? = null,
  var vault: ElementVault
)
