/*
 * Stand-in for com.google.firebase.appindexing.FirebaseAppIndex of Firebase App Indexing (served by no
 * registry), used by stickers/StickerIndexingUtil, StickerIndexingService and SettingsDisplayFrag: the
 * app's on-device index. It keeps what it is given in memory, by URL, and completes each call's Task
 * through play-services-tasks.
 */
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAppIndex {

    private static FirebaseAppIndex sInstance;

    private final Map<String, Indexable> mIndex = new LinkedHashMap<>();

    protected FirebaseAppIndex() {
    }

    public static synchronized FirebaseAppIndex getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAppIndex();
        }
        return sInstance;
    }

    /** Adds or replaces the given entries; fails without change if one has no URL. */
    public Task<Void> update(Indexable... indexables) {
        synchronized (mIndex) {
            for (Indexable indexable : indexables) {
                if (indexable == null || indexable.getUrl() == null) {
                    return Tasks.forException(new IllegalArgumentException("Indexable without URL"));
                }
            }
            for (Indexable indexable : indexables) {
                mIndex.put(indexable.getUrl(), indexable);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeAll() {
        synchronized (mIndex) {
            mIndex.clear();
        }
        return Tasks.forResult(null);
    }

    /** What is indexed now, in the order it was first added. */
    public List<Indexable> getIndexables() {
        synchronized (mIndex) {
            return new ArrayList<>(mIndex.values());
        }
    }
}
