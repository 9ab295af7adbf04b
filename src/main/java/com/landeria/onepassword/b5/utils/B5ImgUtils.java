/*
 * Fetches, caches and reloads the images attached to accounts, team accounts, item templates and
 * vaults. Each load* method first looks for a PNG in a per-account folder under the app files
 * directory, found through getAccountDir. On a miss it calls the matching *FromServer method,
 * which builds a URL from the account's base avatar URL and passes it to getImgFromServer, then
 * calls the matching save* method so that the next load is local. Templates live in a categories
 * subfolder and vaults in a vaults subfolder. Load errors are logged and swallowed, while save
 * errors surface as AppInternalError.
 */
package com.landeria.onepassword.b5.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.landeria.onepassword.b5.dataobj.Account;
import com.landeria.onepassword.b5.dataobj.Template;
import com.landeria.onepassword.b5.dataobj.VaultB5;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class B5ImgUtils {
    /**
     * Builds base/uuid/avatar and adds the missing slash to the base, so base "img", uuid "U1" and
     * avatar "a.png" give "img/U1/a.png". Nothing is fetched when the account has no image
     * defined. A failed fetch stores null, and callers check for that before saving.
     */
    public static void loadAcctAvatarFromServer(Account inAcct) {
        if (inAcct.isImageDefined()) {
            String baseUrl = inAcct.mBaseAvatarUrl;
            if (!baseUrl.endsWith("/")) {
                baseUrl += "/";
            }

            String url = baseUrl + inAcct.mUuid + "/" + inAcct.mAvatar;
            Bitmap bitmap = getImgFromServer(url);
            inAcct.setAvatarBitmap(bitmap);
        }
    }

    /**
     * Uses the same URL scheme as the account avatar, but with the team avatar file name and with
     * no check that an image is defined. A failed fetch stores null.
     */
    public static void loadTeamAvatarFromServer(Account inAcct) {
        String baseUrl = inAcct.mBaseAvatarUrl;
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }

        String url = baseUrl + inAcct.mUuid + "/" + inAcct.mTeamAvatar;
        Bitmap bitmap = getImgFromServer(url);
        inAcct.setTeamAvatarBitmap(bitmap);
    }

    /**
     * Joins the base URL and the template image path directly and returns whether a bitmap was
     * decoded. The result, null included, is stored on the template either way.
     */
    public static boolean loadTemplateBitmapFromServer(Context ctx, Template inTemplate) throws AppInternalError {
        Account acct = inTemplate.getParent();

        String path = inTemplate.getImgPath();
        String prefix = acct.mBaseAvatarUrl;

        // Drops one leading slash only when the base already ends in one, so "img/" plus
        // "/cat/x.png" becomes "img/cat/x.png" instead of getting a double slash.
        if (path.startsWith("/") && prefix.endsWith("/")) {
            path = path.replaceFirst("^/", "");
        }

        String url = prefix + path;
        Bitmap bitmap = getImgFromServer(url);
        LogUtils.logB5Msg("got img for template:" + inTemplate.mUuid + " (" + (bitmap != null ? "TRUE" : "FALSE") + ")");
        inTemplate.setIconBitmap(bitmap);

        return bitmap != null;
    }

    /**
     * Vault icons sit under base/accountUuid/ like avatars and are keyed by the vault's image file
     * name. The icon is set to null if the fetch fails.
     */
    public static void loadVaultBitmapFromServer(Context ctx, VaultB5 inVault) throws AppInternalError {
        Account acct = inVault.getParent();
        String prefix = acct.mBaseAvatarUrl;
        if (!prefix.endsWith("/")) {
            prefix += "/";
        }

        String url = prefix + acct.mUuid + "/" + inVault.getImgFileName();
        inVault.setIconBitmap(getImgFromServer(url));
    }

    /**
     * Writes the vault icon to <account dir>/vaults/<image file name> and creates both folders
     * when needed. An existing file is left untouched, so a cached icon is never overwritten. The
     * icon bitmap must be non-null.
     */
    public static void saveVaultBitmap(Context ctx, VaultB5 inVault) throws AppInternalError {
        FileOutputStream out = null;

        try {
            Account acct = inVault.getParent();
            String acctDirStr = getAccountDir(ctx, acct, true);
            File vaultIconsDir = new File(acctDirStr, "vaults");
            if (!vaultIconsDir.exists()) {
                vaultIconsDir.mkdir();
            }
            File file = new File(vaultIconsDir.getAbsolutePath(), inVault.getImgFileName());

            if (!file.exists()) {
                try {
                    out = new FileOutputStream(file);
                    // PNG is lossless, so the quality value 90 does not change the output.
                    inVault.getIconBitmap().compress(Bitmap.CompressFormat.PNG, 90, out);

                    LogUtils.logB5Msg("Saved vaultB5 file " + inVault.getImgFileName());

                } finally {
                    // Closing in finally releases the file even when compress throws; an error
                    // from flush or close is also caught below.
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, such as a null icon or an I/O error, is rethrown as AppInternalError
            // carrying only the exception name.
            throw new AppInternalError("saveVaultBitmap: cannot save bitmap:" + Utils.getExceptionName(e));
        }
    }

    /**
     * Saves a bitmap under a fresh unique name in the shared vault icons directory rather than in
     * an account folder, and returns its path.
     */
    public static String saveTempVaultBitmap(Context ctx, String imgPrefix, Bitmap bitmap) throws AppInternalError {
        FileOutputStream out = null;
        File file = null;
        try {

            File vaultIconsDir = Utils.getVaultIconsDirectory(ctx);
            if (!vaultIconsDir.exists()) {
                vaultIconsDir.mkdirs();
            }

            // createTempFile adds generated characters after the prefix and ends the name with
            // .png, so repeated calls get distinct files. A prefix shorter than three characters
            // makes it throw IllegalArgumentException, which ends up as AppInternalError.
            file = File.createTempFile(imgPrefix, ".png", vaultIconsDir);
            try {
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            } finally {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            }

            return file.getPath();

        } catch (Exception e) {
            throw new AppInternalError("saveTempVaultBitmap: cannot save bitmap:" + Utils.getExceptionName(e));
        }
    }

    /**
     * Mirrors saveVaultBitmap for templates: it writes into <account dir>/categories/ and keeps
     * any file already there.
     */
    public static void saveTemplateBitmap(Context ctx, Template inTemplate) throws AppInternalError {
        FileOutputStream out = null;

        try {
            Account acct = inTemplate.getParent();
            String acctDirStr = getAccountDir(ctx, acct, true);
            File templateIconsDir = new File(acctDirStr, "categories");
            if (!templateIconsDir.exists()) {
                templateIconsDir.mkdir();
            }

            // The greedy pattern strips everything through the last slash of a path that starts
            // with one, so "/img/cat/001.png" becomes "001.png". A path with no leading slash is
            // kept whole. loadTemplateBitmap applies the same rule to find the file again.
            String filename = inTemplate.getImgPath().replaceAll("^/.*/", "");

            File file = new File(templateIconsDir.getAbsolutePath(), filename);

            if (!file.exists()) {
                try {
                    out = new FileOutputStream(file);
                    inTemplate.getIconBitmap().compress(Bitmap.CompressFormat.PNG, 90, out);

                    LogUtils.logB5Msg("Saved template file " + filename);
                } finally {
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                }
            }

        } catch (Exception e) {
            throw new AppInternalError("saveTemplateBitmap: cannot save bitmap:" + Utils.getExceptionName(e));
        }
    }

    /**
     * Writes the team avatar PNG straight into the account folder under the team avatar name and
     * skips an existing file; saveAvatarBitmap does the same for the personal avatar.
     */
    public static void saveTeamAvatarBitmap(Context ctx, Account acct) throws AppInternalError {
        FileOutputStream out = null;

        try {
            String acctDirStr = getAccountDir(ctx, acct, true);

            // getAccountDir returns null when the app has no files directory.
            if (acctDirStr != null) {
                File file = new File(acctDirStr, acct.mTeamAvatar);
                if (!file.exists()) {
                    try {
                        out = new FileOutputStream(file);
                        acct.getTeamAvatarBitmap().compress(Bitmap.CompressFormat.PNG, 90, out);

                        LogUtils.logB5Msg("Saved avatar " + acct.mTeamAvatar + " for account:" + acct.mUuid);
                    } finally {
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                    }
                }
            } else {
                throw new AppInternalError("saveAvatarBitmap: cannot get files dir !");
            }
        } catch (Exception e) {
            throw new AppInternalError("saveAvatarBitmap: cannot save avatar bitmap:" + Utils.getExceptionName(e));
        }
    }

    /**
     * Same flow as saveTeamAvatarBitmap, using the personal avatar name and bitmap.
     */
    public static void saveAvatarBitmap(Context ctx, Account acct) throws AppInternalError {
        FileOutputStream out = null;

        try {
            String acctDirStr = getAccountDir(ctx, acct, true);

            if (acctDirStr != null) {
                File file = new File(acctDirStr, acct.mAvatar);
                if (!file.exists()) {
                    try {
                        out = new FileOutputStream(file);
                        acct.getAvatarBitmap().compress(Bitmap.CompressFormat.PNG, 90, out);

                        LogUtils.logB5Msg("Saved avatar " + acct.mAvatar + " for account:" + acct.mUuid);
                    } finally {
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                    }
                }
            } else {
                throw new AppInternalError("saveAvatarBitmap: cannot get files dir !");
            }
        } catch (Exception e) {
            throw new AppInternalError("saveAvatarBitmap: cannot save avatar bitmap:" + Utils.getExceptionName(e));
        }
    }

    /**
     * Prefers the cached file. It fetches and then caches the avatar only when the file is
     * missing, the network is up and inLoadFromServer is set. A missing file with no fetch leaves
     * the account's bitmap unchanged.
     */
    public static void loadAvatarBitmap(Context ctx, Account inAcct, boolean inLoadFromServer) {
        String acctDirStr = getAccountDir(ctx, inAcct, true);
        LogUtils.logB5Msg("loadAvatarBitmap:  acctDirStr: " + acctDirStr);

        try {
            File file = new File(acctDirStr, inAcct.mAvatar);

            if (!file.exists()) {
                if (Utils.isNetworkAvailable(ctx) && inLoadFromServer) {
                    loadAcctAvatarFromServer(inAcct);
                    // A failed download leaves null, and saveAvatarBitmap needs a real bitmap to
                    // compress.
                    if (inAcct.getAvatarBitmap() != null) {
                        saveAvatarBitmap(ctx, inAcct);
                    }
                }
            } else {
                // A directory with the avatar's name is ignored rather than decoded.
                if (!file.isDirectory()) {
                    inAcct.setAvatarBitmap(decodeFile(file));
                    LogUtils.logB5Msg("RichIconCache: loaded bitmap from file :" + file.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            // Errors, including a wrapped save failure, are only logged, so the caller just sees
            // no bitmap.
            LogUtils.logB5Msg("loadAvatarBitmap:  cannot load file " + inAcct.mAvatar + Utils.getExceptionName(e));
        }
    }

    /**
     * Team-avatar twin of loadAvatarBitmap, following the same cache-first rules.
     */
    public static void loadTeamAvatarBitmap(Context ctx, Account inAcct, boolean inLoadFromServer) {
        String acctDirStr = getAccountDir(ctx, inAcct, true);
        LogUtils.logB5Msg("loadTeamAvatarBitmap:  acctDirStr: " + acctDirStr);

        try {
            File file = new File(acctDirStr, inAcct.mTeamAvatar);

            if (!file.exists()) {
                if (Utils.isNetworkAvailable(ctx) && inLoadFromServer) {
                    loadTeamAvatarFromServer(inAcct);
                    if (inAcct.getTeamAvatarBitmap() != null) {
                        saveTeamAvatarBitmap(ctx, inAcct);
                    }
                }
            } else {
                if (!file.isDirectory()) {
                    inAcct.setTeamAvatarBitmap(decodeFile(file));
                    LogUtils.logB5Msg("RichIconCache: loaded bitmap from file :" + file.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            LogUtils.logB5Msg("loadTeamAvatarBitmap:  cannot load file " + inAcct.mTeamAvatar + " (" + Utils.getExceptionName(e) + ")");
        }
    }

    /**
     * Same cache-first flow for template icons. It looks in the categories subfolder and derives
     * the file name with the same pattern as saveTemplateBitmap.
     */
    public static void loadTemplateBitmap(Context ctx, Template inTemplate, boolean inLoadFromServer) {
        String acctDirStr = getAccountDir(ctx, inTemplate.getParent(), true);
        LogUtils.logB5Msg("loadTemplateBitmap:  acctDirStr: " + acctDirStr);

        try {
            File templateIconsDir = new File(acctDirStr, "categories");

            if (!templateIconsDir.exists()) {
                templateIconsDir.mkdir();
            }

            File file = new File(templateIconsDir.getAbsolutePath(), inTemplate.getImgPath().replaceAll("^/.*/", ""));

            if (!file.exists()) {
                if (Utils.isNetworkAvailable(ctx) && inLoadFromServer) {
                    loadTemplateBitmapFromServer(ctx, inTemplate);
                    if (inTemplate.getIconBitmap() != null) {
                        saveTemplateBitmap(ctx, inTemplate);
                    }
                }
            } else {
                if (!file.isDirectory()) {
                    inTemplate.setIconBitmap(decodeFile(file));
                    LogUtils.logB5Msg("RichIconCache: loaded bitmap from file :" + file.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            LogUtils.logB5Msg("ERROR cannot loadTemplateBitmap bitmap file " + inTemplate.getImgPath() + " (" + Utils.getExceptionName(e) + ")");
        }
    }

    /**
     * Does nothing for a vault without an image name. Unlike the other loaders, a cache miss here
     * always fetches from the server, whatever inLoadFromServer and the network state are. A
     * failed fetch leaves a null icon, which is then not saved.
     */
    public static void loadVaultBitmap(Context ctx, VaultB5 inVault, boolean inLoadFromServer) {
        if (!TextUtils.isEmpty(inVault.getImgFileName())) {
            String acctDirStr = getAccountDir(ctx, inVault.getParent(), true);
            LogUtils.logB5Msg("loadVaultBitmap:  acctDirStr: " + acctDirStr + " vault:" + inVault.getName());

            try {
                File vaultIconsDir = new File(acctDirStr, "vaults");

                if (!vaultIconsDir.exists()) {
                    vaultIconsDir.mkdir();
                }
                File file = new File(vaultIconsDir.getAbsolutePath(), inVault.getImgFileName());

                if (file.exists()) {
                    if (file.exists()) {
                        inVault.setIconBitmap(decodeFile(file));
                        LogUtils.logB5Msg("RichIconCache: loaded bitmap from file :" + file.getAbsolutePath());
                    }
                } else {
                    if (file.exists()) return;
                    loadVaultBitmapFromServer(ctx, inVault);
                    if (inVault.getIconBitmap() != null) {
                        saveVaultBitmap(ctx, inVault);
                    }
                }
            } catch (Exception e) {
                LogUtils.logB5Msg("ERROR cannot load vaultB5 bitmap file " + inVault.getImgFileName() + " (" + Utils.getExceptionName(e) + ")");
            }
        }
    }

    /**
     * Deletes the account folder one level deep. Top-level files are removed first; each subfolder
     * has its direct entries removed and is then removed itself; the account folder goes last.
     * Returns a log-style message listing every path handled, or a note that the folder does not
     * exist.
     */
    public static String deleteAccountImgDir(Context ctx, Account acct) {
        // Passing false avoids creating a folder just to delete it; a missing folder yields null
        // here.
        String acctDirStr = getAccountDir(ctx, acct, false);
        String msg = "Deleting img directory for the account:" + acct.mAccountName;

        if (TextUtils.isEmpty(acctDirStr)) {
            msg += " directory doesn't exist !";
        } else {
            File acctDir = new File(acctDirStr);

            for (File f : acctDir.listFiles()) {
                if (f.isFile()) {
                    msg += "\n deleted file:" + f.getPath();
                    f.delete();
                } else {
                    for (File subDirFile : f.listFiles()) {
                        msg += "\n deleted file:" + subDirFile.getPath();
                        subDirFile.delete();
                    }
                    msg += "\n deleted directory:" + f.getPath();
                    f.delete();
                }
            }

            msg += "\n deleted directory:" + acctDir.getPath();
            acctDir.delete();
        }

        return msg;
    }

    /**
     * Size threshold in pixels above which getImgFromServer shrinks a downloaded image.
     */
    private static final int MAX_PIXELS_SIZE = 128;

    /**
     * Returns the per-account folder path: filesDir plus the account uuid with a trailing slash,
     * so "files" and "U1" give "files/U1/". With inCreate the folder is made when absent. Without
     * it, a missing folder returns null, as does a missing files directory.
     */
    private static String getAccountDir(Context ctx, Account inAcct, boolean inCreate) {
        File f = ctx.getFilesDir();
        if (f != null) {
            String path = f.getAbsolutePath();
            if (!path.endsWith("/")) {
                path += "/";
            }

            String acctDirStr = path + inAcct.mUuid + "/";
            File acctDir = new File(acctDirStr);
            if (!acctDir.exists()) {
                if (inCreate) {
                    acctDir.mkdir();
                } else {
                    return null;
                }
            }

            return acctDirStr;
        } else {
            return null;
        }
    }

    /**
     * Downloads and decodes one image and returns null when the stream can't be decoded or an
     * IOException occurs. The connection is disconnected in every case.
     */
    private static Bitmap getImgFromServer(String imgUrl) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(imgUrl);
            connection = (HttpURLConnection) url.openConnection();
            // Only the connect phase is limited, to two seconds.
            connection.setConnectTimeout(2 * 1000);
            connection.connect();

            bitmap = BitmapFactory.decodeStream(connection.getInputStream());

            if ((bitmap != null) && ((bitmap.getWidth() >= MAX_PIXELS_SIZE) || (bitmap.getHeight() >= MAX_PIXELS_SIZE))) {
                // Scale the bitmap down

                int scaledWidth = bitmap.getWidth();
                int scaledHeight = bitmap.getHeight();

                // Halving continues only while both sides exceed the limit, so the aspect ratio is
                // roughly kept. For example, 512x300 goes to 256x150, then to 128x75, and stops
                // because 128 is not above 128. A 128x128 image enters the branch but is rescaled
                // at its own size.
                while ((scaledWidth > MAX_PIXELS_SIZE) && (scaledHeight > MAX_PIXELS_SIZE)) {
                    // Calculate the final size (divide by 2 while the final size
                    // is still bigger than the preferred size),
                    scaledWidth /= 2;
                    scaledHeight /= 2;
                }

                bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
            }
        } catch (IOException e) {
            LogUtils.logB5Msg("ERROR cannot load img from server url: " + imgUrl + " (" + Utils.getExceptionName(e) + ")");
            bitmap = null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return bitmap;
    }

    /**
     * Decodes a cached file as full 32-bit ARGB and returns null if the file is not a decodable
     * image.
     */
    private static Bitmap decodeFile(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

}
