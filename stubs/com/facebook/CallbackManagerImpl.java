/*
 * Stand-in for the Facebook SDK's callback routing. Login and the dialogs start an activity for
 * result; the host hands the result back. RESULT_OK is success, read from the result's extras
 * ("access_token" and "user_id" for login, "request_id" for a game request, "post_id" for a
 * share); an "error" extra is an error; anything else is a cancel.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class CallbackManagerImpl implements CallbackManager {
	public static final int LOGIN_REQUEST_CODE = 64206;
	public static final int SHARE_REQUEST_CODE = 64207;
	public static final int GAME_REQUEST_CODE = 64208;

	/** Makes a callback's success result from the result's data. */
	public interface ResultReader<T> {
		T read(Intent data);
	}

	private interface Delivery {
		void deliver(int resultCode, Intent data);
	}

	private final Map<Integer, Delivery> deliveries = new HashMap<Integer, Delivery>();

	public <T> void registerCallback(int requestCode, final FacebookCallback<T> callback, final ResultReader<T> reader) {
		deliveries.put(requestCode, new Delivery() {
			@Override
			public void deliver(int resultCode, Intent data) {
				if (data != null && data.hasExtra("error")) {
					callback.onError(new FacebookException(data.getStringExtra("error")));
				} else if (resultCode == Activity.RESULT_OK && data != null) {
					callback.onSuccess(reader.read(data));
				} else {
					callback.onCancel();
				}
			}
		});
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Delivery delivery = deliveries.get(requestCode);
		if (delivery == null) {
			return false;
		}
		delivery.deliver(resultCode, data);
		return true;
	}

	public static void startForResult(Activity activity, String action, int requestCode, Bundle extras) {
		activity.startActivityForResult(new Intent(action).putExtras(extras), requestCode);
	}
}
