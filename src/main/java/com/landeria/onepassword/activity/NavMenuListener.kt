/*
 * Receives the menu item picked in NavMenuFrag, which may be null.
 */
package com.landeria.onepassword.activity

interface NavMenuListener {
	fun onNavMenuItemSelected(navMenuItem: NavMenuFrag.NavMenuItem?)
}
