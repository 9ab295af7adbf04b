// Stands in for the files and users calls of Dropbox's API v2 that the app's DropboxUtils makes through the SDK
// (files/list_folder and list_folder/continue, get_metadata, create_folder_v2, delete_v2, copy_v2, move_v2, upload,
// download; users/get_space_usage), over a local folder that is the Dropbox root. Paths match without regard to
// case, as Dropbox's do; errors come as the 409 answers the SDK turns into its not-found and conflict exceptions.
package dropbox;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The files and users endpoints (paths after "/2/") over one folder. */
class DropboxFiles {

    static final int PAGE_SIZE = 25;
    /**
     * A fixed allocation of 2 GiB (2 << 30 bytes) in this stub, unlike Dropbox, which reports the
     * account's own quota.
     */
    static final long ALLOCATED = 2L << 30;

    private final File mRoot;

    DropboxFiles(File root) {
        mRoot = root;
    }

    /** An endpoint's error, answered as 409 with the error's tags (e.g. path / not_found). */
    private static final class ApiError extends Exception {
        final JSONObject mError;

        ApiError(String... tags) throws JSONException {
            super(String.join("/", tags));
            JSONObject error = new JSONObject().put(".tag", tags[tags.length - 1]);
            for (int i = tags.length - 2; i >= 0; i--) {
                error = new JSONObject().put(".tag", tags[i]).put(tags[i], error);
            }
            mError = error;
        }
    }

    synchronized void handle(HttpExchange exchange, String endpoint) throws Exception {
        String argHeader = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            String text = argHeader != null ? argHeader : new String(body, StandardCharsets.UTF_8).trim();
            JSONObject arg = new JSONObject(text.isEmpty() || text.equals("null") ? "{}" : text);
            switch (endpoint) {
                case "files/upload":
                    // This stub ignores the upload's mode, autorename and client_modified
                    // arguments and always overwrites an existing file, unlike Dropbox, where the
                    // default add mode answers an existing file with a path conflict.
                    File target = create(arg.getString("path"));
                    Files.write(target.toPath(), body);
                    json(exchange, metadata(target));
                    break;
                case "files/download":
                    File file = existing(arg.getString("path"));
                    if (!file.isFile()) {
                        throw new ApiError("path", "not_file");
                    }
                    exchange.getResponseHeaders().set("Dropbox-API-Result", headerSafe(metadata(file).toString()));
                    DropboxStandIn.reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()), null);
                    break;
                default:
                    json(exchange, rpc(endpoint, arg));
            }
        } catch (ApiError e) {
            JSONObject answer = new JSONObject().put("error_summary", e.getMessage() + "/").put("error", e.mError);
            DropboxStandIn.reply(exchange, 409, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private JSONObject rpc(String endpoint, JSONObject arg) throws Exception {
        switch (endpoint) {
            case "files/get_metadata":
                return metadata(existing(arg.getString("path")));
            case "files/list_folder":
                // The recursive and limit arguments are ignored in this stub: only direct children
                // are listed, PAGE_SIZE at a time, where Dropbox can list a whole subtree and
                // honours the limit.
                File folder = existing(arg.getString("path"));
                if (!folder.isDirectory()) {
                    throw new ApiError("path", "not_folder");
                }
                return page(arg.getString("path"), 0);
            case "files/list_folder/continue":
                String[] cursor = new String(Base64.getUrlDecoder().decode(arg.getString("cursor")), StandardCharsets.UTF_8).split("\n");
                if (cursor.length != 2 || !existing(cursor[0]).isDirectory()) {
                    throw new ApiError("reset");
                }
                return page(cursor[0], Integer.parseInt(cursor[1]));
            case "files/create_folder_v2":
                if (find(arg.getString("path")) != null) {
                    throw new ApiError("path", "conflict", "folder");
                }
                File created = create(arg.getString("path"));
                created.mkdir();
                return new JSONObject().put("metadata", metadata(created));
            case "files/delete_v2":
                File deleted = find(arg.getString("path"));
                if (deleted == null) {
                    throw new ApiError("path_lookup", "not_found");
                }
                JSONObject gone = metadata(deleted);
                delete(deleted);
                return new JSONObject().put("metadata", gone);
            case "files/copy_v2":
            case "files/move_v2":
                File from = find(arg.getString("from_path"));
                if (from == null) {
                    throw new ApiError("from_lookup", "not_found");
                }
                File existingTo = find(arg.getString("to_path"));
                if (existingTo != null) {
                    throw new ApiError("to", "conflict", existingTo.isDirectory() ? "folder" : "file");
                }
                File to = create(arg.getString("to_path"));
                if (endpoint.endsWith("move_v2")) {
                    Files.move(from.toPath(), to.toPath());
                } else {
                    copy(from, to);
                }
                return new JSONObject().put("metadata", metadata(to));
            case "users/get_space_usage":
                return new JSONObject().put("used", size(mRoot))
                        .put("allocation", new JSONObject().put(".tag", "individual").put("allocated", ALLOCATED));
            default:
                throw new IllegalArgumentException("not served: " + endpoint);
        }
    }

    /** One page of a folder's entries (sorted by name) from offset; the cursor names the folder and the next offset. */
    private JSONObject page(String path, int offset) throws Exception {
        File[] children = existing(path).listFiles();
        Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        JSONArray entries = new JSONArray();
        for (int i = offset; i < Math.min(children.length, offset + PAGE_SIZE); i++) {
            entries.put(metadata(children[i]));
        }
        int next = offset + PAGE_SIZE;
        String cursor = Base64.getUrlEncoder().encodeToString((path + "\n" + next).getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("entries", entries).put("cursor", cursor).put("has_more", next < children.length);
    }

    /** The metadata of a file or folder: tag, name, id, paths; for a file also times, rev and size. */
    private JSONObject metadata(File file) throws JSONException {
        String display = file.equals(mRoot) ? "" : mRoot.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        display = "/" + display;
        // This stub's id is a hash of the lower-cased path, so a moved or renamed entry gets a new
        // id, unlike Dropbox, where an id stays with the file across moves; no content_hash is
        // given either.
        JSONObject md = new JSONObject().put(".tag", file.isDirectory() ? "folder" : "file").put("name", file.getName())
                .put("id", "id:" + Long.toHexString(display.toLowerCase(Locale.ROOT).hashCode() & 0xffffffffL))
                .put("path_lower", display.toLowerCase(Locale.ROOT)).put("path_display", display);
        if (file.isFile()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = format.format(new Date(file.lastModified()));
            // Both times come from the local file's modification time in this stub, so
            // client_modified is not the time the upload sent, as it is on Dropbox.
            md.put("client_modified", modified).put("server_modified", modified).put("size", file.length())
                    .put("rev", String.format(Locale.ROOT, "%012x", file.lastModified())).put("is_downloadable", true);
        }
        return md;
    }

    /** The file at a Dropbox path, each name matched without regard to case; null if there is none. */
    private File find(String path) {
        File file = mRoot;
        for (String name : path.split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            File match = null;
            for (File child : file.isDirectory() ? file.listFiles() : new File[0]) {
                if (child.getName().equalsIgnoreCase(name)) {
                    match = child;
                }
            }
            if (match == null) {
                return null;
            }
            file = match;
        }
        return file;
    }

    private File existing(String path) throws Exception {
        File file = find(path);
        if (file == null) {
            throw new ApiError("path", "not_found");
        }
        return file;
    }

    /** The file for a path to write: existing folders on the way are matched, missing ones made. */
    private File create(String path) throws Exception {
        int slash = path.lastIndexOf('/');
        File parent = find(path.substring(0, Math.max(slash, 0)));
        if (parent == null) {
            parent = create(path.substring(0, slash));
            parent.mkdir();
        } else if (!parent.isDirectory()) {
            throw new ApiError("path", "conflict", "file");
        }
        File existing = find(path);
        return existing != null ? existing : new File(parent, path.substring(slash + 1));
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : from.listFiles()) {
                copy(child, new File(to, child.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (File child : children != null ? children : new File[0]) {
            delete(child);
        }
        file.delete();
    }

    private static long size(File file) {
        long total = file.isFile() ? file.length() : 0;
        File[] children = file.listFiles();
        for (File child : children != null ? children : new File[0]) {
            total += size(child);
        }
        return total;
    }

    /** JSON as a header carries it: characters past ASCII escaped. */
    private static String headerSafe(String json) {
        StringBuilder out = new StringBuilder();
        for (char c : json.toCharArray()) {
            out.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return out.toString();
    }

    private static void json(HttpExchange exchange, JSONObject answer) throws IOException {
        DropboxStandIn.reply(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8), null);
    }
}
