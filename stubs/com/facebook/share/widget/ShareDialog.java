/* Stand-in for the Facebook SDK's share dialog, shown as an activity for result; it shares links. */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
	private final Activity activity;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Only link content can be shown in this stub; the SDK also accepts photo and video content
	 * when the Facebook app supports it.
	 */
	public static boolean canShow(Class<?> contentType) {
		return contentType == ShareLinkContent.class;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
		((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.SHARE_REQUEST_CODE, callback,
				new CallbackManagerImpl.ResultReader<Sharer.Result>() {
					@Override
					public Sharer.Result read(Intent data) {
						return new Sharer.Result(data.getStringExtra("post_id"));
					}
				});
	}

	public void show(ShareLinkContent content) {
		Bundle extras = new Bundle();
		extras.putString("link", String.valueOf(content.getContentUrl()));
		CallbackManagerImpl.startForResult(activity, "com.facebook.SHARE", CallbackManagerImpl.SHARE_REQUEST_CODE, extras);
	}
}
