/*
 * Keeps decoded site icons in memory keyed by lower-cased host, backed by PNG files in an icons
 * folder under the app's files directory and, when the network is up, by downloads from a signed
 * URL. Callers get the shared instance from getInstance, queue hosts with
 * addToRequestedBitmapList, then call loadBitmaps. On a background thread it tries each queued
 * host's memory entry or file first, downloads and saves any still missing, and then notifies the
 * Callback on the main thread. getDrawableFromCache wraps a cached bitmap in a RoundedDrawable.
 * The static settings and the instance are shared until invalidateCache drops the instance.
 */
package com.landeria.onepassword.support;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Patterns;

import com.landeria.onepassword.R;
import com.landeria.onepassword.core.XplatformUtils;
import com.landeria.onepassword.mgr.MyPreferencesMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RichIconCache {

    /**
     * A downloaded icon larger than this on either side is halved until both sides fit, and only
     * then saved and cached.
     */
    private static final int ICON_MAX_WIDTH_PIXELS = 180;
    private static final int ICON_MAX_HEIGHT_PIXELS = 180;

    /**
     * Read from resources only when the instance is created; getProtectedURL combines them to
     * build and sign each download URL.
     */
    private static String mCacheFlySecret;
    private static String mCacheFlyURLSchemeAndHost;
    private static String mCacheFlyRichIconFolderPath;
    private static final String mCacheFlyExpireTimeKey = "expiretime=";
    /**
     * Absolute path of the icons folder, ending in a slash; set when the instance is created and
     * checked for emptiness before any file is read or written.
     */
    private static String mIconsFolderPath;

    private static float RICH_ICON_INSET_LIST_VIEW;
    private static float RICH_ICON_INSET_DETAILED_VIEW;
    private static float RICH_ICON_BORDER_WIDTH;
    private static int RICH_ICON_BORDER_COLOR;

    /**
     * Set in onPreExecute and cleared in onPostExecute, so a loadBitmaps call made while a load
     * runs returns without starting another task.
     */
    private static boolean mIsLoadingImgs;
    public static boolean mIgnoreLoading;
    private static RichIconCache mCache;

    // key is site host
    private Map<String, Bitmap> mBitmapCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    /**
     * Hosts waiting for loadBitmaps; the copy-on-write list lets the background loop walk a
     * snapshot while it removes hosts and while callers add more.
     */
    private List<String> mRequestedBitmapsList = new CopyOnWriteArrayList<>();

    boolean mLoadFromRemoteIfReq;

    public interface Callback {
        void onRichIconsLoaded();
    }

    /**
     * Returns null when no instance exists and rich icons are off in preferences, or when the
     * files directory is null or has an empty path. An existing instance is returned even after
     * the preference is turned off.
     */
    public static RichIconCache getInstance(Context context) {
        if (mCache == null && MyPreferencesMgr.useRichIcons(context)) {
            Resources resources = context.getResources();
            mCacheFlySecret = context.getString(R.string.cachefly_secret);
            mCacheFlyURLSchemeAndHost = context.getString(R.string.cachefly_richIconUrl);
            mCacheFlyRichIconFolderPath = context.getString(R.string.cachefly_richIconFolderPath);
            RICH_ICON_INSET_LIST_VIEW = resources.getDimension(R.dimen.rich_icon_inset_list_view);
            RICH_ICON_INSET_DETAILED_VIEW = resources.getDimension(R.dimen.rich_icon_inset_detailed_view);
            RICH_ICON_BORDER_WIDTH = resources.getDimension(R.dimen.rich_icon_border_width);
            RICH_ICON_BORDER_COLOR = resources.getColor(R.color.rich_icon_border_color);

            // remove icons in external dir if exists
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File extIconsDir = context.getExternalCacheDir();
                if (extIconsDir != null && extIconsDir.exists()) {
                    File extCache = new File(extIconsDir.getAbsolutePath() + "/" + "icons" + "/");
                    if (extCache.exists() && extCache.isDirectory()) {
                        Utils.deleteDir(extCache);
                        LogUtils.logMsg("RichIconCache: deleted externalCacheDir " + extIconsDir.getAbsolutePath());
                    } else {
                        LogUtils.logMsg("RichIconCache: already deleted externalCacheDir " + extCache);
                    }
                } else {
                    LogUtils.logMsg("RichIconCache: externalCacheDir " + extIconsDir + " does not exist");
                }
            }

            File dir = context.getFilesDir();
            if (dir != null) {
                if (TextUtils.isEmpty(dir.getAbsolutePath())) {
                    return null;
                }
                mIconsFolderPath = dir.getAbsolutePath() + "/" + "icons" + "/";

                File iconsDir = new File(mIconsFolderPath);
                if (!iconsDir.exists()) {
                    iconsDir.mkdirs();
                    LogUtils.logMsg("RichIconCache: created iconsDir " + iconsDir.getAbsolutePath());
                } else {
                    LogUtils.logMsg("RichIconCache: iconsDir " + iconsDir.getAbsolutePath() + " already exists");
                }
                mCache = new RichIconCache();
            }
        }
        // Network state is re-read on every call; when it is false, loadBitmaps only reads memory
        // and files and never downloads.
        if (mCache != null) {
            mCache.mLoadFromRemoteIfReq = Utils.isNetworkAvailable(context);
        }

        return mCache;
    }

    /**
     * The next getInstance re-reads resources and starts with empty caches and an empty queue; a
     * load already running still finishes against the old instance.
     */
    public static void invalidateCache() {
        mCache = null;
    }

    private RichIconCache() {
    }

    /**
     * URLs that getHostFromUrl rejects are ignored. A host queued twice is downloaded once,
     * because the second pass finds it in memory.
     */
    public void addToRequestedBitmapList(String url) {
        String host = getHostFromUrl(url);
        if (host != null) {
            mRequestedBitmapsList.add(host);
        }
    }

    public List<String> getRequestedBitmapList() {
        return mRequestedBitmapsList;
    }

    public Bitmap getBitmapFromCache(String host) {
        if (mBitmapCache.containsKey(host)) {
            return mBitmapCache.get(host);
        }
        return null;
    }

    /**
     * Any URL with the same host shares one cached bitmap. Returns null for a rejected host or
     * when nothing usable is cached; each call builds a new drawable around the cached bitmap.
     */
    public RoundedDrawable getDrawableFromCache(String url, boolean isListView) {
        String host = getHostFromUrl(url);
        Bitmap bitmap = host != null ? getBitmapFromCache(host) : null;
        if (bitmap != null) {
            return new RoundedDrawable(bitmap,
                    (isListView) ? RICH_ICON_INSET_LIST_VIEW : RICH_ICON_INSET_DETAILED_VIEW,
                    RICH_ICON_BORDER_WIDTH,
                    RICH_ICON_BORDER_COLOR);
        }

        return null;
    }

    /**
     * While an earlier load runs, this returns at once and the given callback is never called.
     * Otherwise the callback runs on the main thread after every host in the snapshot is handled,
     * including when the queue is empty.
     */
    public void loadBitmaps(final Callback callback) {
        if (mIsLoadingImgs) {
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                mIsLoadingImgs = true;
            }

            // this method runs in a separate thread
            @Override
            protected Void doInBackground(Void... params) {

                if (mRequestedBitmapsList.isEmpty()) {
                    return null;
                }

                Bitmap bitmap = null;
                for (String host : mRequestedBitmapsList) {

                    // A download is tried only when neither memory nor the icon file yields a
                    // bitmap and the network was available at the last getInstance call.
                    if (!loadLocalBitmapByHost(host) && mLoadFromRemoteIfReq) {
                        LogUtils.logMsg("RichIconCache:  loading image from url");
                        HttpURLConnection conn = null;
                        try {
                            URL url = new URL(getProtectedURL(host));
                            conn = (HttpURLConnection) url.openConnection();
                            conn.connect();
                            // decodeStream yields null for data it cannot decode, which skips the
                            // resize and the save and caches null for the host.
                            bitmap = BitmapFactory.decodeStream(conn.getInputStream());

                            if (bitmap != null) {
                                int width = bitmap.getWidth();
                                int height = bitmap.getHeight();
                                if (width > ICON_MAX_WIDTH_PIXELS || height > ICON_MAX_HEIGHT_PIXELS) {
                                    // Halves both sides while either exceeds 180, keeping the aspect
                                    // ratio up to integer rounding. For example, 400x300 becomes
                                    // 100x75.
                                    while (width > ICON_MAX_WIDTH_PIXELS || height > ICON_MAX_HEIGHT_PIXELS) {
                                        // Scale down
                                        width /= 2;
                                        height /= 2;
                                    }
                                    // Math.max keeps each side at least 1: a 1000x1 icon halves to
                                    // 125x0, which createScaledBitmap would reject, so it becomes
                                    // 125x1.
                                    bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(width, 1), Math.max(height, 1), false);
                                }

                                // The resized bitmap is written as <host>.png, where
                                // loadLocalBitmapByHost looks next time. A failed write is only
                                // logged, and the bitmap is still cached in memory.
                                if (!TextUtils.isEmpty(mIconsFolderPath)) {
                                    File file = new File(mIconsFolderPath, host + ".png");
                                    FileOutputStream fOut = null;
                                    try {
                                        fOut = new FileOutputStream(file);
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
                                        fOut.flush();
                                        fOut.close();
                                        LogUtils.logMsg("RichIconCache: loaded from url path (" + mIconsFolderPath + ")");

                                    } catch (Exception e) {
                                        LogUtils.logMsg("RichIconCache:  ERROR cannot save bitmap file (" + Utils.getExceptionName(e) + ")");

                                    } finally {
                                        if (fOut != null) {
                                            fOut.flush();
                                            fOut.close();
                                        }
                                    }
                                }
                            }
                        } catch (IOException e) {
                            LogUtils.logMsg("ERROR cannot load bitmaps (" + Utils.getExceptionName(e) + ")");
                            // An IOException from the connection, the stream or the file leaves
                            // null cached for this host.
                            bitmap = null;
                        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
                            LogUtils.logMsg("Error: Unable to create hash for ProtectedURL (" + Utils.getExceptionName(e) + ")");
                        } finally {
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }

                        // Storing the result, even null, makes later loadLocalBitmapByHost calls
                        // for this host return true, so it is not fetched again while this
                        // instance lives.
                        mBitmapCache.put(host, bitmap);
                    }
                    // Every processed host leaves the queue, including one left missing because
                    // downloads were off; it has to be queued again to be retried.
                    mRequestedBitmapsList.remove(host);
                }
                return null;
            }

            // this method runs at the main thread
            @Override
            protected void onPostExecute(Void result) {
                mIsLoadingImgs = false;
                if (callback != null) {
                    callback.onRichIconsLoaded();
                }
            }


        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean loadLocalBitmapByUrl(String url) {

        String host = getHostFromUrl(url);
        return host != null ? loadLocalBitmapByHost(host) : false;
    }

    /**
     * Returns true at once for any host already in the map, even one stored as null; otherwise it
     * decodes <host>.png from the icons folder. When the file exists, the result is stored even if
     * decoding fails, so a broken file returns false now but true on later calls without being
     * read again.
     */
    boolean loadLocalBitmapByHost(String host) {
        if (mBitmapCache.containsKey(host)) {
            LogUtils.logMsg("RichIconCache: already in cache");
            return true;
        }

        File file = TextUtils.isEmpty(mIconsFolderPath) ? null : new File(mIconsFolderPath, host + ".png");
        Bitmap bitmap = null;
        if (file != null && file.exists()) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                LogUtils.logMsg("RichIconCache: loading image from file" + file.getAbsolutePath());
            } catch (Exception e) {
                LogUtils.logMsg("ERROR cannot load bitmap file (" + Utils.getExceptionName(e) + ")");
            }
            mBitmapCache.put(host, bitmap);
        }

        return bitmap != null;
    }

    /**
     * The path is mCacheFlyRichIconFolderPath plus <host>.png. The expiry segment is
     * "expiretime=", then the current Unix time in seconds plus 60, then a semicolon; at time
     * 1000000 it reads expiretime=1000060;. The lowercase hex HMAC-SHA256 of expiry plus path,
     * keyed with mCacheFlySecret, goes between the expiry and the path after /Protected/.
     */
    private String getProtectedURL(String host) throws NoSuchAlgorithmException, InvalidKeyException {
        // path and file-path
        String filePath = mCacheFlyRichIconFolderPath + host + ".png";
        long expiryTime = System.currentTimeMillis() / 1000 + 60;
        String expiry = mCacheFlyExpireTimeKey + String.valueOf((int) expiryTime) + ";";

        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        byte[] hmacDigest = null;
        final SecretKeySpec secret_key = new SecretKeySpec(mCacheFlySecret.getBytes(), "HmacSHA256");
        sha256_HMAC.init(secret_key);
        hmacDigest = sha256_HMAC.doFinal((expiry + filePath).getBytes());
        String dgst = BinTools.bin2hex(hmacDigest).toLowerCase(Locale.US);
        return mCacheFlyURLSchemeAndHost + "/Protected/" + expiry + "/" + dgst + "/" + filePath;
    }

    private String getHostFromUrl(String url) {
        URI uri = Utils.parseURIFromUrl(url);
        String host = uri != null ? uri.getHost() : null;
        if (host != null) {
            String domain = XplatformUtils.INSTANCE.getNakedDomainForHost(host);
            if (TextUtils.isEmpty(domain)
                    || host.length() > 80 // is the host > 80 chars?
                    || domain.equals("example.com") // is the host example.com or not-provided.com?
                    || domain.equals("not-provided.com")
                    || Patterns.IP_ADDRESS.matcher(host).matches()) {// is the host an IP address?
                host = null;
            }
        }
        return host != null ? host.toLowerCase(Locale.US) : null;
    }
}
