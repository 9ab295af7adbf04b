package com.landeria.onepassword.wifi.command;

import org.json.JSONObject;

abstract public class WiFiRequest {
		
	/**
	 * Static, so one value is shared by every subclass instead of each request.
	 */
	protected static String REQUEST;
	protected static String NEXT_REQUEST = null;

	protected String mSessionUuid;
	
	protected JSONObject mDataJson;
	
	protected long mTimeStamp = 0;
	
	/**
	 * Returns the next request string, or throws when it cannot be built.
	 */
	public abstract String getNextRequest() throws MalformedRequestException;
}
