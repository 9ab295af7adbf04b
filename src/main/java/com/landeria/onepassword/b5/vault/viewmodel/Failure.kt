/*
 * Failed Result carrying diagnostic and user messages plus a logging flag.
 */
package com.landeria.onepassword.b5.vault.viewmodel

data class Failure(val drMessage: String = "",
                   val userMessage: String = "",
                   val shouldLogError: Boolean = true) : Result<Nothing>()
