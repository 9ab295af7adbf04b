/*
 * Runs sticker indexing as queued background work. enqueueWork submits an empty intent under a
 * fixed job ID, and onHandleWork ignores that intent and pushes every sticker to the Firebase app
 * index.
 */
package com.landeria.onepassword.stickers

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import com.google.firebase.appindexing.FirebaseAppIndex

class StickerIndexingService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        StickerIndexingUtil.setStickers(applicationContext, FirebaseAppIndex.getInstance())
    }

    companion object {
        // Unique job ID for this service.
        private const val UNIQUE_JOB_ID = 42

        @JvmStatic
        fun enqueueWork(context: Context?) {
            // A null context enqueues nothing and reports no error.
            context?.let {
                val intent = Intent()
                enqueueWork(context, StickerIndexingService::class.java, UNIQUE_JOB_ID, intent)
            }
        }
    }
}
