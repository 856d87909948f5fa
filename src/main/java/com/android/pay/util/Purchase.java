package com.android.pay.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An owned item: the store's purchase JSON ("productId", "purchaseToken", "developerPayload"), signed. */
public class Purchase {
	private final String m_originalJson, m_signature, m_sku, m_token;
	private SkuDetails m_skuDetails;
	
	/** itemType is always "inapp" here, the only type this game sells. */
	public Purchase(String itemType, String originalJson, String signature) throws JSONException {
		JSONObject o = new JSONObject(originalJson);
		m_originalJson = originalJson;
		m_signature = signature;
		m_sku = o.optString("productId");
		m_token = o.optString("purchaseToken");
	}
	
	public String getSku() {
		return m_sku;
	}
	
	public String getToken() {
		return m_token;
	}
	
	public String getSignature() {
		return m_signature;
	}
	
	public String getOriginalJson() {
		return m_originalJson;
	}
	
	public void setSkuDetails(SkuDetails details) {
		m_skuDetails = details;
	}
	
	/** What native code gets and hands back to consume: "orginalJson" (sic), "signature", "sku_detail" when set. */
	public JSONObject getJsonObject() {
		try {
			return new JSONObject().put("orginalJson", m_originalJson).put("signature", m_signature)
					.putOpt("sku_detail", m_skuDetails == null ? null : m_skuDetails.getJsonObject());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
