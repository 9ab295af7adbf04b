/*
 * Holds algorithm and SRP method identifier strings as interface constants, which are implicitly
 * public, static and final.
 */
package com.landeria.onepassword.b5.crypto;

public interface SupportedAlgorithms {
   String ALG_PUBLIC_ENCR = "RSA-OAEP";
   String ALG_PUBLIC_ENCR_256 = "RSA-OAEP-256";
   String ALG_PBKDF2 = "PBES2g-HS256";
   String ALG_PBKDF2_LEGACY = "PBES2-HS256";
   String ALG_SYMM_ENCR = "A256GCM";
   String SRP_METHOD_PREFIX_LEGACY = "SRP-";
   String SRP_METHOD_PREFIX = "SRPg-";
}
