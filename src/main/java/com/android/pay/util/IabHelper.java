/*
 * Connects to the Play store's billing service and turns its bundle-based calls into results and
 * listener callbacks for setup, inventory queries, purchases and consumption. startSetup binds the
 * service and must finish first, because every store call goes through m_service, which the
 * connection sets and a disconnect or dispose clears. Query and consume follow one pattern: async
 * sets the busy flag, runs the store exchange through call on a new thread, then posts the result
 * to the main looper, where the flag clears and the listener runs unless dispose came first. A
 * purchase instead keeps the busy flag, request code and listener until the host passes the
 * activity result to handleActivityResult. Both query and purchase check each purchase against the
 * Base64 public key before reporting it as owned.
 */
package com.android.pay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONException;

/**
 * The game's side of Google Play billing (API 3, "inapp" items). Query and consume run on a new
 * thread and call their listener on the main thread; a purchase ends in handleActivityResult.
 * Result codes are the store's: 0 ok, 1 cancelled, 3 billing unavailable, 6 error.
 */
public class IabHelper {
	/**
	 * Gets the outcome of startSetup: code 3 when the service cannot be bound or gives no
	 * interface, otherwise the code from isBillingSupported.
	 */
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}
	
	/**
	 * inventory is the object the query filled; on failure it holds whatever was added before the
	 * failing step.
	 */
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}
	
	/**
	 * purchase is null unless the result is a success.
	 */
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}
	
	/**
	 * results has one entry per purchase, in the same order; a failing consume adds a code-6 entry
	 * and the loop goes on.
	 */
	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}
	
	/**
	 * Like Callable but returning an IabResult; call turns anything it throws into a code-6
	 * result.
	 */
	private interface StoreCall {
		IabResult run() throws Exception;
	}
	
	private static final String INAPP = "inapp", CODE = "RESPONSE_CODE";
	private final Context m_context;
	private final String m_key;
	/**
	 * Bound to the main looper whatever thread built the helper, so async results always come back
	 * on the main thread.
	 */
	private final Handler m_main = new Handler(Looper.getMainLooper());
	/**
	 * Set on connect and read from worker threads, hence volatile; null before setup and after a
	 * disconnect or dispose.
	 */
	private volatile IInAppBillingService m_service;
	/**
	 * m_async is the busy flag, m_reload records a lost connection or RemoteException, and
	 * m_disposed silences later callbacks; all three are read across threads.
	 */
	private volatile boolean m_async, m_reload, m_disposed;
	private ServiceConnection m_conn;
	private boolean m_debug;
	/**
	 * -1 until a buy intent starts; after that it keeps the last purchase's code and is not reset
	 * when the result is handled.
	 */
	private int m_requestCode = -1;
	private OnIabPurchaseFinishedListener m_purchaseListener;
	
	public IabHelper(Context context, String base64PublicKey) {
		// Keeps the application context so the service binding does not hold a short-lived
		// activity.
		m_context = context.getApplicationContext();
		m_key = base64PublicKey;
	}
	
	public void enableDebugLogging(boolean enable) {
		m_debug = enable;
	}
	
	public boolean isAsyncInProgress() {
		return m_async;
	}
	
	/** True once the store connection was lost or a store call failed remotely. */
	public boolean needReload() {
		return m_reload;
	}
	
	public void startSetup(final OnIabSetupFinishedListener listener) {
		m_conn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				m_service = IInAppBillingService.Stub.asInterface(binder);
				// onServiceConnected runs on the main thread, so this check runs there too;
				// wrapping it in call turns a RemoteException into code 6 and sets m_reload.
				IabResult r = m_service == null ? result(3, "No billing service") : call(() -> {
					int code = m_service.isBillingSupported(3, pkg(), INAPP);
					return result(code, code == 0 ? "Setup done" : "Billing API 3 unsupported");
				});
				// dispose may come while the bind is pending; in that case the listener is
				// skipped.
				if (!m_disposed) {
					listener.onIabSetupFinished(r);
				}
			}
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				m_service = null;
				// m_service stays null, so later store calls fail until the owner sees needReload
				// and builds a new helper.
				m_reload = true;
			}
		};
		// The explicit package means only the Play store app can answer this bind intent.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		if (!m_context.bindService(intent, m_conn, Context.BIND_AUTO_CREATE)) {
			// Clearing the connection here makes dispose skip unbindService for a bind that never
			// took.
			m_conn = null;
			listener.onIabSetupFinished(result(3, "Billing service not bound"));
		}
	}
	
	public void dispose() {
		// Set first so results already posted to the main looper find it and stay silent.
		m_disposed = true;
		if (m_conn != null) {
			m_context.unbindService(m_conn);
		}
		m_conn = null;
		m_service = null;
		m_purchaseListener = null;
	}
	
	/** Owned purchases, each signature checked, and, if querySkuDetails, the details of moreSkus. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// Created before the worker runs so the listener gets it even when the query fails midway.
		final Inventory inv = new Inventory();
		async(() -> {
			String token = null;
			// Pages through owned purchases: the first call passes a null token, each response may
			// carry a continuation token for the next page, and the loop ends when none comes
			// back.
			do {
				Bundle b = m_service.getPurchases(3, pkg(), INAPP, token);
				if (b.getInt(CODE) != 0) {
					return result(b.getInt(CODE), "Purchase query failed");
				}
				List<String> data = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST"), sigs = b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The data and signature lists are parallel, index i of one matching index i of
				// the other; a single bad signature fails the whole query.
				for (int i = 0; i < data.size(); i++) {
					if (!verify(data.get(i), sigs.get(i))) {
						return result(6, "Bad signature of owned purchase");
					}
					Purchase p = new Purchase(INAPP, data.get(i), sigs.get(i));
					// Keyed by SKU, so a later entry for the same SKU replaces an earlier one.
					inv.m_purchases.put(p.getSku(), p);
				}
				token = b.getString("INAPP_CONTINUATION_TOKEN");
			} while (token != null);
			// All details come back in one request; a null or empty moreSkus skips it, leaving
			// only the owned purchases.
			if (querySkuDetails && moreSkus != null && !moreSkus.isEmpty()) {
				Bundle q = new Bundle();
				// putStringArrayList takes an ArrayList, so the list is copied into one.
				q.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
				Bundle b = m_service.getSkuDetails(3, pkg(), INAPP, q);
				if (b.getInt(CODE) != 0) {
					return result(b.getInt(CODE), "Details query failed");
				}
				for (String json : b.getStringArrayList("DETAILS_LIST")) {
					SkuDetails d = new SkuDetails(json);
					inv.m_details.put(d.getSku(), d);
				}
			}
			return result(0, "Inventory queried");
		}, r -> listener.onQueryInventoryFinished(r, inv));
	}
	
	/** Starts the store's buy intent for result; busy until handleActivityResult. */
	public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode, final OnIabPurchaseFinishedListener listener, final String extraData) {
		// Set before the store call so the flag covers the whole flow; it clears below on failure,
		// or in handleActivityResult.
		m_async = true;
		IabResult r = call(() -> {
			Bundle b = m_service.getBuyIntent(3, pkg(), sku, INAPP, extraData);
			if (b.getInt(CODE) != 0) {
				return result(b.getInt(CODE), "No buy intent for " + sku);
			}
			// Stored only once a buy intent exists, so a failed launch leaves no listener behind.
			m_requestCode = requestCode;
			m_purchaseListener = listener;
			PendingIntent pi = b.getParcelable("BUY_INTENT");
			// The store's activity runs the purchase, and its result reaches the host activity
			// with requestCode; the host must then pass it to handleActivityResult.
			act.startIntentSenderForResult(pi.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			// null means the flow started; a non-null result is an immediate failure reported
			// below.
			return null;
		});
		if (r != null) {
			m_async = false;
			m_purchaseListener = null;
			listener.onIabPurchaseFinished(r, null);
		}
	}
	
	/** False for another request code; else the purchase from the result, its signature checked. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The host can pass every activity result here; codes this helper did not start return
		// false so other handlers can take them.
		if (requestCode != m_requestCode) {
			return false;
		}
		// The listener is taken and cleared before it runs, so a repeated result for the same code
		// reports nothing.
		OnIabPurchaseFinishedListener listener = m_purchaseListener;
		m_purchaseListener = null;
		m_async = false;
		String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String sig = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		// Example: RESULT_CANCELED gives 1 whatever the data holds; RESULT_OK with no Intent gives
		// 6; RESULT_OK without RESPONSE_CODE defaults to 0 and goes on to the signature check.
		int code = resultCode != Activity.RESULT_OK ? 1 : data == null ? 6 : data.getIntExtra(CODE, 0);
		Purchase p = null;
		IabResult r;
		if (code != 0) {
			r = result(code, "Purchase cancelled or failed");
		} else if (!verify(json, sig)) {
			r = result(6, "Purchase data missing or signature bad");
		} else {
			try {
				p = new Purchase(INAPP, json, sig);
				r = result(0, "Purchased");
			} catch (JSONException e) {
				r = result(6, "Bad purchase data");
			}
		}
		if (listener != null) {
			listener.onIabPurchaseFinished(r, p);
		}
		return true;
	}
	
	/** Consumes each purchase by its token; one result each. */
	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		// Filled on the worker thread and read by the listener on the main thread only after the
		// post.
		final List<IabResult> results = new ArrayList<IabResult>();
		async(() -> {
			for (Purchase p : purchases) {
				// Each consume runs in its own call, so one failure becomes that purchase's result
				// without stopping the rest.
				results.add(call(() -> {
					int code = m_service.consumePurchase(3, pkg(), p.getToken());
					return result(code, (code == 0 ? "Consumed " : "Not consumed: ") + p.getSku());
				}));
			}
			// The listener ignores this value and reads the per-purchase results instead.
			return null;
		}, r -> listener.onConsumeMultiFinished(purchases, results));
	}
	
	private String pkg() {
		return m_context.getPackageName();
	}
	
	private IabResult result(int code, String message) {
		// Only failures are logged, and only after debug logging is enabled.
		if (m_debug && code != 0) {
			Log.d("IabHelper", message + " (" + code + ")");
		}
		return new IabResult(code, message);
	}
	
	/** Runs one store exchange; a RemoteException marks the helper for reload. */
	private IabResult call(StoreCall c) {
		try {
			return c.run();
		} catch (RemoteException e) {
			// Only a binder failure flags a reload; other exceptions, such as a missing bundle
			// entry or bad JSON, fail just this call.
			m_reload = true;
			return result(6, "Store call failed: " + e);
		} catch (Exception e) {
			return result(6, "Bad store answer: " + e);
		}
	}
	
	/** Runs c on a new thread and hands its result to done on the main thread, busy until then. */
	private void async(final StoreCall c, final Consumer<IabResult> done) {
		// Set on the caller's thread before the worker starts, so isAsyncInProgress is true at
		// once.
		m_async = true;
		new Thread(() -> {
			final IabResult r = call(c);
			// The flag clears before the listener runs, so the listener may start the next request
			// itself.
			m_main.post(() -> {
				m_async = false;
				if (!m_disposed) {
					done.accept(r);
				}
			});
		}).start();
	}
	
	/** SHA1withRSA check of data against the Base64 X.509 public key; missing or malformed fails. */
	private boolean verify(String data, String signature) {
		try {
			// The key is decoded and a new Signature built on each call; any failure, including
			// null or non-Base64 input, returns false instead of throwing.
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_key, Base64.DEFAULT))));
			s.update(data.getBytes(StandardCharsets.UTF_8));
			return s.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}
}
