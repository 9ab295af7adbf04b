/*
 * Lists the password kinds, each paired with a string.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * Password type
 */

@Serializable
enum class PasswordType (val string: String) {
    /**
     * Each string equals its constant's own name.
     */
    Characters("Characters"), Words("Words"), Pin("Pin"), PasswordRules("PasswordRules");
}
