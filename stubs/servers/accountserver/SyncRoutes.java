// Stands in for the account server's sync calls (b5/sync/command: GetOverview, GetAccount, GetAccountKeysets,
// GetTemplates, GetVaultAttrs, GetItems, PatchItems, PostItemUsage).
package accountserver;

/** Sync: overview, account attributes, keysets, templates, vault attributes, items, item usage. */
class SyncRoutes {
    static void install(AccountServer server) {
    }
}
