/*
 * Checks the game's local reminders under Robolectric. Each test launches the activity, enables
 * pushes and pauses the game, then schedules messages as JSON through the activity's static
 * methods and reads the notification manager. A due message must be posted once, tagged with its
 * key, and resuming must clear it. Replaced, removed or disabled messages must not be posted, and
 * starting the service again must not add a second clock.
 */
package com.torritro.miniheroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;

public class NotificationTest extends GameRun {
	private NotificationManager manager;

	@Before
	public void startAndPause() {
		manager = (NotificationManager) launch(null).getSystemService(Context.NOTIFICATION_SERVICE);
		MiniHeroesMainActivity.setPushNotificationEnable("1");
		game.pause();
	}

	private static void schedule(String key, String title, long nextActionTime) {
		MiniHeroesMainActivity.addOrUpdateNotificationMessageInfo("{\"key\":\"" + key + "\",\"title\":\"" + title
				+ "\",\"desc\":\"Come back\",\"game_time\":1000,\"next_action_time\":" + nextActionTime + "}");
	}

	/** Waits for the service's one-second clock to pass, a few ticks at most. */
	private StatusBarNotification[] shownAfter(int ticks) throws InterruptedException {
		// Polls every 110 ms up to ticks × 10 times, so 4 ticks wait at most 4.4 s, and it stops
		// at the first active notification.
		for (int i = 0; i < ticks * 10 && manager.getActiveNotifications().length == 0; i++) {
			Thread.sleep(110);
		}
		return manager.getActiveNotifications();
	}

	@Test
	public void dueMessageShowsOnceWhilePausedAndResumeCancelsIt() throws Exception {
		schedule("daily", "Chest ready", 2500);
		Thread.sleep(500);
		assertEquals(0, manager.getActiveNotifications().length);
		StatusBarNotification[] shown = shownAfter(4);
		assertEquals(1, shown.length);
		assertEquals("daily", shown[0].getTag());
		assertEquals("Chest ready", shown[0].getNotification().extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back", shown[0].getNotification().extras.getString(Notification.EXTRA_TEXT));
		// Two more ticks must not post the same message again.
		Thread.sleep(2200);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		game.resume();
		assertEquals(0, manager.getActiveNotifications().length);
	}

	@Test
	public void startingAgainKeepsOneClock() throws Exception {
		// This second start command reaches a service that is already running.
		notificationService.startCommand(0, 2);
		schedule("daily", "Chest ready", 900000);
		Thread.sleep(2500);
		// The bound allows the 1000 given in the message plus about 2.5 s of one clock, but not
		// two clocks running at once.
		assertTrue(notificationService.get().getGameTime() <= 4000);
	}

	@Test
	public void disabledRemovedOrRescheduledMessagesDoNotShow() throws Exception {
		schedule("later", "Old title", 900000);
		// The same key replaces the earlier message, so its title and far-off time are dropped.
		schedule("later", "New title", 500);
		schedule("gone", "Removed", 500);
		MiniHeroesMainActivity.removeNotificationMessasgeInfo("gone");
		assertEquals("New title", shownAfter(2)[0].getNotification().extras.getString(Notification.EXTRA_TITLE));

		MiniHeroesMainActivity.setPushNotificationEnable("0");
		schedule("off", "Disabled", 500);
		Thread.sleep(2200);
		MiniHeroesMainActivity.setPushNotificationEnable("1");
		// The total stays 1, so none of the old, removed or disabled messages was ever posted.
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
	}
}
