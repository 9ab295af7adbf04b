package com.landeria.onepassword.wifi.command;

import org.json.JSONObject;

abstract public class WiFiRequest {
		
	/**
	 * Per instance, so each request keeps its own value.
	 */
	protected String REQUEST;
	protected String NEXT_REQUEST = null;

	protected String mSessionUuid;
	
	protected JSONObject mDataJson;
	
	protected long mTimeStamp = 0;
	
	/**
	 * Returns the next request string, or throws when it cannot be built.
	 */
	public abstract String getNextRequest() throws MalformedRequestException;
}
