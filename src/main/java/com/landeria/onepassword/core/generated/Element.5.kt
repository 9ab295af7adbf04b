package com.landeria.onepassword.core.generated

import kotlinx.serialization.Serializable

/**
 * Serializable element variants. Each variant wraps one content value.
 */
@Serializable
sealed class Element {
    @Serializable
    data class MonthYear(val content: ElementMonthYear) : Element()

    @Serializable
    data class Password(val content: ElementPassword) : Element()

    @Serializable
    data class Totp(val content: ElementTotp) : Element()
}
