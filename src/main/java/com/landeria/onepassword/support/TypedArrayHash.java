/*
 * Caches the strings of Android typed-array resources in a static map keyed by resource id, so
 * each array is read from resources only once.
 */
package com.landeria.onepassword.support;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TypedArrayHash {

    static Map<Integer, List<String>> mTypedArraysHt = new HashMap<>();

    /** Retrieve the array from cache, or if not cached, retrieve it from resources */
    public static List<String> getTypeArrayValues(final int resId, final Context context) {

        List<String> types;
        if (!mTypedArraysHt.containsKey(resId)) {
            TypedArray ta = context.getResources().obtainTypedArray(resId);
            types = new ArrayList<>(ta.length());
            for (int j = 0; j < ta.length(); j++) {
            	types.add(ta.getString(j));
            }
            mTypedArraysHt.put(resId, types);
            // Recycled only after every entry is copied into the list, because the TypedArray
            // cannot be read once released.
            ta.recycle();
        }else {
            // Returns the cached list itself, so any caller changing it changes later results.
            types = mTypedArraysHt.get(resId);
        }
        return types;
    }
}
