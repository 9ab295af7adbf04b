/*
 * Publishes the stickers listed in a raw JSON resource to the Firebase app index, removes them
 * again, and records in preferences whether they are indexed. setStickers reads the resource and
 * turns each entry into a sticker builder whose image is a content URI served by StickerProvider.
 * It then submits the built stickers plus one pack entry in a single update. The stickers version
 * preference is set to 1 only when that update succeeds, and to 0 only when clearing succeeds.
 * Read and parse failures are written to the app log rather than thrown.
 */
package com.landeria.onepassword.stickers

import android.content.Context

import com.landeria.onepassword.R
import com.landeria.onepassword.mgr.MyPreferencesMgr
import com.landeria.onepassword.support.Utils
import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.appindexing.Indexable
import com.google.firebase.appindexing.builders.StickerBuilder
import com.google.firebase.appindexing.builders.Indexables

import java.nio.charset.Charset
import java.util.ArrayList

import org.json.JSONObject

object StickerIndexingUtil {
    // Packaging Filenames
    const val STICKER_PACK_ICON_FILENAME = "stickers icon.png"

    // Pack name and URL Patterns
    private const val STICKER_PACK_NAME = "1Password Stickers"
    private const val STICKER_URL_PATTERN = "onepassword://sticker/%s"
    private const val STICKER_PACK_URL_PATTERN = "onepassword://sticker/pack/%s"
    /**
     * The provider's fully qualified class name is used as the authority, so it has to match the
     * authority StickerProvider is registered under for the image URLs to resolve.
     */
    private val CONTENT_URI_ROOT = String.format("content://%s/", StickerProvider::class.java.name)

    @JvmStatic
    fun clearStickers(context: Context, firebaseAppIndex: FirebaseAppIndex) {
        // removeAll clears every entry this app has put in the index, not only stickers, and the
        // version is reset only in the success listener.
        firebaseAppIndex.removeAll()
            .addOnSuccessListener { MyPreferencesMgr.setGboardStickersVersion(context, 0) }
    }

    fun setStickers(context: Context, firebaseAppIndex: FirebaseAppIndex) {
        try {
            val jsonObject = readJsonFromRawFile(context)
            // A null result has already been logged by readJsonFromRawFile, so this returns
            // quietly.
            jsonObject ?: return

            val indexableStickers = getIndexableStickers(jsonObject)
            val indexableStickerPack = getIndexableStickerPack(jsonObject)
            // The stickers and their pack go into one update call, so they are indexed together.
            val items = ArrayList<Indexable>(indexableStickers)
            items.add(indexableStickerPack)
            firebaseAppIndex.update(*items.toTypedArray()).addOnSuccessListener {
                MyPreferencesMgr.setGboardStickersVersion(context, 1)
            }
        }
        catch (e: Exception) {
            val exceptionName: String = Utils.getExceptionName(e)
            Utils.saveAppLogToFile(context, "Unable to set Gboard stickers: $exceptionName")
        }
    }

    private fun getIndexableStickerPack(jsonObject: JSONObject): Indexable {
        val stickerBuilders = getStickerBuilders(jsonObject)
        val stickerPackIconUrl = getStickerUrl(STICKER_PACK_ICON_FILENAME)
        return Indexables.stickerPackBuilder()
            .setName(STICKER_PACK_NAME)
            .setUrl(String.format(STICKER_PACK_URL_PATTERN, STICKER_PACK_ICON_FILENAME))
            .setImage(stickerPackIconUrl)
            .setHasSticker(*stickerBuilders.toTypedArray())
            .build()
    }

    private fun getIndexableStickers(jsonObject: JSONObject): List<Indexable> {
        val indexableStickers = ArrayList<Indexable>()
        // getIndexableStickerPack also calls getStickerBuilders, so the JSON is parsed twice for
        // each setStickers call.
        val stickerBuilders = getStickerBuilders(jsonObject)

        for (stickerBuilder in stickerBuilders) {
            stickerBuilder.setIsPartOf(Indexables.stickerPackBuilder().setName(STICKER_PACK_NAME))
            val indexable = stickerBuilder.build()
            indexableStickers.add(indexable)
        }
        return indexableStickers
    }

    fun getStickerBuilders(jsonObject: JSONObject): List<StickerBuilder> {
        val stickerBuilders = ArrayList<StickerBuilder>()
        val stickerPack = StickerPack.fromJSON(jsonObject)

        // One shared pack builder names the parent pack for every sticker.
        val isPartOf = Indexables.stickerPackBuilder().setName(STICKER_PACK_NAME)
        for (sticker in stickerPack.stickers) {
            val builder = Indexables.stickerBuilder()
                .setName(sticker.name)
                .setDescription(sticker.description)
                .setUrl(String.format(STICKER_URL_PATTERN, sticker.filename))
                .setImage(getStickerUrl(sticker.filename))
                .setIsPartOf(isPartOf)
                .setKeywords(*sticker.tags.toTypedArray())
            stickerBuilders.add(builder)
        }
        return stickerBuilders
    }

    fun readJsonFromRawFile(context: Context): JSONObject? {
        try {
            val inputStream = context.resources.openRawResource(R.raw.stickers)
            // The buffer is sized from available() and filled by a single read.
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            val json = String(buffer, Charset.forName("UTF-8"))
            return JSONObject(json)
        }
        catch (e: Exception) {
            val exceptionName = Utils.getExceptionName(e)
            Utils.saveAppLogToFile(context, "Unable to read Gboard stickers from JSON file: $exceptionName")
            return null
        }
    }

    private fun getStickerUrl(filename: String): String {
        return CONTENT_URI_ROOT + filename
    }
}
