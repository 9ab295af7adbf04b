/*
 * Names raw byte arrays OPOpaque; any ByteArray is accepted, since only an alias is declared.
 */
@file:JvmName("OPOpaqueKt")

package com.landeria.onepassword.core.generated

typealias OPOpaque = ByteArray
