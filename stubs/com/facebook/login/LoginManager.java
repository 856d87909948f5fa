/*
 * Stand-in for the Facebook SDK's login. A successful result sets the current access token,
 * tells the callback, and then sets the user's profile, as a profile fetch would.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE, callback,
				new CallbackManagerImpl.ResultReader<LoginResult>() {
					@Override
					public LoginResult read(Intent data) {
						final String userId = data.getStringExtra("user_id");
						AccessToken accessToken = new AccessToken(data.getStringExtra("access_token"), userId);
						AccessToken.setCurrentAccessToken(accessToken);
						Profile profile = Profile.getCurrentProfile();
						if (profile != null && !profile.getId().equals(userId)) {
							Profile.setCurrentProfile(null);
						}
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								Profile.setCurrentProfile(new Profile(userId));
							}
						});
						return new LoginResult(accessToken);
					}
				});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Bundle extras = new Bundle();
		extras.putStringArrayList("permissions", new ArrayList<String>(permissions));
		// Starts an activity by action string; the SDK opens its own login activity instead.
		CallbackManagerImpl.startForResult(activity, "com.facebook.LOGIN", CallbackManagerImpl.LOGIN_REQUEST_CODE, extras);
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
		Profile.setCurrentProfile(null);
	}
}
