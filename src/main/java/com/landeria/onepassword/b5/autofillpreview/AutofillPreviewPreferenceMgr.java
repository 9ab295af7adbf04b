/*
 * Keeps the autofill preview settings in the app preferences: the on/off flag, a cached result of
 * the key store hardware check, and a set of item ids waiting to be copied into the autofill
 * preview database. Ids are stored as decimal strings in one string set; callers add ids as items
 * change, the update task reads them back as ints, and processed ids are removed afterwards.
 * Turning the feature off drops both the flag and the pending ids, and adding ids is ignored while
 * it is off.
 */
package com.landeria.onepassword.b5.autofillpreview;

import android.content.Context;
import android.os.Build;

import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.LogUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AutofillPreviewPreferenceMgr extends MyPreferencesMgr {

    private static final String PREF_ENABLE_AUTOFILL_PREVIEW_FEATURE = "enable_autofill_preview_feature";
    private static final String PREF_AUTOFILL_FEATURE_SUPPORTED = "autofill_feature_supported";
    private static final String PREF_ITEM_IDS_FOR_AUTOFILL_LOAD = "item_ids_for_autofill_load";

    /**
     * Check if autofill preview feature should be enabled
     * @param context Application Context
     * @return true if enabled
     */
    public static boolean isAutofillPreviewEnabled(Context context) {
        return  getPrefs(context).getBoolean(PREF_ENABLE_AUTOFILL_PREVIEW_FEATURE, false);
    }

    /**
    * Check if autofill preview feature is supported by device (hardware secured key store)
     * @param context Application Context
     * @return true if supported
    */
    public static boolean isAutofillPreviewFeatureSupported(Context context) {
        // Devices below API 23 report unsupported, and this answer is not cached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        //- 0: not checked yet, 1: supported, 2: not supported
        int nResult = getPrefs(context).getInt(PREF_AUTOFILL_FEATURE_SUPPORTED, 0);
        // The key store check runs only while the stored value is 0; its result is saved as 1 or
        // 2, so later calls just read the preference.
        if (nResult == 0) {
            boolean isSupportedAndroidKeyStore = B5CryptoUtils.isKeyHardwareSecured();
            savePref(context, PREF_AUTOFILL_FEATURE_SUPPORTED, isSupportedAndroidKeyStore ? 1 : 2);

            return isSupportedAndroidKeyStore;
        }

        return nResult == 1;
    }

    public static void saveAutofillPreviewPref(Context context, boolean value) {
        // Disabling clears pending ids as well, so a later enable starts with an empty queue.
        if(!value) {
            removePref(context, PREF_ENABLE_AUTOFILL_PREVIEW_FEATURE);
            removeAllLoadedItemIds(context);
        } else {
            savePref(context, PREF_ENABLE_AUTOFILL_PREVIEW_FEATURE, true);
        }

    }

    /**
     * Returns null, not an empty array, when the feature is off or no ids are queued; the order of
     * ids follows the set's iteration and is not defined.
     */
    public static int[] getItemsIdsForAutofillDbLoad(Context context) {
        int[] items_ids = null;

        if(isAutofillPreviewEnabled(context)) {
            Set<String> data = getPrefs(context).getStringSet(PREF_ITEM_IDS_FOR_AUTOFILL_LOAD, new HashSet<String>());
            if(!data.isEmpty()) {
                Iterator iterator = data.iterator();
                items_ids = new int[data.size()];
                int i = 0;
                while(iterator.hasNext()) {
                    items_ids[i++] = new Integer((String) iterator.next());
                }
            }
        }

        return items_ids;
    }

    public static void addItemIdsForAutofillDbLoad(Context context, Set<Long> loginIds) {
        int[] ids = null;
        if(loginIds != null) {
            Iterator iterator = loginIds.iterator();
            ids = new int[loginIds.size()];
            int i = 0;
            while (iterator.hasNext()) {
                // Each Long is narrowed with intValue before being merged into the stored set.
                ids[i++] = ((Long) iterator.next()).intValue();
            }

            addItemIdsForAutofillDbLoad(context, ids);
        }
    }

    /**
     * Save list of items ids to preferences before task for loading to autofill db will start
     * @param items_ids
     */
    private static void addItemIdsForAutofillDbLoad(Context context, int[] items_ids) {

        if(!isAutofillPreviewEnabled(context)) {
            return;
        }

        LogUtils.logAutofillMsg("addItemIdsForAutofillDbLoad: adding " + items_ids.length + " item ids...");

        // Copies the stored set before adding, since the instance returned by getStringSet must
        // not be modified; duplicates collapse, so queuing id 5 twice keeps one entry.
        Set<String> stringSet = new HashSet<String>(getPrefs(context).getStringSet(PREF_ITEM_IDS_FOR_AUTOFILL_LOAD, new HashSet<String>()));
        if (items_ids != null && items_ids.length > 0) {
            for (int i = 0; i < items_ids.length; i++) {
                stringSet.add(items_ids[i] + "");
                LogUtils.logAutofillMsg("added id: " + items_ids[i]);
            }
        }

        savePref(context, PREF_ITEM_IDS_FOR_AUTOFILL_LOAD, stringSet);

        LogUtils.logAutofillMsg("addItemIdsForAutofillDbLoad: done.");
    }

    public static void removeAllLoadedItemIds(Context context) {
        removePref(context, PREF_ITEM_IDS_FOR_AUTOFILL_LOAD);
    }

    /**
     * Remove only ids found in preferences and forked as background db update
     * @param context App context
     * @param items_ids Ids for items processed by task
     */
    public static void removeLoadedItemIds(Context context, Set<Long> items_ids) {

        // Works on a copy of the stored set for the same reason as when adding.
        Set<String> stringSet = new HashSet<String>(getPrefs(context).getStringSet(PREF_ITEM_IDS_FOR_AUTOFILL_LOAD, new HashSet<String>()));

        // Ids queued after the task read the set are left in place; only the given ids go, and an
        // empty result removes the key rather than saving an empty set.
        if(!stringSet.isEmpty() && !items_ids.isEmpty()) {
            for (Long id : items_ids) {
                String id_value = id + "";
                if(stringSet.contains(id_value)) {
                    stringSet.remove(id_value);
                }
            }

            if(!stringSet.isEmpty()) {
                savePref(context, PREF_ITEM_IDS_FOR_AUTOFILL_LOAD, stringSet);
            } else {
                removePref(context, PREF_ITEM_IDS_FOR_AUTOFILL_LOAD);
            }
        }
    }
}
