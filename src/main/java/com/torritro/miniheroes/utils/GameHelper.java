/*
 * Static helpers for posting notifications and for tagged logging. A notification is posted only
 * when both the runtime switch and the config switch are on, and tapping it reopens the main
 * activity. Logging and the debug check both depend on isPublished, which returns true, so logV
 * and logE write nothing and enableDebug returns false.
 */
package com.torritro.miniheroes.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.torritro.miniheroes.MiniHeroesMainActivity;
import com.torritro.miniheroes.R;

public class GameHelper {
	final private static String DEBUG_TAG = "demostudio_tinyhero_debug";
	/**
	 * The runtime switch stays off until setEnableShowNotification(true) is called, while the
	 * config switch below starts on.
	 */
	private static boolean m_enableShowNotification = false;
	private static boolean m_enableShowNotificationCfg = true;
	
	public static void showNotification(Context context, String title,
			String desc, String tag) {
		
		// Only show notification when both the config and the runtime switch are enabled
		if (!m_enableShowNotificationCfg || !m_enableShowNotification) {
			return;
		}
		
		Intent intent = new Intent(context, MiniHeroesMainActivity.class);
		int requestID = -1;
		int flags = -1;
		
		// Give request Code  = 0
		requestID = 0;
		// CLEAR_TOP brings an existing main activity forward and finishes any activities above it,
		// instead of stacking a new copy.
		flags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
		intent.addFlags(flags);
		// FLAG_ONE_SHOT lets this pending intent be sent only once.
		flags = PendingIntent.FLAG_ONE_SHOT;
		PendingIntent pendingIntent = PendingIntent.getActivity(context, requestID, intent, flags);
		
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.icon).setContentTitle(title)
				.setContentText(desc).setAutoCancel(true)
				.setSound(soundUri).setContentIntent(pendingIntent);
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The millisecond clock truncated to int gives each post a new id, except within the same
		// millisecond, so a repeated tag adds a notification rather than replacing one.
		int notificationID = (int) System.currentTimeMillis();
		notificationManager.notify(tag, notificationID,
				notificationBuilder.build());
	}
	
	public static void setEnableShowNotification(boolean enableShowNotification) {
		m_enableShowNotification = enableShowNotification;
	}
	
	public static void setEnableShowNotificationCfg(boolean enableShowNotificationValueCfg) {
		m_enableShowNotificationCfg = enableShowNotificationValueCfg;
	}
	
	public static void logV(String message) {
		if (enableShowLog()) {
			Log.v(DEBUG_TAG, message);
		}
	}
	
	public static void logE(String message) {
		if (enableShowLog()) {
			Log.e(DEBUG_TAG, message);
		}
	}
	
	public static boolean enableShowLog() {
		return !isPublished();
	}
	
	public static boolean enableDebug() {
		return !isPublished();
	}
	
	public static boolean isPublished() {
		return true;
	}
}
