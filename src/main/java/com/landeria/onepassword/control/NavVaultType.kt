/*
 * Kinds of navigation vault entry; the VaultB5 constructor always picks B5VAULT.
 */
package com.landeria.onepassword.control

enum class NavVaultType {
    PRIMARY,
    B5VAULT,
    ALL_VAULTS,
    NEW_VAULT,
    INBOX
}
