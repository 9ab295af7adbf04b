// Stands in for the download host of the app's resource URLs (R.string.bulletin_download_url, wt_db_download_url,
// wt_db_test_url, wt_inactive_2fa_check_url, wt_vulnerability_check_url on http://localhost:8765): static data files
// served from a folder (files/ beside this file).
package accountserver;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The bulletin JSON per language, the Watchtower compromised-sites file with its Last-Modified date, the sites
 * that offer two-factor sign-in, and the leaked-password range query (the hashes starting with a 5-digit prefix).
 */
public class Downloads {

    /** The folder of the files; the server reads it on each request. */
    public static volatile File folder = new File(System.getProperty("accountserver.files", "stubs/servers/accountserver/files"));

    static void install(AccountServer server) {
        server.plainRoute("GET", "/(bulletin/[a-zA-Z_-]+\\.json)", r -> file(r.group(1), "application/json"));
        server.plainRoute("GET", "/(watchtower/(db|db-test|2fa\\.json))", r -> file(r.group(1), "application/json"));
        server.plainRoute("GET", "/watchtower/pwned/([0-9A-Fa-f]{5})", r -> {
            StringBuilder range = new StringBuilder();
            String prefix = r.group(1).toUpperCase(Locale.US);
            for (String line : Files.readAllLines(new File(folder, "watchtower/pwned.txt").toPath())) {
                if (line.startsWith(prefix)) {
                    range.append(line.substring(5)).append("\n");
                }
            }
            return Reply.text(range.toString(), "text/plain");
        });
    }

    private static Reply file(String path, String contentType) throws Exception {
        File f = new File(folder, path);
        if (!f.isFile()) {
            return Reply.error(404, 0, "not found: " + path);
        }
        SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        return Reply.bytes(Files.readAllBytes(f.toPath()), contentType)
                .header("Last-Modified", httpDate.format(new Date(f.lastModified())));
    }
}
