/*
 * Generates a TOTP result for a URL and timestamp by sending a JSON request, built with Converter,
 * to the native generate function. The reply is a JSON envelope holding either a "result" object
 * or an "error" string.
 */
package com.landeria.onepassword.support;

import com.landeria.onepassword.support.schema.Converter;
import com.landeria.onepassword.support.schema.TOTPGeneratorRequest;
import com.landeria.onepassword.support.schema.TOTPGeneratorResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class Totp {
    private static final String KEY_ERROR = "error";
    private static final String KEY_RESULT = "result";
    /**
     * A single mapper, shared by every call, parses the native reply envelope.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    // Loads the native library that provides generate()
    static {
        // Runs once, when the class is first used; the generate call below cannot be made until
        // the library is loaded.
        System.loadLibrary("xplatform");
    }

    private native static String generate(String requestString);

    public static TOTPGeneratorResult generateTotp(String URLString, long timestamp) throws TotpException {
        TOTPGeneratorRequest request = new TOTPGeneratorRequest();
        request.setURL(URLString);
        request.setTimestamp(timestamp);
        TOTPGeneratorResult result = null;
        try {
            // A serialization failure is a JsonProcessingException, which is an IOException, so it
            // ends up in the catch below.
            String resultString = generate(Converter.TOTPGeneratorRequestToJsonString(request));
            if (resultString != null) {
                JsonNode node = mapper.readTree(resultString);
                if (node != null) {
                    // "result" is checked first, so a reply carrying both keys is treated as a
                    // success and its error is ignored.
                    if (node.has(KEY_RESULT)) {
                        // The result subtree is turned back into a JSON string and parsed again
                        // into the typed result object.
                        result = Converter.TOTPGeneratorResultFromJsonString(node.get(KEY_RESULT).toString());
                    } else if (node.has(KEY_ERROR)) {
                        // textValue gives null when the error node is not a JSON string.
                        String error = node.get(KEY_ERROR).textValue();
                        LogUtils.logMsg("TOTP generation failed with error: " + error);
                        throw new TotpException(error);
                    }
                }
            }
        }catch (IOException ex) {
            LogUtils.logMsg("TOTP Generation failed: " + Utils.getExceptionName(ex));
        }
        // Null here means generate returned null, the tree was empty, neither key was present, or
        // an IOException occurred.
        return result;
    }
}
