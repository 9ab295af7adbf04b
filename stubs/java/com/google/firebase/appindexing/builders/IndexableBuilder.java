/*
 * Stand-in for com.google.firebase.appindexing.builders.IndexableBuilder of Firebase App Indexing (served
 * by no registry): the common setters of the builders (name, URL, image, description, keywords), each
 * returning the builder itself; build() gives an Indexable holding them.
 */
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class IndexableBuilder<T extends IndexableBuilder<?>> {

    private final String mType;
    private String mUrl;
    final Map<String, Object> mProperties = new LinkedHashMap<>();

    IndexableBuilder(String type) {
        mType = type;
    }

    @SuppressWarnings("unchecked")
    T put(String name, Object value) {
        mProperties.put(name, value);
        return (T) this;
    }

    public T setName(String name) {
        return put("name", name);
    }

    @SuppressWarnings("unchecked")
    public T setUrl(String url) {
        mUrl = url;
        return (T) this;
    }

    public T setImage(String url) {
        return put("image", url);
    }

    public T setDescription(String description) {
        return put("description", description);
    }

    public T setKeywords(String... keywords) {
        return put("keywords", keywords.clone());
    }

    public Indexable build() {
        return new Indexable(mType, mUrl, new LinkedHashMap<>(mProperties));
    }
}
