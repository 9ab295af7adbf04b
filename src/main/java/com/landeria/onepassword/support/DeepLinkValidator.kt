/*
 * Classifies an incoming link string as one of the DeepLinkRequestType kinds, or null when it fits
 * none. getDeepLink parses the string into a URI and passes it to getRequestType. getRequestType
 * picks a branch by scheme, then tests the host and query parameters in a fixed order and returns
 * the first match. A string that fails URI parsing is still accepted as a Dropbox answer if it has
 * the placeholder-key prefix.
 */
package com.landeria.onepassword.support

import com.landeria.onepassword.b5.utils.B5Utils
import com.landeria.onepassword.core.XplatformUtils
import com.landeria.onepassword.core.generated.UrlClassification
import java.net.URI
import java.net.URISyntaxException

object DeepLinkValidator {

    data class DeepLink(
        val type: DeepLinkRequestType,
        val uri: URI
    ) {
        override fun toString(): String {
            return uri.toString()
        }
    }

    enum class DeepLinkRequestType {
        DROPBOX_AUTH,
        DUO_AUTH,
        DUO_V4_AUTH,
        DIAGNOSTICS,
        MINI_DIAGNOSTICS,
        WATCHTOWER_COMPROMISED_NOTIFICATION_LIST,
        WATCHTOWER_COMPROMISED_NOTIFICATION_ITEM,
        B5_SIGN_IN,
        B5_ITEM_LINK,
        OP8_STANDALONE_MIGRATION
    }

    /**
     * Returns null both for a link of no known kind and for an unparsable string without the
     * Dropbox prefix.
     */
    fun getDeepLink(deepLinkStr: String): DeepLink? {
        try {
            val deepLinkUri = URI(deepLinkStr)
            val deepLinkRequestType = getRequestType(deepLinkUri)
            if (deepLinkRequestType != null)
                return DeepLink(deepLinkRequestType, deepLinkUri)
        } catch (e: URISyntaxException) {
            // The Dropbox sign-in answer's scheme is db-<app key>, and URI refuses the "_" of the placeholder key in a scheme
            if (deepLinkStr.startsWith("db-YOUR_DROPBOX_APP_KEY:")) return DeepLink(DeepLinkRequestType.DROPBOX_AUTH, URI("db", deepLinkStr.substringAfter(':'), null))
        }

        return null
    }

    /**
     * Within a scheme, a branch with no match falls out of the when to the final null. Several
     * checks compare the query map's size, so an extra parameter makes those checks fail.
     */
    private fun getRequestType(deepLink: URI): DeepLinkRequestType? {
        val deepLinkString = deepLink.toString()
        val deepLinkQueryMap = B5Utils.getUriQueryMap(deepLink.query)

        deepLink.scheme?.let { scheme ->
            when (scheme) {
                "db-YOUR_DROPBOX_APP_KEY" -> {
                    return DeepLinkRequestType.DROPBOX_AUTH
                }
                "onepassword-help" -> {
                    // Either the report host with no query, or any host whose only parameter is
                    // reference, is accepted.
                    if ((deepLink.host == "report" && deepLinkQueryMap.isEmpty()) ||
                        (deepLinkQueryMap.size == 1 && deepLinkQueryMap["reference"] != null)
                    ) {
                        return DeepLinkRequestType.MINI_DIAGNOSTICS
                    }
                }

                "onepassword" -> {
                    // Checked before the v4 case, so an mfa link with duoSigResponse, code and
                    // state becomes DUO_AUTH.
                    if (deepLink.host == "mfa" && deepLinkQueryMap["duoSigResponse"] != null) {
                        return DeepLinkRequestType.DUO_AUTH
                    }

                    if (deepLink.host == "mfa" && deepLinkQueryMap["code"] != null && deepLinkQueryMap["state"] != null) {
                        return DeepLinkRequestType.DUO_V4_AUTH
                    }

                    // Compares the whole text, so a trailing slash or any query misses this check.
                    if (deepLinkString == "onepassword://diagnostics") {
                        return DeepLinkRequestType.DIAGNOSTICS
                    }

                    if ((deepLink.host == "notification-compromised-list" && deepLinkQueryMap.size == 1)) {
                        val count = deepLinkQueryMap["count"]
                        // For example, ?count=3 matches, while ?count=abc falls through to the
                        // later checks.
                        count?.toIntOrNull()?.let {
                            return DeepLinkRequestType.WATCHTOWER_COMPROMISED_NOTIFICATION_LIST
                        }
                    }

                    // A third parameter of any name sends the link on to B5 classification.
                    if ((deepLink.host == "notification-compromised-item" &&
                                deepLinkQueryMap.size == 2 &&
                                deepLinkQueryMap["vaultUUID"] != null &&
                                deepLinkQueryMap["itemUUID"] != null)
                    ) {
                        return DeepLinkRequestType.WATCHTOWER_COMPROMISED_NOTIFICATION_ITEM
                    }

                    // Any result other than sign-in or item link ends in null.
                    val b5UrlClassification = XplatformUtils.getB5UrlClassification(deepLinkString)
                    if (b5UrlClassification is UrlClassification.B5SignIn) return DeepLinkRequestType.B5_SIGN_IN
                    else if (b5UrlClassification is UrlClassification.B5ItemLink) return DeepLinkRequestType.B5_ITEM_LINK
                }

                "onepassword7" -> {
                    if (deepLink.host == "migrateStandalone" && deepLinkQueryMap.isEmpty()) {
                        return DeepLinkRequestType.OP8_STANDALONE_MIGRATION
                    }
                }
            }
        }

        return null
    }
}
