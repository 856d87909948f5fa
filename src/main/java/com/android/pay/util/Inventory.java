package com.android.pay.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

/** SKU details and owned purchases, each by SKU, as a query found them. */
public class Inventory {
	final Map<String, SkuDetails> m_details = new LinkedHashMap<String, SkuDetails>();
	final Map<String, Purchase> m_purchases = new LinkedHashMap<String, Purchase>();
	
	public Map<String, Purchase> getPurchaseMap() {
		return m_purchases;
	}
	
	public SkuDetails getSkuDetails(String sku) {
		return m_details.get(sku);
	}
	
	/** Adds this inventory's details and purchases to other, replacing those of the same SKU. */
	public void refreshAnotherInvetroy(Inventory other) {
		other.m_details.putAll(m_details);
		other.m_purchases.putAll(m_purchases);
	}
	
	public JSONArray getSkuDeailJsonArray() {
		JSONArray a = new JSONArray();
		for (SkuDetails d : m_details.values()) {
			a.put(d.getJsonObject());
		}
		return a;
	}
	
	public JSONArray getPurchaseJsonArray() {
		JSONArray a = new JSONArray();
		for (Purchase p : m_purchases.values()) {
			a.put(p.getJsonObject());
		}
		return a;
	}
}
