/*
 * Checks the activity's Facebook bridge: login, profile reads, invites, app request lookup and
 * sharing, each reporting to native code as a numbered command carrying JSON or a word. Each test
 * starts from a game launched with no billing store and a signed-out session. answer acts as the
 * Facebook screen by returning a result to whatever the last call started. Command lists are
 * compared whole, so an extra or reordered report fails a test.
 */
package com.torritro.miniheroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.GraphRequest;
import com.facebook.Profile;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * Command numbers seen here: 11 login, 12 invite, 13 app requests, 14 share.
 */
public class FacebookTest extends GameRun {
	private MiniHeroesMainActivity activity;

	@Before
	public void startSignedOut() {
		activity = launch(null);
		// Starts each test signed out, whatever session an earlier step left.
		MiniHeroesMainActivity.facebookLogOut();
	}

	/** The host hands back the result of the activity that the last call started. */
	private void answer(int resultCode, Intent data) {
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
		idle();
	}

	private void login(String token, String userId) {
		MiniHeroesMainActivity.facebookLogin();
		answer(Activity.RESULT_OK, new Intent().putExtra("access_token", token).putExtra("user_id", userId));
	}

	@Test
	public void loginReportsTokenAndIdWhetherTheProfileComesLaterOrIsKnown() {
		login("tok", "u1");
		// A second login for the same user still reports the new token.
		login("tok2", "u1");
		MiniHeroesMainActivity.facebookLogin();
		answer(Activity.RESULT_CANCELED, null);
		MiniHeroesMainActivity.facebookLogin();
		// RESULT_OK carrying an error counts as a failure, just like a cancel.
		answer(Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
		assertEquals(Arrays.asList("11 {\"is_succeed\":true,\"fb_token\":\"tok\",\"facebook_id\":\"u1\"}",
				"11 {\"is_succeed\":true,\"fb_token\":\"tok2\",\"facebook_id\":\"u1\"}",
				"11 {\"is_succeed\":false}", "11 {\"is_succeed\":false}"), nativeCommands());
	}

	@Test
	public void sessionIsReadAndClearedByLogout() {
		assertFalse(MiniHeroesMainActivity.isFacebookLoggedIn());
		assertEquals("", MiniHeroesMainActivity.getFacebookProfileJson());
		MiniHeroesMainActivity.facebookLogin();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("access_token", "tok").putExtra("user_id", "u2"));
		// Right after the result no profile has loaded, yet the JSON is already built from the
		// token and user id.
		assertEquals(null, Profile.getCurrentProfile());
		assertEquals("{\"fb_id\":\"u2\",\"fb_token\":\"tok\"}", MiniHeroesMainActivity.getFacebookProfileJson());
		idle();
		// Once the looper has run, the JSON stays the same.
		assertEquals("{\"fb_id\":\"u2\",\"fb_token\":\"tok\"}", MiniHeroesMainActivity.getFacebookProfileJson());
		MiniHeroesMainActivity.facebookLogOut();
		assertEquals("", MiniHeroesMainActivity.getFacebookProfileJson());
		assertEquals(null, Profile.getCurrentProfile());
	}

	@Test
	public void inviteReportsTheRequestIdOrFailureWithOneDialog() {
		// Cleared so the first call has to create the dialog and the second can be shown to reuse
		// it.
		MiniHeroesMainActivity.m_facebookRequestDialog = null;
		MiniHeroesMainActivity.showFacebookRequestDialog();
		Object dialog = MiniHeroesMainActivity.m_facebookRequestDialog;
		answer(Activity.RESULT_OK, new Intent().putExtra("request_id", "r9"));
		MiniHeroesMainActivity.showFacebookRequestDialog();
		assertSame(dialog, MiniHeroesMainActivity.m_facebookRequestDialog);
		answer(Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("12 {\"is_succeed\":true,\"request_id\":\"r9\"}", "12 {\"is_succeed\":false}"),
				nativeCommands());
	}

	@Test
	public void appRequestsGiveTheFirstSenderNoneOrAnError() throws Exception {
		// Before any login, the lookup reports failure.
		MiniHeroesMainActivity.getAllFacebookRequests();
		idle();
		GraphRequest.putUserData("u3", "/me/apprequests", new JSONObject("{\"data\":[{\"from\":{\"id\":\"f1\"}},{\"from\":{\"id\":\"f2\"}}]}"));
		GraphRequest.putUserData("u4", "/me/apprequests", new JSONObject("{\"data\":[]}"));
		login("tok", "u3");
		MiniHeroesMainActivity.getAllFacebookRequests();
		idle();
		login("tok", "u4");
		MiniHeroesMainActivity.getAllFacebookRequests();
		// Only the first sender in the list is reported; an empty list reports success with an
		// empty id.
		assertEquals(Arrays.asList("13 {\"is_succeed\":false}",
				"13 {\"is_succeed\":true,\"request_facebook_id\":\"f1\"}",
				"13 {\"is_succeed\":true,\"request_facebook_id\":\"\"}"),
				nativeCommands().stream().filter(line -> line.startsWith("13 ")).collect(Collectors.toList()));
	}

	@Test
	public void shareReportsSucceedOrFailed() {
		MiniHeroesMainActivity.shareAppToFacebook();
		answer(Activity.RESULT_OK, new Intent().putExtra("post_id", "p1"));
		MiniHeroesMainActivity.shareAppToFacebook();
		answer(Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("14 succeed", "14 failed"), nativeCommands());
	}
}
