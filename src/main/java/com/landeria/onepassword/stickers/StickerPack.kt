/*
 * Parses the top-level "stickers" array into an ordered list of Sticker objects and hands each
 * element to Sticker.fromJSON. A missing key or a non-object element throws JSONException, and an
 * empty array yields a pack with no stickers.
 */
package com.landeria.onepassword.stickers

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

data class StickerPack(val stickers: MutableList<Sticker>) {
    companion object {
        @Throws(JSONException::class)
        @JvmStatic
        fun fromJSON(jsonObject: JSONObject): StickerPack {
            val stickersJSONArray = jsonObject.getJSONArray("stickers")
            val stickers: MutableList<Sticker> = ArrayList(stickersJSONArray.length())
            for (stickerIndex in 0 until stickersJSONArray.length()) {
                val stickerJSONObject = stickersJSONArray.getJSONObject(stickerIndex)
                val sticker = Sticker.fromJSON(stickerJSONObject)
                stickers.add(sticker)
            }
            return StickerPack(stickers)
        }
    }
}
