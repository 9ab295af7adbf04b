/*
 * Part of the stand-in for the native core library "xplatform" (see XplatformCore): TOTP codes (RFC 6238)
 * from an otpauth://totp/ URL (secret, digits, period, algorithm SHA1/SHA256/SHA512) or a bare Base32
 * secret. Request TotpGeneratorRequest {timestamp (Unix seconds, optional), url}; response
 * TotpGeneratorResponse {oneTimePassword, period, remaining}. Base32 through commons-codec.
 */
package xplatform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.commons.codec.binary.Base32;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Totp {

    private static final int DEFAULT_DIGITS = 6;
    private static final long DEFAULT_PERIOD = 30;

    private Totp() {
    }

    static JsonNode generate(JsonNode request) throws Exception {
        String url = XplatformCore.text(request, "url").trim();
        JsonNode ts = request.get("timestamp");
        long timestamp = ts != null && !ts.isNull() ? ts.asLong() : System.currentTimeMillis() / 1000L;

        String secret;
        int digits = DEFAULT_DIGITS;
        long period = DEFAULT_PERIOD;
        String algorithm = "SHA1";
        if (url.toLowerCase(Locale.US).startsWith("otpauth://")) {
            String rest = url.substring("otpauth://".length());
            String type = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
            if (!type.equalsIgnoreCase("totp")) {
                throw new XplatformCore.CoreException("Unsupported OTP type: " + type);
            }
            int q = url.indexOf('?');
            Map<String, String> params = B5Urls.queryParams(q >= 0 ? url.substring(q + 1) : "");
            secret = params.get("secret");
            if (params.containsKey("digits")) {
                digits = Integer.parseInt(params.get("digits").trim());
            }
            if (params.containsKey("period")) {
                period = Long.parseLong(params.get("period").trim());
            }
            if (params.containsKey("algorithm")) {
                algorithm = params.get("algorithm").trim().toUpperCase(Locale.US).replace("-", "");
            }
        } else {
            secret = url;
        }
        if (digits < 1 || digits > 10 || period <= 0) {
            throw new XplatformCore.CoreException("Invalid digits or period");
        }
        String macName;
        if (algorithm.equals("SHA1")) {
            macName = "HmacSHA1";
        } else if (algorithm.equals("SHA256")) {
            macName = "HmacSHA256";
        } else if (algorithm.equals("SHA512")) {
            macName = "HmacSHA512";
        } else {
            throw new XplatformCore.CoreException("Unsupported algorithm: " + algorithm);
        }
        byte[] key = decodeSecret(secret);

        long counter = Math.floorDiv(timestamp, period);
        Mac mac = Mac.getInstance(macName);
        mac.init(new SecretKeySpec(key, "RAW"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        int offset = hash[hash.length - 1] & 0x0f;
        long binary = ((hash[offset] & 0x7fL) << 24) | ((hash[offset + 1] & 0xffL) << 16)
                | ((hash[offset + 2] & 0xffL) << 8) | (hash[offset + 3] & 0xffL);
        long code = binary % (long) Math.pow(10, digits);
        StringBuilder otp = new StringBuilder(Long.toString(code));
        while (otp.length() < digits) {
            otp.insert(0, '0');
        }

        ObjectNode response = XplatformCore.MAPPER.createObjectNode();
        response.put("oneTimePassword", otp.toString());
        response.put("period", period);
        response.put("remaining", period - Math.floorMod(timestamp, period));
        return response;
    }

    private static byte[] decodeSecret(String secret) throws XplatformCore.CoreException {
        if (secret == null) {
            throw new XplatformCore.CoreException("Missing secret");
        }
        String s = secret.replace(" ", "").replace("-", "").replace("=", "").toUpperCase(Locale.US);
        if (s.isEmpty() || !s.matches("[A-Z2-7]+")) {
            throw new XplatformCore.CoreException("Invalid secret");
        }
        byte[] key = new Base32().decode(s);
        if (key.length == 0) {
            throw new XplatformCore.CoreException("Invalid secret");
        }
        return key;
    }
}
