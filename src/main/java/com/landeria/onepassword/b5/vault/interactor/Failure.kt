/*
 * Failed Result; extending Result<Nothing> lets it stand in for any Result<T>.
 */
package com.landeria.onepassword.b5.vault.interactor

data class Failure(val drMessage: String = "", val userMessage: String = "", val shouldLogError: Boolean = true) : Result<Nothing>()
