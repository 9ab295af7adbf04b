// Stands in for the account server's document calls (see AccountServer): file upload (PostFile FILE), download
// (GetFile, v2 by vault/item/document and v1 by document) and the file key of the v1 to v2 migration (GetFileKey).
package accountserver;

import org.json.JSONObject;

/** Encrypted files as the app uploads them, each with the signing key the app signs its file references with. */
class FileRoutes {

    static void install(AccountServer server) {
        Store store = server.store;
        server.route("POST", "/api/v2/file", r -> {
            if (r.raw.length == 0) {
                return Reply.error(400, 0, "no file");
            }
            String fileId = Store.newUuid();
            JSONObject signingKey = Crypto.newSymKey(Store.newUuid());
            store.putFile(fileId, r.raw, new JSONObject().put("signingKey", signingKey)
                    .put("userUuid", r.account().getString("userUuid")).put("size", r.raw.length));
            return Reply.json(new JSONObject().put("fileId", fileId).put("signingKey", signingKey.toString()));
        });
        server.route("GET", "/api/v2/file/([^/]+)/([^/]+)/([^/]+)", r -> {
            JSONObject vault = store.vault(r.group(1));
            if (vault == null || store.access(vault, r.account()) == null
                    || !vault.getJSONObject("items").has(r.group(2))) {
                return Reply.error(404, 0, "no such item");
            }
            return file(store, r.group(3));
        });
        server.route("GET", "/api/v1/file/([^/]+)", r -> {
            JSONObject meta = store.files.optJSONObject(r.group(1));
            if (meta == null || !meta.optString("userUuid").equals(r.account().getString("userUuid"))) {
                return Reply.error(404, 0, "no such file");
            }
            return file(store, r.group(1));
        });
        server.route("GET", "/api/v2/filekey/([^/]+)", r -> {
            JSONObject meta = store.files.optJSONObject(r.group(1));
            if (meta == null || !meta.has("signingKey")) {
                return Reply.error(404, 0, "no such file");
            }
            return Reply.json(new JSONObject().put("fileId", r.group(1)).put("signingKey", meta.getJSONObject("signingKey").toString()));
        });
    }

    private static Reply file(Store store, String fileId) throws Exception {
        byte[] bytes = store.files.has(fileId) && !store.files.getJSONObject(fileId).has("image") ? store.fileBytes(fileId) : null;
        return bytes == null ? Reply.error(404, 0, "no such file") : Reply.bytes(bytes, "application/octet-stream");
    }
}
