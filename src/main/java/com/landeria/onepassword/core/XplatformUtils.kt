/*
 * Bridges Kotlin callers to native functions in the "xplatform" library, which is loaded once when
 * the object is first used. Most public methods follow the same path: they build a typed request,
 * encode it to JSON with kotlinx.serialization, and pass that string to a private external
 * function. They then parse the native reply with org.json and decode the value under the "result"
 * key into a typed response. An "error" key usually makes the method return null, but generateTotp
 * and markdownToJson throw TotpException instead. The only shared state is the two key constants,
 * the Json instance and the library load in init, which Kotlin object initialization runs before
 * any external call.
 */
package com.landeria.onepassword.core

import android.text.TextUtils

import com.landeria.onepassword.b5.vault.model.OPVault
import com.landeria.onepassword.b5.vault.model.OPVaultCreateRequest
import com.landeria.onepassword.b5.vault.model.OPVaultUpdateRequest
import com.landeria.onepassword.core.generated.GeneratePasswordRequest
import com.landeria.onepassword.core.generated.GeneratePasswordResponse
import com.landeria.onepassword.core.generated.ItemLinkSharingFallbackRequest
import com.landeria.onepassword.core.generated.ItemLinkSharingFallbackResponse
import com.landeria.onepassword.core.generated.ItemLinkSharingRequest
import com.landeria.onepassword.core.generated.ItemLinkSharingResponse
import com.landeria.onepassword.core.generated.MarkdownToJsonRequest
import com.landeria.onepassword.core.generated.MarkdownToJsonResponse
import com.landeria.onepassword.core.generated.NormalizedB5UrlStringRequest
import com.landeria.onepassword.core.generated.NormalizedB5UrlStringResponse
import com.landeria.onepassword.core.generated.PasswordStrengthRequest
import com.landeria.onepassword.core.generated.PasswordStrengthResponse
import com.landeria.onepassword.core.generated.TotpGeneratorRequest
import com.landeria.onepassword.core.generated.TotpGeneratorResponse
import com.landeria.onepassword.core.generated.UrlClassification
import com.landeria.onepassword.core.generated.UrlClassificationRequest
import com.landeria.onepassword.core.generated.UrlClassificationResponse
import com.landeria.onepassword.core.generated.WatchtowerCompromisedRequest
import com.landeria.onepassword.core.generated.WatchtowerCompromisedRequestItem
import com.landeria.onepassword.core.generated.WatchtowerCompromisedResponse
import com.landeria.onepassword.core.generated.WatchtowerDiffRequest
import com.landeria.onepassword.core.generated.WatchtowerDiffResponse
import com.landeria.onepassword.support.LogUtils
import com.landeria.onepassword.support.TotpException
import com.landeria.onepassword.support.Utils

import java.io.IOException
import java.util.HashMap

import kotlinx.serialization.json.Json

import org.json.JSONException
import org.json.JSONObject

/**
 * This is the interface for JNI which talks to the xplatform core library.
 */
object XplatformUtils {
    /**
     * Native replies are JSON objects carrying one of these two keys. Every method checks "result"
     * first, so a reply holding both keys is treated as a success.
     */
    private const val KEY_RESULT = "result"
    private const val KEY_ERROR = "error"

    /**
     * Default configuration, so decoding rejects unknown keys in a result payload. A decode
     * failure throws a serialization exception, not an IOException, so the IOException-only
     * handlers below don't catch it.
     */
    private val json = Json {

    }

    /**
     * Runs on first access to XplatformUtils, before any external function can be reached. If the
     * library cannot be loaded, the error surfaces here during object initialization rather than
     * at a later native call.
     */
    init {
        System.loadLibrary("xplatform")
    }

    private external fun nakedDomainForHost(input: String): String?

    fun getNakedDomainForHost(host: String?): String? {
        // TextUtils.isEmpty is true for null as well as "", so null returns null and "" returns
        // "". Past this check the non-null assertion below cannot fail.
        if (TextUtils.isEmpty(host)) {
            return host
        }
        // Starts out as the input, so a native exception leaves the original host as the result. A
        // null returned by the native call is passed through as null.
        var nakedDomain = host
        try {
            nakedDomain = nakedDomainForHost(host!!)
        } catch (e: Exception) {
            LogUtils.logMsg("Cannot get naked domain for host: " + Utils.getStacktraceString(e))
        }
        return nakedDomain
    }

    private external fun nakedDomainForURL(input: String): String?

    fun getNakedDomainForUrl(url: String?): String? {
        // Same contract as getNakedDomainForHost: null or empty input comes back unchanged, and a
        // native exception falls back to the input URL.
        if (TextUtils.isEmpty(url)) {
            return url
        }
        var nakedDomain = url
        try {
            nakedDomain = nakedDomainForURL(url!!)
        } catch (e: Exception) {
            LogUtils.logMsg("Cannot get naked domain for url: " + Utils.getStacktraceString(e))
        }
        return nakedDomain
    }

    /**
     * Both sides go through getNakedDomainForUrl, which returns its input on failure. So if the
     * native lookup throws for both URLs, the raw strings are compared. Two native null results
     * also compare equal.
     */
    fun nakedDomainEquals(urlOne: String, urlTwo: String): Boolean {
        val nakedUrlOne = getNakedDomainForUrl(urlOne)
        val nakedUrlTwo = getNakedDomainForUrl(urlTwo)
        return nakedUrlOne == nakedUrlTwo
    }

    /**
     * Turns the details into a call of the template function on document. For example, template
     * "fill" with details {"a":1} gives fill(document, {"a":1});. If generateFillDetails yields
     * null, the result is null.
     */
    fun createFillScript(fillScriptTemplate: String, collectedJson: String, item: String): String? {
        val details = generateFillDetails(collectedJson, item)
        return if (details != null) {
            "$fillScriptTemplate(document, $details);"
        } else null
    }

    /**
     * This is a distinct overload from the public three-argument createFillScript because it takes
     * a single request string. It is the one generateFillDetails calls.
     */
    private external fun createFillScript(request: String): String?

    fun generateFillDetails(collectedJson: String, item: String): String? {
        var resultString: String? = null
        // The request is built by concatenation, so collectedJson and item must already be valid
        // JSON text; they are spliced in without escaping. For example, collectedJson {"f":[]} and
        // item {"id":1} give {"collectedPageDetails":{"f":[]}, "item":{"id":1}}.
        val jsonRequest = "{\"collectedPageDetails\":" + collectedJson + ", \"item\":" + item + "}"
        try {
            // getString throws when "result" is missing, which includes error replies. That
            // failure, like an unparseable reply, is caught below, logged with a stack trace, and
            // yields null.
            val resultObj = JSONObject(createFillScript(jsonRequest))
            resultString = resultObj.getString(KEY_RESULT)
        } catch (e: Exception) {
            LogUtils.logMsg("Unable to create fill script for collected details: " + Utils.getStacktraceString(e))
        }
        return resultString
    }

    /**
     * Outcomes: a "result" reply decodes to a response, and an "error" reply throws TotpException
     * with the native message. Any other exception, such as a parse or decode failure, is logged
     * by name only and returns null, as does a reply with neither key.
     */
    @Throws(TotpException::class)
    fun generateTotp(url: String, timestamp: Long): TotpGeneratorResponse? {
        var response: TotpGeneratorResponse? = null
        val request = TotpGeneratorRequest(timestamp = timestamp, url = url)
        try {
            val res = generateTotp(json.encodeToString(TotpGeneratorRequest.serializer(), request))
            val jsonObject = JSONObject(res)
            if (jsonObject.has(KEY_RESULT)) {
                response = json.decodeFromString(TotpGeneratorResponse.serializer(), jsonObject.get( KEY_RESULT ).toString())
            } else if (jsonObject.has(KEY_ERROR)) {
                val errorMsg = jsonObject.get(KEY_ERROR).toString()
                LogUtils.logMsg("TOTP generation failed with error: $errorMsg")
                // This TotpException is rethrown below, so it reaches the caller.
                throw TotpException(errorMsg)
            }
        } catch (e: TotpException) {
            // The explicit rethrow is needed because the general Exception handler below would
            // otherwise catch the TotpException and turn it into a null return.
            throw e
        } catch (e: Exception) {
            LogUtils.logMsg("TOTP Generation failed: " + Utils.getExceptionName(e))
        }
        return response
    }

    /**
     * This overload takes the encoded request string, so the public generateTotp(url, timestamp)
     * above resolves to it by signature.
     */
    private external fun generateTotp(request: String): String?

    private external fun markdownToJSON(request: String): String?

    // Convert markdown to JSON blocks
    fun markdownToJson(markdown: String): MarkdownToJsonResponse? {
        // Only IOException is caught. The TotpException thrown for an "error" reply, and any
        // JSONException from parsing the reply, therefore reach the caller. Null comes back only
        // when the reply has neither key or an IOException occurs.
        val request = MarkdownToJsonRequest(markdown = markdown)
        var response: MarkdownToJsonResponse? = null

        try {
            val res = markdownToJSON(json.encodeToString(MarkdownToJsonRequest.serializer(), request))
            val jsonObject = JSONObject(res)
            if (jsonObject.has(KEY_RESULT)) {
                response = json.decodeFromString(MarkdownToJsonResponse.serializer(), jsonObject.get( KEY_RESULT ).toString())
            } else if (jsonObject.has(KEY_ERROR)) {
                val errorMsg = jsonObject.get(KEY_ERROR).toString()
                LogUtils.logMsg("Markdown failed with error: $errorMsg")
                throw TotpException(errorMsg)
            }
        } catch (e: IOException) {
            LogUtils.logMsg("Markdown failed: " + Utils.getExceptionName(e))
        }
        return response
    }

    fun getParsedMarkdown(input: String): String? {
        // The input goes straight to native code with no JSON request wrapping, reply parsing or
        // exception handling, so native failures and null results pass through unchanged.
        return parseMarkdown(input)
    }

    private external fun parseMarkdown(input: String): String?

    fun vaultToJSON(vault: OPVault): String {
        // Pure serialization with no native call. This method and the two below use the same Json
        // instance that encodes the native requests.
        return json.encodeToString(OPVault.serializer(), vault)
    }

    fun vaultCreateRequestToJSON(request: OPVaultCreateRequest) : String {
        return json.encodeToString(OPVaultCreateRequest.serializer(), request)
    }

    fun vaultUpdateRequestToJSON(request: OPVaultUpdateRequest) : String {
        return json.encodeToString(OPVaultUpdateRequest.serializer(), request)
    }

    /**
     * Unlike the TOTP and markdown paths, every failure here is logged and turned into a null
     * return, and nothing propagates to the caller.
     */
    fun generatePassword(generatePasswordRequest: GeneratePasswordRequest): GeneratePasswordResponse? {
        var response: GeneratePasswordResponse? = null
        val jsonRequest = json.encodeToString(GeneratePasswordRequest.serializer(), generatePasswordRequest)
        try {
            val resultObj: JSONObject
            val result = generatePassword(jsonRequest)
            resultObj = JSONObject(result)
            if (resultObj.has(KEY_RESULT)) {
                response = json.decodeFromString(GeneratePasswordResponse.serializer(), resultObj.getString( KEY_RESULT ) )
            }
            else if (resultObj.has( KEY_ERROR ) ) {
                // The native error text is wrapped in a plain Exception so the single catch below
                // handles it together with parse and decode failures; only the exception name is
                // logged.
                throw Exception(resultObj.getString( KEY_ERROR ))
            }
        } catch (ex: Exception) {
            LogUtils.logMsg("Failed to generate password using core: " + Utils.getExceptionName(ex))
        }
        return response
    }

    private external fun generatePassword(input: String): String?

    fun getPasswordStrength(password: String?): Float {
        var strength = 0.0f
        if (password != null) {
            val request = PasswordStrengthRequest(password = password)
            try {
                val res = strengthForPassword(json.encodeToString(PasswordStrengthRequest.serializer(), request))
                if (res != null) {
                    val jsonObject = JSONObject(res)
                    if (jsonObject.has(KEY_RESULT)) {
                        val response = json.decodeFromString(PasswordStrengthResponse.serializer(), jsonObject.get( KEY_RESULT ).toString() )
                        strength = response.strength.toFloat()
                    } else if (jsonObject.has(KEY_ERROR)) {
                        val errorMsg = jsonObject.get(KEY_ERROR).toString()
                        LogUtils.logMsg("Password strength calculation failed with error: $errorMsg")
                    }
                }
            } catch (e: IOException) {
                LogUtils.logMsg("Password strength calculation failed: " + Utils.getExceptionName(e))
            }
        }
        return strength
    }

    private external fun strengthForPassword(request: String): String?

    fun generateItemSharingLink(accountUUID: String, vaultUUID: String, itemUUID: String, host: String): String? {
        // The URL is taken from the decoded response only after the try block, so any caught
        // exception leaves response null and the method returns null. Because the catch below
        // takes every Exception, nothing propagates from this method.
        var sharableUrl: String? = null
        var response: ItemLinkSharingResponse? = null
        val request = ItemLinkSharingRequest(accountUuid = accountUUID, vaultUuid = vaultUUID, itemUuid = itemUUID, host = host )
        try {
            val res = generateSharableItemLink(json.encodeToString(ItemLinkSharingRequest.serializer(), request))
            val jsonObject = JSONObject(res)
            if (jsonObject.has(KEY_RESULT)) {
                response = json.decodeFromString(ItemLinkSharingResponse.serializer(), jsonObject.get( KEY_RESULT ).toString() )
            } else if (jsonObject.has(KEY_ERROR)) {
                // the error is read but not reported; null is returned
                jsonObject.get(KEY_ERROR).toString()
            }
        } catch (e: Exception) {
        }
        // Null when the reply had an error, lacked both keys, or failed with an exception.
        if (response != null) {
            sharableUrl = response.url
        }
        return sharableUrl
    }

    private external fun generateSharableItemLink(request: String): String?

    fun getB5UrlClassification(url: String): UrlClassification? {
        // Same shape as generateItemSharingLink: all exceptions are caught. The classification is
        // returned only when a "result" reply decoded successfully, and null otherwise.
        var classification: UrlClassification? = null
        val urlClassificationRequest = UrlClassificationRequest(url = url)
        var response: UrlClassificationResponse? = null
        try {
            val res = classifyB5Url(
                json.encodeToString(
                    UrlClassificationRequest.serializer(),
                    urlClassificationRequest
                )
            )
            val jsonObject = JSONObject(res)
            if (jsonObject.has(KEY_RESULT)) {
                response = json.decodeFromString(
                    UrlClassificationResponse.serializer(),
                    jsonObject.get( KEY_RESULT ).toString()

                )
            } else if (jsonObject.has(KEY_ERROR)) {
                jsonObject.get(KEY_ERROR).toString()
            }
        } catch (e: Exception) {
        }
        if (response != null) {
            classification = response.classification
        }
        return classification
    }

    private external fun classifyB5Url(request: String): String?

    fun generateFallbackItemSharingLink( url: String ): String? {
        // Unlike generateItemSharingLink, only IOException is caught here. A JSONException from
        // parsing the reply, or a decode failure, reaches the caller instead of producing null.
        var sharableUrl: String? = null
        var response: ItemLinkSharingFallbackResponse? = null
        val request = ItemLinkSharingFallbackRequest(url = url )
        try {
            val res = generateFallbackSharableItemLink(json.encodeToString(ItemLinkSharingFallbackRequest.serializer(), request))
            val jsonObject = JSONObject(res)
            if (jsonObject.has(KEY_RESULT)) {
                response = json.decodeFromString(ItemLinkSharingFallbackResponse.serializer(), jsonObject.get( KEY_RESULT ).toString() )
            } else if (jsonObject.has(KEY_ERROR)) {
                jsonObject.get(KEY_ERROR).toString()
            }
        } catch (e: IOException) {
        }
        if (response != null) {
            sharableUrl = response.url
        }
        return sharableUrl
    }
    private external fun generateFallbackSharableItemLink(request: String): String?

    @Throws(JSONException::class)
    fun getWatchtowerDiff(
        existing: HashMap<String, Long>,
        new: HashMap<String, Long>
    ): WatchtowerDiffResponse? {
        // Returns null for an "error" reply or one with neither key. A JSONException from parsing
        // the reply is not an IOException, so it propagates, as the @Throws declaration states.
        var response: WatchtowerDiffResponse? = null
        // Websites map to timestamps. The two maps are serialized as given and are not merged or
        // checked here.
        val request = WatchtowerDiffRequest(existingCompromisedWebsites = existing, newCompromisedWebsites = new )
        try {
            val res = watchtowerDiff(json.encodeToString(WatchtowerDiffRequest.serializer(), request))
            val jsonObject = JSONObject(res)
            if (jsonObject.has(KEY_RESULT)) {
                response = json.decodeFromString(WatchtowerDiffResponse.serializer(), jsonObject.get( KEY_RESULT ).toString() )
            } else if (jsonObject.has(KEY_ERROR)) {
                jsonObject.get(KEY_ERROR).toString()
            }
        } catch (e: IOException) {
        }
        return response
    }

    /**
     * Declared with a non-null String return, unlike most externals in this object, and the
     * JSONObject constructor above receives it directly.
     */
    private external fun watchtowerDiff(request: String): String

    fun getWatchtowerCompromisedWebsiteItems(
        diff: HashMap<String, Long>,
        items: List<WatchtowerCompromisedRequestItem>
    ): WatchtowerCompromisedResponse? {
        // Sends the caller's diff map and item list to native code unchanged. The result is a
        // decoded response, or null for an "error" reply or one with neither key. JSONException
        // from parsing propagates because only IOException is caught.
        var response: WatchtowerCompromisedResponse? = null
        val request = WatchtowerCompromisedRequest(compromisedWebsitesDiff = diff, items = items )
        try {
            val res = watchtowerNewCompromisedWebsiteItems(json.encodeToString(WatchtowerCompromisedRequest.serializer(), request))
            val jsonObject = JSONObject(res)
            if (jsonObject.has(KEY_RESULT)) {
                response = json.decodeFromString(WatchtowerCompromisedResponse.serializer(), jsonObject.get( KEY_RESULT ).toString())
            } else if (jsonObject.has(KEY_ERROR)) {
                jsonObject.get(KEY_ERROR).toString()
            }
        } catch (e: IOException) {
        }
        return response
    }

    private external fun watchtowerNewCompromisedWebsiteItems(request: String): String

    fun sanitizeB5SignInUrl(signinUrl: String, fallbackDomainName: String): String? {
        var sanitizedSignInUrl: String? = null
        // fallbackDomainName is sent as the request's domain field next to the raw sign-in string.
        // The normalized urlString is returned on success, and null on an "error" reply, a reply
        // lacking both keys, or an IOException.
        val request = NormalizedB5UrlStringRequest(inputString = signinUrl, domain = fallbackDomainName )
        var response: NormalizedB5UrlStringResponse? = null
        try {
            val res = b5SignInAddress(json.encodeToString(NormalizedB5UrlStringRequest.serializer(), request))
            val jsonObject = JSONObject(res)
            if (jsonObject.has(KEY_RESULT)) {
                response = json.decodeFromString(NormalizedB5UrlStringResponse.serializer(), jsonObject.get( KEY_RESULT ).toString() )
            } else if (jsonObject.has(KEY_ERROR)) {
                jsonObject.get(KEY_ERROR).toString()
            }
        } catch (e: IOException) {
        }
        if (response != null) {
            sanitizedSignInUrl = response.urlString
        }
        return sanitizedSignInUrl
    }

    /**
     * Like the watchtower externals, this one declares a non-null String return, which
     * sanitizeB5SignInUrl passes straight into the JSONObject constructor.
     */
    private external fun b5SignInAddress(request: String): String
}
