/*
 * Serves sticker images read-only. The last path segment of a content URI names a file under the
 * stickers/ asset folder, and openAssetFile returns a descriptor for that file. Every URI is typed
 * as PNG, and query, insert, delete and update all throw UnsupportedOperationException.
 */
package com.landeria.onepassword.stickers

import android.content.ContentProvider
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.net.Uri
import android.webkit.MimeTypeMap

import com.landeria.onepassword.support.Utils

import java.io.FileNotFoundException
import java.io.IOException

class StickerProvider : ContentProvider() {
    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor? {
        val assetManager = context?.assets
        // A URI with no path segments fails with FileNotFoundException before any asset lookup.
        val filename = uri.lastPathSegment ?: throw FileNotFoundException()
        try {
            // openFd only opens assets stored uncompressed. An IOException is logged and yields
            // null, and null is also returned when no context is attached.
            return assetManager?.openFd("stickers/$filename")
        }
        catch (e: IOException) {
            Utils.saveAppLogToFile(context, "Unable to open file for sticker: $filename")
            return null
        }
    }

    override fun getType(uri: Uri): String? {
        // The URI is ignored, so every file is reported with the PNG MIME type.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension("png")
    }

    override fun onCreate(): Boolean {
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        throw UnsupportedOperationException("no queries")
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException("no inserts")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        throw UnsupportedOperationException("no deletes")
    }

    override fun update(
        uri: Uri, values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        throw UnsupportedOperationException("no updates")
    }
}
