/* Stand-in for the Facebook SDK's game request dialog, shown as an activity for result. */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog {
	private final Activity activity;

	public GameRequestDialog(Activity activity) {
		this.activity = activity;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
		((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.GAME_REQUEST_CODE, callback,
				new CallbackManagerImpl.ResultReader<Result>() {
					@Override
					public Result read(Intent data) {
						return new Result(data.getStringExtra("request_id"));
					}
				});
	}

	public void show(GameRequestContent content) {
		Bundle extras = new Bundle();
		extras.putString("message", content.getMessage());
		CallbackManagerImpl.startForResult(activity, "com.facebook.GAME_REQUEST", CallbackManagerImpl.GAME_REQUEST_CODE, extras);
	}

	/**
	 * Holds only the request id; the SDK's result also lists the recipients.
	 */
	public static final class Result {
		private final String requestId;

		Result(String requestId) {
			this.requestId = requestId;
		}

		public String getRequestId() {
			return requestId;
		}
	}
}
