/*
 * Base for the game's Robolectric tests: launch starts the notification service, registers binders
 * for the bind intents the game uses, then creates the activity and brings it up. Commands meant
 * for native code are read from the "cocos2dcpp" log tag, each as "command param". nativeCommands
 * idles the main looper first so posted sends are counted. The notification service is destroyed
 * after every test.
 */
package com.torritro.miniheroes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part of a run: Android starts NotificationService and the game activity, binds
 * the billing store when one is given, and native code's stand-in logs what it receives.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameRun {
	protected ServiceController<NotificationService> notificationService;
	protected ActivityController<MiniHeroesMainActivity> game;

	protected MiniHeroesMainActivity launch(IBinder billingStore) {
		Application app = RuntimeEnvironment.getApplication();
		// Runs a start with no flags and start id 1 before the activity binds to the service.
		notificationService = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, NotificationService.class),
				new ComponentName(app, NotificationService.class), notificationService.get().onBind(null));
		// Without a binder the billing bind intent has no match, and pay stays off.
		if (billingStore != null) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
					new ComponentName("com.android.vending", "InAppBillingService"), billingStore);
		}
		// setup() takes the activity through create, start and resume.
		game = Robolectric.buildActivity(MiniHeroesMainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		idle();
		return game.get();
	}

	protected GameGLSurfaceView gameView() {
		return (GameGLSurfaceView) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the native half has received so far, each as "command param". */
	protected static List<String> nativeCommands() {
		// Sends posted to the main looper would otherwise be missing from the log.
		idle();
		List<String> commands = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("cocos2dcpp")) {
			commands.add(item.msg);
		}
		return commands;
	}

	@After
	public void stopService() {
		if (notificationService != null) {
			notificationService.destroy();
		}
	}
}
