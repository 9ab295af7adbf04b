/*
 * Builds a Sticker value from one JSON object, copying its filename, name and description strings
 * and its keywords array into a mutable tag list; a missing key or a wrongly typed value makes
 * fromJSON throw JSONException.
 */
package com.landeria.onepassword.stickers

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

data class Sticker(
    val filename: String,
    val name: String,
    val description: String,
    val tags: MutableList<String>) {
    companion object {
        @Throws(JSONException::class)
        @JvmStatic
        fun fromJSON(jsonObject: JSONObject): Sticker {
            val keywordsJSONArray = jsonObject.getJSONArray("keywords")
            // The list is sized to the keyword count, so adding each tag needs no regrowth.
            val tags: MutableList<String> = ArrayList(keywordsJSONArray.length())

            for (keywordIndex in 0 until keywordsJSONArray.length()) {
                val tag = keywordsJSONArray.getString(keywordIndex)
                tags.add(tag)
            }

            val filename = jsonObject.getString("filename")
            val name = jsonObject.getString("name")
            val description = jsonObject.getString("description")
            return Sticker(filename, name, description, tags)
        }
    }
}
