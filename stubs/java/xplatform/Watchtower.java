/*
 * Part of the stand-in for the native core library "xplatform" (see XplatformCore): Watchtower.
 * - Diff (WatchtowerDiffRequest {existingCompromisedWebsites, newCompromisedWebsites}, site to breach
 *   timestamp): the sites of the new list that the existing one lacks or lists with another timestamp,
 *   as WatchtowerDiffResponse {compromisedWebsitesDiff}.
 * - Compromised items (WatchtowerCompromisedRequest {compromisedWebsitesDiff, items [{accountUUID,
 *   vaultUUID, itemUUID, websites, lastPasswordChangeTimestamp}]}): an item whose website's host or naked
 *   domain is a listed site, and whose password was last changed at or before that site's timestamp, as
 *   WatchtowerCompromisedResponse {items [{accountUUID, vaultUUID, itemUUID}]}.
 */
package xplatform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

final class Watchtower {

    private Watchtower() {
    }

    static JsonNode diff(JsonNode request) throws Exception {
        JsonNode existing = map(request, "existingCompromisedWebsites");
        JsonNode sites = map(request, "newCompromisedWebsites");
        ObjectNode diff = XplatformCore.MAPPER.createObjectNode();
        for (Iterator<Map.Entry<String, JsonNode>> it = sites.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> site = it.next();
            JsonNode old = existing.get(site.getKey());
            if (old == null || old.asLong() != site.getValue().asLong()) {
                diff.put(site.getKey(), site.getValue().asLong());
            }
        }
        ObjectNode response = XplatformCore.MAPPER.createObjectNode();
        response.set("compromisedWebsitesDiff", diff);
        return response;
    }

    static JsonNode compromisedItems(JsonNode request) throws Exception {
        JsonNode sites = map(request, "compromisedWebsitesDiff");
        JsonNode items = request.get("items");
        if (items == null || !items.isArray()) {
            throw new XplatformCore.CoreException("Missing field: items");
        }
        ArrayNode found = XplatformCore.MAPPER.createArrayNode();
        for (JsonNode item : items) {
            long lastChange = item.path("lastPasswordChangeTimestamp").asLong();
            for (JsonNode website : item.path("websites")) {
                String url = website.asText();
                String host = NakedDomain.hostOfUrl(url);
                JsonNode breach = host != null ? sites.get(host.toLowerCase(Locale.US)) : null;
                if (breach == null && host != null) {
                    breach = sites.get(NakedDomain.forHost(host));
                }
                if (breach != null && lastChange <= breach.asLong()) {
                    ObjectNode hit = found.addObject();
                    hit.put("accountUUID", item.path("accountUUID").asText());
                    hit.put("vaultUUID", item.path("vaultUUID").asText());
                    hit.put("itemUUID", item.path("itemUUID").asText());
                    break;
                }
            }
        }
        ObjectNode response = XplatformCore.MAPPER.createObjectNode();
        response.set("items", found);
        return response;
    }

    private static JsonNode map(JsonNode request, String field) throws XplatformCore.CoreException {
        JsonNode node = request.get(field);
        if (node == null || !node.isObject()) {
            throw new XplatformCore.CoreException("Missing field: " + field);
        }
        return node;
    }
}
