/*
 * Sealed outcome type; the covariant out T lets a Result<Nothing> fit any Result<T>.
 */
package com.landeria.onepassword.b5.vault.interactor

sealed class Result <out T: Any>
