/*
 * Successful Result wrapping its payload; EditVaultViewModel returns Success(Any()).
 */
package com.landeria.onepassword.b5.vault.viewmodel

data class Success<out T : Any>(val data: T) : Result<T>()
