/*
 * Produces the SRP verifier g^x mod N for the group given at construction, deriving x through the
 * HKDF-based method with a fixed method string.
 */
package com.landeria.onepassword.b5.srp;

import com.landeria.onepassword.b5.dataobj.AccountKey;

import java.math.BigInteger;
import java.util.Locale;

public class SRP6VerifierGenerator {
    protected BigInteger N;
    protected BigInteger g;

    public SRP6VerifierGenerator(BigInteger N, BigInteger g) {
        this.g = g;
        this.N = N;
    }

    public BigInteger generateVerifier(byte[] salt, String email, int iterations, String accountKey, String un) throws Exception {
        String emLow = un.toLowerCase(Locale.US);
        // email goes in where the derivation takes its prehashed password, and the lowercased un
        // becomes the HKDF info.
        BigInteger x = SRP6Util.computeXForPBES2g_HS256WithMethod("SRPg-496", salt, email, iterations, new AccountKey(accountKey), emLow);
        return g.modPow( x, N);
    }
}
