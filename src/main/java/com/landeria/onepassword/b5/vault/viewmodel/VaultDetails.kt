/*
 * Mutable holder for a vault's display details, with its image referenced by file name.
 */
package com.landeria.onepassword.b5.vault.viewmodel

data class VaultDetails(
    var name: String,
    var description: String,
    var imgFileName: String
)
