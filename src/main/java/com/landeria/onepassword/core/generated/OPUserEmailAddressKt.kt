/*
 * Names plain strings OPUserEmailAddress; the alias adds no email format check.
 */
@file:JvmName("OPUserEmailAddressKt")

package com.landeria.onepassword.core.generated

typealias OPUserEmailAddress = String
