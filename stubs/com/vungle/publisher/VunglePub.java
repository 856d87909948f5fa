/*
 * Stand-in for the Vungle ad SDK; the ad service is not rebuilt. After init an ad is ready, and
 * playing it tells the listeners that it started and ended, watched in full.
 */
package com.vungle.publisher;

import android.content.Context;

public class VunglePub {
	private static final VunglePub instance = new VunglePub();
	private final AdConfig globalAdConfig = new AdConfig();
	private EventListener[] listeners = new EventListener[0];
	private boolean initialized;

	public static VunglePub getInstance() {
		return instance;
	}

	public void init(Context context, String appId) {
		initialized = true;
	}

	public AdConfig getGlobalAdConfig() {
		return globalAdConfig;
	}

	public void setEventListeners(EventListener... eventListeners) {
		listeners = eventListeners;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public boolean isAdPlayable() {
		return initialized;
	}

	public void playAd(AdConfig config) {
		for (EventListener listener : listeners) {
			listener.onAdStart();
			listener.onAdEnd(true, false);
		}
	}
}
