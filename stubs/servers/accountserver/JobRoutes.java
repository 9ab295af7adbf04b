// Stands in for the account server's vault, document, subscription and web-page calls (see AccountServer).
package accountserver;

/** The routes of the account jobs beyond sign-in and sync: vaults, documents, subscription, pages, downloads. */
class JobRoutes {
    static void install(AccountServer server) {
        VaultRoutes.install(server);
        FileRoutes.install(server);
        SubscriptionRoutes.install(server);
        WebPages.install(server);
        Downloads.install(server);
    }
}
