// Stands in for the account server's sign-in sessions (see AccountServer).
package accountserver;

import java.math.BigInteger;

import org.json.JSONObject;

/** A session from auth/start on: SRP values, the session key once derived, and whether sign-in is complete. */
public class Session {
    public final String id;
    public final JSONObject account;
    public final String deviceUuid;
    /** The Secret Key's id given at auth/start, and the SRP verifier the session checks against. */
    public String skid;
    public BigInteger verifier;
    public byte[] key;
    /** Verified (mutual proof) and, when the account has MFA, MFA passed. */
    public boolean signedIn;
    public boolean mfaPending;

    public Session(String id, JSONObject account, String deviceUuid) {
        this.id = id;
        this.account = account;
        this.deviceUuid = deviceUuid;
    }
}
