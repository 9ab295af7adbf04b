package com.landeria.onepassword.watchtower.worker;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.landeria.onepassword.support.LogUtils;

/**
 * Holds the app's single Volley request queue (Watchtower checks). It is bound to the application
 * context, so it outlives the screen that first asked for it.
 */
public class VolleyHelper {
    private static VolleyHelper sInstance;
    private final RequestQueue mRequestQueue;

    private VolleyHelper(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleyHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VolleyHelper(context);
        }
        return sInstance;
    }

    public void addToRequestQueue(Request<?> request) {
        LogUtils.logWtMsg("VolleyHelper: queueing " + request.getUrl());
        mRequestQueue.add(request);
    }

    /**
     * Cancels every queued or running request that carries this tag.
     */
    public void cancelRequests(String tag) {
        mRequestQueue.cancelAll(tag);
    }
}
