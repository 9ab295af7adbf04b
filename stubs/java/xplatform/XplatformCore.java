/*
 * Stand-in for the native core library "xplatform" (libxplatform.so, served by no registry) that
 * core/XplatformUtils loads with System.loadLibrary("xplatform"). stubs/native/xplatform.c holds one JNI
 * function per `external` of XplatformUtils; each hands its String argument to the static method of the
 * same name here and returns what it returns. Requests and replies are the JSON of the core/generated
 * models; a reply is {"result": <response model>} or {"error": "<text>"}. nakedDomainForHost/URL take and
 * give plain text, parseMarkdown gives HTML.
 */
package xplatform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public final class XplatformCore {

    static final ObjectMapper MAPPER = new ObjectMapper();

    private XplatformCore() {
    }

    public static String nakedDomainForHost(String input) {
        return NakedDomain.forHost(input);
    }

    public static String nakedDomainForURL(String input) {
        return NakedDomain.forUrl(input);
    }

    public static String createFillScript(String request) {
        try {
            return result(FillScript.fillDetails(MAPPER.readTree(request)));
        } catch (Exception e) {
            return error(e);
        }
    }

    public static String generateTotp(String request) {
        try {
            return result(Totp.generate(MAPPER.readTree(request)));
        } catch (Exception e) {
            return error(e);
        }
    }

    public static String markdownToJSON(String request) {
        try {
            return result(Markdown.toChunks(MAPPER.readTree(request)));
        } catch (Exception e) {
            return error(e);
        }
    }

    public static String parseMarkdown(String input) {
        return Markdown.toHtml(input);
    }

    public static String generatePassword(String request) {
        try {
            return result(Passwords.generate(MAPPER.readTree(request)));
        } catch (Exception e) {
            return error(e);
        }
    }

    public static String strengthForPassword(String request) {
        try {
            return result(Passwords.strength(MAPPER.readTree(request)));
        } catch (Exception e) {
            return error(e);
        }
    }

    public static String generateSharableItemLink(String request) {
        try {
            return result(B5Urls.itemLink(MAPPER.readTree(request)));
        } catch (Exception e) {
            return error(e);
        }
    }

    public static String generateFallbackSharableItemLink(String request) {
        try {
            return result(B5Urls.fallbackItemLink(MAPPER.readTree(request)));
        } catch (Exception e) {
            return error(e);
        }
    }

    public static String classifyB5Url(String request) {
        try {
            return result(B5Urls.classify(MAPPER.readTree(request)));
        } catch (Exception e) {
            return error(e);
        }
    }

    public static String b5SignInAddress(String request) {
        try {
            return result(B5Urls.signInAddress(MAPPER.readTree(request)));
        } catch (Exception e) {
            return error(e);
        }
    }

    public static String watchtowerDiff(String request) {
        try {
            return result(Watchtower.diff(MAPPER.readTree(request)));
        } catch (Exception e) {
            return error(e);
        }
    }

    public static String watchtowerNewCompromisedWebsiteItems(String request) {
        try {
            return result(Watchtower.compromisedItems(MAPPER.readTree(request)));
        } catch (Exception e) {
            return error(e);
        }
    }

    static String result(JsonNode response) {
        ObjectNode reply = MAPPER.createObjectNode();
        reply.set("result", response);
        return reply.toString();
    }

    static String error(Exception e) {
        ObjectNode reply = MAPPER.createObjectNode();
        reply.put("error", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        return reply.toString();
    }

    /** A required text field of a request; its absence is an error, as decoding the model would be. */
    static String text(JsonNode request, String field) throws CoreException {
        JsonNode node = request.get(field);
        if (node == null || !node.isTextual()) {
            throw new CoreException("Missing field: " + field);
        }
        return node.asText();
    }

    /** An error reported to the caller under "error". */
    static class CoreException extends Exception {
        CoreException(String message) {
            super(message);
        }
    }
}
