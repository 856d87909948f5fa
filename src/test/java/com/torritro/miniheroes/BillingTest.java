/*
 * Tests the activity's in-app billing under Robolectric by calling its static billing methods and
 * reading back the command strings it passes to native code. Most tests launch the game with the
 * store seeded with one product and set billing up with a fresh RSA public key before making any
 * requests. sign() uses the matching private key, so data it signs should pass the purchase check.
 * replies() polls those native commands through await(), which keeps idling the main looper while
 * billing work finishes.
 */
package com.torritro.miniheroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.StandInStore;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Billing driven through the activity's static methods, the stand-in store bound. */
public class BillingTest extends GameRun {
	/**
	 * Reports are checked against this exact string, so the store's detail JSON must come back
	 * unchanged.
	 */
	private static final String GEM = "{\"productId\":\"gem\",\"price\":\"$0.99\",\"title\":\"Gem\",\"description\":\"A gem\"}";
	/**
	 * Purchase data for an owned gem, which must be echoed unchanged under orginalJson in owned
	 * lists and purchase results.
	 */
	private static final String OWNED = "{\"productId\":\"gem\",\"purchaseToken\":\"tok\",\"developerPayload\":\"\"}";
	private static final String QUERY = "{\"query_detail\":true,\"sku_array\":[\"gem\"]}";
	private KeyPair keys;
	private StandInStore store;

	@Before
	public void makeKeysAndStore() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		// A new key pair for each test means a signature made in one test cannot verify in
		// another.
		g.initialize(1024);
		keys = g.generateKeyPair();
		store = new StandInStore(RuntimeEnvironment.getApplication());
		store.addProduct(GEM);
	}

	private String key() {
		// The public key as unwrapped Base64 of its standard encoding, the form passed to
		// initPaymentConfig.
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	private String sign(String data) throws Exception {
		// SHA1withRSA over the UTF-8 bytes, the same bytes that the purchase check is expected to
		// verify.
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(keys.getPrivate());
		s.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
	}

	/** Launches the game with the store and sets billing up with the test's key. */
	private MiniHeroesMainActivity start() {
		MiniHeroesMainActivity activity = launch(store);
		MiniHeroesMainActivity.initPaymentConfig(key());
		// Setup runs through the main looper, so enablePay() reads false until the looper has been
		// idled.
		idle();
		assertTrue(MiniHeroesMainActivity.enablePay());
		return activity;
	}

	/** Idles the main looper while billing threads work, until done holds (at most about 5 s). */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms sleep, so background billing threads get about 5 s in total.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		// A timeout shows up here as a failed assertion, not as a hang.
		assertTrue(done.getAsBoolean());
	}

	/** The params of command cmd that native code got, once there are count of them. */
	private static List<String> replies(int cmd, int count) throws InterruptedException {
		List<String> params = new ArrayList<String>();
		await(() -> {
			// await re-runs this lambda on every round, so without the clear the same commands
			// would be counted again.
			params.clear();
			for (String c : nativeCommands()) {
				if (c.startsWith(cmd + " ")) {
					// Assumes a one-digit command: "4 failed" becomes "failed".
					params.add(c.substring(2));
				}
			}
			return params.size() >= count;
		});
		// An exact match, so a reply beyond count that is already present also fails the test.
		assertEquals(count, params.size());
		return params;
	}

	@Test
	public void setupNeedsKeyAndStore() {
		launch(store);
		MiniHeroesMainActivity.initPaymentConfig("");
		idle();
		assertFalse(MiniHeroesMainActivity.enablePay());
		MiniHeroesMainActivity.initPaymentConfig(key());
		idle();
		assertTrue(MiniHeroesMainActivity.enablePay());
	}

	@Test
	public void noBillingServiceLeavesPayOff() {
		launch(null);
		MiniHeroesMainActivity.initPaymentConfig(key());
		idle();
		assertFalse(MiniHeroesMainActivity.enablePay());
	}

	@Test
	public void busyHelperQueuesARequestOnceAndReplaysIt() throws Exception {
		MiniHeroesMainActivity activity = start();
		MiniHeroesMainActivity.requestPayDetailList("{\"query_detail\":false}");
		// The first request keeps the helper busy, so both QUERY calls queue, but the duplicate is
		// stored only once.
		MiniHeroesMainActivity.requestPayDetailList(QUERY);
		MiniHeroesMainActivity.requestPayDetailList(QUERY);
		assertEquals(1, activity.iabQueue.size());
		List<String> reports = replies(3, 2);
		// The report for query_detail false comes first and has empty arrays.
		assertEquals("{\"sku_detail_array\":[],\"purchase_array\":[]}", reports.get(0));
		assertEquals("{\"sku_detail_array\":[" + GEM + "],\"purchase_array\":[]}", reports.get(1));
	}

	@Test
	public void ownedItemWithoutDetailsGetsThemBeforeTheReport() throws Exception {
		store.addOwned(OWNED, sign(OWNED));
		start();
		// No details are requested, yet the owned gem's details must still be fetched for its
		// entry.
		MiniHeroesMainActivity.requestPayDetailList("{\"query_detail\":false}");
		JSONObject report = new JSONObject(replies(3, 1).get(0));
		assertEquals(GEM, report.getJSONArray("sku_detail_array").get(0).toString());
		JSONObject owned = report.getJSONArray("purchase_array").getJSONObject(0);
		assertEquals(OWNED, owned.getString("orginalJson"));
		assertEquals(GEM, owned.getJSONObject("sku_detail").toString());
	}

	@Test
	public void purchaseIsCheckedAgainstTheKey() throws Exception {
		MiniHeroesMainActivity activity = start();
		buy(activity, Activity.RESULT_OK, sign(OWNED));
		// A valid signature for different data must fail the check.
		buy(activity, Activity.RESULT_OK, sign("forged"));
		// A cancelled flow reports "failed" whatever the extras say.
		buy(activity, Activity.RESULT_CANCELED, null);
		List<String> results = replies(4, 3);
		JSONObject bought = new JSONObject(results.get(0));
		assertEquals(OWNED, bought.getString("orginalJson"));
		assertEquals(sign(OWNED), bought.getString("signature"));
		assertEquals("failed", results.get(1));
		assertEquals("failed", results.get(2));
	}

	/** Buys the gem; the host hands back the store's result for OWNED, signed with signature. */
	private void buy(MiniHeroesMainActivity activity, int resultCode, String signature) {
		MiniHeroesMainActivity.launchPurchaseFlow("{\"sku\":\"gem\"}");
		// The activity must start the flow with request code 10001, which is the code the result
		// is returned under.
		assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", OWNED).putExtra("INAPP_DATA_SIGNATURE", signature);
		shadowOf(activity).callOnActivityResult(10001, resultCode, data);
	}

	@Test
	public void consumedItemsLeaveTheStoreAndTheQueueMovesOn() throws Exception {
		store.addOwned(OWNED, sign(OWNED));
		MiniHeroesMainActivity activity = start();
		MiniHeroesMainActivity.requestPayDetailList(QUERY);
		String owned = new JSONObject(replies(3, 1).get(0)).getJSONArray("purchase_array").toString();
		// The consume keeps the helper busy, so the next query has to wait in the queue.
		MiniHeroesMainActivity.consumeWithPurchaseList(owned);
		MiniHeroesMainActivity.requestPayDetailList(QUERY);
		assertEquals(1, activity.iabQueue.size());
		// The second report no longer lists the gem as owned.
		assertEquals("{\"sku_detail_array\":[" + GEM + "],\"purchase_array\":[]}", replies(3, 2).get(1));
	}

	@Test
	public void lostStoreConnectionRebuildsTheHelperOnResume() throws Exception {
		start();
		List<ServiceConnection> bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections();
		ServiceConnection lost = bound.get(bound.size() - 1);
		// The last bound connection is treated as the billing one and its disconnect is simulated.
		lost.onServiceDisconnected(new ComponentName("com.android.vending", "InAppBillingService"));
		game.pause().resume();
		// Right after resume the helper is rebuilding, so pay stays off.
		assertFalse(MiniHeroesMainActivity.enablePay());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		idle();
		assertTrue(MiniHeroesMainActivity.enablePay());
		// The old connection must be unbound, not left behind as a leak.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(lost));
		MiniHeroesMainActivity.requestPayDetailList(QUERY);
		assertEquals("{\"sku_detail_array\":[" + GEM + "],\"purchase_array\":[]}", replies(3, 1).get(0));
	}
}
