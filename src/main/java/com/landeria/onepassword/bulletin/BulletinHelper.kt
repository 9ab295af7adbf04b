/*
 * Downloads a bulletin JSON file into app storage and turns it into at most one banner for the
 * current app state. check builds a language-specific URL and runs the download on an IO
 * coroutine. The download replaces the stored file, clears the in-memory JSON cache and sends a
 * local broadcast. getBulletinBanner parses the stored file into that shared cache on demand. It
 * then picks the beta or stable section and, within it, either the section for the user's account
 * types or the standalone one.
 */
package com.landeria.onepassword.bulletin

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.landeria.onepassword.R
import com.landeria.onepassword.app.OnePassApp
import com.landeria.onepassword.b5.collection.AccountsCollection
import com.landeria.onepassword.b5.dataobj.Account
import com.landeria.onepassword.mgr.FileMgr
import com.landeria.onepassword.mgr.MyPreferencesMgr
import com.landeria.onepassword.support.Utils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

object BulletinHelper {
    private const val ENABLE_BULLETIN = true
    /**
     * Priority of account type codes: types later in this list win because their banner is applied
     * last. Unlisted types sort ahead of all of these, since indexOf gives -1 for them.
     */
    private val ACCOUNT_TYPE_ORDERING = listOf("F", "I", "B")

    private const val BULLETIN_FILE_NAME = "bulletin"
    private const val BULLETIN_TEMP_FILE_NAME = "temp_bulletin"
    /**
     * Parsed bulletin shared by the download and the lookup; null means the next lookup must read
     * the stored file again.
     */
    private var bulletinJson: JSONObject? = null
    private const val CONNECT_TIMEOUT = 30000

    // Bulletin json elements
    private const val BETA_NAME = "beta"
    private const val STABLE_NAME = "stable"
    private const val STANDALONE_NAME = "standalone"
    private const val BANNER_NAME = "banner"
    private const val URL_NAME = "url"
    private const val B5_NAME = "b5"
    private const val ALERT_NAME = "alert"
    private const val VERSION_NAME = "version"
    private const val ALERT_TITLE_NAME = "title"
    private const val ALERT_SHORT_TITLE_NAME = "short_title"
    private const val ALERT_MESSAGE_NAME = "message"
    private const val ALERT_PRIMARY_NAME = "primary"
    private const val ALERT_SECONDARY_NAME = "secondary"

    /**
     * One banner ready for display; id is the account type code or "standalone", and url comes
     * from the section holding the banner, not from the banner object.
     */
    data class Banner(val id: String, val version: Int, val title: String, val shortTitle: String, val message: String, val primaryBtn: String, val url: String)

    fun check() {
        if (!ENABLE_BULLETIN) return

        val context = OnePassApp.getAppContext()

        val bulletinDownloadUrlTemplate = context.resources.getString(R.string.bulletin_download_url)
        /**
         * The device language code, for example "en", is substituted into the resource template so
         * each language fetches its own bulletin.
         */
        val bulletinDownloadUrl = String.format(bulletinDownloadUrlTemplate, Locale.getDefault().getLanguage())

        /**
         * The network work runs off the calling thread, so check returns at once. Any failure,
         * including a non-200 response, only ends up in the log below.
         */
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val context = OnePassApp.getAppContext()

                downloadBulletinDefinitions(context, bulletinDownloadUrl)

            } catch (ex: Exception) {
                var msg = "Bulletin file download failed: " + Utils.getStacktraceString(ex)
                Utils.addDrMsgWithTimestamp(msg, StringBuffer(msg))
            }
        }
    }

    @Throws(Exception::class)
    internal fun downloadBulletinDefinitions(context: Context, bulletinDownloadUrl: String): Boolean {
        bulletinJson = null

        var drBuff = StringBuffer()

        val bulletinFileName = context.getFilesDir().getPath() + File.separator + BULLETIN_FILE_NAME
        val tempBulletinFileName = context.getFilesDir().getPath() + File.separator + BULLETIN_TEMP_FILE_NAME

        Utils.addDrMsgWithTimestamp("Bulletin file definitions download started", drBuff)

        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        var connection: HttpURLConnection? = null

        try {
            var renameAfterCopy = false
            // When a bulletin already exists, the new one goes to a temp file and is renamed over
            // it only after the whole body has been read. A failed download therefore leaves the
            // previous bulletin in place.
            if (File(bulletinFileName).exists()) {
                renameAfterCopy = true
                outputStream = FileOutputStream(tempBulletinFileName)    // Write to temp file name
            }
            else {
                outputStream = FileOutputStream(bulletinFileName)   // Write the first time
            }

            val url = URL(bulletinDownloadUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.setConnectTimeout(CONNECT_TIMEOUT)
            connection.setReadTimeout(60000)
            connection.connect()

            // Expecting (HTTP 200) OK
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw Exception("Wrong response code: " + connection.getResponseCode())
            }
            // Download the file
            inputStream = connection.getInputStream()

            val data = ByteArray(1024 * 16)

            var count = inputStream.read(data)

            while (count != -1) {
                outputStream.write(data, 0, count)
                count = inputStream.read(data)
            }
            Utils.addDrMsgWithTimestamp("Bulletin file downloaded successfully.", drBuff)

            if (renameAfterCopy) {
                val tempBulletin = File(context.getFilesDir().getPath() + File.separator + BULLETIN_TEMP_FILE_NAME)
                val newName = File(context.getFilesDir().getPath() + File.separator + BULLETIN_FILE_NAME)
                tempBulletin.renameTo(newName)
            }

            // A lookup made during the download may have cached the old content again.
            bulletinJson = null

            // Notify banner managers to refresh info about different banners valid in the app
            val intent = Intent("_%BROADCAST_REFRESH_BULLETIN_SERVICE%_")
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

            return true

        } catch (ex: Exception) {
            // Every failure in the try block is rethrown wrapped, with the original as its cause,
            // so callers must handle it; check logs it.
            throw Exception("File download failed", ex)

        } finally {
            // Close all open streams in reverse order
            try {
                outputStream?.close()
                inputStream?.close()
            } catch (ignore: IOException) {
            }
            connection?.disconnect()
        }
    }

    fun getBulletinBanner(context: Context): Banner? {
        try {
            if (!ENABLE_BULLETIN) return null

            // Reads the stored file only when nothing is cached. A blank file leaves the cache
            // null, so every later call reads the file again.
            if (bulletinJson == null) {
                // Load the bulletin service data from the stored file
                val bulletinFile = File(context.getFilesDir().getPath() + File.separator + BULLETIN_FILE_NAME)
                if (bulletinFile.exists()) {
                    val json = String(FileMgr.localFileToByteArray(bulletinFile), Charsets.UTF_8)

                    if (!json.isBlank()) {
                        bulletinJson = JSONObject(json)
                    }
                }
            }

            // Start banners processing here
            if (bulletinJson != null) {
                var version = 0
                var versionId = ""
                var url = ""
                var b5Json: JSONObject? = null
                var bannerJson: JSONObject? = null

                // First get the item "beta" or "stable"
                var target: String = if (isBeta()) BETA_NAME else STABLE_NAME
                var betaStableJson = bulletinJson?.optJSONObject(target)

                // Banner processing for B5 active accounts
                if (MyPreferencesMgr.isB5OnlyMode(context) || AccountsCollection.hasAccounts()) {
                    // Without a "b5" object in the chosen section, the loop below finds nothing
                    // and no banner is returned.
                    b5Json = betaStableJson?.optJSONObject(B5_NAME)

                    var accountsTypes = ArrayList<String>()
                    for (account: Account in AccountsCollection.getAccounts()) {
                        val type = account.mAcctType
                        if (!accountsTypes.contains(type)) {
                            accountsTypes.add(type)
                        }
                    }

                    // Sort different account types according to ACCOUNT_TYPE_ORDERING: Family, Individual, Team
                    if (accountsTypes.size > 1) {
                        // Example: accounts of types "B", "F" and "I" sort to "F", "I", "B".
                        accountsTypes.sortBy { accountType -> ACCOUNT_TYPE_ORDERING.indexOf(accountType) }
                    }

                    // The banners for different account types received according to their priority in ACCOUNT_TYPE_ORDERING and overridden by banners made for account type with higher order
                    for (acctType in accountsTypes) {

                        if (b5Json != null) {
                            when(acctType) {
                                "F" ->
                                    target = "family"
                                "I" ->
                                    target = "individual"
                                "B" ->
                                    target = "team"
                                else ->
                                    target = ""
                            }

                            // Each type that has its own section overwrites all four results, so
                            // the last matching type wins. With types "F" and "I" and both
                            // sections present, the result is the individual banner with id "I";
                            // with only a family section, it is the family banner. A matching
                            // section without a banner object clears any banner chosen before it.
                            // Unknown codes look up the empty key.
                            val candidate = b5Json.optJSONObject(target)
                            if (candidate != null) {
                                // Missing keys give the defaults 0 and "" instead of failing.
                                version = candidate.optInt(VERSION_NAME)
                                versionId = acctType
                                bannerJson = candidate.optJSONObject(BANNER_NAME)
                                url = candidate.optString(URL_NAME)
                            }
                        }
                    }
                }
                // Banner processing for standalone mode
                else {
                    var target = STANDALONE_NAME
                    var standaloneJson = betaStableJson?.optJSONObject(target)
                    // This branch applies when B5-only mode is off and no accounts are loaded; its
                    // banner is read the same way, with id "standalone".
                    if (betaStableJson != null && standaloneJson != null) {
                        version = standaloneJson.optInt(VERSION_NAME)
                        versionId = target
                        bannerJson = standaloneJson.optJSONObject(BANNER_NAME)
                        url = standaloneJson.optString(URL_NAME)
                    }
                }

                val stored = bannerJson
                // Only a banner object that was found produces a result; missing text fields
                // become empty strings rather than errors.
                if (stored != null) {
                    val id = versionId
                    val title = stored.optString(ALERT_TITLE_NAME)
                    val shortTitle = stored.optString(ALERT_SHORT_TITLE_NAME)
                    val text = stored.optString(ALERT_MESSAGE_NAME)
                    val primary = stored.optString(ALERT_PRIMARY_NAME)
                    return Banner(id, version, title, shortTitle, text, primary, url)
                }
            }
        } catch (ex: Exception) {
            // File and parse errors are logged and end in null, the same result as having no
            // banner.
            Utils.saveAppLogToFile(context, "Cannot check bulletin service json for banner: " + Utils.getStacktraceString(ex))
        }
        return null
    }

    /**
     * Chooses the beta section only when this version text contains "BETA"; otherwise the stable
     * section is read.
     */
    private fun isBeta() = "7.9.4".contains("BETA")

}
