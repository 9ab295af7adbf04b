/*
 * Sealed base of Success and Failure, covariant in its payload type.
 */
package com.landeria.onepassword.b5.vault.viewmodel

sealed class Result<out T: Any>
