// Stands in for the account server's side of the app's crypto (b5/srp, B5CryptoUtils): SRP, key derivation,
// AES-256-GCM envelopes, RSA-OAEP key wrapping, request MACs.
package accountserver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.jose4j.base64url.Base64Url;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jwe.kdf.PasswordBasedKeyDerivationFunction2;
import org.json.JSONArray;
import org.json.JSONObject;

/** The crypto steps as the app's code takes them, from the server's side. */
public class Crypto {
    public static final String CTY = "b5+jwk+json";
    static final SecureRandom RANDOM = new SecureRandom();
    /** The fixed bytes the request-MAC key is derived from (as the app gives them, in hex). */
    private static final String MAGIC_HEX = "4865206E657665722077656172732061204D61632C20696E2074686520706F7572696E67207261696E2E205665727920737472616E67652E";

    /** SRP group of 4096 bits (RFC 5054), generator 5, as the app's "SRPg-4096" method uses. */
    static final BigInteger N = new BigInteger(("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE6"
            + "49286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804"
            + "F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
            + "15728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619D"
            + "CEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E"
            + "4B82D120A92108011A723C12A787E6D788719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8DBBBC2DB04DE8EF92E8EFC141FBECAA6"
            + "287C59474E6BC05D99B2964FA090C3A2233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA993B4EA988D8FDDC186FFB7DC90A6C08F"
            + "4DF435C934063199FFFFFFFFFFFFFFFF"), 16);
    static final BigInteger G = BigInteger.valueOf(5);
    public static final String SRP_METHOD = "SRPg-4096";

    public static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    public static String b64(byte[] b) {
        return Base64Url.encode(b);
    }

    public static byte[] unb64(String s) {
        return Base64Url.decode(s);
    }

    public static byte[] sha256(byte[]... parts) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        for (byte[] p : parts) {
            d.update(p);
        }
        return d.digest();
    }

    public static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /** HKDF-SHA256, one expand block (B5CryptoUtils.doHKDFSha256). */
    public static byte[] hkdf(byte[] ikm, byte[] info, byte[] salt) throws Exception {
        byte[] prk = hmac(salt, ikm);
        return hmac(prk, concat(info, new byte[]{1}));
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** The Secret Key's hash: HKDF(secret part, version, key id); the key's form is version(2) id(6) secret. */
    static byte[] secretKeyHash(String secretKey) throws Exception {
        String k = secretKey.replace("-", "");
        return hkdf(utf8(k.substring(8)), utf8(k.substring(0, 2)), utf8(k.substring(2, 8)));
    }

    static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) (a[i] ^ b[i]);
        }
        return r;
    }

    /** SRP x for "SRPg-" methods (SRP6Util.computeXForPBES2g_HS256WithMethod). */
    public static BigInteger srpX(String method, byte[] salt, String password, int iterations, String secretKey, String email)
            throws Exception {
        byte[] s = hkdf(salt, utf8(method), utf8(email.toLowerCase(Locale.US)));
        byte[] pbe = new PasswordBasedKeyDerivationFunction2("HmacSHA256").derive(utf8(password), s, iterations, 32);
        return new BigInteger(1, xor(pbe, secretKeyHash(secretKey)));
    }

    public static BigInteger verifier(BigInteger x) {
        return G.modPow(x, N);
    }

    /** The key that wraps the "mp" keyset (B5CryptoUtils.deriveUsingPBES2g_HS256WithEnc). */
    public static byte[] passwordKek(String email, String password, byte[] p2s, int p2c, String secretKey) throws Exception {
        byte[] salt = hkdf(p2s, utf8("PBES2g-HS256"), utf8(email.toLowerCase(Locale.US)));
        byte[] emk = new PasswordBasedKeyDerivationFunction2("HmacSHA256").derive(utf8(password), salt, p2c, 32);
        return xor(emk, secretKeyHash(secretKey));
    }

    /** The app's k: the session id's UTF-8 bytes read as an integer. */
    static BigInteger srpK(String sessionId) {
        return new BigInteger(1, utf8(sessionId));
    }

    /** u = SHA-256 of hex(A)+hex(B), lowercase hex text without leading zeros. */
    static BigInteger srpU(BigInteger A, BigInteger B) throws Exception {
        return new BigInteger(1, sha256(utf8(A.toString(16) + B.toString(16))));
    }

    /** B = k·v + g^b. */
    static BigInteger srpB(String sessionId, BigInteger v, BigInteger b) {
        return srpK(sessionId).multiply(v).add(G.modPow(b, N)).mod(N);
    }

    /** The session key: S = (A·v^u)^b, K = SHA-256(hex(S)), key = K's 32 bytes (hex(K) padded to 64 digits, as the app takes it). */
    static byte[] sessionKey(BigInteger A, BigInteger B, BigInteger b, BigInteger v) throws Exception {
        BigInteger u = srpU(A, B);
        BigInteger S = A.multiply(v.modPow(u, N)).mod(N).modPow(b, N);
        BigInteger K = new BigInteger(1, sha256(utf8(S.toString(16))));
        return hex2bin(String.format(Locale.US, "%064x", K));
    }

    /** Hex text to bytes as the app reads it (support/BinTools.hex2bin): an odd length gets a leading 0. */
    static byte[] hex2bin(String hex) {
        if (hex.length() % 2 == 1) {
            hex = "0" + hex;
        }
        byte[] r = new byte[hex.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return r;
    }

    /** b64url(SHA256(SHA256(a) || SHA256(b))): the verify hashes (client: skid, sessionId; server: sessionId, client hash). */
    static String verifyHash(String a, String b) throws Exception {
        return b64(sha256(sha256(utf8(a)), sha256(utf8(b))));
    }

    /** AES-256-GCM envelope {kid, enc, cty, iv, data = ciphertext||tag}. */
    public static JSONObject encrypt(byte[] key, byte[] plain, String kid) throws Exception {
        byte[] iv = random(12);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return new JSONObject().put("kid", kid).put("enc", "A256GCM").put("cty", CTY)
                .put("iv", b64(iv)).put("data", b64(c.doFinal(plain)));
    }

    public static byte[] decrypt(byte[] key, JSONObject env) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, unb64(env.getString("iv"))));
        return c.doFinal(unb64(env.getString("data")));
    }

    static String encryptTraffic(String json, String sessionId, byte[] key) throws Exception {
        return encrypt(key, utf8(json), sessionId).toString();
    }

    static String decryptTraffic(JSONObject env, byte[] key) throws Exception {
        return new String(decrypt(key, env), StandardCharsets.UTF_8);
    }

    /** Checks "v1|reqId|b64url(first 12 bytes of HMAC(HMAC(key, MAGIC), blob))" over the URL as the app signs it. */
    static boolean checkMac(String header, String method, Session s, String url) throws Exception {
        if (header == null) {
            return false;
        }
        String[] parts = header.split("\\|");
        if (parts.length != 3) {
            return false;
        }
        url = url.toLowerCase(Locale.US);
        if (!url.contains("?")) {
            url += "?";
        }
        String blob = s.id + "|" + method + "|" + url + "|v1|" + parts[1];
        byte[] mac = Arrays.copyOf(hmac(hmac(s.key, hex2bin(MAGIC_HEX)), utf8(blob)), 12);
        return MessageDigest.isEqual(utf8(b64(mac)), utf8(parts[2]));
    }

    /** A new A256GCM key as JWK JSON. */
    public static JSONObject newSymKey(String kid) throws Exception {
        return new JSONObject().put("alg", "A256GCM").put("ext", true).put("k", b64(random(32))).put("kty", "oct")
                .put("key_ops", new JSONArray().put("encrypt").put("decrypt")).put("kid", kid);
    }

    /** A new RSA key pair (alg RSA-OAEP-256) as JWK with the private parts. */
    public static RsaJsonWebKey newRsaKey(String kid) throws Exception {
        RsaJsonWebKey k = RsaJwkGenerator.generateJwk(2048);
        k.setKeyId(kid);
        k.setAlgorithm("RSA-OAEP-256");
        return k;
    }

    public static String privateJson(PublicJsonWebKey k) {
        return k.toJson(JsonWebKey.OutputControlLevel.INCLUDE_PRIVATE);
    }

    public static String publicJson(PublicJsonWebKey k) {
        return k.toJson(JsonWebKey.OutputControlLevel.PUBLIC_ONLY);
    }

    /** RSA-OAEP-256 wrap (B5CryptoUtils.encryptWithPublicKey): {kid, enc, cty, data}. */
    public static JSONObject wrapWithPublicKey(String publicJwk, byte[] plain) throws Exception {
        PublicJsonWebKey k = PublicJsonWebKey.Factory.newPublicJwk(publicJwk);
        Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        c.init(Cipher.ENCRYPT_MODE, k.getPublicKey(), new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
                PSource.PSpecified.DEFAULT));
        return new JSONObject().put("kid", k.getKeyId()).put("enc", "RSA-OAEP-256").put("cty", CTY).put("data", b64(c.doFinal(plain)));
    }

    /** The current TOTP code (RFC 6238, SHA-1, 30 s, 6 digits) for a Base32 secret at the given time step. */
    public static String totp(String base32Secret, long step) throws Exception {
        byte[] key = new org.apache.commons.codec.binary.Base32().decode(base32Secret);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array());
        int o = h[h.length - 1] & 0xf;
        int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        return String.format(Locale.US, "%06d", bin % 1000000);
    }
}
