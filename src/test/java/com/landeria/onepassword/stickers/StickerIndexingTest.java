/*
 * Runs StickerIndexingService once against an emptied Firebase app index and checks every indexed
 * entry against the sticker JSON that StickerIndexingUtil reads from the raw resource. It then
 * checks that the pack image is served through the content resolver byte for byte as the asset,
 * and that the stickers version preference is set. Finally it clears the stickers and expects an
 * empty index and a version of 0. assertServed opens both streams and compares them with readAll.
 */
package com.landeria.onepassword.stickers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;
import com.landeria.onepassword.mgr.MyPreferencesMgr;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The keyboard stickers: the indexing service (started from the display settings) indexes the stickers of
 * R.raw.stickers and their pack, each image served by StickerProvider from the assets; turning them off
 * removes them.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerIndexingTest {

    @Test
    public void stickersOfRawResourceAreIndexedAndServed() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        FirebaseAppIndex index = FirebaseAppIndex.getInstance();
        // Emptying the index first makes the size check below exact, since an entry left over from
        // another test would raise the count.
        index.removeAll();

        Robolectric.setupService(StickerIndexingService.class).onHandleWork(new Intent());
        // Runs whatever the service posted to the main looper, so the index is complete before it
        // is read.
        ShadowLooper.idleMainLooper();

        // The map is keyed by URL so each sticker can be found from its file name; two entries
        // with the same URL would collapse into one and lower the size.
        Map<String, Indexable> byUrl = new HashMap<>();
        for (Indexable indexable : index.getIndexables()) {
            byUrl.put(indexable.getUrl(), indexable);
        }
        JSONArray stickers = StickerIndexingUtil.INSTANCE.readJsonFromRawFile(ctx).getJSONArray("stickers");
        // There is one entry per sticker plus one for the pack, so 5 stickers in the JSON must
        // give 6 URLs.
        assertEquals(stickers.length() + 1, byUrl.size());
        for (int i = 0; i < stickers.length(); i++) {
            JSONObject sticker = stickers.getJSONObject(i);
            String file = sticker.getString("filename");
            Indexable indexed = byUrl.get("onepassword://sticker/" + file);
            assertEquals(sticker.getString("name"), indexed.getProperties().get("name"));
            // The keywords are held as a String array, and wrapping it in a JSONArray lets it be
            // compared with the raw JSON's text, which also checks their order.
            String[] keywords = (String[]) indexed.getProperties().get("keywords");
            assertEquals(sticker.getJSONArray("keywords").toString(), new JSONArray(keywords).toString());
            // The image URL uses the provider class's full name as the authority, followed by the
            // file name.
            assertEquals("content://" + StickerProvider.class.getName() + "/" + file, indexed.getProperties().get("image"));
        }
        Indexable pack = byUrl.get("onepassword://sticker/pack/" + StickerIndexingUtil.STICKER_PACK_ICON_FILENAME);
        assertEquals(stickers.length(), ((Indexable[]) pack.getProperties().get("hasSticker")).length);
        assertServed((String) pack.getProperties().get("image"), "stickers/" + StickerIndexingUtil.STICKER_PACK_ICON_FILENAME);
        // Indexing records version 1, and clearing sets it back to 0.
        assertEquals(1, MyPreferencesMgr.getGboardStickersVersion(ctx));

        StickerIndexingUtil.clearStickers(ctx, index);
        ShadowLooper.idleMainLooper();
        assertTrue(index.getIndexables().isEmpty());
        assertEquals(0, MyPreferencesMgr.getGboardStickersVersion(ctx));
    }

    /** The keyboard app opens the image URL; StickerProvider answers with the asset. */
    private static void assertServed(String imageUrl, String asset) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // not closed: Robolectric closes a file descriptor by reflection into java.io, which the JVM
        // allows only with --add-opens java.base/java.io=ALL-UNNAMED
        InputStream served = ctx.getContentResolver().openInputStream(Uri.parse(imageUrl));
        // Only the asset stream is closed here.
        try (InputStream expected = ctx.getAssets().open(asset)) {
            assertArrayEquals(imageUrl, readAll(expected), readAll(served));
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // The loop ends when read returns -1 at the end of the stream, and each chunk of n bytes
        // is appended in order.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
