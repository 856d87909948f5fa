/*
 * Covers the game's start and its device helpers: the full-screen view, ad flags, the notification
 * service start and bind, Facebook request codes, the order of commands sent to native code from
 * any thread, key routing, paths and clocks, the device id hash, clipboard, email, and restoring
 * immersive mode. Each test launches without a billing store.
 */
package com.torritro.miniheroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import com.facebook.CallbackManagerImpl;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class GameStartTest extends GameRun {
	/**
	 * The three flags that must stay set while the game is shown.
	 */
	private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	@Test
	public void startShowsTheGameFullScreenWithItsServices() {
		MiniHeroesMainActivity activity = launch(null);
		assertTrue(gameView() != null);
		assertEquals(IMMERSIVE, activity.getWindow().getDecorView().getSystemUiVisibility() & IMMERSIVE);
		assertTrue(MiniHeroesMainActivity.enableShowVideoAds());
		assertTrue(MiniHeroesMainActivity.enableShowUnityAds());
		assertEquals(NotificationService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		// Only the notification service connection is bound when no store is given.
		assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
		// The callback manager handles both the login and the share request codes.
		assertTrue(MiniHeroesMainActivity.callbackManager.onActivityResult(CallbackManagerImpl.LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null));
		assertTrue(MiniHeroesMainActivity.callbackManager.onActivityResult(CallbackManagerImpl.SHARE_REQUEST_CODE, Activity.RESULT_CANCELED, null));
	}

	@Test
	public void commandsFromAnyThreadReachNativeCodeInOrder() throws Exception {
		final MiniHeroesMainActivity activity = launch(null);
		activity.sendCommand(PlatformCommand.PayDetailsListReturned.getValue(), "first");
		Thread sender = new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < 3; i++) {
					activity.sendCommand(PlatformCommand.OnFacebookLogined.getValue(), "n" + i);
				}
			}
		});
		sender.start();
		sender.join();
		// Sends from the main thread and from another thread arrive in call order once the looper
		// idles.
		assertEquals(Arrays.asList("3 first", "11 n0", "11 n1", "11 n2"), nativeCommands());
	}

	@Test
	public void backKeyGoesToNativeCodeMenuToTheGLThreadOthersToTheView() {
		launch(null);
		// Back is consumed and reaches native code at once, as command 2 with an empty param.
		assertTrue(gameView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(Arrays.asList("2 "), nativeCommands());

		assertTrue(gameView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		// Menu is consumed but only posted, so the looper still has work pending.
		assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
		// Other keys go to the view and are not consumed.
		assertFalse(gameView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		// Running the posted menu work adds no native command.
		assertEquals(Arrays.asList("2 "), nativeCommands());
	}

	@Test
	public void deviceAndFileHelpers() throws Exception {
		MiniHeroesMainActivity activity = launch(null);
		File files = activity.getFilesDir();
		assertEquals(files.getAbsolutePath() + "/tinyhero/data/", MiniHeroesMainActivity.getDataPath());
		// Only the folders on the path are created, not the file.
		MiniHeroesMainActivity.autoCreateFolder(files + "/x/y/z.dat");
		assertTrue(new File(files, "x/y").isDirectory());
		assertFalse(new File(files, "x/y/z.dat").exists());

		assertEquals("" + SystemClock.elapsedRealtime(), MiniHeroesMainActivity.getElapsedRealtime());
		Long.parseLong(MiniHeroesMainActivity.getCurrentThreadTime());

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
		byte[] md5 = MessageDigest.getInstance("MD5").digest("358240051111110".getBytes());
		// The expected id is the MD5 of the telephony id as 32 lowercase hex digits, zero-padded
		// on the left.
		assertEquals(String.format("%032x", new BigInteger(1, md5)), MiniHeroesMainActivity.getDeviceId_2());

		assertEquals("1.0", MiniHeroesMainActivity.getGameVersionName());
		String uuid = MiniHeroesMainActivity.getRandomUUID();
		assertEquals(uuid, UUID.fromString(uuid).toString());
		assertNotEquals(uuid, MiniHeroesMainActivity.getRandomUUID());
	}

	@Test
	public void clipboardAndEmail() {
		MiniHeroesMainActivity activity = launch(null);
		MiniHeroesMainActivity.setClipboard("code 42");
		idle();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// A toast confirms the copy.
		assertEquals("Message Copied", ShadowToast.getTextOfLatestToast());

		// The param holds the address and the chooser title, split at ";".
		MiniHeroesMainActivity.sendEmail("a@b.c;Pick");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Pick", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:a@b.c", mail.getDataString());
	}

	@Test
	public void editBoxesAreClearedOnTheUiThread() throws Exception {
		launch(null);
		Thread nativeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				MiniHeroesMainActivity.removeAllEditBoxDialog();
			}
		});
		nativeThread.start();
		nativeThread.join();
		// Nothing is logged until the UI thread runs the posted clear.
		assertTrue(ShadowLog.getLogsForTag("cocos2dx").isEmpty());
		idle();
		assertEquals("clearAllEditBoxDialog", ShadowLog.getLogsForTag("cocos2dx").get(0).msg);
	}

	@Test
	public void systemBarsAreHiddenAgain() {
		MiniHeroesMainActivity activity = launch(null);
		View decor = activity.getWindow().getDecorView();
		decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		// Bars shown again by a visibility change are hidden right away.
		decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);

		decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		// Regaining window focus also restores immersive mode.
		activity.onWindowFocusChanged(true);
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
	}
}
