/*
 * Carries out the client half of an SRP-6 exchange. The method string picks the group and the
 * private-value size at construction. generateClientCredentials derives x once and returns the
 * public value A, calculateSecret takes the server's B and forms S, and calculateSessionKey hashes
 * S. They must be called in that order, because each one reads fields that the previous one sets.
 */
package com.landeria.onepassword.b5.srp;

import com.landeria.onepassword.b5.dataobj.AccountKey;
import com.landeria.onepassword.support.BinTools;

import java.math.BigInteger;
import java.util.Locale;

public class SRP6Client {
    private BigInteger A;
    private BigInteger a;
    private BigInteger B;
    private BigInteger k;
    private BigInteger u;
    private BigInteger S;
    private BigInteger x;
    /**
     * Length in bytes of the random private value a: 32, 38 or 48, which is 256, 304 or 384 bits.
     */
    private int expSize;

    private BigInteger g, N;
    private String mMethod;

    public SRP6Client(String method) {
        mMethod = method;
        setSrpParams();
    }

    public BigInteger generateClientCredentials(byte[] salt, String prehashedPassword, int iterations, AccountKey accountKey, String email, byte[] sessionKeyBin) throws Exception {
        // x is kept across calls, so a second call, or a value preset with setX, skips the costly
        // PBKDF2 derivation.
        if ( x == null ) {
            String emLow = email.toLowerCase(Locale.US);
            // A method starting with "SRP-" uses the iteration-based derivation; any other method
            // uses the HKDF-based one.
            if (mMethod.startsWith("SRP-")) {
                x = SRP6Util.computeXForPBES2_HS256WithIterations(salt, prehashedPassword, iterations, accountKey, emLow);
            } else {
                x = SRP6Util.computeXForPBES2g_HS256WithMethod(mMethod, salt, prehashedPassword, iterations, accountKey, emLow);
            }
        }

        a = selectPrivateValue();

        // k is read as a positive integer from the hex of sessionKeyBin. A multiple of N would
        // make the k*g^x term vanish in S, so it is rejected before A is computed.
        k = new BigInteger( BinTools.bin2hex( sessionKeyBin ), 16);
        if (k.mod(N).equals(BigInteger.ZERO)) {
            throw new Exception( "Invalid SRP k (sessionId) value");
        } else {
            A = g.modPow(a, N);
        }
        return A;
    }

    public BigInteger calculateSecret(BigInteger b) throws Exception {
        B = SRP6Util.validatePublicValue(N, b);
        u = SRP6Util.calculateU(N, A, B);
        S = calculateS();
        return S;
    }

    public BigInteger calculateSessionKey() throws Exception {
        return SRP6Util.calculateRawKey(S);
    }

    /**
     * Expects hex text; a value set here overrides the derivation in generateClientCredentials.
     */
    public void setX(String x) {
        this.x = new BigInteger(x, 16);
    }

    public BigInteger getHexX() {
        return x;
    }

    private void setSrpParams() {
        // Only the suffix is checked, so a method ending in none of the listed sizes falls back to
        // the 1024-bit group.
        if (mMethod.endsWith("2048")) {
            N = SRPConstants.N_2048;
            g = SRPConstants.g_2048;
            expSize = 32;
        } else if (mMethod.endsWith("4096")) {
            N = SRPConstants.N_4096;
            g = SRPConstants.g_4096;
            expSize = 38;
        } else if (mMethod.endsWith("8192")) {
            N = SRPConstants.N_8192;
            g = SRPConstants.g_8192;
            expSize = 48;
        } else { // Default to 1024
            N = SRPConstants.N_1024;
            g = SRPConstants.g_1024;
            expSize = 32;
        }
    }

    private BigInteger selectPrivateValue() {
        return SRP6Util.generatePrivateValue( expSize);
    }

    private BigInteger calculateS() {
        // S = (B - k * g^x) ^ (a + u * x) mod N
        BigInteger clientS = u.multiply(x).add(a);
        BigInteger clientSS = g.modPow(x, N).multiply(k).mod(N);
        // BigInteger.mod never returns a negative value, so B - k*g^x is brought into 0..N-1
        // before the power; for example B=3, k*g^x mod N=5 and N=7 give 5.
        return B.subtract(clientSS).mod(N).modPow(clientS, N);
    }
}
