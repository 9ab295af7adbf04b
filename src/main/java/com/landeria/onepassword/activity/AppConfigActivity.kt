/*
 * Answers a request from another app with the stored account list and a standalone-vault-key flag,
 * but fills these in only after isRequestAllowed checks the caller's package name and the SHA-256
 * hash of its first signing certificate. onCreate builds the result Bundle and turns each account
 * into a JSONObject keyed by the RawAccount names. It then sets the result and finishes at once,
 * so the activity never shows anything. isRequestAllowed uses toHexadecimal to put the digest in
 * the same colon-separated uppercase form as the stored constants.
 */
package com.landeria.onepassword.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import com.landeria.onepassword.b5.utils.B5BackupAgent
import com.landeria.onepassword.mgr.MyPreferencesMgr
import com.landeria.onepassword.support.Utils
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class AppConfigActivity: Activity() {
    companion object {
        /**
         * The entry names become the JSON keys of each account object, so renaming one changes
         * what the caller reads.
         */
        private enum class RawAccount {
            AccountUuid, UserUuid, UserEmail, TeamName, Server, UserAvatar, BaseAvatarUrl, TeamAvatar, SecretKey
        }


        private const val RESPONSE_EXTRA_HAS_STANDALONE_VAULT_KEY = "HAS_STANDALONE_VAULT_KEY"
        private const val RESPONSE_EXTRA_ACCOUNT_LIST_KEY = "ACCOUNT_LIST_KEY"
        private const val OPA8_APP_PROD_PACKAGE_NAME = "com.onepassword.android"
        private const val OPA8_APP_DEBUG_PACKAGE_NAME = "com.onepassword.android.debug"
        private const val OPA8_APP_SHA256_PROD_SIGNATURE = "B3:5B:68:D5:CE:84:50:55:7C:6A:55:FD:64:B5:1F:EA:C1:10:CB:36:D6:A3:52:1C:59:48:DB:3A:38:0A:34:A9"
        private const val OPA8_APP_SHA256_DEBUG_SIGNATURE = "0B:7A:1F:F5:5A:AE:FA:96:C8:E2:DA:E9:96:AE:B1:9E:2C:06:E3:DB:96:2E:58:8B:FF:60:2A:CE:35:9C:5C:15"
        private const val DIGEST_SHA_256 = "SHA-256"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = Intent()
        val extras = Bundle()

        if (isRequestAllowed()) {
            val accounts = JSONArray()

            // Each map entry's value supplies one account, and its secret key is sent as the full
            // key string.
            MyPreferencesMgr.getAllAccountsFromB5Backup(this).forEach {
                accounts.put(
                    JSONObject()
                        .put(RawAccount.AccountUuid.name, it.value.accountUuid)
                        .put(RawAccount.UserUuid.name, it.value.userUuid)
                        .put(RawAccount.UserEmail.name, it.value.email)
                        .put(RawAccount.TeamName.name, it.value.accountName)
                        .put(RawAccount.Server.name,  it.value.serverUrl)
                        .put(RawAccount.UserAvatar.name, it.value.userAvatar)
                        .put(RawAccount.BaseAvatarUrl.name, it.value.baseAvatarUrl)
                        .put(RawAccount.TeamAvatar.name, it.value.teamAvatar)
                        .put(RawAccount.SecretKey.name, it.value.accountKey.keyFull)
                )
            }

            // True only when not in B5-only mode and loadEncrKeyRec reports a stored key record;
            // the && skips loading the record in B5-only mode.
            extras.putBoolean(
                RESPONSE_EXTRA_HAS_STANDALONE_VAULT_KEY,
                !MyPreferencesMgr.isB5OnlyMode(this) && Utils.loadEncrKeyRec(this)
            )

            extras.putString(RESPONSE_EXTRA_ACCOUNT_LIST_KEY, accounts.toString())
        }

        // A refused caller still gets RESULT_OK, but with an empty extras Bundle, so it sees
        // neither extra.
        intent.putExtras(extras)

        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    // Only the 1Password 8 app, signed with its known certificate, may receive the account list
    private fun isRequestAllowed(): Boolean {
        // callingPackage is null when the activity was not started for a result, and such a caller
        // is refused.
        val callingPackage: String = callingPackage ?: return false

        if (callingPackage != OPA8_APP_PROD_PACKAGE_NAME && callingPackage != OPA8_APP_DEBUG_PACKAGE_NAME) {
            return false
        }

        try {
            // Below API 28 the older GET_SIGNATURES flag is used; from API 28 on,
            // apkContentsSigners comes from signingInfo.
            val signatures = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                packageManager?.getPackageInfo(callingPackage, PackageManager.GET_SIGNATURES)?.signatures
            } else {
                packageManager?.getPackageInfo(callingPackage, PackageManager.GET_SIGNING_CERTIFICATES)?.signingInfo?.apkContentsSigners
            }

            if (signatures.isNullOrEmpty()) {
                return false
            }

            // Only the first signer's certificate is hashed.
            val sig = MessageDigest.getInstance(DIGEST_SHA_256).digest(signatures[0].toByteArray())
            val hash = sig.toHexadecimal()

            // Package and hash must match as a pair: the production package with the production
            // hash, or the debug package with the debug hash. A production package carrying the
            // debug hash is refused.
            if (callingPackage != OPA8_APP_PROD_PACKAGE_NAME || hash != OPA8_APP_SHA256_PROD_SIGNATURE) {
                if (callingPackage != OPA8_APP_DEBUG_PACKAGE_NAME || hash != OPA8_APP_SHA256_DEBUG_SIGNATURE) {
                    return false
                }
            }

            return true
        } catch (e: PackageManager.NameNotFoundException) {}

        // Reached when getPackageInfo throws NameNotFoundException, for example when the package
        // is not installed.
        return false
    }

    fun ByteArray.toHexadecimal(): String {
        // Formatter treats a negative Byte as unsigned, so bytes 10 and -1 give "0A:FF".
        return joinToString(":") { String.format("%02x", it).toUpperCase(Locale.US) }
    }
}
