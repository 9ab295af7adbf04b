/*
 * Holds a vault's serializable record; desc and avatar may be absent, defaulting to null.
 */
package com.landeria.onepassword.b5.vault.model

import kotlinx.serialization.Serializable

@Serializable
data class OPVault(var uuid: String, var type: String, val name: String, var desc: String? = null, var avatar: String? = null)
