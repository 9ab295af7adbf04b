/*
 * Serializable class with no properties; instances compare by identity, not value.
 */
package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

@Serializable
class ElementAddMoreMenuItemSeparator
