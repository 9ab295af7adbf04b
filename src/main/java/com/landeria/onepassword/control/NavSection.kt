/*
 * Pairs an optional navigation account with the vaults listed under it.
 */
package com.landeria.onepassword.control

data class NavSection(val account: NavAccount?, val vaults: List<NavVault>)
