/*
 * Part of the stand-in for the native core library "xplatform" (see XplatformCore): fill details for a
 * web page. Request {collectedPageDetails: {frames: [page]} or page, item: {uuid, overview, details,
 * templateUuid}}, where a page is what assets/js/webview-collect-script.js collects ({fields: [{opid,
 * elementNumber, tagName, type, htmlID, htmlName, label, placeholder, autoCompleteType, visible, disabled,
 * readonly, form, ...}], ...}) and details holds the item's "fields" [{name, designation, value, type}]
 * (or top-level username/password). Result: {script: [[operation, opid(, value)], ...]} for
 * assets/js/webview-fill-script.js: the item's named fields fill page fields of the same name or id, its
 * password fills the page's password field, its username the text field before it (or one named like a
 * user name or e-mail).
 */
package xplatform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class FillScript {

    private FillScript() {
    }

    static JsonNode fillDetails(JsonNode request) throws Exception {
        JsonNode page = request.path("collectedPageDetails");
        JsonNode item = request.path("item");

        List<JsonNode> fields = new ArrayList<>();
        if (page.has("frames")) {
            for (JsonNode frame : page.get("frames")) {
                addFillable(fields, frame.path("fields"));
            }
        } else {
            addFillable(fields, page.path("fields"));
        }

        String username = null;
        String password = null;
        Map<String, String> named = new LinkedHashMap<>();
        JsonNode details = item.path("details");
        for (JsonNode f : details.path("fields")) {
            if (!f.has("value")) {
                continue;
            }
            String value = f.get("value").asText();
            String designation = f.path("designation").asText("");
            if (designation.equalsIgnoreCase("username") && username == null) {
                username = value;
            } else if (designation.equalsIgnoreCase("password") && password == null) {
                password = value;
            }
            String name = f.path("name").asText("");
            if (!name.isEmpty() && !value.isEmpty()) {
                named.put(name.toLowerCase(Locale.US), value);
            }
        }
        if (username == null && details.path("username").isTextual()) {
            username = details.get("username").asText();
        }
        if (password == null && details.path("password").isTextual()) {
            password = details.get("password").asText();
        }

        ArrayNode script = XplatformCore.MAPPER.createArrayNode();
        Set<String> filled = new HashSet<>();

        // Page fields named like one of the item's fields
        for (JsonNode field : fields) {
            String value = named.get(field.path("htmlName").asText("").toLowerCase(Locale.US));
            if (value == null) {
                value = named.get(field.path("htmlID").asText("").toLowerCase(Locale.US));
            }
            if (value != null && (!isPassword(field) || value.equals(password))) {
                fill(script, filled, field, value);
            }
        }

        JsonNode passwordField = null;
        for (JsonNode field : fields) {
            if (isPassword(field) && (passwordField == null || !passwordField.path("visible").asBoolean(true)
                    && field.path("visible").asBoolean(true))) {
                passwordField = field;
            }
        }
        if (password != null && !password.isEmpty() && passwordField != null
                && !filledWith(script, password)) {
            fill(script, filled, passwordField, password);
        }

        if (username != null && !username.isEmpty() && !filledWith(script, username)) {
            JsonNode usernameField = null;
            if (passwordField != null) {
                for (JsonNode field : fields) {
                    if (field == passwordField) {
                        break;
                    }
                    if (isText(field) && sameForm(field, passwordField)) {
                        usernameField = field;
                    }
                }
            }
            if (usernameField == null) {
                for (JsonNode field : fields) {
                    if (isText(field) && looksLikeUsername(field)) {
                        usernameField = field;
                        break;
                    }
                }
            }
            if (usernameField != null) {
                fill(script, filled, usernameField, username);
            }
        }

        if (script.size() == 0) {
            throw new XplatformCore.CoreException("No fields to fill");
        }
        ObjectNode result = XplatformCore.MAPPER.createObjectNode();
        result.set("script", script);
        return result;
    }

    private static void addFillable(List<JsonNode> list, JsonNode fields) {
        for (JsonNode field : fields) {
            String tag = field.path("tagName").asText("input").toLowerCase(Locale.US);
            String type = field.path("type").asText("text").toLowerCase(Locale.US);
            boolean input = tag.equals("input") || tag.equals("textarea") || tag.equals("select");
            boolean button = type.equals("hidden") || type.equals("submit") || type.equals("button")
                    || type.equals("image") || type.equals("reset") || type.equals("file");
            if (input && !button && !field.path("disabled").asBoolean(false) && !field.path("readonly").asBoolean(false)) {
                list.add(field);
            }
        }
    }

    private static void fill(ArrayNode script, Set<String> filled, JsonNode field, String value) {
        String opid = field.path("opid").asText();
        if (!filled.add(opid)) {
            return;
        }
        ArrayNode focus = script.addArray();
        focus.add("focus_by_opid");
        focus.add(opid);
        ArrayNode op = script.addArray();
        op.add("fill_by_opid");
        op.add(opid);
        op.add(value);
    }

    private static boolean filledWith(ArrayNode script, String value) {
        for (JsonNode op : script) {
            if (op.size() > 2 && op.get(2).asText().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPassword(JsonNode field) {
        return field.path("type").asText("").equalsIgnoreCase("password");
    }

    private static boolean isText(JsonNode field) {
        String type = field.path("type").asText("text").toLowerCase(Locale.US);
        return field.path("tagName").asText("input").equalsIgnoreCase("input")
                && (type.equals("text") || type.equals("email") || type.equals("tel") || type.equals("input"));
    }

    private static boolean sameForm(JsonNode a, JsonNode b) {
        return a.path("form").asText("").equals(b.path("form").asText(""));
    }

    private static boolean looksLikeUsername(JsonNode field) {
        String hints = (field.path("htmlName").asText("") + " " + field.path("htmlID").asText("") + " "
                + field.path("autoCompleteType").asText("") + " " + field.path("label").asText("") + " "
                + field.path("placeholder").asText("") + " " + field.path("type").asText("")).toLowerCase(Locale.US);
        return hints.contains("user") || hints.contains("email") || hints.contains("e-mail")
                || hints.contains("login") || hints.contains("account");
    }
}
