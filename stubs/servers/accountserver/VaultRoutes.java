// Stands in for the account server's vault calls (see AccountServer): the create preflight, a group's public key,
// create, edit attributes, delete, and the vault avatar image (b5/vault/viewmodel, PostFile IMAGE).
package accountserver;

import java.util.Locale;

import org.jose4j.jwk.RsaJsonWebKey;
import org.json.JSONArray;
import org.json.JSONObject;

/** Vaults as CreateVaultViewModel, EditVaultViewModel and DeleteVaultViewModel call them. */
class VaultRoutes {

    static void install(AccountServer server) {
        Store store = server.store;
        // Vaults made by a person are also open to the account's owners group: its key wraps a copy of the vault key.
        server.route("GET", "/api/v1/vault/preflight/create", r -> Reply.json(new JSONObject()
                .put("enableAdminGroupsByDefault", false).put("adminGroupUuids", new JSONArray())
                .put("mandatoryGroupUuids", new JSONArray().put(ownersGroup(store, r.account()).getString("uuid")))));
        server.route("GET", "/api/v1/group/([^/]+)", r -> {
            JSONObject group = ownersGroup(store, r.account());
            if (!group.getString("uuid").equals(r.group(1))) {
                return Reply.error(404, 0, "no such group");
            }
            return Reply.json(group);
        });
        server.route("POST", "/api/v1/vault", r -> {
            JSONObject req = r.json();
            synchronized (store) {
                if (req == null || store.vault(req.optString("uuid")) != null || !req.has("encAttrs")) {
                    return Reply.error(400, 0, "bad vault");
                }
                JSONArray access = req.getJSONArray("access");
                JSONObject vault = new JSONObject().put("uuid", req.getString("uuid")).put("type", req.getString("type"))
                        .put("encAttrs", req.getJSONObject("encAttrs")).put("attrVersion", 1).put("contentVersion", 1)
                        .put("accessVersion", 1).put("access", access).put("items", new JSONObject());
                if (store.access(vault, r.account()) == null) {
                    return Reply.error(400, 0, "no access for the creator");
                }
                store.vaults.put(vault.getString("uuid"), vault);
            }
            return Reply.plainJson(new JSONObject().put("success", "1"));
        });
        server.route("PUT", "/api/v1/vault/([^/]+)/attrs", r -> {
            JSONObject req = r.json();
            synchronized (store) {
                JSONObject vault = store.vault(r.group(1));
                if (vault == null || store.access(vault, r.account()) == null) {
                    return Reply.error(404, 0, "no such vault");
                }
                if (req.optInt("attrVersion") != vault.getInt("attrVersion")) {
                    return Reply.error(409, 104, "attrVersion " + req.optInt("attrVersion") + " is not " + vault.getInt("attrVersion"));
                }
                vault.put("encAttrs", req.getJSONObject("encAttrs")).put("attrVersion", vault.getInt("attrVersion") + 1);
            }
            return Reply.plainJson(new JSONObject().put("success", "1"));
        });
        server.route("DELETE", "/api/v4/vault/([^/]+)", r -> {
            synchronized (store) {
                JSONObject vault = store.vault(r.group(1));
                if (vault == null || store.access(vault, r.account()) == null) {
                    return Reply.error(404, 0, "no such vault");
                }
                if (vault.getString("type").equals("P")) {
                    return Reply.error(400, 0, "the personal vault stays");
                }
                store.vaults.remove(r.group(1));
            }
            return Reply.plainJson(new JSONObject());
        });
        // The avatar: its id as plain text; shown from the account's baseAvatarURL + "/" + accountUuid + "/" + id.
        server.route("POST", "/api/v1/image", r -> {
            String id = Store.newUuid() + ".png";
            store.putFile(id, r.raw, new JSONObject().put("image", true).put("accountUuid", r.account().getString("accountUuid")));
            return Reply.text(id, "text/plain");
        });
        server.plainRoute("GET", "/avatars/([^/]+)/([^/]+)", r -> {
            JSONObject meta = store.files.optJSONObject(r.group(2));
            byte[] bytes = meta != null && meta.optString("accountUuid").equals(r.group(1)) ? store.fileBytes(r.group(2)) : null;
            return bytes == null ? Reply.error(404, 0, "no such image") : Reply.bytes(bytes, "image/png");
        });
    }

    /** The account's owners group with its public key, made when first asked for. */
    private static JSONObject ownersGroup(Store store, JSONObject account) throws Exception {
        synchronized (store) {
            JSONObject group = account.optJSONObject("ownersGroup");
            if (group == null) {
                String uuid = Store.newUuid().toUpperCase(Locale.US);
                RsaJsonWebKey key = Crypto.newRsaKey(uuid);
                group = new JSONObject().put("uuid", uuid).put("type", "O").put("pubKey", new JSONObject(Crypto.publicJson(key)));
                account.put("ownersGroup", group);
                store.save();
            }
            return group;
        }
    }
}
