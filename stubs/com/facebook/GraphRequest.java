/*
 * Stand-in for the Facebook SDK's graph request. It answers on the main thread from an in-memory
 * graph of each user's data, which a run fills with putUserData; signed out or an unknown path
 * gives an error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GraphRequest {
	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	private static final Map<String, JSONObject> graph = new HashMap<String, JSONObject>();
	private final AccessToken accessToken;
	private final String graphPath;
	private final Callback callback;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public static void putUserData(String userId, String graphPath, JSONObject data) {
		graph.put(userId + graphPath, data);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject data = accessToken == null ? null : graph.get(accessToken.getUserId() + graphPath);
				callback.onCompleted(data != null ? new GraphResponse(data, null) : new GraphResponse(null,
						new FacebookRequestError(accessToken == null ? "no access token" : "unknown path " + graphPath)));
			}
		});
	}
}
