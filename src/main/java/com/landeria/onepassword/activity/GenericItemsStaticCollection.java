/*
 * Keeps two process-wide maps from item id to item, one for each item collection, so different
 * activities can pass items to one another by id. The maps are concurrent, so single reads and
 * writes from several threads need no extra locking; lookups of absent ids return null, and each
 * map is emptied by its own clear method.
 */
package com.landeria.onepassword.activity;

import com.landeria.onepassword.item.GenericItemBase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Central static cache of GenericItems, keyed by item id, for access from different activities
 */

public class GenericItemsStaticCollection {

  //region == cache == generic item collections, both for 1P and 1B5
  static Map<Long, GenericItemBase> mGenericItems = new ConcurrentHashMap<> ();
  static Map<Long, GenericItemBase> mGenericItemsB5 = new ConcurrentHashMap<> ();
  //endregion

  public static GenericItemBase getItem(long itemId) {
    // An id that is not cached yields null.
    return mGenericItems.containsKey (itemId) ? mGenericItems.get (itemId) : null;
  }

  public static void addItem(GenericItemBase item)  {
    // Folders are never cached in this map, while addItemB5 stores any item it is given.
    if (!item.isFolder ())
      mGenericItems.put (new Long (item.id), item);
  }

  public static void removeItem(GenericItemBase item)  {
    removeItem (item.id);
  }

  public static void removeItem(long id)  {
    // Removing an id that is not present does nothing.
    if (mGenericItems.containsKey (id))
      mGenericItems.remove (id);
  }

  public static GenericItemBase getItemB5(long itemId) {
    return mGenericItemsB5.containsKey (itemId) ? mGenericItemsB5.get (itemId) : null;
  }

  public static void addItemB5(GenericItemBase item) {
    mGenericItemsB5.put(new Long(item.id), item);
  }

  public static void removeItemB5(GenericItemBase item)  {
    removeItemB5(item.id);
  }

  public static void removeItemB5(long id)  {
    if (mGenericItemsB5.containsKey (id))
      mGenericItemsB5.remove (id);
  }

  public static void clearB5ItemsCollection() {
    mGenericItemsB5.clear ();
  }

  public static void clearOPVItemsCollection () {
    mGenericItems.clear ();
  }
}
