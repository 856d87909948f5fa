/*
 * Stand-in for the Unity Ads SDK; the ad service is not rebuilt. After initialize the
 * "rewardedVideo" placement is ready, and showing it tells the listener that it started and
 * finished COMPLETED.
 */
package com.unity3d.ads;

import android.app.Activity;

public final class UnityAds {
	public enum FinishState {
		ERROR, SKIPPED, COMPLETED
	}

	public enum UnityAdsError {
		NOT_INITIALIZED, SHOW_ERROR
	}

	private static final String READY_PLACEMENT = "rewardedVideo";
	private static IUnityAdsListener listener;
	private static boolean initialized;

	public static void setListener(IUnityAdsListener adsListener) {
		listener = adsListener;
	}

	public static void setDebugMode(boolean debugMode) {
	}

	public static void initialize(Activity activity, String gameId, IUnityAdsListener adsListener, boolean testMode) {
		listener = adsListener;
		initialized = true;
		listener.onUnityAdsReady(READY_PLACEMENT);
	}

	public static boolean isReady() {
		return initialized;
	}

	public static boolean isReady(String placementId) {
		return initialized && READY_PLACEMENT.equals(placementId);
	}

	public static void show(Activity activity, String placementId) {
		listener.onUnityAdsStart(placementId);
		listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
	}
}
