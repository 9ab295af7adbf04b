// Stands in for the account server's sign-in calls (b5/sync/command: PostAuthStart, PostDevice, PostAuth, PostVerify,
// PostMfaVerify, GetMfaConfig, DeleteMfa).
package accountserver;

/** Sign-in: auth/start, device registration, the SRP exchange, verify with the mutual proof, MFA. */
class AuthRoutes {
    static void install(AccountServer server) {
    }
}
