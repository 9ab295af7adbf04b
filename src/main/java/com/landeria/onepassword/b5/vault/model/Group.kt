/*
 * Mutable record pairing a group's uuid and type with a JSON public key and an integer acl.
 */
package com.landeria.onepassword.b5.vault.model

import org.json.JSONObject

data class Group(
    var uuid: String,
    var type: String,
    var pubKey: JSONObject,
    var acl: Int
)
