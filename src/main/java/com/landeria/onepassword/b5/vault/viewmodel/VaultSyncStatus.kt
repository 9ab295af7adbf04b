/*
 * The two outcomes a vault can report after a sync: changed or removed.
 */
package com.landeria.onepassword.b5.vault.viewmodel

enum class VaultSyncStatus {
    UPDATED,
    DELETED
}
