package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * Request parameters for password generation.
 */
@Serializable
data class GeneratePasswordRequest(
    public var passwordType: PasswordType,
    public var size: Long,
    public var separatorType: SeparatorType? = null,
    public var wordListType: WordListType? = null,
    public var requireSymbols: Boolean? = null,
    public var requireDigits: Boolean? = null,
    public var capitalizeOne: Boolean? = null,
    public var rules: String? = null,
)
