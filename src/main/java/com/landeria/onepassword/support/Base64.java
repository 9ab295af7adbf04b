package com.landeria.onepassword.support;

/**
 * Base64 helpers with the commons-codec names the app uses. All of them hand on to
 * org.apache.commons.codec.binary.Base64; decoding accepts both the standard and the URL-safe
 * alphabet.
 */
public class Base64 {

    public static byte[] decodeBase64(String base64String) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(base64String);
    }

    /**
     * Standard alphabet with padding, on one line.
     */
    public static String encodeBase64String(byte[] binaryData) {
        return org.apache.commons.codec.binary.Base64.encodeBase64String(binaryData);
    }

    /**
     * With isChunked the output is split into 76-character lines ending in CRLF.
     */
    public static String encodeBase64String(byte[] binaryData, boolean isChunked) {
        return org.apache.commons.codec.binary.StringUtils.newStringUtf8(
                org.apache.commons.codec.binary.Base64.encodeBase64(binaryData, isChunked));
    }

    /**
     * URL-safe alphabet ('-' and '_'), without padding.
     */
    public static String encodeBase64URLSafeString(byte[] binaryData) {
        return org.apache.commons.codec.binary.Base64.encodeBase64URLSafeString(binaryData);
    }
}
