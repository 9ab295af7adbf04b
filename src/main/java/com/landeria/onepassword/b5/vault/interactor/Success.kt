/*
 * Successful Result wrapping its data; T: Any rules out a null payload.
 */
package com.landeria.onepassword.b5.vault.interactor

data class Success<out T: Any>(val data: T): Result<T>()
