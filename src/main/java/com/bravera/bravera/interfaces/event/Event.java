package com.bravera.bravera.interfaces.event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for constructing events
 */
public class Event extends JSONObject {

	/**
	 * Constructor
	 *
	 * @param type Type of event
	 */
	public Event(String type) throws JSONException {
		//init parent
		super();

		//load data
		put("type", type);
		put("unixTimestamp", System.currentTimeMillis());
	}
}
