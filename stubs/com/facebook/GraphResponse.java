/* Stand-in for the Facebook SDK's graph response: data, or an error. */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
	private final JSONObject jsonObject;
	private final FacebookRequestError error;

	GraphResponse(JSONObject jsonObject, FacebookRequestError error) {
		this.jsonObject = jsonObject;
		this.error = error;
	}

	public JSONObject getJSONObject() {
		return jsonObject;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
