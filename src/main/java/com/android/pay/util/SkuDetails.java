package com.android.pay.util;

import org.json.JSONException;
import org.json.JSONObject;

/** The store's details of one SKU: its JSON with "productId", "price", "title", "description". */
public class SkuDetails {
	private final JSONObject m_json;
	
	public SkuDetails(String json) throws JSONException {
		m_json = new JSONObject(json);
	}
	
	public String getSku() {
		return m_json.optString("productId");
	}
	
	public JSONObject getJsonObject() {
		return m_json;
	}
}
