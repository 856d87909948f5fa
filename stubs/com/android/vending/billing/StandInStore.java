/*
 * Stand-in for the Play store's billing service (API 3, "inapp"): a local binder whose product
 * list and owned purchases stay empty unless a test fills them. It answers unpaid: a buy intent
 * only opens a store page, and a purchase's result comes from the host, never from here.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInStore extends IInAppBillingService.Stub {
	private final Context m_context;
	private final Map<String, String> m_products = new LinkedHashMap<String, String>();
	private final Map<String, String[]> m_owned = new LinkedHashMap<String, String[]>();

	public StandInStore(Context context) {
		m_context = context;
	}

	/** Lists a product by its details JSON ("productId", "price", "title", ...). */
	public synchronized void addProduct(String detailsJson) throws JSONException {
		m_products.put(new JSONObject(detailsJson).getString("productId"), detailsJson);
	}

	/** An owned purchase: its JSON ("productId", "purchaseToken", ...) and signature. */
	public synchronized void addOwned(String purchaseJson, String signature) throws JSONException {
		JSONObject o = new JSONObject(purchaseJson);
		m_owned.put(o.getString("purchaseToken"), new String[] { o.getString("productId"), purchaseJson, signature });
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (m_products.containsKey(sku)) {
				details.add(m_products.get(sku));
			}
		}
		Bundle b = reply(0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	/** A buy intent for a listed product, else 4 (unavailable); nothing is bought. */
	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!m_products.containsKey(sku)) {
			return reply(4);
		}
		Intent page = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
		Bundle b = reply(0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_context, 0, page, PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle b = reply(0);
		String[] keys = { "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST" };
		for (int i = 0; i < 3; i++) {
			ArrayList<String> list = new ArrayList<String>();
			for (String[] p : m_owned.values()) {
				list.add(p[i]);
			}
			b.putStringArrayList(keys[i], list);
		}
		return b;
	}

	/** 0 once the purchase with that token is dropped, else 8 (not owned). */
	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return m_owned.remove(purchaseToken) != null ? 0 : 8;
	}

	private static Bundle reply(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}
}
