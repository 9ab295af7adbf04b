/*
 * Two accessor kinds, group and user, each carrying its lowercase name as a string.
 */
package com.landeria.onepassword.b5.vault.model

enum class AccessorType(val string: String) {
    group("group"),
    user("user")
}
