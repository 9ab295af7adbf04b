// Stands in for the account server's sync calls (b5/sync/command: GetOverview, GetAccount, GetAccountKeysets,
// GetTemplates, GetVaultAttrs, GetItems, PatchItems, PostItemUsage).
package accountserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sync: overview, account attributes, keysets, templates, vault attributes, items, item usage. */
class SyncRoutes {
    /** Items per GET batch (a batch always ends on a whole content version). */
    static final int BATCH = 50;
    /** The templates the app ships (its own asset), served as the account's templates. */
    static final String TEMPLATES = "src/main/assets/templates/B5Templates";
    /** Days of an account's trial; the overview reports it frozen (F) afterwards. */
    static final long TRIAL_DAYS = 30;

    static void install(AccountServer server) {
        Store store = server.store;

        server.route("GET", "/api/v1/overview", r -> {
            synchronized (store) {
                JSONObject a = r.account();
                JSONArray vaults = new JSONArray();
                JSONArray mine = store.vaultsOf(a);
                for (int i = 0; i < mine.length(); i++) {
                    JSONObject v = mine.getJSONObject(i);
                    vaults.put(new JSONObject().put("uuid", v.getString("uuid")).put("attrVersion", v.getInt("attrVersion"))
                            .put("contentVersion", v.getInt("contentVersion")).put("accessVersion", v.getInt("accessVersion")));
                }
                long freezeAt = a.optLong("createdAt") + TRIAL_DAYS * 24 * 3600;
                // trial, then frozen: the server makes no account paid (only a test sets "billingStatus")
                return Reply.json(new JSONObject().put("notifier", server.notifier.url(a.getString("accountUuid")))
                        .put("accountVersion", a.getInt("accountVersion")).put("templateVersion", templates().getInt("version"))
                        .put("userVersion", a.getInt("userVersion")).put("keysetVersion", a.getInt("keysetVersion"))
                        .put("supportsItemUsage", true).put("hasPackages", false)
                        .put("billingOverview", new JSONObject().put("status", a.optString("billingStatus", System.currentTimeMillis() / 1000 < freezeAt ? "T" : "F"))
                                .put("storageCapacity", 1L << 30).put("storageUsed", 0).put("accountWillFreezeAt", freezeAt))
                        .put("userOverview", new JSONObject().put("permissions", 0xFFFFFFL))
                        .put("vaults", vaults));
            }
        });

        server.route("GET", "/api/v1/account/attrs", r -> {
            JSONObject a = r.account();
            String base = "http://" + r.headers.get("host");
            return Reply.json(new JSONObject().put("accountUuid", a.getString("accountUuid")).put("accountState", "A")
                    .put("userUuid", a.getString("userUuid")).put("accountType", "I").put("accountName", a.optString("accountName"))
                    .put("accountAvatar", "").put("email", a.getString("email")).put("firstName", a.optString("firstName"))
                    .put("lastName", a.optString("lastName")).put("avatar", a.optString("avatar"))
                    .put("baseAvatarURL", base + "/avatars/").put("baseAttachmentURL", base + "/attachments/")
                    .put("accountVersion", a.getInt("accountVersion")).put("userVersion", a.getInt("userVersion")));
        });

        server.route("GET", "/api/v1/account/keysets", r -> Reply.json(new JSONObject().put("keysets", r.account().getJSONArray("keysets"))));

        server.route("GET", "/api/v2/templates", r -> Reply.json(templates()));

        server.route("GET", "/api/v2/vault/([^/]+)", r -> {
            synchronized (store) {
                JSONObject v = store.vault(r.group(1));
                JSONObject access = v == null ? null : store.access(v, r.account());
                if (access == null) {
                    return Reply.error(404, 0, "no such vault");
                }
                return Reply.json(new JSONObject().put("uuid", v.getString("uuid")).put("type", v.getString("type"))
                        .put("encAttrs", v.getJSONObject("encAttrs")).put("attrVersion", v.getInt("attrVersion"))
                        .put("combinedAccess", new JSONObject().put("accessVersion", v.getInt("accessVersion"))
                                .put("acl", access.getInt("acl")).put("leaseTimeout", access.getInt("leaseTimeout"))
                                .put("encryptedBy", access.getString("encryptedBy")).put("vaultKeySN", access.getInt("vaultKeySN"))
                                .put("encVaultKey", access.getJSONObject("encVaultKey"))));
            }
        });

        // Items changed after the given content version, oldest first, in batches that end on a whole version.
        server.route("GET", "/api/v1/vault/([^/]+)/(\\d+)/items", r -> {
            synchronized (store) {
                JSONObject v = store.vault(r.group(1));
                if (v == null || store.access(v, r.account()) == null) {
                    return Reply.error(404, 0, "no such vault");
                }
                int since = Integer.parseInt(r.group(2));
                List<JSONObject> changed = new ArrayList<>();
                JSONObject items = v.getJSONObject("items");
                for (Iterator<String> it = items.keys(); it.hasNext(); ) {
                    JSONObject item = items.getJSONObject(it.next());
                    if (item.getInt("contentVersion") > since) {
                        changed.add(item);
                    }
                }
                changed.sort((x, y) -> Integer.compare(x.optInt("contentVersion"), y.optInt("contentVersion")));
                JSONArray out = new JSONArray();
                JSONArray deleted = new JSONArray();
                int version = v.getInt("contentVersion");
                boolean complete = true;
                for (int i = 0; i < changed.size(); i++) {
                    JSONObject item = changed.get(i);
                    if (i >= BATCH && item.getInt("contentVersion") != changed.get(i - 1).getInt("contentVersion")) {
                        version = changed.get(i - 1).getInt("contentVersion");
                        complete = false;
                        break;
                    }
                    if ("D".equals(item.optString("trashed"))) {
                        deleted.put(item.getString("uuid"));
                    } else {
                        JSONObject copy = new JSONObject(item.toString());
                        copy.remove("contentVersion");
                        out.put(copy);
                    }
                }
                return Reply.json(new JSONObject().put("contentVersion", version).put("batchComplete", complete)
                        .put("deletedItemUuids", deleted).put("items", out));
            }
        });

        // Items made or changed by the app. The vault's content version in the path must be the server's (else 409,
        // the app syncs again); then Store.putItems; the account's other sessions hear of it from the notifier.
        server.route("PATCH", "/api/v3/vault/([^/]+)/(\\d+)/items", r -> {
            JSONObject changedBy;
            JSONObject reply;
            synchronized (store) {
                JSONObject v = store.vault(r.group(1));
                JSONObject access = v == null ? null : store.access(v, r.account());
                if (access == null) {
                    return Reply.error(404, 0, "no such vault");
                }
                if (Integer.parseInt(r.group(2)) != v.getInt("contentVersion")) {
                    return Reply.error(409, 104, "vault content version is " + v.getInt("contentVersion"));
                }
                reply = store.putItems(v, (JSONArray) r.body, r.account().getString("userUuid"))
                        .put("contentVersion", v.getInt("contentVersion"));
                changedBy = r.account();
            }
            if (reply.has("updatedItems")) {
                server.notifier.itemsChanged(changedBy.getString("accountUuid"), r.session.id);
            }
            return Reply.json(reply);
        });

        // [{vaultUuid, itemUuid, lastUsedAt, lastUsedVersion}]: kept on the account's items as lastUsedAt.
        server.route("POST", "/api/v1/user/itemusage", r -> {
            synchronized (store) {
                JSONArray body = r.body instanceof JSONArray ? (JSONArray) r.body : new JSONArray();
                JSONObject usage = r.account().optJSONObject("itemUsage");
                if (usage == null) {
                    r.account().put("itemUsage", usage = new JSONObject());
                }
                for (int i = 0; i < body.length(); i++) {
                    JSONObject u = body.getJSONObject(i);
                    usage.put(u.optString("vaultUuid") + "/" + u.optString("itemUuid"), u);
                }
            }
            return Reply.json(new JSONObject());
        });
    }

    static JSONObject templates() throws Exception {
        File f = new File(TEMPLATES);
        return f.exists() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                : new JSONObject().put("version", 1).put("templates", new JSONArray());
    }
}
