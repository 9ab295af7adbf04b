/*
 * Declares a single refresh callback that takes no arguments.
 */
package com.landeria.onepassword.control

interface NavUpdateListener {
    fun refresh()
}
