/*
 * Stand-in for com.google.firebase.appindexing.Indexable of Firebase App Indexing (served by no registry):
 * one entry of the on-device index, as built by the builders in com.google.firebase.appindexing.builders
 * (its type, URL and named properties).
 */
package com.google.firebase.appindexing;

import java.util.Collections;
import java.util.Map;

public final class Indexable {

    private final String mType;
    private final String mUrl;
    private final Map<String, Object> mProperties;

    public Indexable(String type, String url, Map<String, Object> properties) {
        mType = type;
        mUrl = url;
        mProperties = Collections.unmodifiableMap(properties);
    }

    public String getUrl() {
        return mUrl;
    }

    /** Properties by name: a String, String[], or Indexable[] for nested entries. */
    public Map<String, Object> getProperties() {
        return mProperties;
    }

    @Override
    public String toString() {
        return mType + " " + mUrl + " " + mProperties;
    }
}
