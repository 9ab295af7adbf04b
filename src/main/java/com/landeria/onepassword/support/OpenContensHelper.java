package com.landeria.onepassword.support;

import android.text.TextUtils;

import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.ItemProperty;
import com.landeria.onepassword.item.WebForm;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds openContents JSON with a CRC32 contentsHash over the item's key fields, used to tell
 * whether content changed.
 */
public class OpenContensHelper {
	/**
	 * Returns a JSON object containing the openContents content. Includes creation of contentsHash,
	 * securityLevel and, for web forms, the usernameHash.
	 * @param item
	 * @return JSONObject with contentsHash for the provided GenericItem object.
	 * @throws Exception
	 */
	public static JSONObject getOpenContentsJSon(GenericItem item) throws Exception {
		JSONObject openContens;
		if (!TextUtils.isEmpty(item.mOpenContents)) {
			openContens = new JSONObject(item.mOpenContents);
			cleanOpenContentsJSon(openContens);
		} else
			openContens = new JSONObject();
		
		// The hash is taken from the cleaned object before the new contentsHash is added, so an
		// old hash never feeds into the new one.
		String contentsHash = getContentsHash(item, openContens);
		openContens.put("contentsHash", contentsHash);
		openContens.put("securityLevel", item.mSecurityLevel);
		
		if (item instanceof WebForm) {
			item.fillProperties(null);
			String userName = ((WebForm) item).getUsername();
			if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(item.mPrimaryUrl))
				openContens.put("usernameHash", getHash(item.mPrimaryUrl + userName));
			else
				openContens.remove("usernameHash");
		}

		LogUtils.logMsg("(contentsHash:" + contentsHash + ")  openContens item:" + item.mUuId);
		
		return openContens;
	}
	
	/**
	 * Calculate a CRC32 based contentsHash from main elements of an item, using the openContents entries as well 
	 * 
	 * @param item
	 * @param openContents
	 * @return
	 * @throws Exception
	 */
	public static String getContentsHash(GenericItem item, JSONObject openContents) throws Exception {
		// The hash is printed in hex without leading zeros: a CRC of 0x00ABCDEF becomes "abcdef".
		CRC32 crc32 = new CRC32();
		Map<String, Object> secureContentsMap = new HashMap<String, Object>();
		Map<String, Object> jsonMap = new HashMap<String, Object>();  
		JSONObject secureContents = new JSONObject(item.mSecureContent);
		
		LogUtils.logMsg("=======getHash for:" + item.mUuId + " -----------");
		
		// First openContents entries except those part of exclusion 
		buildTableFromJSon(jsonMap, openContents);		
		// Then secureContents, wrapped within an object
		buildTableFromJSon(secureContentsMap, secureContents);
		// Secure contents go in as one nested map under a single key, so their keys cannot collide
		// with openContents keys.
		jsonMap.put("secureContents", secureContentsMap);
		
		// Finally other key fields
		jsonMap.put("typeName", item.mTypeName);
		if (!TextUtils.isEmpty(item.mTitle))
			jsonMap.put("title", item.mTitle);
		if (!TextUtils.isEmpty(item.mPrimaryUrl))
			jsonMap.put("location", item.mPrimaryUrl);

		if (item.mAppIds != null && !item.mAppIds.isEmpty())
			jsonMap.put("appIds", item.mAppIds);
		if (item.getTags() != null && !item.getTags().isEmpty())
			jsonMap.put("tags", item.getTags());
		
		List<ItemProperty> urls = item.getUrlPropertyList();
		if (urls != null && !urls.isEmpty())
			jsonMap.put("urls", urls);

		jsonMap.put("securityLevel", item.mSecurityLevel);
		if (item.mCustomSectionList != null && !item.mCustomSectionList.isEmpty())
			jsonMap.put("customSectionList", item.mCustomSectionList);

		// If it belongs to a folder then we'll also add it
		if (!TextUtils.isEmpty(item.mParentUuid))
			jsonMap.put("folderUuid", item.mParentUuid);
			// If it is trashed then we'll include just that and remove folderUuid
		if (item.mIsTrashed == 1) {
			jsonMap.remove("folderUuid");
			jsonMap.put("trashed", "Y");
		}
		getContentsHash(jsonMap, crc32);
		LogUtils.logMsg("----- calculated Hash:" + Long.toHexString(crc32.getValue()));
		return Long.toHexString(crc32.getValue());
	}
	
	/**
	 * Remove openContents elements that should not be used for the content calculation 
	 * 
	 * @param openContents
	 */
	public static void cleanOpenContentsJSon(JSONObject openContents) {
		// These keys either change without the content changing or are re-added from item fields.
		// Leaving them in would make the hash depend on stale or volatile values.
		openContents.remove("createdAt");
		openContents.remove("updatedAt");
		openContents.remove("keyID");
		openContents.remove("keyHash");
		openContents.remove("passwordHash");
		openContents.remove("passwordStrength");
		openContents.remove("usernameHash");
		
		openContents.remove("contentsHash"); // Removing own hash of-course
		openContents.remove("lastUsedAt");
		openContents.remove("useCount");
		// Remove elements that are added separately for the hash
		openContents.remove("typeName");
		openContents.remove("title");
		openContents.remove("location");
		
		openContents.remove("folder");
		openContents.remove("folderUuid");
		openContents.remove("trashed");
	}
	
	/**
	 * Map based hashCalculator that supports Maps/Lists within a Map. Keys are processed in sorted order. 
	 * 
	 * @param map
	 * @param crc32
	 * @return	The long Hash from crc32
	 */
	@SuppressWarnings("unchecked")
	private static long getContentsHash(Map<String, Object> map, CRC32 crc32) {
		// Keys are sorted so that HashMap iteration order cannot change the result. Key and value
		// bytes are fed with no separators.
		final TreeSet<String> treeSet = new TreeSet<String>(map.keySet());
		Iterator<String> itKeys = treeSet.iterator();
		while (itKeys.hasNext()) {
			String key = itKeys.next();
			Object val = map.get(key);
				// Update crc32 with elements (treeSet sorted)
				crc32.update(key.getBytes());
				if (val instanceof Map) {
					// Start a new recursive call for embedded Map (must be sorted too)
					getContentsHash((Map<String, Object>)val, crc32);
				}
				else {
					// Lists such as tags, urls or sections are hashed via each element's toString,
					// so the hash depends on those implementations.
					if (val instanceof List) {
						getHashForArray((List<Object>)val, crc32);
					}
					else {
						// Add whatever value it is
						crc32.update(val.toString().getBytes());
					}
				}
		}
		return crc32.getValue();
	}
	
	/**
	 * Add the elements of an Array received as List<Object> to the current crc32
	 * 
	 * @param list
	 * @param crc32
	 */
	@SuppressWarnings("unchecked")
	private static void getHashForArray(List<Object> list, CRC32 crc32) {
		// Unlike map keys, list elements keep their order, so reordering an array changes the
		// hash.
		Iterator<Object> itObj = list.iterator();
		while (itObj.hasNext()) {
			Object val = itObj.next();
			if (val instanceof Map) {
				// Start a new recursive call for embedded Map (must be sorted too)
				getContentsHash((Map<String, Object>)val, crc32);
			}
			else {
				if (val instanceof List) {
					getHashForArray((ArrayList<Object>)val, crc32);
				}
				else {
					// Add whatever value it is
					crc32.update(val.toString().getBytes());
				}
			}
		}
	}
	
	/**
	 * Builds a Map using the elements in the JSON passed and hierarchy (arrays and inner objects)
	 * 
	 * @param jsonMap
	 * @param json
	 * @throws Exception
	 */
	private static void buildTableFromJSon(Map<String, Object> jsonMap, JSONObject json) throws Exception {
	
		// Arrays directly nested in arrays are kept as JSONArray, so later they hash through their
		// toString.
		if (json.length() > 0) {
			// sort using treeSet
			Iterator<String> itKeys = json.keys();
			TreeSet<String> treeSet = new TreeSet<String>();
			while (itKeys.hasNext()) {
				String key = itKeys.next();
				treeSet.add(key);
			}
			
			itKeys = treeSet.iterator();
			while (itKeys.hasNext()) {
				String key = itKeys.next();
				Object val = json.get(key);
				// Use .get(key) so we can aply type implicit but support all types
				if (val instanceof JSONArray) {
					List<Object> jArray = new ArrayList<Object>();
					JSONArray jsonArray = (JSONArray)val;
					for (int arrIdx = 0; arrIdx < jsonArray.length(); arrIdx++){
						Object obj = jsonArray.get(arrIdx);
						if (obj instanceof JSONObject) {
							Map<String, Object> arrObjMap = new HashMap<String, Object>();
							buildTableFromJSon(arrObjMap, (JSONObject)obj);
							jArray.add(arrObjMap);
						}
						else
							jArray.add(obj);
					}
					jsonMap.put(key, jArray);
				} else
					if (val instanceof JSONObject) {
						Map<String, Object> jObj = new HashMap<String, Object>();
						buildTableFromJSon(jObj, (JSONObject)val);
						jsonMap.put(key, jObj);
					} else {
						// Simple attribute value
						jsonMap.put(key, val);
					}
			}
		}
	}

	public static String getHash(String strInput) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// SHA-256 of the UTF-8 bytes, as 64 lowercase hex characters.
		return BinTools.bin2hex(MessageDigest.getInstance("SHA-256").digest(strInput.getBytes(CommonConstants.UTF_8))).toLowerCase(Locale.US);
	}
}
