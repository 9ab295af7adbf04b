/*
 * Converts TOTPGeneratorRequest and TOTPGeneratorResult to and from JSON with Jackson. Each type
 * has a reader and a writer, both built from one mapper on first use. Whichever getter for a type
 * runs first creates both of that type's objects, and every later call reuses them.
 */
package com.landeria.onepassword.support.schema;

public class Converter {
    /**
     * Each of these four fields stays null until the first conversion for its type.
     */
    private static com.fasterxml.jackson.databind.ObjectReader TOTPGeneratorRequestReader;
    private static com.fasterxml.jackson.databind.ObjectWriter TOTPGeneratorRequestWriter;
    private static com.fasterxml.jackson.databind.ObjectReader TOTPGeneratorResultReader;
    private static com.fasterxml.jackson.databind.ObjectWriter TOTPGeneratorResultWriter;

    /**
     * Throws IOException when the JSON is malformed or does not fit the request type.
     */
    public static TOTPGeneratorRequest TOTPGeneratorRequestFromJsonString(String json) throws java.io.IOException {
        return getTOTPGeneratorRequestObjectReader().readValue(json);
    }

    public static String TOTPGeneratorRequestToJsonString(TOTPGeneratorRequest obj) throws com.fasterxml.jackson.core.JsonProcessingException {
        return getTOTPGeneratorRequestObjectWriter().writeValueAsString(obj);
    }

    /**
     * Totp calls this with the subtree under the "result" key of the native reply.
     */
    public static TOTPGeneratorResult TOTPGeneratorResultFromJsonString(String json) throws java.io.IOException {
        return getTOTPGeneratorResultObjectReader().readValue(json);
    }

    public static String TOTPGeneratorResultToJsonString(TOTPGeneratorResult obj) throws com.fasterxml.jackson.core.JsonProcessingException {
        return getTOTPGeneratorResultObjectWriter().writeValueAsString(obj);
    }

    private static com.fasterxml.jackson.databind.ObjectReader getTOTPGeneratorRequestObjectReader() {
        // For example, if TOTPGeneratorRequestToJsonString runs first, it fills in this reader as
        // well, so this check finds it set and skips creating it again.
        if (TOTPGeneratorRequestReader == null) {
            instantiateTOTPGeneratorRequestMapper();
        }
        return TOTPGeneratorRequestReader;
    }

    private static com.fasterxml.jackson.databind.ObjectWriter getTOTPGeneratorRequestObjectWriter() {
        if (TOTPGeneratorRequestWriter == null) {
            instantiateTOTPGeneratorRequestMapper();
        }
        return TOTPGeneratorRequestWriter;
    }

    private static com.fasterxml.jackson.databind.ObjectReader getTOTPGeneratorResultObjectReader() {
        if (TOTPGeneratorResultReader == null) {
            instantiateTOTPGeneratorResultMapper();
        }
        return TOTPGeneratorResultReader;
    }

    private static com.fasterxml.jackson.databind.ObjectWriter getTOTPGeneratorResultObjectWriter() {
        if (TOTPGeneratorResultWriter == null) {
            instantiateTOTPGeneratorResultMapper();
        }
        return TOTPGeneratorResultWriter;
    }

    /**
     * Each type pair gets its own ObjectMapper with default settings, so request and result
     * conversion share no configuration.
     */
    private static void instantiateTOTPGeneratorRequestMapper() {
        com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
        // A reader bound to the class makes readValue return a TOTPGeneratorRequest, with no cast
        // needed.
        TOTPGeneratorRequestReader = mapper.reader(TOTPGeneratorRequest.class);
        TOTPGeneratorRequestWriter = mapper.writerFor(TOTPGeneratorRequest.class);
    }

    /**
     * Mirrors the request setup, so the result reader and writer are also created together.
     */
    private static void instantiateTOTPGeneratorResultMapper() {
        com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
        TOTPGeneratorResultReader = mapper.reader(TOTPGeneratorResult.class);
        TOTPGeneratorResultWriter = mapper.writerFor(TOTPGeneratorResult.class);
    }
}
