/*
 * Normalizes JSON so that two records can be compared regardless of order. areEqual turns nested
 * JSONObjects into HashMaps and JSONArrays into HashSets, then calls equals on the results. The
 * two prepare methods each parse a JSON string, strip keys that hold empty or default values, and
 * return the pruned object. They return null when parsing or any typed getter fails. Preparing
 * both sides first lets records that differ only in such defaults compare equal.
 */
package com.landeria.onepassword.support;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

	/**
	 * Compare if 2 generic JSON objects are equal regardless of the sequence of the items
	 * @param a
	 * @param b
	 * @return
	 * @throws JSONException
	 */
	public static boolean areEqual(Object a, Object b) throws JSONException {
		// Scalars are compared with their own equals, so an Integer 1 and a Double 1.0 differ.
		return 
			convertJsonElement(a).equals(convertJsonElement(b));       
	}
	
	/**
	 * Recurses depth-first; anything that is neither an object nor an array, JSONObject.NULL
	 * included, is returned unchanged.
	 */
	private static Object convertJsonElement(Object elem) throws JSONException {
		if (elem instanceof JSONObject) {
	    	JSONObject obj = (JSONObject) elem;
	    	Iterator<String> iter = obj.keys();
	    	Map<String, Object> jsonMap = new HashMap<String, Object>();
	    	while (iter.hasNext()) {
	    		String key = iter.next();
	    		jsonMap.put(key, convertJsonElement(obj.get(key)));
	    	}
	    	return jsonMap;
	    } else if (elem instanceof JSONArray) {
	        JSONArray arr = (JSONArray) elem;
	        // A set ignores order and duplicates, so [1,1,2] and [2,1] compare equal.
	        Set<Object> jsonSet = new HashSet<Object>();
	        for (int i = 0; i < arr.length(); i++) {
	        	jsonSet.add(convertJsonElement(arr.get(i)));
	        }
	    	return jsonSet;
	    } else {
	        return elem;
	    }		
	}
	
	
	/**
	 * Remove empty and default values of a JSON object that can be used to simplify comparison of Overviews 
	 * 
	 * @param overviewJSon
	 * @return
	 */
	public static JSONObject prepareOverviewForComparison(String overviewJSon) {
		try {
			JSONObject json = new JSONObject(overviewJSon);
			// getJSONArray throws if the value isn't an array, which sends the whole call to the
			// null return.
			if (json.has("tags") && json.getJSONArray("tags").length() == 0) {
				json.remove("tags");
			}
			if (json.has("appIds") && json.getJSONArray("appIds").length() == 0) {
				json.remove("appIds");
			}
			if (json.has("url") && TextUtils.isEmpty(json.getString("url"))) {
				json.remove("url");
			}
			// ainfo is dropped whatever its value.
			if (json.has("ainfo")) {
				json.remove("ainfo");
			}
			if (json.has("pbe") && json.getInt("pbe") == 0) {
				json.remove("pbe");
			}
			// Only an explicit false pgrng is dropped; true stays.
			if (json.has("pgrng") && json.getBoolean("pgrng") == false) {
				json.remove("pgrng");
			}
			
			return json;
		} catch (JSONException jE) {
			return null;
		}
	}

	/**
	 * Remove empty and default values of a JSON object that can be used to simplify comparison of secure contents 
	 * 
	 * @param secContentJSon
	 * @return
	 */
	public static JSONObject prepareSecureContentForComparison(String secContentJSon) {
		try {
			JSONObject json = new JSONObject(secContentJSon);
			if (json.has("backupKeys")) {
				json.remove("backupKeys");
			}
			if (json.has("fields") && json.getJSONArray("fields").length() == 0) {
				json.remove("fields");
			}
			if (json.has("notesPlain") && TextUtils.isEmpty(json.getString("notesPlain"))) {
				json.remove("notesPlain");
			}
			if (json.has("sections")) {
				// The section and field objects are edited in place, and since they come from json
				// itself, the changes show in the returned object.
				JSONArray sectionArr = json.getJSONArray("sections"); 
				if (sectionArr.length() > 0) {
					for (int idx = 0; idx < sectionArr.length(); idx++) {
						JSONObject section = sectionArr.getJSONObject(idx);
						if (section.has("title") && TextUtils.isEmpty(section.getString("title"))) {
							section.remove("title");
						}
						if (section.has("name") && TextUtils.isEmpty(section.getString("name"))) {
							section.remove("name");
						}
						if (section.has("fields")) {
							JSONArray fieldsArr = section.getJSONArray("fields");
							if (fieldsArr.length() == 0) {
								section.remove("fields");
							} else {
								for (int fldIdx = 0; fldIdx < fieldsArr.length(); fldIdx++) {
									JSONObject sectionField = fieldsArr.getJSONObject(fldIdx);
									if (sectionField.has("v") && TextUtils.isEmpty(sectionField.getString("v"))) {
										sectionField.remove("v");
									}
									// A field keyed gender is rewritten to menu so that both kinds
									// compare alike.
									if (sectionField.has("k") && sectionField.getString("k").equals("gender")) {
										sectionField.put("k", "menu");
									}
									// n=address
									if (sectionField.has("n") && sectionField.getString("n").equals("address")) {
										// Fields named address are forced to type address and lose
										// inputTraits, so differing types or traits don't break
										// equality.
										sectionField.put("t", "address");
										if (sectionField.has("inputTraits")){
											sectionField.remove("inputTraits");
										}
									}
								}
							}
						}
					}
				} else {
					// An empty sections array is removed like the other empty lists.
					json.remove("sections");
				}
			}
			
			return json;
		} catch (JSONException jE) {
			return null;
		}
	}

}
