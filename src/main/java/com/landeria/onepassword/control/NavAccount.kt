/*
 * Holds an account's name, uuid, squared icon and suspended and frozen flags for navigation. The
 * secondary constructor copies these values from an Account.
 */
package com.landeria.onepassword.control

import android.graphics.Bitmap
import com.landeria.onepassword.app.OnePassApp
import com.landeria.onepassword.b5.dataobj.Account

data class NavAccount(var name: String, var uuid: String, var icon: Bitmap, var isSuspended: Boolean,var isFrozen: Boolean) {
    constructor(account: Account) : this(
            account.mAccountName,
            account.mUuid,
            account.getSquaredIcon(OnePassApp.getAppContext()),
            account.isSuspended,
            account.isFrozen)
}
